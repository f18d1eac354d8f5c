package cn.talreren.resource.security;

import cn.talreren.resource.exception.LOResourceException;

/**
 * 密码加密实现类
 */
public interface PasswordCoder {

  /**
   * 解密
   * 
   * @param value
   * @return
   * @throws LOResourceException
   */
  public String decodePassword(String value) throws LOResourceException;

  /**
   * 加密
   * 
   * @param password
   * @return
   * @throws LOResourceException
   */
  public String encodePassword(String password) throws LOResourceException;
}

/*
 * Builds one shared PasswordCoder on first use and caches it in a static field. Creation is
 * double-checked under a static ReentrantLock. Production mode is read from a system property:
 * without a config path or config file, production throws, while non-production uses the default
 * key and prefix. A config file can override the "my" and "prefix" properties one at a time.
 * setConfigURL only takes effect if it runs before the first build or after cleanup.
 */
package cn.talreren.resource.security;

import cn.talreren.resource.LogUtil;
import cn.talreren.resource.ResourceConstants;
import cn.talreren.resource.exception.IllegalParamException;
import cn.talreren.resource.exception.LOResourceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PasswordCoder 加密解密算法实现的工厂类
 * 
 * 使用默认的加密实现，加密密钥为 DEFAULT_KEY，密文前缀为 DEFAULT_PREFIX。 可以通过
 * setConfigURL 指定配置文件的方式进行覆盖，配置文件内容为 my={加密密钥} prefix={密文前缀}
 */
public class PasswordCoderFactory {

  /** 日志 */
  private static Logger logger = LoggerFactory.getLogger(PasswordCoderFactory.class);

  /** 配置文件名称 */
  public static final String CONFIG_FILE_NAME = "resource.my.properties";

  /** 密文密钥key */
  private static final String KEY_SEC_KEY = "my";

  /** 密文标识key */
  private static final String KEY_SEC_PREFIX = "prefix";

  /** 默认密钥 */
  private static final String DEFAULT_KEY = "0123456789123456";

  /** 默认密文标识前缀 */
  private static final String DEFAULT_PREFIX = "lor:";

  /** 加密配置文件路径 */
  private static String CONFIG_URL = null;

  /**
   * Guards both creation and cleanup of the cached coder.
   */
  private static ReentrantLock lock = new ReentrantLock();

  /**
   * Read without the lock on the fast path; written only while the lock is held.
   */
  private static PasswordCoder passwordCoder;

  /**
   * Recomputed on every build and passed to DefaultPasswordCoder.
   */
  private static boolean prdMode = false;

  /**
   * 获得密码编码解码器：优先使用由 setConfigURL 设置的配置文件，配置文件不存在时使用默认的实现；
   * 生产模式（系统属性 IsProduct 为 true）下必须存在配置文件
   * 
   * @throws LOResourceException
   */
  public static PasswordCoder getPasswordCoder() throws LOResourceException {
    if (passwordCoder == null) {
      InputStream is = null;
      try {
        lock.lock();
        // Checked again after locking, because another thread may have built the coder while this
        // one was waiting.
        if (passwordCoder != null) {
          return passwordCoder;
        }

        // Boolean.valueOf is true only for "true" in any case; any other value, such as "yes",
        // means non-production.
        prdMode = Boolean.valueOf(System.getProperty(ResourceConstants.SYSTEM_KEY_ISPRODUCT, "false"));


        if (CONFIG_URL == null) {
          if (prdMode) {
            throw new IllegalParamException("prd mode must have a config file");
          } else {
            LogUtil.info(logger, "no config file found, use default settings");
            passwordCoder = createDefaultPasswordCoder();
            return passwordCoder;
          }
        }

        File configFile = new File(CONFIG_URL);

        if (!configFile.exists()) {
          if (prdMode) {
            throw new IllegalParamException("cannot find file " + CONFIG_URL);
          } else {
            LogUtil.info(logger, "no config file found, use default settings");
            passwordCoder = createDefaultPasswordCoder();
            return passwordCoder;
          }
        }

        is = new FileInputStream(configFile);

        Properties configProps = new Properties();
        configProps.load(is);

        // Each missing key falls back on its own; for example, a file holding only prefix=abc
        // yields the default key with prefix "abc".
        String keyString = configProps.getProperty(KEY_SEC_KEY, DEFAULT_KEY);
        String prefix = configProps.getProperty(KEY_SEC_PREFIX, DEFAULT_PREFIX);

        passwordCoder = new DefaultPasswordCoder(keyString, prefix, prdMode);

        return passwordCoder;
      } catch (Exception e) {
        throw new LOResourceException(e);
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            LogUtil.warn(logger, "inputstream close error");
          }
        }
        // Runs on every path, including the early returns, so the lock is always released.
        lock.unlock();
      }
    }
    return passwordCoder;
  }

  /**
   * Clears the cached coder and mode so the next getPasswordCoder call rebuilds it; CONFIG_URL is
   * kept.
   */
  public static void cleanup() {
    try {
      lock.lock();
      passwordCoder = null;
      prdMode = false;
    } finally {
      lock.unlock();
    }
  }

  /**
   * At both call sites prdMode has just been read as false, so the default coder is always built
   * in non-production mode.
   */
  private static DefaultPasswordCoder createDefaultPasswordCoder() throws IllegalParamException {
    return new DefaultPasswordCoder(DEFAULT_KEY, DEFAULT_PREFIX, prdMode);
  }

  /**
   * 设置指定的配置文件来生成PasswordCoder
   * 
   * @param configURL
   */
  public static void setConfigURL(String configURL) {
    // Set without the lock; an existing cached coder is not rebuilt until cleanup is called.
    PasswordCoderFactory.CONFIG_URL = configURL;
  }

}

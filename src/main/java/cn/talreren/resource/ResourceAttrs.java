package cn.talreren.resource;

import java.util.Properties;

/**
 * 资源属性类
 */
public class ResourceAttrs {
	/** 默认编码key */
	public static final String RESOURCE_ENCODE = "resource.encode";
	/** 默认zk配置路径key */
	public static final String RESOURCE_CONFIG_URL = "resource.config.url";
	/** 属性 */
	private Properties props;

	public ResourceAttrs() {
		props = new Properties();
	}

	/**
	 * 构造函数
	 * 
	 * @param props
	 */
	public ResourceAttrs(Properties props) {
		// The given Properties object is kept as is, so setAttr writes into the caller's object
		// and the caller's changes show here.
		this.props = props;
	}

	/**
	 * 通过key获取属性值
	 */
	public String getAttr(String key) {
		return props.getProperty(key);
	}

	/**
	 * 通过key获取属性值，如果不存在返回默认值
	 *
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String getAttr(String key, String defaultValue) {
		// defaultValue is returned only when the key has no value in props.
		return props.getProperty(key, defaultValue);
	}

	/**
	 * 设置属性kv键值对
	 *
	 * @param key
	 * @param value
	 */
	public void setAttr(String key, String value) {
		// Properties rejects a null key or value with NullPointerException.
		props.setProperty(key, value);
	}

}

/*
 * Holds a full resource address exactly as given and derives its parts on demand. toString returns
 * the full address, so the object prints as written.
 */
package cn.talreren.resource;

/**
 * 资源地址，形如 zk://app/db.url、local:///etc/app/a.conf、classpath://conf/a.properties
 */
public class ResourceURL {
	/** 完整地址 */
	private String url;

	public ResourceURL(String url) {
		this.url = url;
	}

	/**
	 * 获取完整地址
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 获取协议之后的地址，如 zk://app/db.url 得到 app/db.url
	 */
	public String getRealUrl() {
		// Recomputed on every call. An address without a separator comes back whole.
		return LoResourceUtils.getResourceRealURL(url);
	}

	@Override
	public String toString() {
		return url;
	}
}

/*
 * Mutable in-memory text resource that pairs an address with its content. getName derives the name
 * from the address instead of storing one.
 */
package cn.talreren.resource;

/**
 * 文本资源
 */
public class StringResource implements Resource<String> {
	/** 资源地址 */
	private ResourceURL resourceURL;
	/** 资源内容 */
	private String content;

	public StringResource(ResourceURL resourceURL, String content) {
		this.resourceURL = resourceURL;
		this.content = content;
	}

	@Override
	public String get() {
		return content;
	}

	@Override
	public void set(String content) {
		this.content = content;
	}

	/**
	 * 资源名为地址的最后一段，如 zk://app/db.url 得到 db.url
	 */
	@Override
	public String getName() {
		String realUrl = resourceURL.getRealUrl();
		// lastIndexOf returns -1 when there is no slash, so adding 1 gives 0 and the whole real
		// address becomes the name. For "app/db.url" the slash is at index 3, so the name starts
		// at 4. An address ending in a slash gives an empty name.
		return realUrl.substring(realUrl.lastIndexOf('/') + 1);
	}

	@Override
	public ResourceURL getResourceUrl() {
		return resourceURL;
	}
}

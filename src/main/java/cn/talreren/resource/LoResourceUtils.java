/*
 * Splits resource addresses at the protocol separator and loads classpath content. getResourceType
 * and getResourceRealURL both cut at the first occurrence of the separator and return the part
 * before it or the part after it. getURL resolves a path through the thread's context class
 * loader, and getString reads a whole stream as text.
 */
package cn.talreren.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * 资源地址与内容的工具方法
 */
public class LoResourceUtils {
	/** classpath资源前缀 */
	private static final String CLASSPATH_URL_PREFIX = "classpath:";

	/**
	 * 获取地址的协议，如 zk://app/db.url 得到 zk；没有协议时返回空串
	 */
	public static String getResourceType(String url) {
		// Only the first separator counts, so any later one stays in the real address. A separator
		// at index 0 gives the same empty type as an address with no separator at all.
		int index = url.indexOf(ResourceConstants.RESOURCE_URL_SPLITER);
		return index < 0 ? "" : url.substring(0, index);
	}

	/**
	 * 获取协议之后的地址，如 local:///etc/a.conf 得到 /etc/a.conf；没有协议时原样返回
	 */
	public static String getResourceRealURL(String url) {
		int index = url.indexOf(ResourceConstants.RESOURCE_URL_SPLITER);
		return index < 0 ? url : url.substring(index + ResourceConstants.RESOURCE_URL_SPLITER.length());
	}

	/**
	 * 获取 classpath:路径 所指资源的URL
	 *
	 * @throws FileNotFoundException
	 *             资源不存在
	 */
	public static URL getURL(String location) throws FileNotFoundException {
		// Only the bare "classpath:" prefix is stripped. Anything after it, slashes included, goes
		// to the class loader as it is.
		String path = location.startsWith(CLASSPATH_URL_PREFIX) ? location.substring(CLASSPATH_URL_PREFIX.length()) : location;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// A thread may have no context loader, so the lookup falls back to the loader that loaded
		// this class.
		if (classLoader == null) {
			classLoader = LoResourceUtils.class.getClassLoader();
		}
		URL url = classLoader.getResource(path);
		// ClassLoader.getResource reports absence with null, which becomes a FileNotFoundException
		// naming the location as the caller wrote it.
		if (url == null) {
			throw new FileNotFoundException(location + " does not exist on the classpath");
		}
		return url;
	}

	/**
	 * 读取整个流为文本
	 */
	public static String getString(InputStream is, Charset charset) throws IOException {
		// Reads to the end of the stream and leaves it open, so the caller still has to close it.
		return new String(is.readAllBytes(), charset);
	}
}

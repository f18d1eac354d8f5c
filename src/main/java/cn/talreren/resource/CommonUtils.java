/*
 * Replaces the calling thread's context class loader, the loader LoResourceUtils.getURL tries
 * first when it looks up classpath resources.
 */
package cn.talreren.resource;

/**
 * 通用工具
 */
public class CommonUtils {

	/**
	 * 设置当前线程的上下文类加载器
	 */
	public static void overrideThreadContextClassLoader(ClassLoader classLoader) {
		Thread.currentThread().setContextClassLoader(classLoader);
	}
}

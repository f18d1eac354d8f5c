/*
 * Extends Curator's TreeCache to report whether the cache has finished its initial load. It reads
 * the superclass's private isInitialized AtomicBoolean through a reflected field that the
 * constructor looks up once.
 */
package cn.talreren.resource.zookeeper.curator;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeCacheExt extends TreeCache {
	private static final Logger LOG = LoggerFactory.getLogger(TreeCacheExt.class);

	private Field field;

	public TreeCacheExt(CuratorFramework client, String path) {
		super(client, path);

		try {
			// If the lookup fails, the error is only logged and field stays null.
			field = this.getClass().getSuperclass().getDeclaredField("isInitialized");
			field.setAccessible(true);
		} catch (NoSuchFieldException | SecurityException e) {
			LOG.error("初始化出错 ，应该是isInitialized Field不存在!", e);
		}
	}

	/**
	 * 返回节点是否经过初始化
	 */
	public Boolean isInitialed() {
		try {
			// A null field throws NullPointerException here, which is caught, so the method
			// returns false.
			AtomicBoolean ab = (AtomicBoolean) field.get(this);
			return ab.get();
		} catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
			LOG.error("反射获取isInitialized的值失败", e);
			return false;
		}

	}
}

package cn.talreren.resource;

import cn.talreren.resource.classpath.ClasspathResourceManager;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceLifecycleException;
import cn.talreren.resource.exception.ResourceNotSupportException;
import cn.talreren.resource.lifecycle.LifecycleState;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;
import cn.talreren.resource.local.LocalFileResourceManager;
import cn.talreren.resource.security.PasswordCoderFactory;
import cn.talreren.resource.zookeeper.ZookeeperResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static registry of started managers keyed by protocol value. Every operation except
 * getSpecificManager and getResourceManager(String) first requires state STARTED and otherwise
 * throws ResourceLifecycleException.
 */
public class StaticResourceManagerUtil {
	private static Logger logger = LoggerFactory.getLogger(StaticResourceManagerUtil.class);
	/** 资源管理器列表 */
	private static Map<String, ResourceManager<?>> RESOURCE_MANAGERS;

	/** 生命周期锁 */
	private static Object lifeCycleLock = new Object();
	/** 初始状态 */
	private static volatile LifecycleState state = LifecycleState.NEW;
	/** 默认编码 */
	private static Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * init ResourceManagers whit param
	 *
	 * @param props
	 * @throws ResourceLifecycleException
	 */
	public static void initResourceManager(Properties props) throws ResourceLifecycleException {
		// 对于多次调用，lifecycle将忽略除第一次调用之外的所有调用
		if (state == LifecycleState.STARTED) {
			// Fast path without the lock. state is volatile, so this read sees the last completed
			// init or shutdown.
			LogUtil.warn(logger, "resourceManager is already started");
			return;
		}
		// The lock makes init and shutdownAll exclusive. The state check is repeated because
		// another thread may have finished init while this one waited.
		synchronized (lifeCycleLock) {
			//此处在进入资源代码块前再次判断,改变量意在防止多线程情况下,
			//由于进行一次状态运行减为了进入临界资源代码块的次数
			if (state == LifecycleState.STARTED) {
				LogUtil.warn(logger, "resourceManager is already started");
				return;
			}
			//创建新的资源管理器
			RESOURCE_MANAGERS = new ConcurrentHashMap<String, ResourceManager<?>>();

			// Only the encoding, which defaults to UTF-8, is passed on to the built-in managers.
			// Other keys in props do not reach them.
			String charsetName = props.getProperty(ResourceAttrs.RESOURCE_ENCODE, CHARSET.name());
			Properties resourceProps = new Properties();
			resourceProps.setProperty(ResourceAttrs.RESOURCE_ENCODE, charsetName);
			// 资源配置项
			ResourceAttrs attrs = new ResourceAttrs(resourceProps);

			// The classpath and local managers are always registered. If a start call throws, the
			// exception leaves state unchanged, so a later call builds a fresh map.
			ResourceManager<String> classpathResourceManager = new ClasspathResourceManager(attrs);
			classpathResourceManager.start();
			RESOURCE_MANAGERS.put(ResourceProtocol.CLASSPATH.getValue(), classpathResourceManager);

			ResourceManager<String> localFileResourceManager = new LocalFileResourceManager(attrs);
			localFileResourceManager.start();
			RESOURCE_MANAGERS.put(ResourceProtocol.LOCAL.getValue(), localFileResourceManager);

			String resourceConfigPath = props.getProperty(ResourceConstants.RESOURCE_CONFIG_PATH_KEY);
			// 判断是否配置外部资源
			if (!StringUtils.isEmpty(resourceConfigPath)) {
				File configPath = new File(resourceConfigPath);
				//判断下名下的文件
				File[] resourceConfigFiles = configPath.listFiles();
				// listFiles returns null when the path is not a readable directory. Init then
				// completes with only the two built-in managers.
				if (resourceConfigFiles == null) {
					setState(LifecycleState.STARTED);
					return;
				}
				// 检查配置文件的解密方式
				File secConfigPath = new File(configPath, PasswordCoderFactory.CONFIG_FILE_NAME);
				// This path is set even if the file does not exist. The file itself is also among
				// the listed files: "resource.my.properties" gives "my", which is UNKNOW, so it is
				// logged as unsupported.
				PasswordCoderFactory.setConfigURL(secConfigPath.getAbsolutePath());

				//处理每个文件
				for (File resourceConfigFile : resourceConfigFiles) {
					String configFileName = resourceConfigFile.getName();
					// For example, "a.zk.properties" gives "zk", which is ZOOKEEPER.
					ResourceProtocol resourceProtocol = getProtocolFromFileName(configFileName);
					InputStream is = null;
					// A read failure is only logged. Protocol handling below still runs for this
					// file.
					try {
						// 读取配置文件
						is = new FileInputStream(resourceConfigFile);
						Properties resourceMgrProps = new Properties();
						resourceMgrProps.load(is);
						resourceMgrProps.setProperty(ResourceAttrs.RESOURCE_ENCODE, charsetName);
					} catch (Exception e) {
						LogUtil.warn(logger, e, resourceProtocol + "init error");
					} finally {
						// The stream is closed whether or not loading succeeded.
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								LogUtil.warn(logger, e, "inputStream close error");
							}
						}
					}
					//不支持的配置方式
					if (resourceProtocol == ResourceProtocol.UNKNOW) {
						LogUtil.warn(logger, "configFileName:" + configFileName + " does not match any supported resourceManager");
					}else if(resourceProtocol == ResourceProtocol.ZOOKEEPER){
						//初始化zk
						ResourceAttrs zkAttrs = new ResourceAttrs();
						// The Zookeeper manager receives only this file's absolute path, not the
						// encoding.
						zkAttrs.setAttr(ResourceAttrs.RESOURCE_CONFIG_URL, resourceConfigFile.getAbsolutePath());
						ResourceManager<String> zkResourceManager = new ZookeeperResourceManager(zkAttrs);
						zkResourceManager.start();
						// The key is "zk", the same as ResourceProtocol.ZOOKEEPER's value. A later
						// zk file replaces this map entry, and the manager it replaces is stopped.
						ResourceManager<?> replaced = RESOURCE_MANAGERS.put(ResourceType.ZOOKEEPER.getValue(), zkResourceManager);
						if (replaced != null) {
							replaced.stop();
							replaced.destroy();
						}
					}else{
						LogUtil.warn(logger, "configFileName:" + configFileName + " does not match any supported resourceManager");
					}
				}
			} else {
				LogUtil.warn(logger, "resourceConfigPath is empty,only init ClasspathResourceManager and LocalFileResourceManager.");
			}
			// STARTED is set only after every manager has started. Callers check this before using
			// the map.
			setState(LifecycleState.STARTED);
		}

	}

	/**
	 * 获取资源管理器运行状态.
	 *
	 * @return the state
	 */
	public static LifecycleState getState() {
		return state;
	}

	/**
	 * 设置资源管理器运行状态.
	 *
	 * @param newState
	 *            the state to set
	 */
	private static void setState(LifecycleState newState) {
		state = newState;
	}

	/**
	 * Get ResourceProtocol from File name
	 *
	 * @param fileName
	 *            file name
	 * @return ResourceProtocol
	 */
	private static ResourceProtocol getProtocolFromFileName(String fileName) {

		// The separator is a regex for a literal dot. "a.zk.properties" gives
		// ["a","zk","properties"]. A name with no dot gives one part and therefore UNKNOW.
		String[] parts = fileName.split(ResourceConstants.RESOURCE_CONFIG_FILE_SPLITER);
		if (parts.length > 1) {
			return ResourceProtocol.resourceProtocol(parts[1]);
		}
		return ResourceProtocol.UNKNOW;
	}

	/**
	 * Shutdown all of your resource managers
	 */
	public static void shutdownAll() {
		// Shutdown before init, or a repeated shutdown, does nothing. The check is repeated under
		// the lock for the same reason as in init.
		if (state == LifecycleState.NEW) {
			LogUtil.warn(logger, "resourceManager is " + state.name() + ", no need to shutdown");
			return;
		}
		synchronized (lifeCycleLock) {
			if (state == LifecycleState.NEW) {
				LogUtil.warn(logger, "resourceManager is " + state.name() + ", no need to shutdown");
				return;
			}
			Set<String> keySet = RESOURCE_MANAGERS.keySet();
			for (String key : keySet) {
				ResourceManager<?> rm = RESOURCE_MANAGERS.get(key);
				try {
					// Each manager is stopped, then destroyed. A failure is logged and the loop
					// continues with the rest.
					rm.stop();
					rm.destroy();
				} catch (ResourceLifecycleException e) {
					logger.warn("!!resourceManager:" + key + " shutdown error!!", e);
				}
			}
			// The map is emptied, not dropped, so a caller that passed its state check finds no
			// manager rather than a null map. State is reset to NEW, so initResourceManager can run
			// again.
			RESOURCE_MANAGERS.clear();
			PasswordCoderFactory.cleanup();
			setState(LifecycleState.NEW);
		}
	}

	/**
	 * get resource.
	 *
	 * @param url
	 *            the url to get
	 * @param cl
	 *            is the class object corresponded to the type of the resource
	 *            content class
	 * @return resource
	 * @throws LOResourceException
	 */
	public static <T> Resource<T> get(ResourceURL url, Class<T> cl) throws LOResourceException {
		// This always uses UTF-8, not the resource.encode value given to initResourceManager.
		return get(url, CHARSET, cl);
	}

	/**
	 * 获取指定编码的资源实例
	 *
	 * @param url
	 * @param charset
	 * @throws LOResourceException
	 */
	public static <T> Resource<T> get(ResourceURL url, Charset charset, Class<T> cl) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			ResourceManager<T> resourceManager = getResourceManager(url);
			return resourceManager.get(url, charset);
		}
		throw new ResourceLifecycleException("ResourceManager is " + state.name());
	}

	/**
	 * set resource by {@link ResourceManager}, resource must been added in one
	 * Manager, or throw an UnsupportedOperationException.
	 *
	 * @param resource
	 *            to set
	 * @throws LOResourceException
	 */
	public static <T> void set(Resource<T> resource) throws LOResourceException {
		set(resource, CHARSET);
	}

	/**
	 * set resource by {@link ResourceManager}, resource must been added in one
	 * Manager, or throw an UnsupportedOperationException.
	 *
	 * @param resource
	 *            to set
	 * @throws LOResourceException
	 */
	public static <T> void set(Resource<T> resource, Charset charset) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			// The manager is chosen from the resource's own URL.
			ResourceManager<T> resourceManager = getResourceManager(resource.getResourceUrl());
			resourceManager.set(resource, charset);
		} else {
			throw new ResourceLifecycleException("ResourceManager is " + state.name());
		}
	}

	/**
	 * add resource by {@link ResourceManager}.
	 *
	 * @param resource
	 *            to add
	 * @throws LOResourceException
	 */
	public static <T> void add(Resource<T> resource) throws LOResourceException {
		add(resource, CHARSET);
	}

	/**
	 * add resource by {@link ResourceManager}.
	 *
	 * @param resource
	 *            to add
	 * @throws LOResourceException
	 */
	public static <T> void add(Resource<T> resource, Charset charset) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			ResourceManager<T> resourceManager = getResourceManager(resource.getResourceUrl());
			resourceManager.add(resource, charset);
		} else {
			throw new ResourceLifecycleException("ResourceManager is " + state.name());
		}
	}

	/**
	 * check if resource is exist by {@link ResourceManager}
	 *
	 * @param url
	 *            to check
	 * @return true if resource is exist.
	 * @throws LOResourceException
	 */
	public static boolean exists(ResourceURL url) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			ResourceManager<?> resourceManager = getResourceManager(url);
			return resourceManager.exists(url);
		} else {
			throw new ResourceLifecycleException("ResourceManager is " + state.name());
		}
	}

	/**
	 * delete the node which has node, check by invoking the delete.
	 *
	 * @param url
	 *            the url to delete
	 * @return if delete successfully
	 * @throws LOResourceException
	 */
	public static boolean delete(ResourceURL url) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			ResourceManager<?> resourceManager = getResourceManager(url);
			return resourceManager.delete(url);
		} else {
			throw new ResourceLifecycleException("ResourceManager is " + state.name());
		}
	}

	/**
	 * 监听资源变化
	 *
	 * @param url
	 *            the url to watch
	 * @param listener
	 *            the listener which listen to the differences
	 * @throws LOResourceException
	 */
	public static <T> void addListener(ResourceURL url, ResourceChangeListener<T> listener) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			ResourceManager<T> resourceManager = getResourceManager(url);
			resourceManager.addListener(url, listener);
		} else {
			throw new ResourceLifecycleException("ResourceManager is " + state.name());
		}
	}

	/**
	 * 删除资源监听
	 *
	 * @param url
	 *            the url to remove
	 * @param listenerName
	 *            the listener alias name which listen to the change
	 * @throws LOResourceException
	 */
	public static <T> void removeListener(ResourceURL url, String listenerName) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			ResourceManager<T> resourceManager = getResourceManager(url);
			resourceManager.removeListener(url, listenerName);
		} else {
			throw new ResourceLifecycleException("ResourceManager is " + state.name());
		}
	}

	/**
	 * 添加树形结构资源监听 监听节点内任意节点的变更，包括新增或删除
	 *
	 * @param url
	 *            the url to watch
	 * @param listener
	 *            the listener which listen to the differences
	 * @throws LOResourceException
	 */
	public static <T> void addTreeListener(ResourceURL url, TreeResourceChangeListener<T> listener) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			ResourceManager<T> resourceManager = getResourceManager(url);
			resourceManager.addTreeListener(url, listener);
		} else {
			throw new ResourceLifecycleException("ResourceManager is " + state.name());
		}

	}

	/**
	 * 删除树形结构资源监听
	 *
	 * @param url
	 *            the url to remove
	 * @param listener
	 *            the listener which listen to the differences to remove
	 * @throws LOResourceException
	 */
	public static <T> void removeTreeListener(ResourceURL url, TreeResourceChangeListener<T> listener) throws LOResourceException {
		if (state == LifecycleState.STARTED) {
			ResourceManager<T> resourceManager = getResourceManager(url);
			resourceManager.removeTreeListener(url, listener);
		} else {
			throw new ResourceLifecycleException("ResourceManager is " + state.name());
		}
	}

	/**
	 * There is no state check here. clazz only fixes the return type through an unchecked cast.
	 */
	public static <T> T getSpecificManager(String type, Class<T> clazz) {
		return (T) RESOURCE_MANAGERS.get(type);
	}

	/**
	 * Returns null for an unregistered type, unlike the URL overload.
	 */
	public static <T> ResourceManager<T> getResourceManager(String type) {
		return (ResourceManager<T>) RESOURCE_MANAGERS.get(type);
	}

	public static <T> ResourceManager<T> getResourceManager(ResourceURL url) throws LOResourceException {

		// The derived type must equal a registered key such as "classpath", "local" or "zk".
		String resourceType = LoResourceUtils.getResourceType(url.getUrl());
		ResourceManager<T> result = (ResourceManager<T>) RESOURCE_MANAGERS.get(resourceType);
		// A URL with no registered manager throws rather than returning null.
		if (result == null)
			throw new ResourceNotSupportException("no ResourceManager found for " + url);
		return result;
	}

}

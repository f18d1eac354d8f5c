/*
 * Serves string resources stored in ZooKeeper. Each ResourceURL is mapped to a znode path under a
 * configurable root path, and reads, writes, deletes, child listing, change listeners and
 * inter-process locks are handed to a ZKClient. The constructor only records the config file
 * location. initInternal loads that properties file into the fields, and startInternal builds a
 * CuratorZKClient from them and makes sure the root node exists. Most data methods reject URLs
 * that isSupport refuses, but the set and add variants skip that check, and addListener silently
 * ignores them.
 */
package cn.talreren.resource.zookeeper;

import cn.talreren.resource.AbstractResourceManager;
import cn.talreren.resource.Resource;
import cn.talreren.resource.ResourceAttrs;
import cn.talreren.resource.ResourceConstants;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.exception.IllegalParamException;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceLifecycleException;
import cn.talreren.resource.exception.ResourceNotFoundException;
import cn.talreren.resource.exception.ResourceNotSupportException;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;
import cn.talreren.resource.zookeeper.curator.CuratorZKClient;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperResourceManager extends AbstractResourceManager<String> {
	private static Logger logger = LoggerFactory
			.getLogger(ZookeeperResourceManager.class);
	/**
	 * Keys read from the properties file by initInternal; the two splitters separate entries in
	 * the servers and auth.anyone.permits values.
	 */
	public static final String KEY_SERVERS = "servers";
	public static final String KEY_JUTE_MAXBUFFER = "jute.maxbuffer";
	public static final String KEY_SESSION_TIMEOUT = "session.timeout";
	public static final String KEY_CONNECTION_TIMEOUT = "connection.timeout";
	public static final String KEY_ROOTPATH = "zk.rootpath";
	public static final String KEY_AUTH_USER = "auth.user";
	public static final String KEY_AUTH_PASSWD = "auth.passwd";
	public static final String KEY_AUTH_ANYONE_PERMITS = "auth.anyone.permits";
	public static final String KEY_PERMITS_SPLITER = ",";
	public static final String KEY_SERVERS_SPLITER = ";";
	/**
	 * Permission names; parsePermits does not compare against these but resolves each name through
	 * ACLUtils.getPerm.
	 */
	public static final String VALUE_PERMIT_ALL = "all";
	public static final String VALUE_PERMIT_ADMIN = "admin";
	public static final String VALUE_PERMIT_CREATE = "create";
	public static final String VALUE_PERMIT_DELETE = "delete";
	public static final String VALUE_PERMIT_WRITE = "write";
	public static final String VALUE_PERMIT_READ = "read";
	public static final String PROTOCOL_PREFIX = "zk";
	private static final String ZK_SERVER_SPLITER = ";";
	private static final String ZK_PATH_SPLITER = "/";
	/**
	 * Default for jute.maxbuffer when the config omits it: 2097152 is 2 × 1024 × 1024.
	 */
	private static final String MAX_JUTEBUFFER = String.valueOf(2097152);
	private static final String ZK_KEY_MAX_JUTEBUFFER = "jute.maxbuffer";
	/**
	 * Parsed with Integer.parseInt in startInternal, so a non-numeric timeout in the config makes
	 * start fail.
	 */
	private static final String DEFAULT_TIMEOUT = "30000";
	private static final String DEFAULT_ROOTPATH = "/_lo";
	/**
	 * Only assigned in startInternal and cleared in stopInternal, so the data methods depend on a
	 * completed start.
	 */
	private ZKClient<String> zkClient;
	private String sessionTimeout = DEFAULT_TIMEOUT;
	private String connectionTimeout = DEFAULT_TIMEOUT;
	private String user;
	private String passwd;
	/**
	 * Passed to the client together with user and passwd.
	 */
	private String scheme = "digest";
	/**
	 * Null when auth.anyone.permits is absent or empty.
	 */
	private int[] perms;
	private List<String> serverList;
	private String rootPath = DEFAULT_ROOTPATH;
	private String configFileURL;
	private boolean prdMode = false;
	/**
	 * Non-null only after a fully successful initInternal; startInternal uses this to decide
	 * whether the config must be read again.
	 */
	private Properties allProps;

	/**
	 * The file is not opened here; a missing file only shows up when initInternal runs.
	 */
	public ZookeeperResourceManager(ResourceAttrs attrs) throws ResourceLifecycleException {
		 // protocolPrefix is a field of the base class.
		 protocolPrefix = PROTOCOL_PREFIX;

		// 强制要求传配置文件URL
		configFileURL = attrs.getAttr(ResourceAttrs.RESOURCE_CONFIG_URL);
		if (configFileURL == null) {
			throw new ResourceLifecycleException("configFileURL is null");
		}

	}

	/**
	 * For example "h1:2181;h2:2181" gives [h1:2181, h2:2181]. String.split drops trailing empties,
	 * so "h1;h2;" gives two entries, but "h1;;h2" keeps an empty middle entry. A null or empty
	 * value throws, which makes the servers key mandatory.
	 */
	private List<String> parseServerList(String serverString)
			throws IllegalParamException {
		if (StringUtils.isNotEmpty(serverString)) {
			String servers[] = serverString.split(KEY_SERVERS_SPLITER);
			return Lists.newArrayList(servers);
		} else {
			throw new IllegalParamException("servers is empty");
		}
	}

	/**
	 * For "read,write" two ints come back in that order. Names are not trimmed, and a single
	 * unresolved name rejects the whole list. A null or empty value returns null rather than an
	 * empty array.
	 */
	private int[] parsePermits(String permitString)
			throws IllegalParamException {
		if (StringUtils.isNotEmpty(permitString)) {
			String permits[] = permitString.split(KEY_PERMITS_SPLITER);
			int perms[] = new int[permits.length];
			for (int i = 0; i < permits.length; i++) {
				int perm = ACLUtils.getPerm(permits[i]);
				if (perm == ACLUtils.PERM_NONE) {
					throw new IllegalParamException(permits[i] + " is not supported");
				}
				perms[i] = perm;
			}

			return perms;
		} else {
			return null;
		}
	}

	/**
	 * Child URLs are built from the caller's URL string rather than the znode path, so results
	 * keep the input's form: URL "a/b" with child "c" gives "a/b/c".
	 */
	public List<ResourceURL> getChildren(ResourceURL url)
			throws LOResourceException {
		if (isSupport(url)) {
			String stringURL = getZKPath(url);
			List<String> children = zkClient.getChildren(stringURL);
			List<ResourceURL> resultList = new ArrayList<ResourceURL>();
			for (String child : children) {
				String resultURL = url.getUrl() + ZK_PATH_SPLITER + child;
				ResourceURL result = new ResourceURL(resultURL);
				resultList.add(result);
			}

			return resultList;
		} else {
			throw new ResourceNotSupportException(
					"ZookeeperResourceManager do not support " + url.getUrl());
		}
	}

	/**
	 * Uses the inherited charset field.
	 */
	public Resource<String> get(ResourceURL url) throws LOResourceException {
		return get(url, charset);
	}

	/**
	 * The Stat is handed to getDataWithStat together with the path.
	 */
	public Resource<String> get(ResourceURL url, Stat stat)
			throws LOResourceException {
		if (isSupport(url)) {
			String stringURL = getZKPath(url);
			String value = zkClient.getDataWithStat(stringURL, stat);
			return new ZookeeperResource(url, value);
		} else {
			throw new ResourceNotSupportException(
					"ZookeeperResourceManager do not support " + url.getUrl());
		}
	}

	/**
	 * The charset parameter is not passed on; zkClient.get receives only the path, so decoding is
	 * left to the client built at start.
	 */
	public Resource<String> get(ResourceURL url, Charset charset)
			throws LOResourceException {
		if (isSupport(url)) {
			String stringURL = getZKPath(url);
			String value = zkClient.get(stringURL);
			return new ZookeeperResource(url, value);
		} else {
			throw new ResourceNotSupportException(
					"ZookeeperResourceManager do not support " + url.getUrl());
		}
	}

	public void set(Resource<String> resource) throws LOResourceException {
		set(resource, charset);
	}

	/**
	 * The version goes straight to setWithVersion along with a fixed true flag; the URL is not
	 * checked with isSupport.
	 */
	public void set(Resource<String> resource, Integer iVersion)
			throws LOResourceException {
		ResourceURL resourceURL = resource.getResourceUrl();
		String stringURL = getZKPath(resourceURL);
		zkClient.setWithVersion(stringURL, resource.get(), iVersion, true);
	}

	public void setWithEphemeralMode(Resource<String> resource)
			throws LOResourceException {
		ResourceURL resourceURL = resource.getResourceUrl();
		String stringURL = getZKPath(resourceURL);
		zkClient.setWithEphemeralMode(stringURL, resource.get());
	}

	/**
	 * The charset parameter is unused here as well.
	 */
	public void set(Resource<String> resource, Charset charset)
			throws LOResourceException {
		ResourceURL resourceURL = resource.getResourceUrl();
		String stringURL = getZKPath(resourceURL);
		zkClient.set(stringURL, resource.get());
	}

	public void add(Resource<String> resource) throws LOResourceException {
		add(resource, charset);
	}

	/**
	 * Calls the same zkClient.set as set, so add and set have identical effects.
	 */
	public void add(Resource<String> resource, Charset charset)
			throws LOResourceException {
		ResourceURL resourceURL = resource.getResourceUrl();
		String stringURL = getZKPath(resourceURL);
		zkClient.set(stringURL, resource.get());
	}

	/**
	 * A missing node counts as deleted, so this returns true in both cases and never returns
	 * false.
	 */
	public boolean delete(ResourceURL url) throws LOResourceException {
		if (isSupport(url)) {
			String stringURL = getZKPath(url);
			try {
				zkClient.delete(stringURL);
				return true;
			} catch (ResourceNotFoundException e) {
				return true;
			}
		} else {
			throw new ResourceNotSupportException(
					"ZookeeperResourceManager do not support " + url.getUrl());
		}
	}

	public boolean exists(ResourceURL url) throws LOResourceException {
		if (isSupport(url)) {
			String stringURL = getZKPath(url);
			return zkClient.exists(stringURL);
		} else {
			throw new ResourceNotSupportException(
					"ZookeeperResourceManager do not support " + url.getUrl());
		}
	}

	/**
	 * Unlike most methods here, an unsupported URL is ignored without an exception.
	 */
	public void addListener(ResourceURL resourceURL,
			ResourceChangeListener<String> listener)
			throws LOResourceException {
		if (isSupport(resourceURL)) {
			String stringURL = getZKPath(resourceURL);
			zkClient.addListener(stringURL, listener);
		}
	}

	public void addConnectionStateListener(ZKConnectionStateListener listener) {
		zkClient.addConnectionStateListener(listener);
	}

	public void removeConnectionStateListener(ZKConnectionStateListener listener) {
		zkClient.removeConnectionStateListener(listener);
	}

	/**
	 * @deprecated Method createZkRWLock is deprecated
	 */
	@Deprecated
	public InterProcessReadWriteLock createZkRWLock(ResourceURL url)
			throws LOResourceException {
		// Returns Curator's own read-write lock for the mapped path instead of the
		// ZKInterProcessReadWriteLock wrapper.
		if (isSupport(url)) {
			String stringURL = getZKPath(url);
			return zkClient.createZkRWLock(stringURL);
		} else {
			throw new ResourceNotSupportException(
					"ZookeeperResourceManager do not support " + url.getUrl());
		}
	}

	public ZKInterProcessLock getInterProcessLock(ResourceURL url)
			throws LOResourceException {
		if (isSupport(url)) {
			String stringURL = getZKPath(url);
			return zkClient.getInterProcessLock(stringURL);
		} else {
			throw new ResourceNotSupportException(
					"ZookeeperResourceManager do not support " + url.getUrl());
		}
	}

	public ZKInterProcessReadWriteLock getInterProcessReadWriteLock(
			ResourceURL url) throws LOResourceException {
		if (isSupport(url)) {
			String stringURL = getZKPath(url);
			return zkClient.getInterProcessReadWriteLock(stringURL);
		} else {
			throw new ResourceNotSupportException(
					"ZookeeperResourceManager do not support " + url.getUrl());
		}
	}

	/**
	 * Any exception from the client, including an LOResourceException, is wrapped in a new
	 * LOResourceException.
	 */
	public void addTreeListener(ResourceURL resourceURL,
			TreeResourceChangeListener<String> listener)
			throws LOResourceException {
		if (isSupport(resourceURL)) {
			String stringURL = getZKPath(resourceURL);
			try {
				zkClient.addTreeListener(stringURL, listener);
			} catch (Exception e) {
				throw new LOResourceException(e);
			}
		} else {
			throw new ResourceNotSupportException(
					"zk manager do not support " + resourceURL.getUrl());
		}
	}

	public void removeTreeListener(ResourceURL resourceURL,
			TreeResourceChangeListener<String> listener)
			throws LOResourceException {
		if (isSupport(resourceURL)) {
			String stringURL = getZKPath(resourceURL);
			try {
				zkClient.removeTreeListener(stringURL, listener);
			} catch (Exception e) {
				throw new LOResourceException(e);
			}
		} else {
			throw new ResourceNotSupportException(
					"zk manager do not support " + resourceURL.getUrl());
		}
	}

	/**
	 * The client is given a placeholder listener whose only meaningful member is getName,
	 * returning the given name; its callback does nothing.
	 */
	public void removeListener(final ResourceURL resourceURL,
			final String name) throws LOResourceException {
		if (isSupport(resourceURL)) {
			String stringURL = getZKPath(resourceURL);
			try {
				ResourceChangeListener<String> listener = new ResourceChangeListener<String>() {

					public void onResourceChanged(String value) {

					}

					public String getName() {
						return name;
					}

					public ClassLoader getListenerClassLoader() {
						return null;
					}
				};
				zkClient.removeListener(stringURL, listener);
			} catch (Exception e) {
				throw new LOResourceException(e);
			}
		} else {
			throw new ResourceNotSupportException(
					"zk manager do not support " + resourceURL.getUrl());
		}
	}

	/**
	 * The path is rootPath, then "/", then the real URL. On Windows the regex is the two
	 * characters \\ and matches one backslash, so "/_lo" with "a\b" becomes "/_lo/a/b". On other
	 * systems "/" is replaced by "/" and the path is unchanged.
	 */
	private String getZKPath(ResourceURL url) throws LOResourceException {
		String orgPath = rootPath + ZK_PATH_SPLITER + url.getRealUrl();
		if (File.separator.compareTo("\\") == 0) {
			String regex = File.separator + "\\";
			return orgPath.replaceAll(regex, "/");
		} else {
			return orgPath.replaceAll(File.separator, "/");
		}
	}

	protected void initInternal() throws LOResourceException {
		// Boolean.valueOf is true only for "true", ignoring case; anything else, including
		// absence, means false.
		prdMode = Boolean.valueOf(System.getProperty(ResourceConstants.SYSTEM_KEY_ISPRODUCT, "false"));
		InputStream is = null;

		try {
			File configFile = new File(configFileURL);
			is = new FileInputStream(configFile);
			Properties configProps = new Properties();
			configProps.load(is);
			// Each missing key falls back to the field's current value, which is the default after
			// construction or after stopInternal.
			sessionTimeout = configProps.getProperty(KEY_SESSION_TIMEOUT,
					sessionTimeout);
			connectionTimeout = configProps.getProperty(
					KEY_CONNECTION_TIMEOUT, connectionTimeout);
			rootPath = configProps.getProperty(KEY_ROOTPATH, rootPath);
			String maxJuteBuffer = configProps.getProperty(
					KEY_JUTE_MAXBUFFER, MAX_JUTEBUFFER);
			// This is a process-wide system property, set before startInternal creates the client.
			System.setProperty(ZK_KEY_MAX_JUTEBUFFER, maxJuteBuffer);
			String serverString = configProps.getProperty(KEY_SERVERS);
			serverList = parseServerList(serverString);
			user = configProps.getProperty(KEY_AUTH_USER);
			passwd = configProps.getProperty(KEY_AUTH_PASSWD);

			// The XOR is true when exactly one of the two is given.
			if ((user == null) ^ (passwd == null)) {
				throw new IllegalParamException(
						"user and passwd must appear or disappear together");
			}
			// In production mode, running without credentials is refused.
			if (prdMode && user == null && passwd == null) {
				throw new IllegalParamException(
						"zk must have user&pwd in prd mode");
			}
			perms = parsePermits(configProps
					.getProperty(KEY_AUTH_ANYONE_PERMITS));
			// Assigned last, after every check has passed, so a failed init leaves allProps null
			// and the next start reads the file again.
			allProps = configProps;
		} catch (Exception e) {
			// Every failure, including IllegalParamException and a missing file, surfaces as
			// ResourceLifecycleException.
			throw new ResourceLifecycleException("zk init err.attrs:", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.warn("!!" + configFileURL + " inputsream close error!!", e);
				}
			}
		}
	}

	protected void startInternal() throws LOResourceException {
		try {
			// After a stop the settings were cleared, so the config file is read again.
			if (allProps == null) {
				initInternal();
			}
			// Integer.parseInt failures land in the catch below like any other start error.
			zkClient = new CuratorZKClient(serverList,
					Integer.parseInt(connectionTimeout),
					Integer.parseInt(sessionTimeout), charset, user, passwd,
					scheme, perms, allProps);
			zkClient.start();
			// All mapped paths live under rootPath, so it is created before any resource is used.
			if (!zkClient.exists(rootPath)) {
				zkClient.create(rootPath);
			}
		} catch (Exception e) {
			// A client that was built but failed to start or create the root is stopped and
			// dropped, so no half-started connection stays referenced.
			if (zkClient != null) {
				zkClient.stop();
				zkClient = null;
			}
			throw new ResourceLifecycleException("zk init error", e);
		}

	}

	/**
	 * Every field read by startInternal is cleared here, and the defaults are put back, so that a
	 * later start reads the config file again over the same defaults.
	 */
	protected void stopInternal() throws LOResourceException {
		if (zkClient != null) {
			zkClient.stop();
			zkClient = null;
		}
		sessionTimeout = DEFAULT_TIMEOUT;
		connectionTimeout = DEFAULT_TIMEOUT;
		rootPath = DEFAULT_ROOTPATH;
		serverList = null;
		user = null;
		passwd = null;
		perms = null;
		// Read again from the system property by the next initInternal.
		prdMode = false;
		allProps = null;
	}

	/**
	 * Nothing to release here; the client is released in stopInternal.
	 */
	protected void destroyInternal() throws LOResourceException {
	}
}

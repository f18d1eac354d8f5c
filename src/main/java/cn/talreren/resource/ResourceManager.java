package cn.talreren.resource;

import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.lifecycle.Lifecycle;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;

import java.nio.charset.Charset;
import java.util.List;

/**
 * 资源管理器
 *
 * @param <T>
 */
public interface ResourceManager<T> extends Lifecycle {

	/**
	 * 通过资源地址获取资源实例
	 * 
	 * @param url
	 *            the URL to get the Resource from
	 * @return the Resource corresponds to the URL
	 */
	public Resource<T> get(ResourceURL url) throws LOResourceException;

	/**
	 * 通过资源地址获取资源实例，并指定编码
	 * 
	 * @param url
	 *            the URL to get the Resource from
	 * @param charset
	 *            encoding to decode resource, only null for local resource
	 * @return the Resource corresponds to the URL
	 */
	public Resource<T> get(ResourceURL url, Charset charset) throws LOResourceException;

	/**
	 * Get children of the Resource specified by the url. If the parent Resource
	 * have no child, will return an empty list. If the parent Resource does not
	 * exist, will return null.
	 *
	 * @param url parent URL
	 * @return a list containing the URL returned by getResourceUrl() of the
	 * children.
	 */
	public List<ResourceURL> getChildren(ResourceURL url) throws LOResourceException;

	/**
	 * Set the content of Resource resource must been added in one Manager, or
	 * throw an UnsupportedOperationException.
	 *
	 * @param resource
	 */
	public void set(Resource<T> resource) throws LOResourceException;

	/**
	 * 设置指定编码的资源内容
	 *
	 * @param resource
	 * @param charset
	 *            encoding to encode resource, only null for local resource
	 * @throws LOResourceException
	 */
	public void set(Resource<T> resource, Charset charset) throws LOResourceException;

	/**
	 * Add one Resource to the Manager.
	 *
	 * @param resource
	 */
	public void add(Resource<T> resource) throws LOResourceException;

	/**
	 * 添加指定编码的资源实例
	 *
	 * @param resource
	 * @param charset
	 *            encoding of resource, only null for local resource
	 */
	public void add(Resource<T> resource, Charset charset) throws LOResourceException;

	/**
	 * Delete the resource specified by the url.
	 *
	 * @param url
	 *            the url to delete
	 * @return true if delete actually work successfully, false for no child
	 * @throws LOResourceException
	 *             if delete throw an exception
	 */
	public boolean delete(ResourceURL url) throws LOResourceException;

	/**
	 * 判断资源是否存在
	 *
	 * @param url
	 *            the url to check
	 * @return
	 */
	public boolean exists(ResourceURL url) throws LOResourceException;

	/**
	 * 添加变更监听
	 *
	 * @param url
	 *            the url to listen
	 * @param listener
	 *            the listener which listen to the differences
	 * @throws LOResourceException
	 */
	public void addListener(ResourceURL url, ResourceChangeListener<T> listener) throws LOResourceException;

	/**
	 * 添加树形结构资源监听 监听节点内任意节点的变更，包括新增或删除
	 *
	 * @param url
	 *            the url to listen to
	 * @param listener
	 *            the listener which listen to the differences
	 * @throws LOResourceException
	 */
	public void addTreeListener(ResourceURL url, TreeResourceChangeListener<T> listener) throws LOResourceException;

	/**
	 * 删除变更监听
	 *
	 * @param url
	 *            the url to remove
	 * @param listenerName
	 *            the listener alias name which listen to the change
	 */
	public void removeListener(ResourceURL url, String listenerName) throws LOResourceException;

	/**
	 * 删除树形结构资源监听
	 *
	 * @param treeUrl
	 *            the url to remove
	 * @param listener
	 *            the listener which listen to the differences to remove
	 */
	public void removeTreeListener(ResourceURL treeUrl, TreeResourceChangeListener<T> listener) throws LOResourceException;

	/**
	 * 判断是否支持
	 *
	 * @param url
	 *            resourceURL
	 * @return boolean
	 */
	public boolean isSupport(ResourceURL url);

}

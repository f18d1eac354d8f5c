package cn.talreren.resource.zookeeper;

import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceNotFoundException;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import java.util.List;

import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.zookeeper.data.Stat;

/**
 * ZooKeeper client with node value type T. The create overloads without data take only a path; the
 * byte[] ones also set the initial bytes; ephemeral nodes come from create with ephemeral true or
 * from setWithEphemeralMode. getDataWithStat and setWithVersion work on String whatever T is, and
 * follow ZooKeeper's optimistic pattern: read the node into a Stat, then write back with that
 * Stat's version. removeListener drops one listener instance, removeListeners every listener on
 * the path; the tree variants do the same for child listeners. createZkRWLock returns the Curator
 * lock itself, while the getInterProcess methods return this package's lock wrappers.
 */
public interface ZKClient<T> {

  /**
   * 启动
   */
  public void start() throws LOResourceException;

  /**
   * 关闭
   */
  public void stop() throws LOResourceException;

  /**
   * 创建节点
   * 
   * @param path
   * @throws LOResourceException
   */
  public void create(String path) throws LOResourceException;

  /**
   * 创建节点
   * 
   * @param path
   * @throws LOResourceException
   */
  public void create(String path, boolean ephemeral) throws LOResourceException;

  /**
   * 删除节点
   * 
   * @param path
   * @throws LOResourceException
   */
  public void delete(String path) throws LOResourceException;

  /**
   * 判断节点是否存在
   * 
   * @param path
   * @return
   */
  public boolean exists(String path) throws LOResourceException;

  /**
   * 获取节点数据
   * 
   * @param path
   * @return
   * @throws LOResourceException
   */
  public T get(String path) throws ResourceNotFoundException, LOResourceException;

  /**
   * 是否需要添加watcher
   * 
   * @param path
   * @param watch
   * @return
   */
  public T get(String path, boolean watch) throws LOResourceException;

  /**
   * 设置
   * 
   * @param path
   * @param data
   * @throws LOResourceException
   */
  public void set(String path, T data) throws LOResourceException;

  /**
   * 设置
   * 
   * @param path
   * @param data
   * @param createParent
   * @throws LOResourceException
   */
  public void set(String path, T data, boolean createParent) throws LOResourceException;

  /**
   * 添加节点监听器
   * 
   * @param path 路径
   * @param listener 监听器
   * @throws LOResourceException
   */
  public void addListener(String path, ResourceChangeListener<T> listener) throws LOResourceException;

  /**
   * 移除节点监听器
   * 
   * @param path
   * @param listener
   */
  public void removeListener(String path, ResourceChangeListener<T> listener);

  /**
   * 添加子节点监听器
   * 
   * @param path
   * @param listener
   * @throws LOResourceException
   */
  public void addTreeListener(String path, TreeResourceChangeListener<T> listener) throws LOResourceException;

  /**
   * 移除子节点监听器
   * 
   * @param path
   * @param listener
   */
  public void removeTreeListener(String path, TreeResourceChangeListener<T> listener) throws LOResourceException;

  /**
   * 移除全部监听器
   * 
   * @param path
   */
  public void removeListeners(String path);

  /**
   * 移除全部子节点监听器
   * 
   * @param path
   */
  public void removeTreeListeners(String path) throws LOResourceException;


  /**
   * 获取某个节点的子节点列表
   * 
   * @param fatherPath
   * @return
   */
  public List<String> getChildren(String fatherPath) throws LOResourceException;

  /**
   * 以乐观锁方式获取数据
   * 
   * @param path
   * @param stat
   */
  public String getDataWithStat(String path, Stat stat) throws LOResourceException;

  /**
   * 以乐观锁方式向zk写数据，如果node版本与参数中不符
   * 
   * @param path
   * @param data
   * @param version
   */
  public void setWithVersion(String path, String data, int version, boolean createParent)
      throws LOResourceException;

  /**
   * 从zookeeper点获取读写锁
   * 
   * @param lockPath
   * @return
   */
  public InterProcessReadWriteLock createZkRWLock(final String lockPath);


  /**
   * 从zookeeper点获取 mutex锁
   * 
   * @param lockPath
   * @return
   */
  public ZKInterProcessLock getInterProcessLock(final String lockPath);


  /**
   * 从zookeeper点获取读写锁
   * 
   * @param lockPath
   * @return
   */
  public ZKInterProcessReadWriteLock getInterProcessReadWriteLock(final String lockPath);


  /**
   * 创建一个短暂节点
   * 
   * @param path 前缀
   */
  public void setWithEphemeralMode(String path, String data) throws LOResourceException;

  /**
   * 创建节点
   * 
   * @param path 节点路径
   * @param data 节点初始化数据
   * @param ephemeral 是否为临时节点
   * @throws LOResourceException
   */
  public void create(String path, byte[] data, boolean ephemeral) throws LOResourceException;

  /**
   * 创建节点,持久化
   * 
   * @param path 节点路径
   * @param data 节点初始化数据
   * @throws LOResourceException
   */
  public void create(String path, byte[] data) throws LOResourceException;

  /**
   * 添加连接状态监听器
   * 
   * @param listener
   */
  public void addConnectionStateListener(ZKConnectionStateListener listener);

  /**
   * 移除连接状态监听器
   * 
   * @param listener
   */
  public void removeConnectionStateListener(ZKConnectionStateListener listener);

}

/*
 * Callback interface for ZooKeeper connection changes. It defines its own state enum, so
 * implementers need no Curator types.
 */
package cn.talreren.resource.zookeeper;

/**
 * zk连接状态监听器
 */
public interface ZKConnectionStateListener {

  /**
   * 连接状态，与 Curator 的状态同名
   */
  public enum ConnectionState {
    /**
     * The tests see SUSPENDED when the server stops and RECONNECTED when it comes back.
     */
    CONNECTED, SUSPENDED, RECONNECTED, LOST, READ_ONLY
  }

  /**
   * 连接状态变化时回调
   * 
   * @param newState
   */
  public void stateChanged(ConnectionState newState);
}

package cn.talreren.resource.listener;

public interface TreeResourceChangeListener<T> {

  /**
   * Kind of change reported for a child path; the path argument names which child changed.
   */
  public enum EventType {
    ADDED, UPDATED, REMOVED
  }

  /**
   * when resouce changed
   * 
   * @param type
   * @param path
   * @param data
   */
  public void onResourceChanged(EventType type, String path, T data);

  /**
   * listener name
   * 
   * @return
   */
  public String getName();

  /**
   * get listener ClassLoader
   * 
   * @return
   */
  public ClassLoader getListenerClassLoader();
}

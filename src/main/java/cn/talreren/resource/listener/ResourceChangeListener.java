package cn.talreren.resource.listener;

/**
 * Listener for one resource; managers remove it by the name from getName.
 */
public interface ResourceChangeListener<T> {

  /**
   * listener name
   * 
   * @return
   */
  public String getName();

  /**
   * call back when resouce changed
   * 
   * @param data
   */
  public void onResourceChanged(T data);

  /**
   * get listener ClassLoader
   * 
   * @return
   */
  public ClassLoader getListenerClassLoader();
}

package cn.talreren.resource.listener;

/**
 * Untyped listener: onStartup receives the initial load, onChange later changes.
 */
public interface ResourceListener {

  /**
   * listener name
   * 
   * @return
   */
  public String getName();

  /**
   * call when file changed
   * 
   * @param data
   */
  public void onChange(Object data);

  /**
   * call when file load
   * 
   * @param data
   */
  public void onStartup(Object data);
}

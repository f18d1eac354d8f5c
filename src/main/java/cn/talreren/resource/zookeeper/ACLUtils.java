/*
 * Maps lowercase permission names to ZooKeeper permission constants.
 */
package cn.talreren.resource.zookeeper;

import java.util.HashMap;
import java.util.Map;

import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooDefs.Perms;

public class ACLUtils {

  public static final int PERM_NONE = -1;

  private static Map<String, Integer> permMap = new HashMap<String, Integer>();

  static {
    permMap.put("all", ZooDefs.Perms.ALL);
    permMap.put("admin", Perms.ADMIN);
    permMap.put("create", Perms.CREATE);
    permMap.put("delete", Perms.DELETE);
    permMap.put("write", Perms.WRITE);
    permMap.put("read", Perms.READ);

  }

  /**
   * Lookup is case-sensitive: "Read", an unknown name or null all yield PERM_NONE instead of an
   * exception.
   */
  public static int getPerm(String permKey) {
    Integer value = permMap.get(permKey);
    if (value == null) {
      value = PERM_NONE;
    }
    return value;
  }
}

/*
 * Holds ZooKeeper node text, with its URL and string value stored through the parent constructor.
 */
package cn.talreren.resource.zookeeper;

import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.StringResource;

public class ZookeeperResource extends StringResource {

  public ZookeeperResource(ResourceURL url, String value) {
    super(url, value);
  }
}

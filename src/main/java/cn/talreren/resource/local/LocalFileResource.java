/*
 * Holds the text read from a local file, with its URL and string value stored through the parent
 * constructor.
 */
package cn.talreren.resource.local;

import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.StringResource;

public class LocalFileResource extends StringResource {

  public LocalFileResource(ResourceURL url, String value) {
    super(url, value);
  }
}

/*
 * Serves local filesystem files as string resources, for URLs that pass isSupport. get reads a
 * whole file into a LocalFileResource using the charset chosen at construction, or one given by
 * the caller. getChildren turns each directory entry back into a URL under this manager's protocol
 * prefix. delete and exists call java.io.File directly. The overridden set and add methods reject
 * writes, and the listener and lifecycle methods do nothing.
 */
package cn.talreren.resource.local;

import cn.talreren.resource.AbstractResourceManager;
import cn.talreren.resource.LoResourceUtils;
import cn.talreren.resource.Resource;
import cn.talreren.resource.ResourceAttrs;
import cn.talreren.resource.ResourceConstants;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceNotFoundException;
import cn.talreren.resource.exception.ResourceNotSupportException;
import cn.talreren.resource.lifecycle.LifecycleListener;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileResourceManager extends AbstractResourceManager<String> {

  private Logger logger = LoggerFactory.getLogger(LocalFileResourceManager.class);

  public static final String PROTOCOL_PREFIX = "local";

  /**
   * The protocolPrefix and charset fields come from AbstractResourceManager; isSupport is
   * inherited too.
   */
  public LocalFileResourceManager(ResourceAttrs attrs) {
    this.protocolPrefix = PROTOCOL_PREFIX;

    // The default passed here is the name of the charset field's current value, so without a
    // RESOURCE_ENCODE attribute the charset stays the same; an unknown name makes Charset.forName
    // throw.
    String charsetName = attrs.getAttr(ResourceAttrs.RESOURCE_ENCODE, charset.name());
    charset = Charset.forName(charsetName);
  }

  @Override
  public List<ResourceURL> getChildren(ResourceURL url) throws LOResourceException {
    if (isSupport(url)) {
      // The resource URL is converted into a filesystem path before the File is built.
      String filePath = LoResourceUtils.getResourceRealURL(url.getUrl());
      File file = new File(filePath);
      if (file.isDirectory()) {
        List<ResourceURL> resultList = new ArrayList<>();
        // Only direct entries are listed, in no guaranteed order; subdirectories are returned as
        // URLs but not descended into.
        for (File child : file.listFiles()) {
          String path = child.getAbsolutePath();
          // The regex matches one backslash, so a Windows path such as C:\data\a.txt becomes
          // C:/data/a.txt before the prefix and splitter are put in front of it.
          path = path.replaceAll("\\\\", "/");
          String resultURL = this.protocolPrefix + ResourceConstants.RESOURCE_URL_SPLITER + path;
          resultList.add(new ResourceURL(resultURL));
        }

        return resultList;
      }

      // Plain files and missing paths are rejected here, since isDirectory is false for both.
      throw new ResourceNotSupportException(url.getUrl() + "is not a directory");
    }

    throw new ResourceNotSupportException("LocalFileResourceManager do not support " + url.getUrl());
  }

  @Override
  public Resource<String> get(ResourceURL url) throws LOResourceException {
    // Uses the charset fixed in the constructor.
    return get(url, charset);
  }

  @Override
  public Resource<String> get(ResourceURL url, Charset charset) throws LOResourceException {
    if (isSupport(url)) {
      String filePath = LoResourceUtils.getResourceRealURL(url.getUrl());
      InputStream is = null;

      Resource<String> resource;
      try {
        is = new FileInputStream(new File(filePath));
        // The whole stream is decoded with the given charset, so memory use grows with file size.
        String value = LoResourceUtils.getString(is, charset);
        resource = new LocalFileResource(url, value);
      } catch (FileNotFoundException e) {
        throw new ResourceNotFoundException(e);
      } catch (IOException e) {
        throw new LOResourceException(e);
      } finally {
        // A failure while closing is only logged, so it neither replaces a thrown exception nor
        // discards a value that was read successfully.
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            logger.warn("filePath close error", e);
          }
        }
      }

      return resource;
    }

    throw new ResourceNotSupportException("LocalFileResourceManager do not support " + url.getUrl());
  }

  public void set(Resource<String> resource, String path) {}

  @Override
  public boolean delete(ResourceURL url) throws LOResourceException {
    if (this.isSupport(url)) {
      // File.delete returns false instead of throwing when the path is absent or cannot be
      // removed; a directory is removed only when it is empty.
      File file = new File(url.getRealUrl());
      return file.delete();
    } else {
      throw new ResourceNotSupportException("LocalFileResourceManager do not support " + url.getUrl());
    }
  }

  @Override
  public boolean exists(ResourceURL url) throws LOResourceException {
    if (this.isSupport(url)) {
      File file = new File(url.getRealUrl());
      return file.exists();
    } else {
      throw new ResourceNotSupportException("LocalFileResourceManager do not support " + url.getUrl());
    }
  }

  /**
   * The listener is not stored, so no change callbacks are ever raised for local files.
   */
  @Override
  public void addListener(ResourceURL resourceURL, ResourceChangeListener<String> listener)
      throws LOResourceException {}

  @Override
  public void addTreeListener(ResourceURL resourceURL, TreeResourceChangeListener<String> listener)
      throws LOResourceException {}

  @Override
  public void removeTreeListener(ResourceURL resourceURL, TreeResourceChangeListener<String> listener)
      throws LOResourceException {}

  @Override
  public void removeListener(ResourceURL resourceURL, String name) throws LOResourceException {}

  /**
   * Writing through this manager is refused with ResourceNotSupportException.
   */
  @Override
  public void set(Resource<String> resource) throws ResourceNotSupportException {
    throw new ResourceNotSupportException("cannot set local resource");
  }

  @Override
  public void add(Resource<String> resource) throws ResourceNotSupportException {
    throw new ResourceNotSupportException("cannot add local resource");
  }

  @Override
  public void set(Resource<String> resource, Charset charset) throws ResourceNotSupportException {
    throw new ResourceNotSupportException("cannot set local resource");
  }

  @Override
  public void add(Resource<String> resource, Charset charset) throws ResourceNotSupportException {
    throw new ResourceNotSupportException("cannot add local resource");
  }

  @Override
  public void addLifecycleListener(LifecycleListener listener) {}

  @Override
  public LifecycleListener[] findLifecycleListeners() {
    // Callers get null rather than an empty array.
    return null;
  }

  @Override
  public void removeLifecycleListener(LifecycleListener listener) {}

  /**
   * The lifecycle hooks are empty, so init, start, stop and destroy do not change how files are
   * read.
   */
  @Override
  protected void initInternal() throws LOResourceException {}

  @Override
  protected void startInternal() throws LOResourceException {}

  @Override
  protected void stopInternal() throws LOResourceException {}

  @Override
  protected void destroyInternal() throws LOResourceException {}
}

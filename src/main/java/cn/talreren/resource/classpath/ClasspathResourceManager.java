/*
 * Read-only resource manager for the "classpath" protocol. A get call checks that the URL is
 * supported, opens its real URL with a "classpath:" prefix through LoResourceUtils, decodes the
 * whole stream with a charset, wraps the text in a ClasspathResource and always closes the stream.
 * The charset comes from the RESOURCE_ENCODE attribute at construction unless the caller passes
 * one. exists only resolves the URL and never opens it. Every write, add, delete, child-listing
 * and listener call throws ResourceNotSupportException, and the lifecycle hooks do nothing.
 */
package cn.talreren.resource.classpath;

import cn.talreren.resource.AbstractResourceManager;
import cn.talreren.resource.LoResourceUtils;
import cn.talreren.resource.Resource;
import cn.talreren.resource.ResourceAttrs;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceNotFoundException;
import cn.talreren.resource.exception.ResourceNotSupportException;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathResourceManager extends AbstractResourceManager<String> {
    /**
     * Used only to report failures while closing a stream.
     */
    private Logger logger = LoggerFactory.getLogger(ClasspathResourceManager.class);
    public static final String PROTOCOL_PREFIX = "classpath";

    public ClasspathResourceManager(ResourceAttrs attrs) {
        super();
        // protocolPrefix is inherited; it is set here and appears in the unsupported-operation
        // messages below.
        protocolPrefix = PROTOCOL_PREFIX;
        // The inherited charset must already be set by super(), because its name is the fallback;
        // an absent attribute leaves the charset unchanged, while "UTF-8" switches it to UTF-8,
        // and an unknown name makes Charset.forName throw an unchecked exception from the
        // constructor.
        String charsetName = attrs.getAttr(ResourceAttrs.RESOURCE_ENCODE, charset.name());
        charset = Charset.forName(charsetName);
    }

    @Override
    public Resource<String> get(ResourceURL resourceURL) throws LOResourceException {
        // Delegates with the charset chosen in the constructor.
        return get(resourceURL, charset);
    }

    @Override
    public Resource<String> get(ResourceURL resourceURL, Charset charset) throws LOResourceException {
        // An unsupported URL fails at once with the full URL in the message, and no stream is
        // opened.
        if (isSupport(resourceURL)) {
            InputStream inputStream = null;
            try {
                // The real URL gets the "classpath:" scheme before lookup, so a real URL of
                // "conf/a.txt" is resolved as "classpath:conf/a.txt".
                inputStream = LoResourceUtils.getURL("classpath:" + resourceURL.getRealUrl()).openStream();
                String value = LoResourceUtils.getString(inputStream, charset);
                return new ClasspathResource(resourceURL, value);
            } catch (FileNotFoundException e) {
                throw new ResourceNotFoundException("get " + resourceURL + " error", e);
            } catch (Exception e) {
                throw new LOResourceException("get " + resourceURL + " error", e);
            } finally {
                // The stream is still null when resolving or opening failed, so there is nothing
                // to close; a close failure is only logged, so it never replaces the result or the
                // exception already thrown.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        logger.warn(resourceURL.getRealUrl() + " close error", e);
                    }
                }
            }
        } else {
            throw new ResourceNotSupportException("ClasspathResourceManager do not support " + resourceURL.getUrl());
        }
    }

    @Override
    public void set(Resource<String> resource) throws ResourceNotSupportException {
        set(resource, charset);
    }

    @Override
    public void set(Resource<String> resource, Charset charset) throws ResourceNotSupportException {
        // Writing always fails, whatever the charset, and the charset-free overload above simply
        // routes here.
        throw new ResourceNotSupportException("cannot write classpath resource");
    }

    @Override
    public void add(Resource<String> resource) throws ResourceNotSupportException {
        add(resource, charset);
    }

    @Override
    public void add(Resource<String> resource, Charset charset) throws ResourceNotSupportException {
        // Adding always fails; the overload without a charset ends up here too.
        throw new ResourceNotSupportException("cannot add classpath resource");
    }

    @Override
    public boolean delete(ResourceURL resourceURL) throws ResourceNotSupportException {
        // Throws instead of returning false, so callers can tell "not allowed" apart from "nothing
        // deleted".
        throw new ResourceNotSupportException("cannot delete classpath resource");
    }

    @Override
    public boolean exists(ResourceURL resourceURL) {
        // Resolution alone decides the answer, and no stream is opened; only FileNotFoundException
        // maps to false, isSupport is not checked, and any unchecked exception propagates.
        try {
            LoResourceUtils.getURL("classpath:" + resourceURL.getRealUrl());
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Nothing needs setting up or releasing, so the lifecycle methods inherited from the base only
     * change state.
     */
    @Override
    protected void initInternal() throws LOResourceException {

    }

    @Override
    protected void startInternal() throws LOResourceException {

    }

    @Override
    protected void stopInternal() throws LOResourceException {

    }

    @Override
    protected void destroyInternal() throws LOResourceException {

    }

    @Override
    public List<ResourceURL> getChildren(ResourceURL resourceURL) throws LOResourceException {
        // Classpath entries are treated as flat, so child listing and every listener call below
        // are refused.
        throw new ResourceNotSupportException("resourceType:" + protocolPrefix + " can not get children");
    }

    @Override
    public void addListener(ResourceURL resourceURL, ResourceChangeListener<String> listener) throws LOResourceException {
        throw new ResourceNotSupportException("resourceType:" + protocolPrefix + " can not add listener");
    }

    @Override
    public void addTreeListener(ResourceURL resourceURL, TreeResourceChangeListener<String> listener) throws LOResourceException {
        throw new ResourceNotSupportException("resourceType:" + protocolPrefix + " can not add listener");
    }

    @Override
    public void removeTreeListener(ResourceURL resourceURL, TreeResourceChangeListener<String> listener) throws LOResourceException {
        throw new ResourceNotSupportException("resourceType:" + protocolPrefix + " can not remove listener");
    }

    @Override
    public void removeListener(ResourceURL resourceURL, String name) throws LOResourceException {
        throw new ResourceNotSupportException("resourceType:" + protocolPrefix + " cannot remove listener");
    }
}

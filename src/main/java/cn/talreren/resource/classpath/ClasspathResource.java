/*
 * Holds text read from the classpath; it adds nothing to StringResource and only gives such
 * resources their own type.
 */
package cn.talreren.resource.classpath;

import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.StringResource;

public class ClasspathResource extends StringResource {
    public ClasspathResource(ResourceURL resourceURL, String content) {
        super(resourceURL, content);
    }
}

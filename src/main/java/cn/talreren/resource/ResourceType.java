/*
 * Resource types keyed by short strings, whose values also serve as manager map keys. resourceType
 * looks up a constant by value, ignoring case, and returns UNKNOW when nothing matches.
 */
package cn.talreren.resource;

public enum ResourceType
{
    ZOOKEEPER("zk"),

    LOCALFILE("localFile"),

    FTP("ftp"),

    CLASSPATH("classpath"),

    MVN("mvn"),

    IVY("ivy"),

    UNKNOW("");

    private String value;

    private ResourceType(String value)
    {
        this.value = value;
    }

    /**
     * Get value
     *
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * "localfile" returns LOCALFILE, while "local", the ResourceProtocol value, returns UNKNOW
     * here because the two enums use different strings.
     */
    public static ResourceType resourceType(String type)
    {
        for (ResourceType resourceType : ResourceType.values())
        {
            if (resourceType.getValue().compareToIgnoreCase(type) == 0)
                return resourceType;
        }
        return UNKNOW;
    }
}

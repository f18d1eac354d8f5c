/*
 * Names each resource protocol by a short string value. resourceProtocol maps a string back to its
 * constant, ignoring case, and falls back to UNKNOW.
 */
package cn.talreren.resource;

/**
 * 资源协议枚举
 */
public enum ResourceProtocol {

    ZOOKEEPER("zk"),

    LOCAL("local"),

    FTP("ftp"),

    MAVEN("maven"),

    IVY("ivy"),

    CLASSPATH("classpath"),

    UNKNOW("");

    private String value;

    private ResourceProtocol(String value) {
        this.value = value;
    }

    /**
     * Get value
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

   /**
    * Scans the constants in declaration order, so "ZK" returns ZOOKEEPER. UNKNOW's empty value
    * matches only an empty input, and a null type throws NullPointerException from
    * compareToIgnoreCase.
    */
   public static ResourceProtocol resourceProtocol(String type) {
        for (ResourceProtocol resourceProtocol: values()) {
            if (resourceProtocol.getValue().compareToIgnoreCase(type) == 0) {
                return resourceProtocol;
            }
        }
        return UNKNOW;
    }

}

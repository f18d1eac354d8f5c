/*
 * Shared string constants: the "://" address separator, a config path property key, a regex that
 * splits config file names at dots, and the pattern every resource URL must match.
 */
package cn.talreren.resource;

public class ResourceConstants
{
    /** 地址分隔符 */
    public static final String RESOURCE_URL_SPLITER = "://";
    /** 配置中心路径 */
    public static final String RESOURCE_CONFIG_PATH_KEY = "resource_config_path";
    /** 配置分隔符 */
    public static final String RESOURCE_CONFIG_FILE_SPLITER = "\\.";
    /** 地址正则 */
    public static final String RESOURCE_URL_PATTERN = "^[\\w|\\\\|/]+://[:|\\w|\\\\|/|\\.|\\-]+$";

    /** 是否生产环境的系统key */
    public static final String SYSTEM_KEY_ISPRODUCT = "IsProduct";

}

/*
 * Base for resource managers that holds a protocol prefix and a default UTF-8 charset and decides
 * whether a URL belongs to this manager. The URL must be non-blank, match the shared URL pattern
 * and begin with the prefix.
 */
package cn.talreren.resource;

import cn.talreren.resource.lifecycle.LifecycleBase;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 配置中心抽象
 *
 * @param <T>
 */
public abstract class AbstractResourceManager<T> extends LifecycleBase implements ResourceManager<T> {
	/**
	 * 配置中心协议名
	 */
	protected String protocolPrefix = "not.init";
	/**
	 * 默认字符编码
	 */
	protected Charset charset = Charset.forName("UTF-8");

	@Override
	public boolean isSupport(ResourceURL url) {
		String strURL = url.getUrl();

		if (StringUtils.isNotBlank(strURL)) {
			if (Pattern.matches(ResourceConstants.RESOURCE_URL_PATTERN, strURL)) {
				return strURL.startsWith(protocolPrefix);
			} else {

				return false;
			}
		} else {
			return false;
		}

	}
}

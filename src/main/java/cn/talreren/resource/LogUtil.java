/*
 * Static pass-throughs to an SLF4J Logger. The Throwable overload passes the message first and the
 * throwable second, the order Logger.warn takes.
 */
package cn.talreren.resource;

import org.slf4j.Logger;

/**
 * 日志工具
 */
public class LogUtil {

	public static void info(Logger logger, String format, Object... args) {
		logger.info(format, args);
	}

	public static void warn(Logger logger, String format, Object... args) {
		logger.warn(format, args);
	}

	public static void warn(Logger logger, Throwable t, String msg) {
		logger.warn(msg, t);
	}
}

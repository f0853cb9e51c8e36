/*
 * Turns a throwable's printed stack trace into a string by printing it into an in-memory
 * StringWriter.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtil {

    /**
     * @return 异常堆栈文本
     */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

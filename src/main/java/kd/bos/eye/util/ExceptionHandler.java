/*
 * Renders an exception's full stack trace, causes included, as one string.
 */
package kd.bos.eye.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {

    public static String getExceptionStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

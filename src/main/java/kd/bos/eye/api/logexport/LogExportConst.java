/*
 * Holds the export folder and time format as public static values set when the class loads, so a
 * later change of monitor.logexport.path does not move the folder.
 */
package kd.bos.eye.api.logexport;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.format.DateTimeFormatter;

/**
 * Constants of the log export.
 */
public class LogExportConst {

    /**
     * The local folder where export files are written before they go to the temporary file cache,
     * and where downloads are copied: monitor.logexport.path, by default eye-logexport in the
     * JVM's temporary folder.
     */
    public static String EXCEL_BASE_PATH = System.getProperty("monitor.logexport.path",
            System.getProperty("java.io.tmpdir") + File.separator + "eye-logexport");

    /**
     * The time of an exported line, in local time.
     */
    public static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Renders the whole trace, causes included, as text.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // autoFlush is on, so every line printStackTrace prints is in the writer before toString
        // reads it; a StringWriter needs no close.
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}

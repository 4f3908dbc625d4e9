package kd.bos.launcher;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

import kd.bos.context.RequestContext;
import kd.bos.util.NetAddressUtils;

/**
 * Stand-in for the host's layout of its Kafka log appender: each log event becomes one JSON
 * document in the fields that the log pipeline indexes and the console's log query reads (appName,
 * clusterName, instanceId, ip, level, className, methodName, line, message, stacktrace, time and
 * &#64;timestamp in UTC, logtags.traceId of the thread's request).
 */
public class JsonLogLayout extends Layout {
    /** The host's Log writes through slf4j, so the caller is the frame below its adapter. */
    private static final String LOG_ADAPTER = "kd.bos.logging.LogFactory$Slf4jLog";
    private static final String IP = NetAddressUtils.getLocalIpAddress();

    @Override
    public String format(LoggingEvent event) {
        LocationInfo location = new LocationInfo(new Throwable(), LOG_ADAPTER);
        if (LocationInfo.NA.equals(location.getClassName())) {
            location = event.getLocationInformation();
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = utc.format(new Date(event.getTimeStamp()));
        JSONObject document = new JSONObject(true);
        document.put("appName", System.getProperty("appName"));
        document.put("clusterName", System.getProperty("clusterName"));
        document.put("instanceId", System.getProperty("instanceId"));
        document.put("ip", IP);
        document.put("level", event.getLevel().toString());
        document.put("className", location.getClassName());
        document.put("methodName", location.getMethodName());
        if (location.getLineNumber().matches("\\d+")) {
            document.put("line", Integer.parseInt(location.getLineNumber()));
        }
        document.put("message", event.getRenderedMessage());
        String[] stacktrace = event.getThrowableStrRep();
        if (stacktrace != null) {
            document.put("stacktrace", String.join("\n", stacktrace));
        }
        document.put("time", time);
        document.put("@timestamp", time);
        document.put("logtags", Collections.singletonMap("traceId", RequestContext.get().getTraceId()));
        return document.toJSONString();
    }

    @Override
    public boolean ignoresThrowable() {
        return false;
    }

    @Override
    public void activateOptions() {
    }
}

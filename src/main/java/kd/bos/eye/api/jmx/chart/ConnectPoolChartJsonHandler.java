/*
 * For each ObjectName pattern it asks the platform MBean server for the matching pools and reads
 * each pool's MBeanInfo. Every readable numeric attribute becomes a series, and the list is
 * written through ChartJsonHandler's helpers.
 */
package kd.bos.eye.api.jmx.chart;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

/**
 * The charts of the connection pools this JVM has registered as MBeans (type DataSource, or
 * HikariCP's type "Pool (name)"): one chart per pool, with a series for each of its numeric
 * attributes, in the chart form of ChartJsonHandler.
 */
public class ConnectPoolChartJsonHandler implements HttpHandler {
    private static final String[] POOL_PATTERNS = {"*:type=DataSource,*", "com.zaxxer.hikari:type=Pool (*"};
    /**
     * getType gives either a primitive name or a class name, so both forms are listed: an int
     * attribute reports int, an Integer one reports java.lang.Integer.
     */
    private static final List<String> NUMBER_TYPES = Arrays.asList("int", "long", "double", "float", "short",
            Integer.class.getName(), Long.class.getName(), Double.class.getName(), Float.class.getName(), Short.class.getName());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONArray charts = new JSONArray();
        for (String pattern : POOL_PATTERNS) {
            for (ObjectName pool : ChartJsonHandler.queryNames(pattern)) {
                JSONArray series = new JSONArray();
                try {
                    for (MBeanAttributeInfo attribute : ManagementFactory.getPlatformMBeanServer().getMBeanInfo(pool).getAttributes()) {
                        if (attribute.isReadable() && NUMBER_TYPES.contains(attribute.getType())) {
                            series.add(ChartJsonHandler.series(attribute.getName(), pool, attribute.getName()));
                        }
                    }
                } catch (JMException e) {
                    // the pool is gone since the query
                    continue;
                }
                // A pool without a name key is titled by its type key. A pool with no readable
                // numeric attribute still gets a chart, with an empty series list.
                String name = pool.getKeyProperty("name");
                charts.add(ChartJsonHandler.chart(name == null ? pool.getKeyProperty("type") : name, "", series));
            }
        }
        ChartJsonHandler.writeCharts(exchange, charts);
    }
}

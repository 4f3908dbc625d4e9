package kd.bos.redis.wrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.redis.JedisClient;
import kd.bos.redis.analysis.AnalysisResult;
import kd.bos.redis.analysis.BigKeyAnalysis;
import kd.bos.redis.analysis.KeySummary;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Stand-in for the host's kd.bos.redis.wrapper.Wrapper: makes a JedisClient of an xcache
 * connection; such a client can also find the server's big keys (SCAN and MEMORY USAGE).
 */
public class Wrapper {

    public static JedisClient wrap(Jedis jedis) {
        return new XCacheClient(jedis);
    }

    private static final class XCacheClient extends JedisClient implements BigKeyAnalysis {

        XCacheClient(Jedis jedis) {
            super(jedis);
        }

        @Override
        public AnalysisResult<KeySummary> analysis(int minBytes, int maxCount) {
            List<KeySummary> big = new ArrayList<>();
            long scanned = 0;
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> page = jedis.scan(cursor, new ScanParams().count(500));
                for (String key : page.getResult()) {
                    scanned++;
                    Long bytes = jedis.memoryUsage(key);
                    if (bytes != null && bytes >= minBytes) {
                        big.add(new KeySummary(key, jedis.type(key), bytes));
                    }
                }
                cursor = page.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            big.sort(Comparator.comparingLong(KeySummary::getBytes).reversed());
            return new AnalysisResult<>(big.size() > maxCount ? new ArrayList<>(big.subList(0, maxCount)) : big, scanned);
        }
    }
}

/*
 * Merges log rows from several sources into one UTF-8 text file and then uploads that file to the
 * temporary file cache. The file is in descending time order, provided each source yields its own
 * rows newest first across batches. Each source hands over rows in batches. A max-heap keyed on
 * each row's original timestamp holds the current batches, and a per-source count of unread rows
 * decides when a source's next batch is pulled. Rows popped from the heap go to a writer that
 * numbers and formats them and writes in chunks of 10000. Output stops at the requested row count,
 * one million rows or 500 × 1024 × 1024 bytes, and all sources and the writer are closed before
 * the upload.
 */
package kd.bos.eye.api.logexport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.eye.api.logexport.logdatasource.ILogExporter;

import org.apache.log4j.Logger;

/**
 * 大日志查询数据量后，通过多路归并排序进行日志导出
 */
public class LogExporter {
    private static final Logger log = Logger.getLogger(LogExporter.class);

    private final long ftaskid;
    /**
     * True only when the task id equals LogExportHandler.UNITTEST_TASKID; such a run writes the
     * local file but returns before uploading or deleting it.
     */
    private final boolean isMock;

    public LogExporter(long ftaskid) {
        this.ftaskid = ftaskid;
        this.isMock = LogExportHandler.UNITTEST_TASKID == ftaskid;
    }

    /**
     * 执行多路归并导出操作，实现日志数据的分批读取、排序、写入及可选的上传处理
     * 
     * @param taskName 任务名称，用于生成导出的TXT文件名
     * @param dataSources 数据源列表，包含多个日志数据源，用于多路归并操作
     * @param size 最大导出行数
     * @throws Exception 当TXT写入错误、上传错误或文件操作错误发生时抛出异常
     */
    public void export(String taskName, List<ILogExporter> dataSources, int size) throws Exception {
        BatchRemainingManager batchManager = new BatchRemainingManager();
        // The comparator reverses oriTime order, so poll() returns the row with the latest
        // original time; rows with equal times come out in no defined order.
        PriorityQueue<LogDataRow> maxHeap = new PriorityQueue<>((o1, o2) -> o2.getOriTime().compareTo(o1.getOriTime()));
        AtomicInteger rowCount = new AtomicInteger(0);
        AtomicInteger totalCount = new AtomicInteger(0);
        AtomicLong fileSize = new AtomicLong(0);
        String fileName = taskName + ".txt";
        String txtPath = LogExportConst.EXCEL_BASE_PATH + "/" + fileName;
        TxtBatchWriter txtWriter = null;
        try {
            // 1. 初始化：拉取每个数据源的第一批数据，加入大根堆并登记批次计数
            for (ILogExporter dataSource : dataSources) {
                // A source whose first batch is empty is never registered and contributes nothing,
                // since none of its rows ever reach the heap.
                List<LogDataRow> firstBatch = dataSource.nextBatch();
                if (!firstBatch.isEmpty()) {
                    batchManager.setRemaining(dataSource, firstBatch.size());
                    maxHeap.addAll(firstBatch);
                }
            }

            // 2. 多路归并主循环
            File dir = new File(txtPath).getParentFile();
            // The result of mkdirs is not checked, so a directory that cannot be made surfaces
            // when the writer opens the file.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            txtWriter = createTxtBatchWriter(txtPath);
            while (!maxHeap.isEmpty()) {
                // 堆顶元素即为全局时间最大值（最新时间），弹出并写入TXT
                LogDataRow row = maxHeap.poll();
                if (row == null) {
                    continue;
                }
                txtWriter.write(row);
                // The count is raised before the limit test, so with size 3 the third row is
                // written and then the loop stops; a size of 0 or less still writes one row when
                // any source has data.
                totalCount.incrementAndGet();
                // 写入后判断是否达到行数或文件大小上限
                if (totalCount.get() >= size || totalCount.get() >= 1000000
                        || fileSize.get() >= 524288000L) {
                    log.info("The file has reached the maximum line length or maximum size.");
                    break;
                }
                rowCount.incrementAndGet();
                if (rowCount.get() % 1000 == 0) {
                    // The length is sampled once per 1000 rows and counts only what the writer has
                    // already flushed, which happens every 10000 rows, so the size limit is tested
                    // against a value that can trail the rows written.
                    fileSize.set(new File(txtPath).length());
                }
                // 核心：获取该行所属的数据源，处理批次计数
                ILogExporter dataSource = row.getSource();
                // When the counter reaches 0, every row of this source's current batch has left
                // the heap, so its next batch can join with none of its older rows still waiting;
                // keeping a row from each unfinished source in the heap is what makes the top the
                // global maximum.
                int remaining = batchManager.decrement(dataSource);
                // 当前批次读完，自动加载下一批
                if (remaining == 0) {
                    // An empty batch ends this source: its counter stays at 0 and, with none of
                    // its rows left in the heap, it is never decremented again.
                    List<LogDataRow> nextBatch = dataSource.nextBatch();
                    if (!nextBatch.isEmpty()) {
                        maxHeap.addAll(nextBatch);
                        batchManager.setRemaining(dataSource, nextBatch.size());
                    }
                }
            }
        } finally {
            // 3. 收尾：关闭流，释放文件句柄（必做，避免资源泄漏）
            // This runs also when a batch or a write fails partway.
            dataSources.forEach(ILogExporter::close);
            if (txtWriter != null) {
                // Closing the writer also writes the last cached rows, fewer than 10000, that
                // never reached the threshold.
                txtWriter.close();
            }
        }

        TempFileCache cache = getTempFileCache();
        Path path = Paths.get(txtPath);
        // 模拟逻辑
        if (isMock) {
            // The mock path leaves the text file on disk and records nothing for the task.
            return;
        }
        // The outer finally removes the local file whether the upload and the DAO update succeed
        // or throw; the input stream is closed first by try-with-resources.
        try {
            try (InputStream inputStream = Files.newInputStream(path)) {
                // 保存文件到缓存
                String tempUrl = cache.saveAsUrl(fileName, inputStream, 86400);
                // The URL returned by the cache is stored together with the file name against this
                // task id.
                LogExportTaskDAO.getInstance().updateTempFilePath(ftaskid, tempUrl, fileName);
            }
        } finally {
            Files.delete(path); // 删除本地临时文件
        }
    }

    /**
     * A public factory, so a subclass can supply another writer; export only calls write and close
     * on it.
     */
    public TxtBatchWriter createTxtBatchWriter(String txtPath) {
        return new TxtBatchWriter(txtPath);
    }

    /**
     * Keeps, per data source, how many rows of its latest batch are still in the heap. Keys use
     * the sources' equals and hashCode, which the exporters here inherit from Object, so each
     * instance gets its own counter.
     */
    public static class BatchRemainingManager {
        private final Map<ILogExporter, AtomicInteger> remainingMap = new HashMap<>();

        public void setRemaining(ILogExporter dataSource, int count) {
            // An existing counter is reused and overwritten, so a source keeps one entry for the
            // whole export.
            remainingMap.computeIfAbsent(dataSource, k -> new AtomicInteger()).set(count);
        }

        public int decrement(ILogExporter dataSource) {
            AtomicInteger remaining = remainingMap.get(dataSource);
            // An unregistered source yields 0, which the caller reads as a finished batch and
            // answers by asking that source for more.
            return remaining == null ? 0 : remaining.decrementAndGet();
        }
    }

    /**
     * Caches rows and writes them as formatted text once BATCH_THRESHOLD rows are held, or on
     * flush or close. Sequence numbers start at 1 and advance once per formatted row, so they
     * follow write order across flushes.
     */
    public static class TxtBatchWriter {
        private final BufferedWriter bufferedWriter;
        private final List<LogDataRow> batchCache;
        private final AtomicInteger logSequence = new AtomicInteger(1);
        private static final int BATCH_THRESHOLD = 10000;

        public TxtBatchWriter(String txtPath) {
            try {
                // Opening with append set to false truncates any file left at the path.
                this.bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(txtPath, false), StandardCharsets.UTF_8));
                this.batchCache = new ArrayList<>(BATCH_THRESHOLD);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("create txt error", e);
            }
        }

        /**
         * 将日志数据行格式化为带序号和标签的日志字符串
         * 
         * @param row 包含日志数据的对象，包括时间、级别、追踪ID等信息
         * @return 返回格式化后的日志字符串，包含序号、时间、级别、标签和日志内容
         */
        private String formatLogRow(LogDataRow row) {
            // A row at level INFO with traceId t1 and every other tag null becomes "1. <time> -
            // INFO [traceId:t1 | appId: | ... | className:<codePosition>]", then a blank line, the
            // message and another blank line; null values print as empty text.
            int currentSeq = logSequence.getAndIncrement();
            StringBuilder logContent = new StringBuilder();
            logContent.append(currentSeq).append(". ").append(row.getTime()).append(" - ").append(row.getLevel())
                    .append(" [").append("traceId:").append(row.getTraceId() == null ? "" : row.getTraceId())
                    .append(" | ").append("appId:").append(row.getAppId() == null ? "" : row.getAppId()).append(" | ")
                    .append("instanceId:").append(row.getInstanceId() == null ? "" : row.getInstanceId()).append(" | ")
                    .append("IP:").append(row.getIp() == null ? "" : row.getIp()).append(" | ").append("userId:")
                    .append(row.getUserId() == null ? "" : row.getUserId()).append(" | ").append("userName:")
                    .append(row.getUserName() == null ? "" : row.getUserName()).append(" | ").append("tenantId:")
                    .append(row.getTenantId() == null ? "" : row.getTenantId()).append(" | ").append("accountId:")
                    .append(row.getAccountId() == null ? "" : row.getAccountId()).append(" | ").append("opKey:")
                    .append(row.getOpKey() == null ? "" : row.getOpKey()).append(" | ").append("opMethod:")
                    .append(row.getOpMethod() == null ? "" : row.getOpMethod()).append(" | ").append("formId:")
                    .append(row.getFormId() == null ? "" : row.getFormId()).append(" | ").append("formName:")
                    .append(row.getFormName() == null ? "" : row.getFormName()).append(" | ").append("className:")
                    .append(row.getCodePosition() == null ? "" : row.getCodePosition()).append("]");

            String message = row.getMessage() == null ? "" : row.getMessage();
            logContent.append("\n").append("\n").append(message);

            logContent.append("\n\n");
            return logContent.toString();
        }

        public void write(LogDataRow row) {
            batchCache.add(row);
            // Reaching the threshold writes the whole cache, so at most 10000 formatted rows are
            // held in memory at once.
            if (batchCache.size() >= BATCH_THRESHOLD) {
                flush();
            }
        }

        /**
         * 将缓存中的日志数据批量写入文件并清空缓存
         */
        public void flush() {
            // With nothing cached, the underlying writer is not touched.
            if (batchCache.isEmpty()) {
                return;
            }
            try {
                for (LogDataRow row : batchCache) {
                    bufferedWriter.write(formatLogRow(row));
                }
                bufferedWriter.flush();
                // The cache is cleared only after the write and flush succeed; on an IOException
                // the rows stay cached and the error is rethrown unchecked.
                batchCache.clear();
            } catch (IOException e) {
                throw new RuntimeException("batch write TXT error", e);
            }
        }

        public void close() {
            try {
                // The stream is closed in the finally block even when the last flush throws; a
                // failure in close itself is only logged.
                flush();
            } finally {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    log.error("close error", e);
                }
            }
        }
    }

    public TempFileCache getTempFileCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }
}

/*
 * Builds a JSON report of the JVM's threads for one HTTP request, attaching to each thread its
 * request context, open trace spans, trace statistics, parsed start time and trace id, plus
 * per-state counts and any deadlocked threads. handle0 calls createAllThreadDumpInfo, which
 * snapshots every thread with getThreadInfoList and narrows the snapshot by name, key and stack
 * depth in filteredThreadInfoList. It then builds one ThreadDumpInfo per remaining thread and
 * keeps it only if isOutputThreadDumpInfo accepts it against the query parameters. The thread-name
 * patterns for hiding and for statistics grouping are read from system properties once, in the
 * static initializer, and shared by all requests.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.ScheduleThreadInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler whose request entry point is handle0; all its fields are static and final, so each
 * request builds its own lists and maps.
 */
public class NewThreadDumpProxyHandler extends AbstractHttpHandler {

    /**
     * Marker searched for in thread names by fillThreadDumpInfo; the 13 characters after it are
     * read as the task start in epoch milliseconds.
     */
    private static final String TIME_SYMBOL = "/time:";
    /**
     * Marker in thread names after which the trace id runs up to the next "/".
     */
    private static final String TRACE_ID_SYMBOL = "/traceId:";
    /**
     * JVM thread bean, used here only to find deadlocked threads and read their lock details.
     */
    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    /**
     * Substrings that hide a thread when found anywhere in its name (case-sensitive); filled once
     * by the static initializer.
     */
    private static final Set<String> excludeThreadNames = new HashSet<>(6);
    /**
     * Comma-separated list read once at class load; entries are not trimmed, so a space after a
     * comma becomes part of the pattern.
     */
    private static final String HIDDEN_THREADS = System.getProperty("monitor.hidden.threads", "HistoricalDataClearService,ShardingMovingService,MsgJetSubscirbe,PKTempTableDBRegistryHeartbeatService,PKTempTableDBRegistryClearService");
    /**
     * Name substrings that group threads in the per-state statistics; a thread matching none of
     * them is counted under "other".
     */
    private static final List<String> monitorThreadList = new ArrayList<>();
    /**
     * DateTimeFormatter is immutable, so one shared instance serves concurrent requests; its
     * pattern is the same one getTimestamp parses back.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Logger log = LoggerFactory.getLogger(NewThreadDumpProxyHandler.class);

    static {
        // Default statistics groups, replaced as a whole by the monitor_threads property given as
        // a comma-separated list.
        String DEFAULT_MONITOR_THREAD = "RpcRequest,MQ-rabbit-pool,http-request";
        String monitorThread = System.getProperty("monitor_threads", DEFAULT_MONITOR_THREAD);
        String[] threads = monitorThread.split(",");
        monitorThreadList.addAll(Arrays.asList(threads));

        // Threads of the monitor's own HTTP server are hidden in addition to the configured names.
        excludeThreadNames.add("monitor-http");

        String[] split = HIDDEN_THREADS.split(",");
        excludeThreadNames.addAll(Arrays.asList(split));
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // The whole report is built synchronously on the request thread and serialized in one step
        // with JSONUtils.
        AllThreadDumpInfo allThreadDumpInfo = createAllThreadDumpInfo(exchange);

        writeJson(JSONUtils.toString(allThreadDumpInfo), exchange);
    }

    private AllThreadDumpInfo createAllThreadDumpInfo(HttpExchange exchange) {
        // Name-level filtering runs first, so the reflection and parsing in the loop below happen
        // only for threads that pass it.
        List<ThreadInfo> filterThreadInfoList = filteredThreadInfoList(exchange, getThreadInfoList());
        List<String> deadLockThreadInfoList = getDeadLockThreadInfoList();
        // The query is parsed again here (filteredThreadInfoList parses its own copy); appname and
        // ip are copied into every entry unchanged, and the whole map drives
        // isOutputThreadDumpInfo.
        Map<String,String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String appName = params.get("appname");
        String ip = params.get("ip");

        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>(16);
        Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap = new HashMap<>(8);

        AllThreadDumpInfo allThreadDumpInfo = new AllThreadDumpInfo();

        // The list and map are attached before being filled, so the loop below adds to them in
        // place.
        allThreadDumpInfo.setThreadDumpInfoList(threadDumpInfoList);
        allThreadDumpInfo.setThreadDumpStatisticMap(threadDumpStatisticMap);

        for (ThreadInfo threadInfo : filterThreadInfoList) {
            try {
                ThreadDumpInfo threadDumpInfo = new ThreadDumpInfo();
                // A null context (no request bound to the thread, or reflection failed) leaves
                // client URL, tenant, user, form and action unset, which makes any filter on those
                // fields reject the thread.
                RequestContext requestContext = getRequestContext(threadInfo);
                if (requestContext != null) {
                    threadDumpInfo.setClientUrl(requestContext.getClientUrl());
                    threadDumpInfo.setTenantId(requestContext.getTenantId());
                    // With monitor.privacy.enable=true the user name is never set, so a userName
                    // filter then rejects every thread.
                    if(!enableControlPrivacy()){
                        threadDumpInfo.setUserName(requestContext.getUserName());
                    }

                    if (StringUtils.isNotEmpty(requestContext.getQueryString())) {
                        // Only f and ac are taken from the request's own query string; for example
                        // "f=bos_user&ac=save" gives form id "bos_user" and action "save".
                        Map<String, String> parameterMap = parseQueryString(requestContext.getQueryString());
                        threadDumpInfo.setFormId(parameterMap.get("f"));
                        threadDumpInfo.setAction(parameterMap.get("ac"));
                    }
                    threadDumpInfo.setSupportTerminationSql(ThreadDumpUtil.isSupportTerminationSql(requestContext));
                }
                // Read once per thread and defaulting to 30 when the hook returns empty; a
                // non-numeric value makes parseLong throw, and the catch below then skips that
                // thread.
                String afterShowTime = ThreadDumpParamHook.getValue("monitor.threaddump.termination.showtime");
                if (StringUtils.isEmpty(afterShowTime)) {
                    afterShowTime = "30";
                }
                threadDumpInfo.setAfterTimeShow(Long.parseLong(afterShowTime));
                threadDumpInfo.setAppName(appName);
                threadDumpInfo.setIp(ip);
                threadDumpInfo.setThreadId(threadInfo.getThreadId());
                String threadName = threadInfo.getThreadName();
                threadDumpInfo.setThreadName(threadName);
                threadDumpInfo.setThreadState(threadInfo.getThread().getState().name());

                // Statistics are updated before the isOutputThreadDumpInfo check, so the per-state
                // counts include threads that the field filters later leave out of the list.
                handleThreadStatisticMap(threadInfo, threadDumpStatisticMap);

                // Must run before the output check: it sets start time, duration, trace id and
                // trace statistics, which the duration, time-range, DB and trace-id filters read.
                fillThreadDumpInfo(threadInfo, threadDumpInfo);

                threadDumpInfo.setMemSpanInfoList(threadInfo.getMemSpanInfo());
                threadDumpInfo.setRemoteIPAndPort(getRemoteIpAndPort(threadInfo.getMemSpanInfo()));
                threadDumpInfo.setMonitorPort(MonitorConfig.getMonitorPort());

                // Frames are stored as their toString text; the contains and exclude filters
                // search the joined string form of this list.
                List<String> stackInfoList = new ArrayList<>(16);
                for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
                    stackInfoList.add(stackTraceElement.toString());
                }
                threadDumpInfo.setStackTraceInfoList(stackInfoList);

                if (isOutputThreadDumpInfo(threadDumpInfo, params)) {
                    threadDumpInfoList.add(threadDumpInfo);
                }
            } catch (Exception e) {
                // A failure for one thread is logged and only that thread is left out; the rest of
                // the report is still built.
                log.error("NewThreadDumpProxyHandler: threadDump query error, error info: {}, Log TraceId: {}", e.getMessage(), RequestContext.get().getTraceId());
            }
        }

        // The deadlock list is null when the JVM reports no deadlock.
        allThreadDumpInfo.setDeadLockList(deadLockThreadInfoList);

        return allThreadDumpInfo;
    }

    /**
     * 在获取堆栈时获取链路信息
     */
    private List<ThreadInfo> getThreadInfoList() {
        // One snapshot per request; a thread that ends meanwhile still appears, and its state is
        // read later from the live Thread object, so state and stack can disagree.
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();

        List<ThreadInfo> threadInfoList = new ArrayList<>();

        allStackTraces.forEach((thread, stackTraceElements) -> {
            // ThreadInfo here is this package's own type, not java.lang.management.ThreadInfo; it
            // keeps the Thread itself so its state and ThreadLocals can be read later.
            ThreadInfo threadInfo = new ThreadInfo(thread.getId(), thread.getName(), stackTraceElements, thread);

            List<TraceStatistics.ThreadTraceStat> threadTraceStatList = TraceStatistics.getThreadTraceStatisticInfo(thread);
            threadInfo.setTraceStatisticList(threadTraceStatList);
            // 获取当前堆栈上正在执行的方法
            Map<MemSpan, Long> instrumentMap = TracerImpl.getInstrumentMap(thread);
            // Each span currently open on the thread becomes one entry; the map value is the
            // span's start time in epoch milliseconds.
            List<ThreadInfo.MemSpanInfo> memSpanInfoList = new ArrayList<>(4);
            if (instrumentMap != null) {
                instrumentMap.forEach((memSpan, timeStamp) -> {
                    Instant instant = Instant.ofEpochMilli(timeStamp);

                    ThreadInfo.MemSpanInfo memSpanInfo = new ThreadInfo.MemSpanInfo();
                    String type = memSpan.getType();
                    memSpanInfo.setExecuteMethod(type + "." + memSpan.getName());
                    // Elapsed time up to now in milliseconds: a span started 1500 ms before this
                    // line yields "1500".
                    memSpanInfo.setMethodDuration(String.valueOf((System.currentTimeMillis() - timeStamp)));
                    memSpanInfo.setMethodStartTime(dateTimeFormatter.format(ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())));

                    List<KeyValueEntity> details = new ArrayList<>(4);
                    Map<String, String> tags = memSpan.tags();
                    if (tags != null) {
                        tags.forEach((tagKey, tagValue) -> {
                            // The service tag is left out of the details; every other tag is
                            // copied as a key/value pair.
                            if (!"service".equals(tagKey)) {
                                details.add(new KeyValueEntity(tagKey, tagValue));
                            }
                        });
                    }
                    memSpanInfo.setDetails(details);
                    memSpanInfoList.add(memSpanInfo);
                });
            }
            // Set even when empty, so getRemoteIpAndPort can iterate without a null check.
            threadInfo.setMemSpanInfo(memSpanInfoList);
            threadInfoList.add(threadInfo);
        });
        return threadInfoList;
    }

    private List<String> getDeadLockThreadInfoList() {
        // 当前线程死锁信息
        long[] deadLockedThreadIds = threadMXBean.findDeadlockedThreads();
        // findDeadlockedThreads returns null when there is no deadlock; both null and an empty
        // array give a null result here.
        if (deadLockedThreadIds != null && deadLockedThreadIds.length != 0) {
            List<String> deadLockThreadInfoList = new ArrayList<>(deadLockedThreadIds.length);
            for (long pid : deadLockedThreadIds) {
                // Integer.MAX_VALUE asks for the full stack depth; the fully qualified type keeps
                // it apart from this package's ThreadInfo.
                java.lang.management.ThreadInfo threadInfo = threadMXBean.getThreadInfo(pid, Integer.MAX_VALUE);
                String threadInfoString = threadInfo.toString();
                // Converts the text for HTML display: each newline becomes <br> and each tab
                // becomes three &nbsp;.
                threadInfoString = threadInfoString.replaceAll("\n", "<br>")
                        .replaceAll("\t", "&nbsp;&nbsp;&nbsp;")
                        .replaceAll("owned by", "owned by Thread ");
                deadLockThreadInfoList.add("Thread " + threadInfoString + "<br>");
            }
            return deadLockThreadInfoList;
        }
        return null;
    }

    private boolean isOutputThreadDumpInfo(ThreadDumpInfo threadDumpInfo, Map<String, String> params) {
        // With no query parameters every built entry is kept; otherwise each filter below applies
        // only when its parameter is non-empty, and every applied filter must pass.
        if (params == null || params.isEmpty()) {
            return true;
        }
        // tenantId, userName, formId, action, threadState and threadId must match exactly and
        // case-sensitively; threadId is compared as its decimal string, such as "57".
        String tenantId = params.get("tenantId");
        if (StringUtils.isNotEmpty(tenantId) && !(tenantId.equals(threadDumpInfo.getTenantId()))) {
            return false;
        }
        String userName = params.get("userName");
        if (StringUtils.isNotEmpty(userName) && !(userName.equals(threadDumpInfo.getUserName()))) {
            return false;
        }
        String formId = params.get("formId");
        if (StringUtils.isNotEmpty(formId) && !(formId.equals(threadDumpInfo.getFormId()))) {
            return false;
        }
        String action = params.get("action");
        if (StringUtils.isNotEmpty(action) && !(action.equals(threadDumpInfo.getAction()))) {
            return false;
        }
        String threadState = params.get("threadState");
        if (StringUtils.isNotEmpty(threadState) && !(threadState.equals(threadDumpInfo.getThreadState()))) {
            return false;
        }
        String threadId = params.get("threadId");
        if (StringUtils.isNotEmpty(threadId) && !(threadId.equals(String.valueOf(threadDumpInfo.getThreadId())))) {
            return false;
        }
        String clientUrl = params.get("clientUrl");
        // clientUrl is a substring match, so a fragment of the URL is enough.
        if (StringUtils.isNotEmpty(clientUrl)) {
            String tdiClientUrl = threadDumpInfo.getClientUrl();
            if (StringUtils.isEmpty(tdiClientUrl) || !(tdiClientUrl.contains(clientUrl))) {
                return false;
            }
        }
        // Keeps a thread when the text occurs in its name, its trace id or the joined stack text;
        // the exclude filter below applies the inverse test to the same three fields.
        String containsThreadNameOrTranceId = params.get("containsThreadNameOrTranceId");
        if (StringUtils.isNotEmpty(containsThreadNameOrTranceId)) {
            String threadName = threadDumpInfo.getThreadName();
            String traceId = threadDumpInfo.getTraceId();
            String stackStr = threadDumpInfo.getStackTraceInfoList().toString();
            boolean isContainOfName = StringUtils.isNotEmpty(threadName) && threadName.contains(containsThreadNameOrTranceId);
            boolean isContainOfTraceId = StringUtils.isNotEmpty(traceId) && traceId.contains(containsThreadNameOrTranceId);
            boolean isContainOfStack = StringUtils.isNotEmpty(stackStr) && stackStr.contains(containsThreadNameOrTranceId);
            if (!isContainOfName && !isContainOfTraceId && !isContainOfStack) {
                return false;
            }
        }
        String excludeThreadNameOrTranceId = params.get("excludeThreadNameOrTranceId");
        if (StringUtils.isNotEmpty(excludeThreadNameOrTranceId)) {
            String threadName = threadDumpInfo.getThreadName();
            String traceId = threadDumpInfo.getTraceId();
            String stackStr = threadDumpInfo.getStackTraceInfoList().toString();
            boolean isContainOfName = StringUtils.isNotEmpty(threadName) && threadName.contains(excludeThreadNameOrTranceId);
            boolean isContainOfTraceId = StringUtils.isNotEmpty(traceId) && traceId.contains(excludeThreadNameOrTranceId);
            boolean isContainOfStack = StringUtils.isNotEmpty(stackStr) && stackStr.contains(excludeThreadNameOrTranceId);
            if (isContainOfName || isContainOfTraceId || isContainOfStack) {
                return false;
            }
        }
        String duration = params.get("duration");
        // Minimum running time in milliseconds: duration=5000 drops a thread whose duration is
        // "3200" and any thread without a parsed start time. Non-numeric input throws
        // NumberFormatException, and the caller's catch then skips the thread.
        if (StringUtils.isNotEmpty(duration)) {
            String dumpInfoDuration = threadDumpInfo.getDuration();
            if (StringUtils.isEmpty(dumpInfoDuration) || Long.parseLong(dumpInfoDuration) < Long.parseLong(duration)) {
                return false;
            }
        }

        String dbExecCount = params.get("dbExecCount");
        String dbTotalDuration = params.get("dbTotalDuration");
        String dbAvgDuration = params.get("dbAvgDuration");
        // Each given value is a lower bound that every stat of type DB must reach; a thread with
        // no DB stat, or with no stats at all, is dropped. With dbExecCount=10, a DB stat showing
        // 7 executions rejects the thread.
        if (StringUtils.isNotEmpty(dbExecCount) || StringUtils.isNotEmpty(dbTotalDuration) || StringUtils.isNotEmpty(dbAvgDuration)) {
            List<TraceStatistics.ThreadTraceStat> threadTraceStatList = threadDumpInfo.getThreadTraceStatList();
            if (threadTraceStatList == null || threadTraceStatList.isEmpty()) {
                return false;
            }
            boolean isContainsDBStat = false;
            for (TraceStatistics.ThreadTraceStat stat : threadTraceStatList) {
                if ("DB".equals(stat.getType())) {
                    isContainsDBStat = true;
                    if (StringUtils.isNotEmpty(dbExecCount) && Integer.parseInt(dbExecCount) > stat.getExecCount()) {
                        return false;
                    }
                    if (StringUtils.isNotEmpty(dbTotalDuration) && Long.parseLong(dbTotalDuration) > stat.getTotalDuration()) {
                        return false;
                    }
                    if (StringUtils.isNotEmpty(dbAvgDuration) && Long.parseLong(dbAvgDuration) > stat.getAvgDuration()) {
                        return false;
                    }
                }
            }
            if (!isContainsDBStat) {
                return false;
            }
        }

        String startTime = params.get("startTime");
        String endTime = params.get("endTime");
        // startTime and endTime are inclusive epoch-millisecond bounds on the thread's parsed
        // start time; an absent bound defaults to -1 or Long.MAX_VALUE, so either side can be
        // given alone.
        if (StringUtils.isNotEmpty(startTime) || StringUtils.isNotEmpty(endTime)) {
            String threadStartTime = threadDumpInfo.getStartTime();
            if (StringUtils.isEmpty(threadStartTime)) {
                return false;
            }

            long startTimeLong = -1;
            long endTimeLong = Long.MAX_VALUE;
            if (StringUtils.isNotEmpty(startTime)) {
                startTimeLong = Long.parseLong(startTime);
            }
            if (StringUtils.isNotEmpty(endTime)) {
                endTimeLong = Long.parseLong(endTime);
            }
            // The start time was formatted to whole seconds, so the compared value has no
            // millisecond part: a start at 12:00:05.900 compares as 12:00:05.000.
            long threadStartTimeLong = getTimestamp(threadStartTime);
            if (threadStartTimeLong < startTimeLong || threadStartTimeLong > endTimeLong) {
                return false;
            }
        }

        return true;
    }

    private long getTimestamp(String timeStr) {
        // SimpleDateFormat is not thread-safe, so a new one per call keeps concurrent requests
        // from sharing it; parsing uses the JVM default zone, the same zone used when the time was
        // formatted.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            throw new KDException(BosErrorCode.bOS, new Object[]{e, "the timeStr parse error! timeStr=" + timeStr});
        }
    }

    private List<ThreadInfo> filteredThreadInfoList(HttpExchange exchange, List<ThreadInfo> threadInfoList) {
        Map<String,String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());

        String paramThreadLive = params.get("live");
        String paramLiveSize = params.get("livesize");
        String paramThreadName = params.get("threadname");
        String paramKey = params.get("key");
        String paramExcludeKey = params.get("excludeKey");

        String traceId;
        // An absent traceId becomes "", and every name contains "", so the traceId filter then
        // keeps all threads.
        if (params.get("traceId") == null) {
            traceId = "";
        } else {
            traceId = params.get("traceId");
        }

        // live accepts "true" or "on"; any other value or none turns the stack-depth threshold
        // off.
        boolean isLive = "true".equals(paramThreadLive) || "on".equals(paramThreadLive);

        List<String> excludeKeys = null;
        // Commas and semicolons both separate keys: excludeKey="Netty;Jdbc" gives the keys Netty
        // and Jdbc.
        if (StringUtils.isNotEmpty(paramExcludeKey)) {
            // 兼容逗号或者分号
            excludeKeys = new ArrayList<>(Arrays.asList(paramExcludeKey.split("[,;]")));
        }

        // In live mode only threads with at least this many stack frames are kept; an unparsable
        // livesize leaves the value at 18.
        int liveSize = 18;

        if (paramLiveSize != null) {
            try {
                liveSize = Integer.parseInt(paramLiveSize);
            } catch (Exception e) {
                // Ignore
            }
        }
        // Effectively final copies, required because the lambdas below capture them.
        int ls = liveSize;
        List<String> finalExcludeKeys = excludeKeys;
        List<ThreadInfo> filteredThreadInfoList = null;
        // A threadname containing "otherthread" returns the threads matching the named patterns
        // followed by the threads outside the request, RPC, MQ and schedule pools. The two streams
        // run independently over the same snapshot and are concatenated without removing
        // duplicates.
        if (paramThreadName != null && paramThreadName.contains("otherthread")) {
            filteredThreadInfoList = threadInfoList.stream()
                    .filter(threadInfo -> isOutputThreadInfo(threadInfo, paramThreadName, finalExcludeKeys, ls, isLive))
                    .filter(threadInfo -> isContainKey(threadInfo, paramKey))
                    .filter(threadInfo -> threadInfo.getThreadName().contains(traceId))
                    .collect(Collectors.toList());
            List<ThreadInfo> filteredThreadInfoList2 = threadInfoList.stream()
                    .filter(threadInfo -> isOutputOtherThreadInfo(threadInfo, paramThreadName, finalExcludeKeys, ls, isLive))
                    .filter(threadInfo -> isContainKey(threadInfo, paramKey))
                    .filter(threadInfo -> threadInfo.getThreadName().contains(traceId))
                    .collect(Collectors.toList());
            List<ThreadInfo> newList = new ArrayList<>();
            newList.addAll(filteredThreadInfoList);
            newList.addAll(filteredThreadInfoList2);
            filteredThreadInfoList = newList;
        } else {
            filteredThreadInfoList = threadInfoList.stream()
                    .filter(threadInfo -> isOutputThreadInfo(threadInfo, paramThreadName, finalExcludeKeys, ls, isLive))
                    .filter(threadInfo -> isContainKey(threadInfo, paramKey))
                    .filter(threadInfo -> threadInfo.getThreadName().contains(traceId))
                    .collect(Collectors.toList());
        }
        return filteredThreadInfoList;
    }

    /**
     * Selects threads outside the pooled worker groups: names containing the listed pool markers
     * (case-insensitive) are dropped, then the same hidden-name, exclude-key, stack and live-depth
     * checks as isOutputThreadInfo apply, without matching against the threadname list.
     */
    private boolean isOutputOtherThreadInfo(ThreadInfo threadInfo, String paramThreadName, List<String> excludeKeys, int liveSize, boolean isLive) {
        String threadName = threadInfo.getThreadName();
        if (threadName.toLowerCase().contains("http-request-pool")) {
            return false;
        }
        if (threadName.toLowerCase().contains("rpcrequest")) {
            return false;
        }
        if (threadName.toLowerCase().contains("mqconsumerchannelmonitor")) {
            return false;
        }
        if (threadName.toLowerCase().contains("rabbitmqasyncconsumer")) {
            return false;
        }
        if (threadName.toLowerCase().contains("bosschedule")) {
            return false;
        }

        for (String exclude : excludeThreadNames) {
            if (threadName.contains(exclude)) {
                return false;
            }
        }
        if (excludeKeys != null) {
            for (String excludeKey : excludeKeys) {
                if (threadInfo.getThreadName().contains(excludeKey)) {
                    return false;
                }
                for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
                    if (stackTraceElement.getClassName().contains(excludeKey) || stackTraceElement.getMethodName().contains(excludeKey)) {
                        return false;
                    }
                }
            }
        }
        StackTraceElement[] stackTraceElements = threadInfo.getStackTraceElements();
        if (stackTraceElements == null) {
            return false;
        }
        // The thread that called Thread.getAllStackTraces has Thread.dumpThreads as its top frame,
        // so this check leaves the dumping thread out of the report.
        if (stackTraceElements.length > 0 && stackTraceElements[0] != null && stackTraceElements[0].toString().contains("Thread.dumpThreads")) {
            return false;
        }

        if (threadName.toLowerCase().contains("abandoned connection")) {
            return false;
        }

        // Any frame whose text contains ProxyHandler drops the thread, which hides threads
        // currently running this or another proxy handler.
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if (stackTraceElement.toString().contains("ProxyHandler")) {
                return false;
            }
        }

        // Outside live mode every thread that reached this point is kept.
        return !isLive || stackTraceElements.length >= liveSize;
    }

    /**
     * Applies the hidden-name set, the request's exclude keys, the self-dump check, the threadname
     * pattern list, the abandoned-connection and ProxyHandler checks and the live stack-depth
     * threshold; all must pass.
     */
    private boolean isOutputThreadInfo(ThreadInfo threadInfo, String paramThreadName, List<String> excludeKeys, int liveSize, boolean isLive) {
        String threadName = threadInfo.getThreadName();
        for (String exclude : excludeThreadNames) {
            if (threadName.contains(exclude)) {
                return false;
            }
        }
        if (excludeKeys != null) {
            for (String excludeKey : excludeKeys) {
                // An exclude key hides the thread if it occurs in the name or in any frame's class
                // or method name.
                if (threadInfo.getThreadName().contains(excludeKey)) {
                    return false;
                }
                for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
                    if (stackTraceElement.getClassName().contains(excludeKey) || stackTraceElement.getMethodName().contains(excludeKey)) {
                        return false;
                    }
                }
            }
        }
        StackTraceElement[] stackTraceElements = threadInfo.getStackTraceElements();
        if (stackTraceElements == null) {
            return false;
        }
        if (stackTraceElements.length > 0 && stackTraceElements[0] != null && stackTraceElements[0].toString().contains("Thread.dumpThreads")) {
            return false;
        }
        if (StringUtils.isNotEmpty(paramThreadName)) {
            // A name passes if it contains any comma-separated pattern, ignoring case:
            // threadname="rpc,http" keeps "RpcRequest-3" on the first pattern and rejects "pool-1"
            // once the last pattern fails.
            String[] threadNames = paramThreadName.split(",");
            for (int i = 0; i < threadNames.length; i++) {
                if (threadName.toLowerCase().contains(threadNames[i].toLowerCase())) {
                    break;
                }
                if (i == threadNames.length - 1) {//表示遍历到最后了，仍然没有找到匹配的
                    return false;
                }
            }
        }
        if (threadName.toLowerCase().contains("abandoned connection")) {
            return false;
        }

        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if (stackTraceElement.toString().contains("ProxyHandler")) {
                return false;
            }
        }


        return !isLive || stackTraceElements.length >= liveSize;
    }

    /**
     * A null key keeps every thread; an empty key splits into one empty string, which every name
     * contains, so it also keeps every thread.
     */
    private boolean isContainKey(ThreadInfo threadInfo, String paramKey) {
        if (paramKey == null) {
            return true;
        }
        // The thread is kept when any key occurs in its name or in a frame's class or method name;
        // file names and line numbers are not searched.
        String[] keys = paramKey.split("[,;]");
        boolean isContain = false;
        for (String key : keys) {
            if (threadInfo.getThreadName().contains(key)) {
                isContain = true;
                break;
            }
            for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
                if (stackTraceElement.getClassName().contains(key) || stackTraceElement.getMethodName().contains(key)) {
                    isContain = true;
                    break;
                }
            }
        }
        return isContain;
    }

    private void fillThreadDumpInfo(ThreadInfo threadInfo, ThreadDumpInfo threadDumpInfo) {
        String threadName = threadInfo.getThreadName();
        // Names carrying start data look like "worker/time:<13 digits>/traceId:abc/..."; that
        // gives the shown name "worker", the start time from the digits and trace id "abc". A
        // marker at index 0 is not treated as present.
        int pos = threadName.indexOf(TIME_SYMBOL);

        String showThreadName;
        String traceId = null;
        if (pos > 0) {
            showThreadName = threadName.substring(0, pos);
            try {
                // Exactly 13 characters after the marker are parsed as epoch milliseconds;
                // duration is now minus that time, so a task started 2000 ms ago shows "2000".
                long time = Long.parseLong(threadName.substring((pos + TIME_SYMBOL.length()), (pos + 13 + TIME_SYMBOL.length())));
                threadDumpInfo.setStartTime(dateTimeFormatter.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault())));
                threadDumpInfo.setDuration(String.valueOf((System.currentTimeMillis() - time)));
            } catch (NumberFormatException e) {
                // If the time is not numeric, the full name is shown and the start time and
                // duration are left empty. The traceId is still parsed.
                showThreadName = threadName;
                threadDumpInfo.setStartTime("");
                threadDumpInfo.setDuration("");
            }
            // The trace id is looked for only when the time marker is present, and ends at the
            // next "/" or at the end of the name.
            int traceIdPos = threadName.indexOf(TRACE_ID_SYMBOL);
            if (traceIdPos > 0) {
                traceId = threadName.substring((traceIdPos + TRACE_ID_SYMBOL.length())).split("/")[0];
            }
        } else {
            showThreadName = threadName;
            threadDumpInfo.setStartTime("");
            threadDumpInfo.setDuration("");
        }

        boolean isScheduleThread = threadName.startsWith("BOSSchedule");

        threadDumpInfo.setShowThreadName(showThreadName);
        if (traceId != null) {
            threadDumpInfo.setTraceId(traceId);
        }

        // Trace statistics are attached only to threads whose name carries the time marker; other
        // threads keep a null list, so any DB filter in isOutputThreadDumpInfo drops them.
        if (pos > 0 && threadInfo.getTraceStatisticList() != null) {
            if (isScheduleThread) {
                // For schedule threads the first BOSSchedule stat is moved out: it becomes the
                // ScheduleThreadInfo and is removed from the list owned by threadInfo, so the list
                // attached below holds only the other stat types.
                Iterator<TraceStatistics.ThreadTraceStat> iterator = threadInfo.getTraceStatisticList().iterator();
                while (iterator.hasNext()) {
                    TraceStatistics.ThreadTraceStat stat = iterator.next();
                    if ("BOSSchedule".equalsIgnoreCase(stat.getType())) {
                        ScheduleThreadInfo scheduleThreadInfo = new ScheduleThreadInfo();
                        scheduleThreadInfo.setLastTaskStartTime(dateTimeFormatter.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(stat.getLastStartTime()), ZoneId.systemDefault())));
                        scheduleThreadInfo.setLastTaskDuration(NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(stat.getLastCostTime())));
                        scheduleThreadInfo.setTaskAvgDuration(NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(stat.getAvgDuration())));
                        scheduleThreadInfo.setTaskExecuteCount(stat.getExecCount());
                        threadDumpInfo.setScheduleThreadInfo(scheduleThreadInfo);
                        iterator.remove();
                        break;
                    }
                }
            }
            threadDumpInfo.setThreadTraceStatList(threadInfo.getTraceStatisticList());
        }
    }

    /**
     * A thread is counted once for every configured pattern its name contains, so a name matching
     * two patterns adds two to its state's total; only a name matching none goes under "other". A
     * RUNNABLE "MQ-rabbit-pool-2" adds one to RUNNABLE's total and to its "MQ-rabbit-pool"
     * sub-count.
     */
    private void handleThreadStatisticMap(ThreadInfo threadInfo, Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap) {
        boolean find = false;
        for (String monitorThread : monitorThreadList) {
            if (threadInfo.getThread().getName().contains(monitorThread)) {
                handleThreadStatistic(threadDumpStatisticMap, threadInfo, monitorThread);
                find = true;
            }
        }
        if (!find) {
            handleThreadStatistic(threadDumpStatisticMap, threadInfo, "other");
        }
    }

    /**
     * Only WAITING, RUNNABLE, BLOCKED and TIMED_WAITING are counted; NEW and TERMINATED threads
     * add nothing.
     */
    private void handleThreadStatistic(Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap, ThreadInfo threadInfo, String monitorThread) {
        if (threadInfo.getThread().getState() == Thread.State.WAITING) {
            fillStatisticMap(threadDumpStatisticMap, monitorThread, "WAITING");
        } else if (threadInfo.getThread().getState() == Thread.State.RUNNABLE) {
            fillStatisticMap(threadDumpStatisticMap, monitorThread, "RUNNABLE");
        } else if (threadInfo.getThread().getState() == Thread.State.BLOCKED) {
            fillStatisticMap(threadDumpStatisticMap, monitorThread, "BLOCKED");
        } else if (threadInfo.getThread().getState() == Thread.State.TIMED_WAITING) {
            fillStatisticMap(threadDumpStatisticMap, monitorThread, "TIMED_WAITING");
        }
    }

    private void fillStatisticMap(Map<String, ThreadDumpInfo.ThreadDumpStatistic> paramThreadDumpStatisticMap, String monitorThread, String state) {
        // The outer map is keyed by state, and its total sums all groups; the sub-map splits that
        // total by group name.
        ThreadDumpInfo.ThreadDumpStatistic threadDumpStatistic = paramThreadDumpStatisticMap.get(state);

        if (threadDumpStatistic == null) {
            threadDumpStatistic = new ThreadDumpInfo.ThreadDumpStatistic();
            threadDumpStatistic.setTotal(1);
            paramThreadDumpStatisticMap.put(state, threadDumpStatistic);
        } else {
            threadDumpStatistic.setTotal(threadDumpStatistic.getTotal() + 1);
        }

        Map<String, Integer> subStatMap = threadDumpStatistic.getSubStatisticMap();
        if (subStatMap == null) {
            subStatMap = new HashMap<>();
            threadDumpStatistic.setSubStatisticMap(subStatMap);
        }
        // merge starts a new group at 1 and adds 1 to an existing one.
        subStatMap.merge(monitorThread, 1, Integer::sum);
    }

    /**
     * Looks only at spans whose method contains DefaultFuture.get and returns the last remoteUrl
     * tag found with its first character removed, so "/host:port" becomes "host:port"; returns
     * null when there is none.
     */
    private String getRemoteIpAndPort(List<ThreadInfo.MemSpanInfo> memSpanInfoList) {
        String ipAndPort = null;
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            String executeMethod = memSpanInfo.getExecuteMethod();
            if (!executeMethod.contains("DefaultFuture.get")) {
                continue;
            }
            for (KeyValueEntity keyValueEntity : memSpanInfo.getDetails()) {
                if (keyValueEntity.getKey().equals("remoteUrl")) {
                    ipAndPort = keyValueEntity.getValue().toString().substring(1);
                }
            }
        }
        return ipAndPort;
    }

    /**
     * Reads another thread's request context: the static ThreadLocal held in RequestContext's
     * field current is fetched by reflection, then ThreadLocalUtils looks up that thread's value.
     * Any failure is logged and null is returned.
     */
    private RequestContext getRequestContext(ThreadInfo threadInfo) {
        RequestContext requestContext = null;
        Field field;
        try {
            field = RequestContext.class.getDeclaredField("current");
            field.setAccessible(true);
            requestContext = (RequestContext) ThreadLocalUtils.getThreadLocalValue(threadInfo.getThread(),
                (ThreadLocal) field.get(null));
        } catch (Exception e) {
            log.error("get RequestContext fiald. ",e);
        }
        return requestContext;
    }

    /**
     * Splits on & and then on =, without URL decoding: pairs without = are skipped, "k=" maps k to
     * "", a later duplicate key overwrites an earlier one, and "a=b=c" keeps only "b" as the value
     * of a.
     */
    private Map<String, String> parseQueryString(String queryString) {
        String[] params = queryString.split("&");
        Map<String, String> queryMap = new HashMap<>(params.length);

        for (String param : params) {
            if (param.isEmpty() || !param.contains("=")) {
                continue;
            }
            String[] keyValue = param.split("=");
            queryMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }

        return queryMap;
    }

    /**
     * The property is read on every call, so a runtime change takes effect from the next thread
     * processed.
     */
    private boolean enableControlPrivacy(){
        String enablePrivacy = System.getProperty("monitor.privacy.enable", "false");
        return "true".equalsIgnoreCase(enablePrivacy);
    }
}

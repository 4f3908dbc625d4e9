/*
 * Routes requests on the path part after "/logExport/". "export" starts a log export under a
 * distributed lock, "querytask" pages through stored export tasks, and "download" streams a
 * finished task's file. The first two, and every error, end in a JSON map carrying code, msg and
 * data. Download writes its own binary response and returns early. Reserved tenant and account
 * values, and a reserved task id, switch export and download into a mock mode.
 */
package kd.bos.eye.api.logexport;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dlock.DLock;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LogExportHandler extends AbstractHttpHandler {
    private static final Log LOGGER = LogFactory.getLog(LogExportHandler.class);
    /**
     * Marker value that must appear as both tenant id and account id to run an export in mock
     * mode.
     */
    public final static String UNITTEST_LOGEXPORT = "unittest_logexport";
    /**
     * Task id that makes the download use a generated placeholder task and file.
     */
    public final static long UNITTEST_TASKID = 20260123L;

    /**
     * 请求路径中endpoint之前的固定前缀，用于区分不同的访问终点
     */
    private static final String PLACEHOLDER = "/logExport/";

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        // The endpoint is everything after the first "/logExport/" in the path, so
        // "/x/logExport/export" yields "export". The query string is not part of getPath, but a
        // trailing slash is kept and falls to the default case.
        int pos = reqPath.indexOf(PLACEHOLDER);
        String endPoint = reqPath.substring(pos + PLACEHOLDER.length());

        Map<String, Object> response = new HashMap<>(8);

        try {
            switch (endPoint) {
                case "export":
                    doExport(exchange, response);
                    break;
                case "querytask":
                    queryTask(exchange, response);
                    break;
                case "download":
                    downloadExcel(exchange);
                    // Returns instead of breaking, because downloadExcel has already sent headers
                    // and body, and the JSON write below must not run for it.
                    return;
                default:
                    throw new KDException("Invalid endpoint: " + endPoint);
            }
        } catch (Exception e) {
            LOGGER.error("LogExportHandler error", e);
            response.put("code", -1);
            // The client receives the full stack trace text as the message.
            response.put("msg", LogExportConst.getStackTraceAsString(e));
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    private void doExport(HttpExchange exchange, Map<String, Object> response) throws Exception {
        // tryLock does not wait, so a second concurrent export gets code -2 instead of blocking.
        // The lock is also handed to the export call, and try-with-resources closes it when this
        // method leaves.
        try (DLock dLock = DLock.create("monitor_logexport")) {
            if (dLock.tryLock()) {
                // 获取post传过来的参数
                LogQueryRequest req = ExchangeVueUtils.parsePostJson(exchange, LogQueryRequest.class);

                // Decoding is on unless the system property is set to something other than "true".
                // The keyword must then be valid Base64, or decoding throws and the request ends
                // with code -1.
                if (Boolean.parseBoolean(System.getProperty("monitor.log.keyword.encrypt.enable", "true"))) {
                    String decodedKeyword = req.getKeyword();
                    if (decodedKeyword != null && !decodedKeyword.isEmpty()) {
                        decodedKeyword = base64Decode(decodedKeyword);
                        req.setKeyword(decodedKeyword);
                    }
                }

                boolean isMock = false;
                // 租户和账套均为单元测试标识时按测试模式导出
                if (UNITTEST_LOGEXPORT.equals(req.getAccountId()) && UNITTEST_LOGEXPORT.equals(req.getTenantId())) {
                    isMock = true;
                }

                LogQueryUtils.export(req, dLock, isMock);
                response.put("data", "success");
                response.put("code", 0);
            } else {
                // Code -2 marks "already running", which callers can tell apart from -1 for a
                // failure.
                response.put("code", -2);
                response.put("msg", LangRes.get("LogExportHandler_1", "已有导出任务正在运行中，请等待其完成。"));
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private void queryTask(HttpExchange exchange, Map<String, Object> response) {
        Map<String, String> paramMap = parseGetParameters(exchange);
        // limit, size and type are all required. A missing or non-numeric value throws
        // NumberFormatException, which becomes a -1 response.
        int limit = Integer.parseInt(paramMap.get("limit"));
        int size = Integer.parseInt(paramMap.get("size"));
        int type = Integer.parseInt(paramMap.get("type"));
        List<LogExportTaskDAO.LogExportTask> allTasks = LogExportTaskDAO.getInstance().getAllTasks(limit, size, type);
        Map<String, Object> res = new HashMap<>(2);
        res.put("recordList", allTasks);
        // The total is counted separately by type, so the client can page through results with
        // limit and size.
        res.put("total", LogExportTaskDAO.getInstance().getTotalCount(type));
        response.put("data", res);
        response.put("msg", "success");
        response.put("code", 0);
    }

    private void downloadExcel(HttpExchange exchange) throws IOException {
        // 解析fid，获取缓存的file
        Map<String, String> paramMap = parseGetParameters(exchange);
        long fid = Long.parseLong(paramMap.get("fid"));

        // 从导出任务表中读取任务信息
        LogExportTaskDAO.LogExportTask task = LogExportTaskDAO.getInstance().getById(fid);

        boolean isMock = false;
        // The normal lookup has already run. In mock mode the task is replaced with one whose name
        // and path are built from the current time.
        if (fid == UNITTEST_TASKID) {
            // 单元测试适配
            isMock = true;
            task = new LogExportTaskDAO.LogExportTask();
            task.setTempFileName("unittest" + System.currentTimeMillis());
            task.setTempFilePath("./unittest" + System.currentTimeMillis());
        }

        String filePath = task.getTempFilePath();
        // A task that produced no file has no path, and the request fails before any headers are
        // sent.
        if (StringUtils.isEmpty(filePath)) {
            throw new KDException("The filePath is empty because the export task did not generate a file.");
        }
        String fileName = task.getTempFileName();

        // 将缓存文件写入本地临时下载文件
        String tempExcelPath = LogExportConst.EXCEL_BASE_PATH + "/downloadExcel/" + fileName;
        File excelFile = new File(tempExcelPath);
        // Creates missing parent folders and an empty file. If a file already exists,
        // newOutputStream below truncates and overwrites it.
        if (!excelFile.exists()) {
            excelFile.getParentFile().mkdirs();
            excelFile.createNewFile();
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Checked before anything is sent, so a missing cache entry still becomes a JSON error
        // from handle0.
        if (!isMock && !cache.exists(filePath)) {
            throw new KDException("file not found: " + filePath);
        }

        if (!isMock) {
            try (InputStream fileInputStream = cache.getInputStream(filePath);
                 OutputStream outputStream = Files.newOutputStream(excelFile.toPath())) {
                IOUtils.copy(fileInputStream, outputStream);
            }
        } else {
            // 单元测试适配文件，仅将字符填入文件即可
            try (OutputStream outputStream = Files.newOutputStream(excelFile.toPath())) {
                outputStream.write("测试数据".getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
        }

        // The length is read after the copy, so Content-Length matches the bytes that will be
        // streamed.
        File file = new File(tempExcelPath);
        long fileSize = file.length();


        // 转换文件名为URL安全的编码格式（避免中文乱码）
        String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());

        // 设置下载相关的HTTP响应头
        // 指定Excel文件类型（Office 2007+版本）
        exchange.getResponseHeaders().set("Content-Type",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // 设置为下载附件，支持中文文件名
        exchange.getResponseHeaders().set("Content-Disposition",
                "attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName);
        // 声明内容长度
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(fileSize));
        // 禁止缓存
        exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store, must-revalidate");
        exchange.getResponseHeaders().set("Pragma", "no-cache");
        exchange.getResponseHeaders().set("Expires", "0");

        // 发送响应头 + 状态码（200=成功，Content-Length固定长度）
        exchange.sendResponseHeaders(200, fileSize);

        // 流式传输文件内容到客户端
        OutputStream responseBody = exchange.getResponseBody();
        // 8KB缓冲区
        byte[] buffer = new byte[8192];
        // Copies the file to the response in 8 KB chunks, so the whole file is never held in
        // memory.
        try (InputStream fileInputStream = new BufferedInputStream(Files.newInputStream(file.toPath()));) {
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                responseBody.write(buffer, 0, bytesRead);
            }
            responseBody.flush();
        } finally {
            // 延时删除临时下载文件
            FileTimeoutUtil.removeFile(tempExcelPath, null, 120000L);
            // Closing the response body ends the exchange. An IOException from close is swallowed
            // so it does not hide an earlier error.
            if (exchange.getResponseBody() != null) {
                try {
                    exchange.getResponseBody().close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Standard Base64 alphabet. The decoded bytes are read as UTF-8.
     */
    private String base64Decode(String encoded) {
        byte[] decodedBytes = Base64.getDecoder().decode(encoded);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Turns the raw query string into a name-to-value map through EyeUriQuery.
     */
    private static Map<String, String> parseGetParameters(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        String query = uri.getQuery();
        return EyeUriQuery.toMap(query);
    }
}

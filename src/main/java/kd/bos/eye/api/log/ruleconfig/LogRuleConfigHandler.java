/*
 * Serves a POST that carries a log rule parameter object, and answers it with rule data. A
 * permission check keyed on the request type runs first. Type 0 only queries, while any other type
 * first saves the rule: it fills in defaults, checks that the rule name is unique, records the
 * session user, and on success writes a fresh updateTime to the config service. It then logs the
 * operation. Every successful request ends with one paged, date-filtered rule query, returned
 * together with node app names, tenant ids and account ids per tenant. Any exception becomes code
 * -1 with a trace id, and JSON is written in both cases.
 */
package kd.bos.eye.api.log.ruleconfig;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LogRuleConfigHandler extends AbstractHttpHandler {



    private static final Log log = LogFactory.getLog(LogRuleConfigHandler.class);
    /**
     * Shared operation logger. addOpLog uses it to record add, edit and delete actions against the
     * current exchange.
     */
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();

        try {
            // 获取post传过来的参数
            LogRuleParamVo logRuleParamVo = ExchangeVueUtils.parseJsonFromPost(exchange, LogRuleParamVo.class);
            // The numeric request type, as a string, is the action checked under "ruleConfig", so
            // an edit request (type 2) is checked as "2".
            boolean permited = EyeAuther.checkPermission(exchange, "ruleConfig",
                    String.valueOf(logRuleParamVo.getRequestType()));
            if(!permited){
                throw new KDException("No permission!");
            }

            // Type 0 skips the write block entirely. Types 1, 2 and 3 save first and then fall
            // through to the same query as a plain read.
            if (logRuleParamVo.getRequestType() != 0) {
                // A request without an id, typically an add, gets a newly generated long id before
                // it is saved.
                if(StringUtils.isEmpty(logRuleParamVo.getId())){
                    logRuleParamVo.setId(String.valueOf(ID.genLongId()));
                }

                if (StringUtils.isEmpty(logRuleParamVo.getEnableStatus())) {
                    logRuleParamVo.setEnableStatus("enable");
                }

                // 规则名重复性进行校验
                if (1 == logRuleParamVo.getRequestType() ) {
                    List<LogRuleVo> list = LogRuleConfigDbHelper.getLogRuleVoByMultiParam(logRuleParamVo.getRuleName(), null, null);
                    if (list!=null && list.size() > 0) {
                        throw new KDException(LangRes.get("LogRuleConfigHandler_1", "RuleName: {0} already exists", logRuleParamVo.getRuleName()));
                    }
                }else if (2 == logRuleParamVo.getRequestType() ) {
                    // 规则名重复性进行校验
                    List<LogRuleParamVo> list = LogRuleConfigDbHelper.getLogRuleParamVoByMultiParam(logRuleParamVo.getRuleName(), null, null, null, null, 0, 0);
                    if (list!=null && list.size() > 0) {
                        // On edit, a name match is allowed only when it is exactly one row and
                        // that row has this rule's id. Keeping its own name passes, but taking
                        // another rule's name fails.
                        if(list.size() > 1 || !list.get(0).getId().equals(logRuleParamVo.getId())){
                            throw new KDException(LangRes.get("LogRuleConfigHandler_1", "RuleName: {0} already exists", logRuleParamVo.getRuleName()));
                        }
                    }
                }
                // 设置更新人
                Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
                logRuleParamVo.setUpdateUser(userInfo.get("user"));
                // 添加或更新rule里面的内容
                boolean result = LogRuleConfigDbHelper.updateLogRule(logRuleParamVo);

                // Only a successful save stamps updateTime with the current epoch milliseconds. A
                // missing config service skips the stamp silently.
                if (result) {
                    // 更新成功，刷新配置中心时间
                    EyeConfigService configService = LoggerRuleMgrService.getEyeConfigService();
                    if (configService != null) {
                        configService.saveConfig("updateTime", Long.toString(System.currentTimeMillis()));
                    }
                }
                // The query below reads its status filters from this same object. Blanking them
                // stops the list from being narrowed to the statuses that were just saved, such as
                // the default "enable".
                logRuleParamVo.setEnableStatus("");
                logRuleParamVo.setExecuteStatus("");
                // Runs after the save whether or not it reported success.
                addOpLog(exchange, logRuleParamVo.getRequestType());
            }

            // 处理日志查询部分
            int page = logRuleParamVo.getPage();
            // A size of zero or less falls back to 50 rows. The page is passed on unchanged.
            int size = logRuleParamVo.getSize() > 0 ? logRuleParamVo.getSize() : 50;
            String enableStatus = logRuleParamVo.getEnableStatus();
            String executeStatus = logRuleParamVo.getExecuteStatus();
            String searchRuleName = logRuleParamVo.getSearchKey();

            // With no start date, the query covers roughly the last 30 days. The default string
            // carries no fraction, and the optional fraction groups in the pattern below accept
            // that form.
            String startDateStr = logRuleParamVo.getStartDate() !=null ? logRuleParamVo.getStartDate() : getMinusDays(30);
            String endDateStr = logRuleParamVo.getEndDate();
            // 处理 startDate
            // 定义格式
            DateTimeFormatter originalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSS][.SSSSS][.SSSS][.SSS][.SS][.S]");
            // The pattern accepts seconds with no fraction or with one to six fractional digits.
            // Any other shape throws, and the outer catch answers with code -1.
            LocalDateTime startDate = LocalDateTime.parse(startDateStr, originalFormat);

            // 处理 endDate（允许为空）
            LocalDateTime endDate = null;
            if (StringUtils.isNotEmpty(endDateStr)) {
                endDate = LocalDateTime.parse(endDateStr, originalFormat);
            }

            // The execute status is always wrapped in a one-element array, even when it is empty
            // or null.
            List<LogRuleParamVo> logRuleParamVoList = LogRuleConfigDbHelper.getLogRuleParamVoByMultiParam(searchRuleName,enableStatus,
                    new String[]{executeStatus}, startDate, endDate,page,size);


            Map<String, Object> returnMap = new HashMap<>(2);
            returnMap.put("logRuleVoList",logRuleParamVoList);
            returnMap.put("appNames",getAppNames());

            // The tenant list is fetched once and reused to build the account map, so both
            // response entries describe the same tenants.
            List<String> tenantIdsList = getAllTenantsByCurrentEnv();
            returnMap.put("tenantIds",tenantIdsList);
            returnMap.put("accountIds",getAccountIdByTenant(tenantIdsList));

            response.setCode(0);
            response.setData(returnMap);
        } catch (Exception e) {
            // The message carries the exception text and the current request's trace id, so the
            // log line and the client response can be matched.
            String errMsg = LangRes.get("LogRuleConfigHandler_2", "The error msg is {0},traceId is {1}", e.getMessage(),RequestContext.get().getTraceId());
            log.error(errMsg, e);
            response.setCode(-1);
            response.setMsg(errMsg);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Copies each tenant's id in the order the tenants are returned.
     */
    private List<String> getAllTenantsByCurrentEnv(){
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        List<String> tenantIds = new ArrayList<>(1);
        if (!tenantInfoList.isEmpty()){
            for (TenantInfo tenantInfo : tenantInfoList){
                tenantIds.add(tenantInfo.getId());
            }
        }
        return tenantIds;
    }

    /**
     * Maps each tenant id to its account ids. Tenants with no accounts, or a null account list,
     * are dropped by the nonNull filter and so are absent rather than mapped to an empty list.
     */
    private Map<String,List<String>> getAccountIdByTenant(List<String> tenantIds){
        return tenantIds.stream()
                .map(tenantId -> {
                    List<Account> accountList = AccountUtils.getAllAccounts(tenantId);
                    if (accountList==null || accountList.isEmpty()){
                        return null;
                    }
                    List<String> accountIds = accountList.stream()
                            .map(Account::getAccountId)
                            .collect(Collectors.toList());
                    return new AbstractMap.SimpleEntry<>(tenantId, accountIds);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 获取当前时间减去offset天后的时间
     * @param offset 天数
     * @return 格式化后的时间字符串
     */
    private String getMinusDays(int offset) {
        // With offset 30, this gives the current local date-time minus 30 days, formatted to whole
        // seconds.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime daysBefore = now.minusDays(offset);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return daysBefore.format(formatter);
    }

    /**
     * The app names of the nodes, in a HashSet: duplicate app names collapse and the order is
     * undefined.
     */
    private Set<String> getAppNames() {
        List<EyeNodeInfo> list = EyeServerService.getAllEyeNodes();
        Set<String> appNames = new HashSet<>(1);
        for (EyeNodeInfo nodeInfo : list) {
            appNames.add(nodeInfo.getAppName());
        }
        return appNames;
    }

    /**
     * Each request type is tested separately: 1 logs ADD, 2 logs EDIT and 3 logs DELETE. Any other
     * value records nothing.
     */
    private void addOpLog(HttpExchange httpExchange, int requestType) {
        if (requestType == 1) {
            OPLOGGER.opLog(httpExchange, OpType.ADD, "Log rule config", "Add log rule");
        }
        if (requestType == 2) {
            OPLOGGER.opLog(httpExchange, OpType.EDIT, "Log rule config", "Modify log rule");
        }
        if (requestType == 3) {
            OPLOGGER.opLog(httpExchange, OpType.DELETE, "Log rule config", "Delete log rule");
        }
    }
}

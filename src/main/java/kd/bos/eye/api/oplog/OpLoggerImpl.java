/*
 * Records monitor operations by handing audit entities to OpLogManager's queue, but only while op
 * logging is enabled. The exchange-based overload builds the entity itself, taking the username
 * from the session found by the request's token. It escapes HTML-sensitive characters, strips
 * control characters and backslashes, and truncates the object and description to 100 and 600
 * characters. The other overload forwards a prebuilt entity unchanged.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDateTime;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;

public class OpLoggerImpl implements OpLogger {

    @Override
    public void opLog(HttpExchange exchange, OpType opType, String opObject, String description) {
        if (OpLogUtil.isEnableOpLog()) {
            OpLogEntity opLogEntity = new OpLogEntity();
            opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));

            Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
            opLogEntity.setUserName(userInfo.get("user"));
            opLogEntity.setOpTime(LocalDateTime.now());
            opLogEntity.setClientIp(OpLogUtil.getRemoteHost(exchange));
            opLogEntity.setOpType(opType.getTypeDescription());
            // Escaping runs before truncation, so the limit applies to the escaped length and a
            // cut can split an entity.
            opLogEntity.setOpObject(truncate(cleanXSS(opObject), 100));
            opLogEntity.setDescription(truncate(cleanXSS(description), 600));
            OpLogManager.offerOpLog(opLogEntity);
        }
    }

    @Override
    public void opLog(OpLogEntity opLogEntity) {
        if (OpLogUtil.isEnableOpLog()) {
            OpLogManager.offerOpLog(opLogEntity);
        }
    }

    /**
     * 清理XSS攻击向量
     * @param value 原始输入值
     * @return 清理后的安全值
     */
    private static String cleanXSS(String value) {
        if (value == null) return null;

        // 替换所有危险字符
        String cleanValue = value;

        // 首先替换双引号
        cleanValue = cleanValue.replaceAll("\"", "&quot;");

        // 移除控制字符和特殊字符
        cleanValue = cleanValue.replaceAll("[\\r\\n\\t\\\\]", "");

        // 替换HTML特殊字符
        cleanValue = cleanValue.replaceAll("'", "&#39;");
        cleanValue = cleanValue.replaceAll("<", "&lt;");
        cleanValue = cleanValue.replaceAll(">", "&gt;");

        return cleanValue;
    }

    /**
     * 截断字符串，确保不超过指定长度
     * @param str 原始字符串
     * @param length 最大长度
     * @return 处理后的字符串
     */
    private static String truncate(String str, int length) {
        if (str == null) return null;
        // A 105-character value with limit 100 keeps the first 97 characters plus "...", giving
        // exactly 100.
        if (str.length() > length) {
            return str.substring(0, length - 3) + "...";
        }
        return str;
    }
}

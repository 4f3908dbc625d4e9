package kd.bos.eye.util;

import java.util.regex.Pattern;

public class ParameterCheckUtil {

    /**
     * True if the text contains any of ', ; or -, or a listed keyword at a word start. "O'Brien",
     * "a-b" and "selection" all match, on any line of the text.
     */
    private static final Pattern SQL_PATTERN =
        Pattern.compile(".*([';-]" +
                "|\\b(select|update|delete|insert|union|drop|alter|create|exec|xp_cmdshell|sp_).*\\b" +
                ").*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * 检查输入是否存在 SQL 注入风险。
     *
     * @param input 待检查的输入字符串
     * @return 如果存在 SQL 注入风险，返回 true；否则返回 false
     */
    public static boolean checkSqlInjection(String input) {
        // Null or blank input is never flagged.
        if (input == null || input.trim().isEmpty()) {
            return false;
        }
        return SQL_PATTERN.matcher(input).matches();
    }
}

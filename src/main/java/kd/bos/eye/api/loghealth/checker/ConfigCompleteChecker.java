/*
 * Loads the log configuration and reports it as correct unless loading raises an
 * IllegalConfigException or the appenders lack Kafka output. It then masks the password values in
 * the loaded configuration before attaching it to the result.
 */
package kd.bos.eye.api.loghealth.checker;

import java.util.List;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.entity.result.ConfigCheckResult;
import kd.bos.eye.api.loghealth.entity.status.ConfigStatus;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * 日志配置是否正确检查器
 */
public class ConfigCompleteChecker {

    /**
     * The result starts as CORRECT and is only ever downgraded. When loading throws, the returned
     * result carries a null configuration.
     */
    public static ConfigCheckResult check(){
        ConfigCheckResult configCheckResult = new ConfigCheckResult();

        configCheckResult.setConfigStatus(ConfigStatus.CORRECT);
        configCheckResult.setMessage(ConfigStatus.CORRECT.getDesc());

        LogConfig logConfig = null;
        try {
            // 检查日志配置是否正确
            logConfig = LogConfigFactory.getLogConfig();
            // 检查是否配置kafka输出的日志
            if (!isConfigedKafkaOutput(logConfig)){
                configCheckResult.setConfigStatus(ConfigStatus.ERROR);
                configCheckResult.setMessage(LangRes.get("ConfigCompleteChecker_0","The log configuration item [log.config] does not have the configuration for writing logs to Kafka"));
            }
        } catch (IllegalConfigException e){
            // The exception's own message is passed back to the caller as the result message.
            configCheckResult.setConfigStatus(ConfigStatus.ERROR);
            configCheckResult.setMessage(e.getMessage());
        }

        // 将密码字段都设置为*，再返回给调用者
        if (logConfig != null){
            // Masking runs whether or not the Kafka check passed. Because put adds these keys even
            // when no security protocol set them, the returned properties show all four masked
            // entries.
            logConfig.getKafkaConfig().getKafkaProperties().put(LogHealthConstants.SASL_JAAS_CONFIG,"******");
            logConfig.getKafkaConfig().getKafkaProperties().put(LogHealthConstants.SSL_TRUSTSTORE_PASSWORD,"******");
            logConfig.getKafkaConfig().getKafkaProperties().put(LogHealthConstants.SSL_KEY_PASSWORD,"******");
            logConfig.getKafkaConfig().getKafkaProperties().put(LogHealthConstants.SSL_KEYSTORE_PASSWORD,"******");

            logConfig.getLogEsConfig().setPassword("******");
            logConfig.getLogEsConfig().setCertPassword("******");

            logConfig.getLogstashConfig().setPassword("******");
        }

        configCheckResult.setLogConfig(logConfig);

        return configCheckResult;
    }

    /**
     * This is an exact, case-sensitive list match, so an appender named "Kafka" would not count.
     */
    private static boolean isConfigedKafkaOutput(LogConfig logConfig) {
        List<String> appenders = logConfig.getAppenders();
        return appenders.contains(LogHealthConstants.KAFKA);
    }

}

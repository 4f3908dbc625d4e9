/*
 * Binds the scenes list of a limiter-scene YAML file and checks each scene before it is stored.
 * Each Scenes entry holds every setting as a string. verify checks presence, allowed codes and
 * numeric ranges, and throwError raises a KDException at the first failing field, so a scene
 * either passes every check or stops at its first error. initSceneConfigFromYaml in SceneConfigDao
 * calls verify on each scene and logs a failure without stopping the others.
 */
package kd.bos.eye.api.limiter.config;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

public class YamlConfig {
    /**
     * Stays null when the file has no scenes key.
     */
    private List<Scenes> scenes;

    public List<Scenes> getScenes() {
        return scenes;
    }

    public void setScenes(List<Scenes> scenes) {
        this.scenes = scenes;
    }

    /**
     * Property names follow the setters, so YAML keys use the same underscored form, such as
     * scene_code or lock_timeout; every value is held and compared as text.
     */
    public static class Scenes {
        private String scene_name;
        private String scene_code;
        private String scene_type;
        private String limit_type;
        private String range;
        private String tenant_isolation;
        private String concurrency;
        private String lock_timeout;
        private String timeout_kill_sql;
        private String single_user_limit;
        private String slow_time;
        private String duplicate_window_time;
        private String limit_enable;

        /**
         * scene_name and slow_time are not checked here and are stored as given.
         */
        public void verify(){
            // scene_code only has to be non-empty; it is the value the existence check uses before
            // insert.
            if(StringUtils.isEmpty(scene_code)){
                throwError("scene_code","",scene_code);
            }
            // Membership is an exact string match, so "01" or " 1" fails; scene_type accepts 0 to
            // 5.
            if(StringUtils.isEmpty(scene_type) || !Arrays.asList("0,1,2,3,4,5".split(",")).contains(scene_type)){
                throwError("scene_type","0,1,2,3,4,5",scene_type);
            }
            if(StringUtils.isEmpty(limit_type) || !Arrays.asList("0,1".split(",")).contains(limit_type)){
                throwError("limit_type","0,1",limit_type);
            }
            // At this point range may be 1 or 2; the limit_type branches below narrow it further.
            if(StringUtils.isEmpty(range) || !Arrays.asList("1,2".split(",")).contains(range)){
                throwError("range","1,2",range);
            }
            if(StringUtils.isEmpty(tenant_isolation) || !Arrays.asList("0,1".split(",")).contains(tenant_isolation)){
                throwError("tenant_isolation","0,1",tenant_isolation);
            }
            if(StringUtils.isEmpty(limit_enable) || !Arrays.asList("0,1".split(",")).contains(limit_enable)){
                throwError("limit_enable","0,1",limit_enable);
            }
            // limit_type 0 requires concurrency and lock_timeout; limit_type 1 takes the else
            // branch instead.
            if("0".equals(limit_type)){
                // The \d+ check runs before parseInt, so non-digit input is reported through
                // throwError; a digit string beyond int range still passes the regex, and parseInt
                // then throws NumberFormatException instead.
                if(StringUtils.isEmpty(concurrency) || !concurrency.matches("\\d+") || Integer.parseInt(concurrency) <= 0){
                    throwError("concurrency","number grater than 0",concurrency);
                }
                // lock_timeout must be at least 120: 120 passes, 119 fails.
                if(StringUtils.isEmpty(lock_timeout) || !lock_timeout.matches("\\d+") || Integer.parseInt(lock_timeout) < 120){
                    throwError("lock_timeout","number grater than 120",lock_timeout);
                }
                if("0".equals(range)){
                    if(StringUtils.isEmpty(single_user_limit) || !Arrays.asList("0,1".split(",")).contains(single_user_limit)){
                        throwError("single_user_limit","0,1",single_user_limit);
                    }
                    if(StringUtils.isEmpty(timeout_kill_sql) || !Arrays.asList("0,1".split(",")).contains(timeout_kill_sql)){
                        throwError("timeout_kill_sql","0,1",timeout_kill_sql);
                    }
                }
            }else{
                // With limit_type 1, range must be exactly 1, so range 2 is accepted only with
                // limit_type 0.
                if(!"1".equals(range)){
                    throwError("range","1",range);
                }
                // duplicate_window_time must be a whole number from 1 to 3600 inclusive: 3600
                // passes, while 0 and 3601 fail.
                if(StringUtils.isEmpty(duplicate_window_time) || !duplicate_window_time.matches("\\d+") || Integer.parseInt(duplicate_window_time) <= 0 || Integer.parseInt(duplicate_window_time) > 3600){
                    throwError("duplicate_window_time","number grater than 0 and less than 3600",duplicate_window_time);
                }
            }
        }

        /**
         * Always throws. The allowed values are appended only when value is non-empty;
         * throwError("range", "1,2", "3") gives "Error: Configuration validation failed. range
         * expected not empty,and the value must be one of 1,2, but actual is 3", and a null
         * actualValue prints as null.
         */
        public void throwError(String fieldName, String value, String actualValue){
            String info = "not empty";
            if(StringUtils.isNotEmpty(value)){
                info += ",and the value must be one of " + value;
            }
            String errMsg = String.format("Error: Configuration validation failed. %s expected %s, but actual is %s",fieldName,info,actualValue);
            throw new KDException(errMsg);
        }

        public String getScene_name() {
            return scene_name;
        }

        public void setScene_name(String scene_name) {
            this.scene_name = scene_name;
        }

        public String getScene_code() {
            return scene_code;
        }

        public void setScene_code(String scene_code) {
            this.scene_code = scene_code;
        }

        public String getScene_type() {
            return scene_type;
        }

        public void setScene_type(String scene_type) {
            this.scene_type = scene_type;
        }

        public String getLimit_type() {
            return limit_type;
        }

        public void setLimit_type(String limit_type) {
            this.limit_type = limit_type;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getTenant_isolation() {
            return tenant_isolation;
        }

        public void setTenant_isolation(String tenant_isolation) {
            this.tenant_isolation = tenant_isolation;
        }

        public String getConcurrency() {
            return concurrency;
        }

        public void setConcurrency(String concurrency) {
            this.concurrency = concurrency;
        }

        public String getLock_timeout() {
            return lock_timeout;
        }

        public void setLock_timeout(String lock_timeout) {
            this.lock_timeout = lock_timeout;
        }

        public String getTimeout_kill_sql() {
            return timeout_kill_sql;
        }

        public void setTimeout_kill_sql(String timeout_kill_sql) {
            this.timeout_kill_sql = timeout_kill_sql;
        }

        public String getSingle_user_limit() {
            return single_user_limit;
        }

        public void setSingle_user_limit(String single_user_limit) {
            this.single_user_limit = single_user_limit;
        }

        public String getSlow_time() {
            return slow_time;
        }

        public void setSlow_time(String slow_time) {
            this.slow_time = slow_time;
        }

        public String getDuplicate_window_time() {
            return duplicate_window_time;
        }

        public void setDuplicate_window_time(String duplicate_window_time) {
            this.duplicate_window_time = duplicate_window_time;
        }

        public String getLimit_enable() {
            return limit_enable;
        }

        public void setLimit_enable(String limit_enable) {
            this.limit_enable = limit_enable;
        }
    }



}

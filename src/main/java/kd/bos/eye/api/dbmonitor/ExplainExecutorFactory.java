/*
 * Keeps one lazily created factory shared by all callers, and its create method returns a new
 * SqlExplainExecutorImpl whatever database type it is given.
 */
package kd.bos.eye.api.dbmonitor;

import kd.bos.eye.api.dbmonitor.service.SqlExplainExecutor;
import kd.bos.eye.api.dbmonitor.service.impl.SqlExplainExecutorImpl;

public class ExplainExecutorFactory {


    public static ExplainExecutorFactory getInstance() {
        return Hold.explainExecutorFactory;
    }

    /**
     * The JVM initializes this holder only when getInstance first reads its field, so every caller
     * receives the same instance.
     */
    private static class Hold {
        private static final ExplainExecutorFactory explainExecutorFactory = new ExplainExecutorFactory();
    }

    public SqlExplainExecutor create(String dbType) {
        return new SqlExplainExecutorImpl();
    }

}

/*
 * Service interface for health checks: implementations return CheckResult entries, and getLevel
 * turns a measured response time into a level.
 */
package kd.bos.eye.api.healthcheck.spi;

import java.util.List;

/**
 * A check of one kind of component the cluster depends on. The program's checks are registered in
 * META-INF/services/kd.bos.eye.api.healthcheck.spi.HealthCheck.
 */
public interface HealthCheck {
    /** Answered within 500 ms. */
    int LEVEL_NORMAL = 0;
    /** Answered within 3 s. */
    int LEVEL_SLOW = 1;
    /** Answered, but later. */
    int LEVEL_VERY_SLOW = 2;
    /** Not answered. */
    int LEVEL_ERROR = 3;

    List<CheckResult> check();

    /**
     * The level of a component that answered in costMs milliseconds.
     */
    static int getLevel(long costMs) {
        // The bounds are lower-inclusive: 499 ms gives LEVEL_NORMAL, 500 gives LEVEL_SLOW and 3000
        // gives LEVEL_VERY_SLOW. LEVEL_ERROR never comes from here.
        if (costMs < 500) {
            return LEVEL_NORMAL;
        }
        return costMs < 3000 ? LEVEL_SLOW : LEVEL_VERY_SLOW;
    }
}

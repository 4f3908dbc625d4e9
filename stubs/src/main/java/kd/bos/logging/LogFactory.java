package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's kd.bos.logging.LogFactory: hands out Log instances that write through
 * slf4j (reload4j underneath).
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Slf4jLog(LoggerFactory.getLogger(cls));
    }

    private static final class Slf4jLog implements Log {
        private final Logger logger;

        private Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void debug(String msg) {
            logger.debug(msg);
        }

        @Override
        public void debug(String format, Object... args) {
            logger.debug(format, args);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            logger.info(format, args);
        }

        @Override
        public void warn(String msg) {
            logger.warn(msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.warn(msg, t);
        }

        @Override
        public void warn(String format, Object... args) {
            logger.warn(format, args);
        }

        @Override
        public void warn(Throwable t) {
            logger.warn(String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(String msg) {
            logger.error(msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            logger.error(format, args);
        }

        @Override
        public void error(Throwable t) {
            logger.error(String.valueOf(t.getMessage()), t);
        }
    }
}

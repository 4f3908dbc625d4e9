package kd.bos.logging;

/**
 * Stand-in for the host's kd.bos.logging.Log: the logging facade the program writes through.
 */
public interface Log {
    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}

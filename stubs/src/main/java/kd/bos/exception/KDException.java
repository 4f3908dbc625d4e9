package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the host's kd.bos.exception.KDException: a runtime exception with an error code. A
 * Throwable among the arguments is the cause.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args), findCause(args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public KDException(String message) {
        super(message);
        this.errorCode = BosErrorCode.bOS;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable findCause(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }
}

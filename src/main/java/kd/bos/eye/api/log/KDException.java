/*
 * An unchecked exception that the monitor's handlers throw to end a request; their catch blocks
 * send its message as the reply's msg.
 */
package kd.bos.eye.api.log;

/**
 * The monitor's own runtime exception.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }

    public KDException(Throwable cause) {
        super(cause);
    }
}

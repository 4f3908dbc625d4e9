/*
 * An unchecked exception, so the handlers' catch blocks for RuntimeException or Exception turn it
 * into an unhealthy result carrying its message.
 */
package kd.bos.eye.api.loghealth.exception;

/**
 * A setting of the log pipeline is missing or wrong; the message names it.
 */
public class IllegalConfigException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalConfigException(String message) {
        super(message);
    }
}

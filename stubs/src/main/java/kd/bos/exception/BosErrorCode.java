package kd.bos.exception;

/**
 * Stand-in for the host's kd.bos.exception.BosErrorCode: the platform's error codes.
 */
public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "{0}");
}

package kd.bos.exception;

/**
 * Error codes of the log-in to the management centre.
 */
public class LoginErrorCode {
    public static final ErrorCode loginMCServerFailed = new ErrorCode("login.mcServerFailed", "%s");
}

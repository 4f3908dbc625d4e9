/*
 * Serves both as the body ThirdAuthHandler sends on a refused sign-in and as the type the third
 * party's reply is parsed into. The code is kept as a string in both cases.
 */
package kd.bos.eye.api.thirdauth;

/**
 * The reply {code, message} of a sign-in check: code "0" means the token was accepted, "1" that
 * it was refused. The third-party token check answers in the same form.
 */
public class AuthResponseInfo {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

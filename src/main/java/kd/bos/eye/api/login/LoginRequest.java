/*
 * A plain bean of the three login fields, with no checks of its own: a field stays null when it is
 * never set, so whoever reads it must allow for that.
 */
package kd.bos.eye.api.login;

import kd.bos.eye.util.ApiRequest;

/**
 * The login form: {username, password (RSA-encrypted), loginId (the captcha's id)}.
 */
public class LoginRequest extends ApiRequest {
    private String username;
    private String password;
    /**
     * Names the stored captcha code that VerifyCodeHandler drew for this login, which
     * VerifyCodeHandler.checkVerifyCode looks up with it.
     */
    private String loginId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }
}

/*
 * Extends the user fields with what only requests carry.
 */
package kd.bos.eye.api.permission.entity;

/**
 * The body of /eye/permission/user: a user, with the old password of a password change and the
 * requestType (a RequestTypeEnum value).
 */
public class UserRequest extends User {
    /**
     * UserDao never reads it; editUserPassword hashes only userPassword.
     */
    private String userOldPassword;
    private String requestType;

    public String getUserOldPassword() {
        return userOldPassword;
    }

    public void setUserOldPassword(String userOldPassword) {
        this.userOldPassword = userOldPassword;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}

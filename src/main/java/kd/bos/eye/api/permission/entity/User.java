/*
 * Plain data holder for a user row, used both when UserDao reads t_monitor_user and as the base of
 * the request body.
 */
package kd.bos.eye.api.permission.entity;

/**
 * A monitor user; expireDate is "yyyy-MM-dd".
 */
public class User {
    private Long id;
    private String userName;
    /**
     * When read by UserDao this is the stored PBKDF2Util hash, possibly with the new-user suffix;
     * in a request it is the plain password that UserDao hashes.
     */
    private String userPassword;
    /**
     * The role's name, not its id, matching t_monitor_role.frolename, which RoleDao rewrites here
     * on a rename.
     */
    private String userRole;
    private String userDescription;
    private String expireDate;
    private String userSource;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getUserSource() {
        return userSource;
    }

    public void setUserSource(String userSource) {
        this.userSource = userSource;
    }
}

/*
 * Adds the operation kind to the role fields so one body can carry any role change.
 */
package kd.bos.eye.api.permission.entity;

/**
 * The body of /eye/permission/role: a role, with the requestType (a RequestTypeEnum value).
 */
public class RoleRequest extends Role {
    private String requestType;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}

/*
 * Plain data holder for a role row: the generated id, the name that users reference, and the
 * granted permission ids as JSON text.
 */
package kd.bos.eye.api.permission.entity;

/**
 * A monitor role; roleResource is a JSON array of permission ids.
 */
public class Role {
    /**
     * RoleDao's duplicate check compares this id, so it stays null for a role not yet added.
     */
    private Long id;
    private String roleName;
    private String roleResource;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleResource() {
        return roleResource;
    }

    public void setRoleResource(String roleResource) {
        this.roleResource = roleResource;
    }
}

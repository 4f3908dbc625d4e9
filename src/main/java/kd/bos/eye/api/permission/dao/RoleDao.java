/*
 * Reads and writes monitor roles through MetadataFactory's statement, building a new DBRequest for
 * each call. Lookups share one query helper that maps rows to Role objects, while edit and delete
 * read related rows first. Users hold a role by its name in t_monitor_user.frole, so renaming a
 * role rewrites those users and a role still held by any user is not deleted. The admin role is
 * seeded with every id of the classpath permission tree.
 */
package kd.bos.eye.api.permission.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.common.io.ByteStreams;

import kd.bos.db.DB;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.api.permission.entity.RoleRequest;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The monitor roles, in t_monitor_role of the monitor DB. A role grants a JSON array of the ids
 * of the permission tree (role-permission.json on the classpath).
 */
public class RoleDao {
    /**
     * Name of the seeded role; UserDao also gives it to the initial user.
     */
    static final String ADMIN_ROLE = "admin";

    /**
     * Returns the first matching row, or null when no role has this name.
     */
    public Role getRoleByName(String roleName) {
        List<Role> roles = query("select fid, frolename, fresource from t_monitor_role where frolename = ?", Collections.singletonList(roleName));
        return roles.isEmpty() ? null : roles.get(0);
    }

    public Role getRoleById(Long id) {
        List<Role> roles = query("select fid, frolename, fresource from t_monitor_role where fid = ?", Collections.singletonList(id));
        return roles.isEmpty() ? null : roles.get(0);
    }

    public List<Role> getRoleList() {
        return query("select fid, frolename, fresource from t_monitor_role order by fid", Collections.emptyList());
    }

    /**
     * Only a clash with another role counts, so an edit that keeps its own name passes; an add
     * carries a null id, so any existing role with the name is a duplicate.
     */
    public boolean isDuplicateRole(RoleRequest request) {
        Role role = getRoleByName(request.getRoleName());
        return role != null && !role.getId().equals(request.getId());
    }

    public void addRole(RoleRequest request) {
        DBRequest dbRequest = new DBRequest();
        // The id always comes from DB.genLongId for the table, so any id on the request is
        // ignored.
        dbRequest.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_role (fid, frolename, fresource) values (?, ?, ?)",
                Arrays.asList(DB.genLongId("t_monitor_role"), request.getRoleName(), request.getRoleResource())));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    public void editRole(RoleRequest request) {
        // The old row is read before the update because its old name is needed to move users over
        // to the new name.
        Role old = getRoleById(request.getId());
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_role set frolename = ?, fresource = ? where fid = ?",
                Arrays.asList(request.getRoleName(), request.getRoleResource(), request.getId())));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
        // Users store the role by name, so without this step a rename would leave them holding a
        // name no role has; an unknown id makes old null and skips it.
        if (old != null && !old.getRoleName().equals(request.getRoleName())) {
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_user set frole = ? where frole = ?",
                    Arrays.asList(request.getRoleName(), old.getRoleName())));
            MetadataFactory.getStatement().executeUpdate(dbRequest);
        }
    }

    /**
     * Deletes the role unless a user still holds it; true when it was deleted.
     */
    public boolean deleteRole(RoleRequest request) {
        Role role = getRoleById(request.getId());
        if (role == null) {
            return false;
        }
        DBRequest dbRequest = new DBRequest();
        // Users reference the role by name, so the check looks for any user row whose frole equals
        // it.
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_user where frole = ?",
                Collections.singletonList(role.getRoleName())));
        if (!MetadataFactory.getStatement().executeQuery(dbRequest).isEmpty()) {
            return false;
        }
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_role where fid = ?", Collections.singletonList(role.getId())));
        // True only when the delete removed at least one row.
        return MetadataFactory.getStatement().executeDelete(dbRequest) > 0;
    }

    /**
     * Adds the admin role, which grants every permission, unless it exists.
     */
    public void initAdminRole() {
        // The insert runs only when no admin role exists, so repeated calls never add copies.
        if (getRoleByName(ADMIN_ROLE) == null) {
            RoleRequest request = new RoleRequest();
            request.setRoleName(ADMIN_ROLE);
            // The full id list is read at this point, so ids added to the tree later are not added
            // to an existing admin role by this method.
            request.setRoleResource(getAllPermission());
            addRole(request);
        }
    }

    /**
     * Every id of the permission tree, as a JSON array.
     */
    public static String getAllPermission() {
        JSONArray ids = new JSONArray();
        // Depth-first, parent before children: [{id:a, children:[{id:b}]}, {id:c}] gives
        // ["a","b","c"].
        collectIds(getPermissionConfigJSON(), ids);
        return ids.toJSONString();
    }

    /**
     * Recursive pre-order walk; a node without children ends that branch, and a node without an id
     * adds null.
     */
    private static void collectIds(JSONArray nodes, JSONArray ids) {
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            ids.add(node.getString("id"));
            JSONArray children = node.getJSONArray("children");
            if (children != null) {
                collectIds(children, ids);
            }
        }
    }

    /**
     * The permission tree: [{id, label, children: [...]}].
     */
    public static JSONArray getPermissionConfigJSON() {
        // The resource is read again on every call; nothing is cached.
        try (InputStream in = RoleDao.class.getResourceAsStream("/role-permission.json")) {
            return JSONArray.parseArray(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, so callers handle no checked
            // IOException.
            throw new IllegalStateException("role-permission.json can not be read", e);
        }
    }

    private List<Role> query(String sql, List<?> params) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        List<Role> roles = new ArrayList<>();
        // fid is read as a string and parsed to Long.
        for (Result row : MetadataFactory.getStatement().executeQuery(dbRequest)) {
            Role role = new Role();
            role.setId(Long.valueOf(row.getString("fid")));
            role.setRoleName(row.getString("frolename"));
            role.setRoleResource(row.getString("fresource"));
            roles.add(role);
        }
        return roles;
    }
}

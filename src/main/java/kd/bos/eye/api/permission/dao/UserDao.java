/*
 * Reads and writes monitor users through MetadataFactory's statement, building a new DBRequest for
 * each call. Queries share a helper that maps rows to User objects, and every insert goes through
 * one helper that fills all columns with a generated id. Passwords are hashed with PBKDF2Util
 * before they are stored: an added user gets the new-user suffix after the hash, while a password
 * change stores a bare hash. Users hold their role by name, which RoleDao keeps in step on
 * renames.
 */
package kd.bos.eye.api.permission.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The monitor users, in t_monitor_user of the monitor DB. Passwords are stored as PBKDF2Util
 * hashes; a user added by someone else keeps the "_NEW" suffix until they set their own password.
 */
public class UserDao {
    /**
     * Shared by getUserByName and the insert, whose seven placeholders follow this order.
     */
    private static final String COLUMNS = "fid, fusername, fpassword, frole, fdescription, fexpiredate, fsource";

    public User getUserByName(String userName) {
        // Returns the first match or null; the result includes the stored hash, unlike
        // getUserList.
        List<User> users = query("select " + COLUMNS + " from t_monitor_user where fusername = ?", Collections.singletonList(userName));
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * The users without their password hashes.
     */
    public List<User> getUserList() {
        return query("select fid, fusername, frole, fdescription, fexpiredate, fsource from t_monitor_user order by fid", Collections.emptyList());
    }

    public List<String> getRoleList() {
        // Role names only, in RoleDao's fid order.
        return new RoleDao().getRoleList().stream().map(role -> role.getRoleName()).collect(Collectors.toList());
    }

    public boolean isDuplicateUser(UserRequest request) {
        // The name is the key for edit, password change and delete, so any existing user with it
        // is a duplicate, unlike RoleDao, which skips the role's own id.
        return getUserByName(request.getUserName()) != null;
    }

    public void addUser(UserRequest request) {
        // A hash H is stored as H followed by NEW_USER_SUFFIX; a later editUserPassword stores a
        // bare hash and so drops the suffix.
        insert(request.getUserName(), PBKDF2Util.createDbPassword(request.getUserPassword()) + PBKDF2Util.NEW_USER_SUFFIX,
                request.getUserRole(), request.getUserDescription(), request.getExpireDate(), request.getUserSource());
    }

    public void editUser(UserRequest request) {
        // The name and password are left untouched, and rows are matched by name, so a user cannot
        // be renamed here.
        update("update t_monitor_user set frole = ?, fdescription = ?, fexpiredate = ? where fusername = ?",
                Arrays.asList(request.getUserRole(), request.getUserDescription(), request.getExpireDate(), request.getUserName()));
    }

    /**
     * Stores the new plain password's hash, without the new-user suffix, and the expiry date when
     * the request carries one.
     */
    public void editUserPassword(UserRequest request) {
        String hash = PBKDF2Util.createDbPassword(request.getUserPassword());
        // A null expiry keeps the stored date rather than clearing it.
        if (request.getExpireDate() == null) {
            update("update t_monitor_user set fpassword = ? where fusername = ?", Arrays.asList(hash, request.getUserName()));
        } else {
            update("update t_monitor_user set fpassword = ?, fexpiredate = ? where fusername = ?",
                    Arrays.asList(hash, request.getExpireDate(), request.getUserName()));
        }
    }

    public void deleteUser(UserRequest request) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_user where fusername = ?",
                Collections.singletonList(request.getUserName())));
        // No count is returned, so deleting a name that does not exist gives no signal.
        MetadataFactory.getStatement().executeDelete(dbRequest);
    }

    /**
     * Adds the configured initial user (monitor.user, password monitor.password) as an admin.
     */
    public void initAdminUser() {
        // Both settings are read from system properties; the password setting goes through
        // Encrypters.decode before hashing, no new-user suffix is added, and no check for an
        // existing user of that name is made.
        insert(System.getProperty("monitor.user"), PBKDF2Util.createDbPassword(Encrypters.decode(System.getProperty("monitor.password"))),
                RoleDao.ADMIN_ROLE, null, null, null);
    }

    private void insert(String userName, String password, String role, String description, String expireDate, String source) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_user (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?)",
                Arrays.asList(DB.genLongId("t_monitor_user"), userName, password, role, description, expireDate, source)));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private void update(String sql, List<?> params) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, params));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    private List<User> query(String sql, List<?> params) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        List<User> users = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(dbRequest)) {
            User user = new User();
            // fid is read as a string and parsed to Long.
            user.setId(Long.valueOf(row.getString("fid")));
            user.setUserName(row.getString("fusername"));
            user.setUserPassword(row.getString("fpassword"));
            user.setUserRole(row.getString("frole"));
            user.setUserDescription(row.getString("fdescription"));
            user.setExpireDate(row.getString("fexpiredate"));
            user.setUserSource(row.getString("fsource"));
            users.add(user);
        }
        return users;
    }
}

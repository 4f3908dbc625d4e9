/*
 * Serves the role-management endpoint. It first reports whether the metadata database is
 * configured, then parses a role request, checks the caller's permission on "role" for the request
 * type, and dispatches on that type. A duplicate-name check and a role-permission lookup answer on
 * their own. Add, view, edit and delete each run their step and then return the full role list,
 * with the permission tree only for view. When the monitor.db.mcconf.switch property is true,
 * database-configuration menu entries are stripped from the returned permissions, and handled
 * requests are written to the operation log before the JSON reply is sent.
 */
package kd.bos.eye.api.permission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.api.permission.entity.RoleRequest;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.RequestTypeEnum;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class RoleHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Every path that reaches the end serializes this response: code 0 on success, or -1 with
        // the caught exception's message in msg.
        ApiResponse<Object> response = new ApiResponse<>();
        RoleDao roleDao = new RoleDao();
        // Shared payload; each branch adds only its own keys, so the reply's keys differ by
        // request type.
        Map<String, Object> map = new HashMap<>(4);
        // 判断是否配置metadb，未配置则返回未配置标识
        if(!DBHelper.dbIsConfigured()){
            // Sent as the string "false", not a boolean; the list path below sets "true", while
            // the duplicate and permission branches omit the key.
            map.put("isConfiged", "false");
            response.setCode(0);
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }
        try {
            RoleRequest roleRequest = ExchangeVueUtils.parseJsonFromPost(exchange, RoleRequest.class);
            if (roleRequest == null) {
                return;
            }
            String requestType = roleRequest.getRequestType();
            // check permission
            if (!EyeAuther.checkPermission(exchange, "role", requestType)) {
                throw new KDException("No permission!");
            }
            // check metadata db config from mc
            // 为true时需要隐藏数据库配置的二级菜单
            Boolean isConfFromMc = Boolean.parseBoolean(System.getProperty("monitor.db.mcconf.switch", "false"));
            // 角色名称是否重复
            if (RequestTypeEnum.ROLE_LIST_IS_DUPLICATE.getRequestType().equals(requestType)) {
                map.put("isDuplicateRole", roleDao.isDuplicateRole(roleRequest));
            }
            // 获取角色权限
            else if("5".equals(requestType)){
                Role role = roleDao.getRoleById(roleRequest.getId());
                // The stored role resource is a JSON array string whose entries are compared
                // against menu id strings such as those below.
                JSONArray array = JSONArray.parseArray(role.getRoleResource());
                // 隐藏数据库配置菜单
                if (isConfFromMc) {
                    JSONArray hiddenArray = JSONArray.parseArray("[\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]");
                    // removeAll drops every element equal to any of the three ids, so repeated
                    // entries are all hidden.
                    array.removeAll(hiddenArray);
                }
                map.put("defaultChecked", array);
            }else{
                // Stays null unless the request is a view, so add, edit and delete replies carry
                // permissionData as null.
                JSONArray permissionJSON = null;
                // 新增角色
                if(RequestTypeEnum.ROLE_LIST_ADD.getRequestType().equals(requestType)){
                    roleDao.addRole(roleRequest);
                }
                // 查询出前端所需的权限数据
                if(RequestTypeEnum.ROLE_LIST_VIEW.getRequestType().equals(requestType)){
                    permissionJSON = RoleDao.getPermissionConfigJSON();
                }
                // 编辑角色，编辑成功立即更新当前用户的权限
                if(RequestTypeEnum.ROLE_LIST_EDIT.getRequestType().equals(requestType)){
                    roleDao.editRole(roleRequest);
                    // Refreshes the permissions held for the caller's own token, so an edit that
                    // touches the caller's role takes effect for this session at once.
                    EyeAuther.refreshPermission(EyeAuther.getToken(exchange));
                }
                // 删除角色
                if(RequestTypeEnum.ROLE_LIST_DELETE.getRequestType().equals(requestType)){
                    boolean isDeleted = roleDao.deleteRole(roleRequest);
                    map.put("isDeleted",isDeleted);
                }
                // 隐藏数据库配置的二级菜单
                if (isConfFromMc && permissionJSON != null) {
                    filterDbConfig(permissionJSON);
                }
                // get role list
                List<Role> roleList = roleDao.getRoleList();
                map.put("roleList", roleList);
                map.put("permissionData", permissionJSON);
                map.put("isConfiged", "true");
            }
            response.setCode(0);
            response.setData(map);
            // Inside the try, so an exception while logging turns the reply into code -1 even
            // though the change was already stored.
            addOpLog(exchange, requestType, roleRequest);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("role exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    // 从权限数据中移除数据库配置的二级菜单
    private void filterDbConfig(JSONArray permissionJSON) {
        Iterator iterator = permissionJSON.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject)iterator.next();
            if ("config".equals(jsonObject.getString("id"))) {
                JSONArray child = jsonObject.getJSONArray("children");
                Iterator childIterator = child.iterator();
                while (childIterator.hasNext()) {
                    JSONObject dbObject = (JSONObject)childIterator.next();
                    if ("config-dbConfig".equals(dbObject.getString("id"))) {
                        childIterator.remove();
                        return;
                    }
                }
                return;
            }
        }
    }

    // 操作日志记录
    private  void addOpLog(HttpExchange exchange, String requestType, RoleRequest roleRequest){
        // 新建
        if(RequestTypeEnum.ROLE_LIST_ADD.getRequestType().equals(requestType)){
            OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("RoleHandler_1","角色配置"), LangRes.get("RoleHandler_2","新增{0}角色", roleRequest.getRoleName()));
        }
        if(RequestTypeEnum.ROLE_LIST_VIEW.getRequestType().equals(requestType)){
        }
        // 编辑
        if(RequestTypeEnum.ROLE_LIST_EDIT.getRequestType().equals(requestType)){
            OPLOGGER.opLog(exchange, OpType.EDIT,  LangRes.get("RoleHandler_1","角色配置"), LangRes.get("RoleHandler_4","修改{0}角色配置", roleRequest.getRoleName()));
        }
        // 删除
        if(RequestTypeEnum.ROLE_LIST_DELETE.getRequestType().equals(requestType)){
            OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("RoleHandler_1","角色配置"), LangRes.get("RoleHandler_5","删除{0}角色配置", roleRequest.getRoleName()));
        }
    }
}

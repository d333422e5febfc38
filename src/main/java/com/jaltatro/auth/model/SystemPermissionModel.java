package com.jaltatro.auth.model;

import java.util.Set;

/**
 * @Description: 系统权限,subPermissions 为子权限的id
 */
public class SystemPermissionModel {

    private String id;

    private String clientId;

    private String permissionName;

    private String permissionDesc;

    private String permissionPath;

    private String permissionType;

    private Set<String> subPermissions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionDesc() {
        return permissionDesc;
    }

    public void setPermissionDesc(String permissionDesc) {
        this.permissionDesc = permissionDesc;
    }

    public String getPermissionPath() {
        return permissionPath;
    }

    public void setPermissionPath(String permissionPath) {
        this.permissionPath = permissionPath;
    }

    public String getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }

    public Set<String> getSubPermissions() {
        return subPermissions;
    }

    public void setSubPermissions(Set<String> subPermissions) {
        this.subPermissions = subPermissions;
    }
}

package com.jaltatro.auth.dto;

import com.jaltatro.auth.model.SystemPermissionModel;

import java.util.List;

/**
 * @Description: 批量上传的权限信息
 */
public class SystemPermissionDto {

    private String clientId;

    private List<SystemPermissionModel> permissions;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<SystemPermissionModel> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<SystemPermissionModel> permissions) {
        this.permissions = permissions;
    }
}

package com.jaltatro.auth.model;

import java.util.Set;

/**
 * @Description: 权限树的结点
 */
public class PermissionDto {

    private String id;

    private String label;

    private Set<PermissionDto> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Set<PermissionDto> getChildren() {
        return children;
    }

    public void setChildren(Set<PermissionDto> children) {
        this.children = children;
    }
}

/*
 * Gives the host application endpoints that each return their own name as the body. Most carry
 * @ScanPermission, over GET, POST, PUT, PATCH, DELETE, a mapping with no method and one with two
 * methods. open carries no library annotation, and checked carries @RequireCheck.
 */
package com.jaltatro.auth.host;

import com.jaltatro.auth.annotation.RequireCheck;
import com.jaltatro.auth.annotation.ScanPermission;

import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's own endpoints, guarded and scanned by the library.
 */
@RestController
@RequestMapping(path = "/host")
public class HostController {

    @ApiOperation("hello")
    @ScanPermission(permissionName = "hello")
    @GetMapping("/hello")
    public String hello() {
        return "hello";
    }

    /**
     * Names hello as a sub-permission, tying save's permission to hello's.
     */
    @ScanPermission(permissionName = "save", subPermissions = "hello")
    @PostMapping("/save")
    public String save() {
        return "save";
    }

    @ScanPermission(permissionName = "put")
    @PutMapping(path = "/put")
    public String put() {
        return "put";
    }

    @ScanPermission(permissionName = "patch")
    @PatchMapping("/patch")
    public String patch() {
        return "patch";
    }

    @ScanPermission(permissionName = "delete")
    @DeleteMapping("/delete")
    public String delete() {
        return "delete";
    }

    /**
     * No method is given, so this mapping matches every HTTP method on /any.
     */
    @ScanPermission(permissionName = "any")
    @RequestMapping("/any")
    public String any() {
        return "any";
    }

    /**
     * One handler mapped under both GET and POST.
     */
    @ScanPermission(permissionName = "twice")
    @RequestMapping(path = "/twice", method = {RequestMethod.GET, RequestMethod.POST})
    public String twice() {
        return "twice";
    }

    /**
     * No library annotation, so neither scanned nor marked for checking.
     */
    @GetMapping("/open")
    public String open() {
        return "open";
    }

    @RequireCheck
    @GetMapping("/checked")
    public String checked() {
        return "checked";
    }
}

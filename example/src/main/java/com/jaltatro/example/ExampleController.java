package com.jaltatro.example;

import com.jaltatro.auth.annotation.RequireCheck;
import com.jaltatro.auth.annotation.ScanPermission;

import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/example")
public class ExampleController {

    @ApiOperation(value = "问候", notes = "返回 hello")
    @ScanPermission(permissionName = "问候")
    @GetMapping("/hello")
    public String hello() {
        return "hello";
    }

    /**
     * Its sub-permission is hello's id, md5("example:GET:/example/hello").
     */
    @ScanPermission(permissionName = "保存", subPermissions = "1ae6da324462ffb50d5977cb4c933585")
    @PostMapping("/save")
    public String save() {
        return "saved";
    }

    @RequireCheck
    @GetMapping("/checked")
    public String checked() {
        return "checked";
    }
}

package com.jaltatro.auth.host;

import com.jaltatro.auth.annotation.ScanPermission;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's own endpoints, guarded and scanned by the library.
 */
@RestController
@RequestMapping("/host")
public class HostController {

    @ScanPermission(permissionName = "hello")
    @GetMapping("/hello")
    public String hello() {
        return "hello";
    }
}

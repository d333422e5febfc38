package com.jaltatro.auth.host;

import org.springframework.boot.autoconfigure.SpringBootApplication;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * The host application of the tests: the library comes in through its auto-configuration alone.
 */
@SpringBootApplication
@EnableSwagger2
public class HostApplication {
}

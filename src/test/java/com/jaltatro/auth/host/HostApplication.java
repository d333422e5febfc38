package com.jaltatro.auth.host;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host application of the tests: the library comes in through its auto-configuration alone.
 */
@SpringBootApplication
public class HostApplication {
}

package com.jaltatro.auth.api;

/**
 * @Description: 由 AuthResourceAutoConfiguration 注册的接口类
 */
public class ApiController {
}

/*
 * Wraps a response as a code, a message, an optional payload and a creation time in epoch
 * milliseconds. The static factories give code 200 with a fixed success message or code 500 with a
 * fixed failure message. They stamp the time with System.currentTimeMillis() and can attach data.
 * The no-argument constructor and setters also let AuthPermissionService's RestTemplate calls read
 * server replies into this type.
 */
package com.jaltatro.auth.dto;

import java.io.Serializable;

public class ResultDto<T> implements Serializable {

	private Integer code;

	private String msg;

	private T data;

	private long time;

	/**
	* @Description 成功
	* @Param []
	* @Return com.jaltatro.auth.dto.ResultDto
	**/
	public static ResultDto<String> success() {
		ResultDto result = new ResultDto();
		result.setCode(200);
		result.setMsg("操作成功");
		result.setTime(System.currentTimeMillis());
		return result;
	}

	/**
	* @Description 成功带数据
	* @Param [data]
	* @Return com.jaltatro.auth.dto.ResultDto
	**/
	public static ResultDto success(Object data) {
		// Takes any Object as data, so the result is raw-typed and getData() returns exactly what
		// was passed in.
		ResultDto result = new ResultDto();
		result.setCode(200);
		result.setMsg("操作成功");
		result.setData(data);
		result.setTime(System.currentTimeMillis());
		return result;
	}

	/**
	* @Description 失败
	* @Param []
	* @Return com.jaltatro.auth.dto.ResultDto<java.lang.String>
	**/
	public static ResultDto<String> error() {
		ResultDto result = new ResultDto();
		result.setCode(500);
		result.setMsg("操作失败");
		result.setTime(System.currentTimeMillis());
		return result;
	}

	/**
	* @Description 失败返回数据
	* @Param [data]
	* @Return com.jaltatro.auth.dto.ResultDto
	**/
	public static ResultDto error(Object data) {
		// AuthPermissionService uses these error variants to put a validation message in data,
		// while msg keeps the fixed failure text.
		ResultDto result = new ResultDto();
		result.setCode(500);
		result.setMsg("操作失败");
		result.setData(data);
		result.setTime(System.currentTimeMillis());
		return result;
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "ResultDto{" +
				"code=" + code +
				", msg='" + msg + '\'' +
				", data=" + data +
				", time=" + time +
				'}';
	}
}

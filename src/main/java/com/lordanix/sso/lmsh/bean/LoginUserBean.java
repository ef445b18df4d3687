/*
 * Holds one user's profile and login details as a mutable, serializable JavaBean; each getter
 * returns its field as stored and each setter replaces it, with no checks, conversion or copying.
 */
package com.lordanix.sso.lmsh.bean;

import java.io.Serializable;

public class LoginUserBean implements Serializable{

	private String areaCode;
	/**
	 * Dates and times here and in regTime and updateTime are kept as plain strings; no format is
	 * parsed or enforced.
	 */
	private String birthday;
	private String cartUuid;
	private String email;
	/**
	 * Id, sex and status use Long wrappers, so each is null until set rather than zero.
	 */
	private Long id;
	/**
	 * Primitive, so it reads false until set; its accessors isForever and setForever make the bean
	 * property name forever rather than isForever under standard JavaBeans introspection.
	 */
	private boolean isForever;
	private String loginType;
	private String nickName;
	private String regTime;
	private String remark;
	private Long sex;
	private Long status;
	private String terminalId;
	private String updateTime;
	private String userPass;
	private String version;
	
	/**
	 * Fixed so serialized instances stay readable after compatible class changes; changing it
	 * makes Java deserialization of earlier data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -2098060900446717342L;
	public String getAreaCode() {
		return areaCode;
	}
	public String getBirthday() {
		return birthday;
	}
	public String getCartUuid() {
		return cartUuid;
	}
	public String getEmail() {
		return email;
	}
	public Long getId() {
		return id;
	}
	public String getLoginType() {
		return loginType;
	}
	public String getNickName() {
		return nickName;
	}
	public String getRegTime() {
		return regTime;
	}
	public String getRemark() {
		return remark;
	}
	public Long getSex() {
		return sex;
	}
	public Long getStatus() {
		return status;
	}
	public String getTerminalId() {
		return terminalId;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public String getUserPass() {
		return userPass;
	}
	public String getVersion() {
		return version;
	}
	public boolean isForever() {
		return isForever;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setCartUuid(String cartUuid) {
		this.cartUuid = cartUuid;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setForever(boolean isForever) {
		this.isForever = isForever;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public void setRegTime(String regTime) {
		this.regTime = regTime;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setSex(Long sex) {
		this.sex = sex;
	}
	public void setStatus(Long status) {
		this.status = status;
	}
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
}

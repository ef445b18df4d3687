/*
 * Wraps a single LoginUserBean under the userInfo property, null until set.
 */
package com.lordanix.sso.lmsh.bean;

public class ResBody {

	private LoginUserBean userInfo;

	public LoginUserBean getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(LoginUserBean userInfo) {
		this.userInfo = userInfo;
	}
	
}

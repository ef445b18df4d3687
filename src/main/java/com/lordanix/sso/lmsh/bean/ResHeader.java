package com.lordanix.sso.lmsh.bean;

/**
 * Header of every SSO server answer. flag is "1" on success; backUrl is where the server sends the
 * user next. Both stay null until set.
 */
public class ResHeader {

	private String backUrl;
	private String flag;

	public String getBackUrl() {
		return backUrl;
	}

	public String getFlag() {
		return flag;
	}

	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

}

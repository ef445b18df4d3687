/*
 * Groups a ResBody, a ResHeader and a ticket string into one response object; each accessor reads
 * or replaces its field directly, and each field is null until set.
 */
package com.lordanix.sso.lmsh.bean;

public class SSOResInfo  {

	private ResBody resBody;
	private ResHeader resHeader;
	private String ticket;

	public ResBody getResBody() {
		return resBody;
	}

	public ResHeader getResHeader() {
		return resHeader;
	}

	public String getTicket() {
		return ticket;
	}

	public void setResBody(ResBody resBody) {
		this.resBody = resBody;
	}

	public void setResHeader(ResHeader resHeader) {
		this.resHeader = resHeader;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
}

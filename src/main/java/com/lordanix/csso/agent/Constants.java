/*
 * Shared string keys: login request parameter names, the ticket and version cookie names, a ticket
 * domain, and the success flag that the session sync servlet returns.
 */
package com.lordanix.csso.agent;

public class Constants {

	public static String SSO_PARAM_USER_TYPE_KEY = "userType";
	
	public static String SSO_PARAM_USER_CODE_KEY = "userCode";
	
	public static String SSO_PARAM_PASSWORD_KEY = "passwd";
	
	public static String SSO_PARAM_SERVICE_ID_KEY = "cid";
	
	public static String SSO_PARAM_SAVE_LOGIN_KEY = "saveLogin";
	
	public static String SSO_PARAM_LOGIN_TYPE_KEY = "loginType";
	
	public static String SSO_BACK_TO_URL_KEY = "backToUrl";
	
	/**
	 * Cookie holding the SSO ticket; SSOUtil reads it and HttpServletUtil.cleanTicket clears it.
	 */
	public static String SSO_TICKET_KEY = "LMSH_SID";
	
	public static String SSO_USER_VERSION_KEY = "LMSH_V";
	
	public static String SSO_TIEKCT_DOMAIN = "sso-ticket.example";
	
	//成功。
	public static String OP_STAUTS_SUCCESS = "1";
}

/*
 * Static accessors, each reading one property through getVal with an empty-string default, so a
 * missing key returns "" rather than null. Numeric settings such as timeouts and cookie expiries
 * come back as unparsed strings, and the caller must convert them.
 */
package com.lordanix.csso.agent.config;

public class Config extends BaseConfiguration {
	
	
	public static String getSSOServerHost(){
		// Host and port are separate keys, so a caller builds the server address from both.
		return getVal("SSO_SERVER_HOST");
	}
	
	public static String getSSOServerPort(){
		return getVal("SSO_SERVER_PORT");
	}
	
	public static String getLoginPath(){
		return getVal("SSO_LOGIN_PATH");
	}
	
	public static String getLogoutPath(){
		return getVal("SSO_LOGOUT_PATH");
	}
	
	public static String getVerifyPath(){
		return getVal("SSO_VERIFY_PATH");
	}
	
	public static String getRefreshUserInfoPath(){
		return getVal("SSO_REFRESH_USERINFO_PATH");
	}
	
	public static String getUnWebAppRefreshUserInfoPath(){
		return getVal("SSO_UNWEBAPP_REFRESH_USERINFO_PATH");
	}
	
	
	public static String getTicketDomain() {
		// SynchronousSessionServlet uses this domain for every cookie it sets or clears.
		return getVal("SSO_TICKET_DOMAIN");
	}
	
	/**
	 * 24-byte key shared with the SSO server, which signs the cookie lists sent to
	 * SynchronousSessionServlet.
	 */
	public static String getSignKey() {
		return getVal("SSO_SIGN_KEY");
	}
	
	/**
	 * Returned as text; an unset value gives "", which fails numeric parsing.
	 */
	public static String getConnectionTimeout(){
		return getVal("SSO_HTTP_CONNECTION_TIMEOUT");
	}
	
	public static String getSocketTimeout(){
		return getVal("SSO_HTTP_SOCKET_TIMEOUT");
	}
	
	public static String getCookieExpiry(){
		return getVal("SSO_COOKIE_DEFAULT_EXPIRY");
	}
	
	public static String getCookieMaxExpiry(){
		return getVal("SSO_COOKIE_MAX_EXPIRY");
	}

}

/*
 * Reads the SSO ticket cookie and checks its format without contacting the server, and maps the
 * saveLogin flag to a boolean.
 */
package com.lordanix.csso.agent.util;

import com.lordanix.csso.agent.Constants;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSOUtil {
	protected Log logger = LogFactory.getLog(SSOUtil.class);
	/**
	 * matches() needs the whole value to be 32 uppercase letters or digits; lowercase fails.
	 */
	private static String SSO_TICKET_PATTERN = "[0-9A-Z]{32}";

	public SSOUtil() {
	}

	public static String getSSOTicket(HttpServletRequest request) {
		return CookieUtil.getCookieValue(request, Constants.SSO_TICKET_KEY);
	}
	
	public static boolean isTicketValid(HttpServletRequest request) {
		boolean flag = false;
		String ssoTicket = CookieUtil
				.getCookieValue(request, Constants.SSO_TICKET_KEY);

		if(StringUtils.isNotEmpty(ssoTicket)){
			// A missing or empty cookie stays invalid.
			flag = ssoTicket.matches(SSO_TICKET_PATTERN);
		}

		return flag;
	}
	
	/**
	 * Only "1" gives true; "0", null and any other value give false.
	 */
	public static boolean getSaveLogin(String saveLogin) {
		boolean flag = false;
		if ("1".equals(saveLogin)) {
			flag = true;
		}
		if ("0".equals(saveLogin)) {
			flag = false;
		}
		return flag;
	}
}

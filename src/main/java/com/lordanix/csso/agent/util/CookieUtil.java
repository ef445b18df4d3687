package com.lordanix.csso.agent.util;

import com.lordanix.csso.agent.config.Config;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;

public class CookieUtil {

	/**
	 * The value of the named request cookie, or null when the request does not carry it.
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (name.equals(cookies[i].getName())) {
					return cookies[i].getValue();
				}
			}
		}
		return null;
	}

	public static void setCookie(HttpServletResponse response, String domain, String path,
			int maxAge, String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * Path "/" with the default expiry.
	 */
	public static void setCookie(HttpServletResponse response, String domain, String name,
			String value) {
		setCookie(response, domain, "/", toMaxAge(Config.getCookieExpiry()), name, value);
	}

	/**
	 * On the ticket domain, path "/", with the longer expiry when saveLogin is true.
	 */
	public static void setCookie(HttpServletResponse response, String name, String value,
			boolean saveLogin) {
		String expiry = saveLogin ? Config.getCookieMaxExpiry() : Config.getCookieExpiry();
		setCookie(response, Config.getTicketDomain(), "/", toMaxAge(expiry), name, value);
	}

	/**
	 * Max age 0 on path "/", so the browser drops the cookie.
	 */
	public static void cleanCookie(HttpServletResponse response, String domain, String name,
			String value) {
		setCookie(response, domain, "/", 0, name, value);
	}

	/**
	 * Expiry in seconds; an unset one gives a browser-session cookie (-1).
	 */
	private static int toMaxAge(String expiry) {
		return NumberUtils.toInt(expiry, -1);
	}
}

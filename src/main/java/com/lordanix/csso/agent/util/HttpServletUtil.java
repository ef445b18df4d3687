/*
 * Converts cookies between the commons-httpclient and servlet cookie types, and copies cookies
 * from an HTTP client onto a servlet response. It also builds a query-string suffix and clears the
 * ticket cookie.
 */
package com.lordanix.csso.agent.util;

import com.lordanix.csso.agent.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpServletUtil {
	
	private final static Log logger = LogFactory.getLog(HttpServletUtil.class);

	public static void addHttpClientCookies(HttpServletResponse response,
			Cookie[] httpCookies) {
		
		// The converter never returns null, so the loop is safe when httpCookies is null.
		javax.servlet.http.Cookie[] cookies = convertHttpClientCookies(httpCookies);
		for (int i = 0; i < cookies.length; i++) {
			response.addCookie(cookies[i]);
		}
	}
	
	public static void cleanTicket(HttpServletRequest request,HttpServletResponse response,String domain){
		// Clears the ticket cookie on the given domain through CookieUtil.
		CookieUtil.cleanCookie(response, domain, Constants.SSO_TICKET_KEY,"");
	}
	
	public static javax.servlet.http.Cookie[] convertHttpClientCookies(
			Cookie[] clientCookies) {

		javax.servlet.http.Cookie[] cookies = null;
		List<javax.servlet.http.Cookie> cookieList = new ArrayList<javax.servlet.http.Cookie>();

		if (clientCookies != null && clientCookies.length > 0) {
			for (int i = 0; i < clientCookies.length; i++) {
				// Cookies without a domain are dropped and never reach the response.
				if(clientCookies[i].getDomain() == null)
					continue;
				javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(clientCookies[i]
					.getName(), clientCookies[i].getValue());
				cookie.setDomain(clientCookies[i].getDomain());
				cookie.setPath(clientCookies[i].getPath());
				// HttpClient的Cookie没有getMaxAge()方法，需要将expiryDate重新转换为maxAge
				Date expiryDate = clientCookies[i].getExpiryDate();
				// -1 makes a browser-session cookie when the client cookie has no expiry.
				int maxAge = -1;
				if (expiryDate != null) {
					// Remaining lifetime in seconds; a past expiry gives 0, which deletes the cookie.
					maxAge = Math.max(0, TimeUtil.diffNowSeconds(expiryDate));
				}
				cookie.setMaxAge(maxAge);
				cookieList.add(cookie);
			}
		}
		// An input that is null or empty gives an empty array.
		cookies = cookieList.toArray(new javax.servlet.http.Cookie[cookieList.size()]);
		return cookies;
	}

	/**
	 * Unlike convertHttpClientCookies, this returns null when the input is null or empty, so
	 * callers must check for null.
	 */
	public static Cookie[] convertHttpServletCookies(
			javax.servlet.http.Cookie[] servletCookies) {
		Cookie[] cookies = null;
		if (servletCookies != null && servletCookies.length > 0) {
			for (int i = 0; i < servletCookies.length; i++) {
				// ArrayUtils.add copies the array on each call and grows it by one element.
				cookies = (Cookie[]) ArrayUtils.add(cookies,new Cookie(
					servletCookies[i].getDomain(), servletCookies[i].getName(),
					servletCookies[i].getValue(), servletCookies[i].getPath(),
					servletCookies[i].getMaxAge(), servletCookies[i]
							.getSecure()));
			}
		}
		return cookies;
	}
	
	public static String getReferer(HttpServletRequest request){
		return request.getHeader("referer");
	}

	
	/**
	 * Returns "?a=1" for query "a=1" and "" when there is no query, so the result can be appended
	 * directly to a path.
	 */
	public static String getQueryString(HttpServletRequest request) {
		
		String queryString = request.getQueryString();
		if(StringUtils.isNotEmpty(queryString)){
			queryString = new StringBuilder("?").append(queryString).toString();
		}else{
			queryString = "";
		}
		
		return queryString;
	}
}

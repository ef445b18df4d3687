package com.lordanix.csso.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.apache.commons.httpclient.Cookie;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class HttpServletUtilTest {

	@Test
	public void carriesCookiesBetweenHttpClientAndServletApi() {
		Cookie[] client = { new Cookie(null, "NODOMAIN", "0", "/", null, false),
				new Cookie("localhost", "A", "1", "/", new Date(System.currentTimeMillis() + 90500), false),
				new Cookie("localhost", "B", "2", "/", null, false),
				new Cookie("localhost", "GONE", "3", "/", new Date(System.currentTimeMillis() - 60000), false) };
		MockHttpServletResponse response = new MockHttpServletResponse();
		HttpServletUtil.addHttpClientCookies(response, client);
		assertEquals(3, response.getCookies().length);
		int maxAge = response.getCookie("A").getMaxAge();
		assertTrue(maxAge == 90 || maxAge == 89);
		assertEquals("localhost", response.getCookie("A").getDomain());
		assertEquals(-1, response.getCookie("B").getMaxAge());
		assertEquals(0, response.getCookie("GONE").getMaxAge());

		Cookie[] back = HttpServletUtil.convertHttpServletCookies(
				new javax.servlet.http.Cookie[] { new javax.servlet.http.Cookie("X", "9") });
		assertEquals("X", back[0].getName());
		assertEquals("9", back[0].getValue());
		assertNull(HttpServletUtil.convertHttpServletCookies(null));
	}
}

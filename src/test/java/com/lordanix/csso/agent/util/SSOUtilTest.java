package com.lordanix.csso.agent.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SSOUtilTest {

	private static boolean valid(String ticket) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		if (ticket != null) {
			request.setCookies(new Cookie("LMSH_SID", ticket));
		}
		return SSOUtil.isTicketValid(request);
	}

	@Test
	public void ticketMustBe32UppercaseLettersOrDigits() {
		assertTrue(valid("0123456789ABCDEF0123456789ABCDEF"));
		assertFalse(valid("0123456789abcdef0123456789abcdef"));
		assertFalse(valid("0123456789ABCDEF0123456789ABCDEF0"));
		assertFalse(valid(""));
		assertFalse(valid(null));
	}

	@Test
	public void onlyOneMeansSaveLogin() {
		assertTrue(SSOUtil.getSaveLogin("1"));
		assertFalse(SSOUtil.getSaveLogin("0"));
		assertFalse(SSOUtil.getSaveLogin("true"));
		assertFalse(SSOUtil.getSaveLogin(null));
	}
}

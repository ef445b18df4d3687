package com.lordanix.csso.agent.servlet;

import static org.junit.Assert.assertEquals;

import com.lordanix.csso.agent.config.Config;
import com.lordanix.csso.agent.util.Signature;

import java.net.URLEncoder;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SynchronousSessionServletTest {

	private static final String C = Base64.encodeBase64String(
			"[{\"name\":\"A\",\"value\":\"1\",\"exp\":600},{\"name\":\"B\",\"value\":\"2\",\"exp\":0}]".getBytes());

	private static MockHttpServletResponse get(String c, String t, String s) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("c", c);
		request.setParameter("t", t);
		request.setParameter("s", s);
		request.setParameter("callback", "c<b>");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new SynchronousSessionServlet().doGet(request, response);
		return response;
	}

	@Test
	public void setsSignedCookiesOnTicketDomain() throws Exception {
		String s = URLEncoder.encode(Signature.doSign("c=" + C + "&t=42", Config.getSignKey()), "UTF-8");
		MockHttpServletResponse response = get(C, "42", s);
		assertEquals("cb({\"flag\":\"1\"})", response.getContentAsString());
		Cookie a = response.getCookie("A");
		assertEquals("1", a.getValue());
		assertEquals(600, a.getMaxAge());
		assertEquals(Config.getTicketDomain(), a.getDomain());
		assertEquals(0, response.getCookie("B").getMaxAge());
		assertEquals(Config.getTicketDomain(), response.getCookie("B").getDomain());

		assertEquals(503, get(C, "", s).getStatus());
		assertEquals(503, get(C, "43", s).getStatus());
	}
}

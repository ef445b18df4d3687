package com.lordanix.csso.agent.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordanix.csso.agent.config.Config;
import com.lordanix.sso.lmsh.bean.LoginUserBean;
import com.lordanix.sso.lmsh.bean.SSOResInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.sun.net.httpserver.HttpServer;

import stubs.SSOServerStub;

public class SSOAgentTest {

	private static final String CID = "shop";
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SSOServerStub.start("alice=secret", "bob=secret2");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static MockHttpServletRequest request(MockHttpSession session, Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		request.setCookies(cookies);
		return request;
	}

	/** Logs bob in and gives the cookies that the agent set. */
	private static Cookie[] login() {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new SSOAgent(new MockHttpServletRequest(), response).login("bob", "1", "secret2", "0", CID);
		return response.getCookies();
	}

	@Test
	public void loginSetsTicketCookiesAndRedirects() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("referer", "http://app.localhost/from");
		MockHttpServletResponse response = new MockHttpServletResponse();
		SSOResInfo res = new SSOAgent(request, response).login("alice", "1", "secret", "1", CID, "referer", "web");
		assertEquals("1", res.getResHeader().getFlag());
		Cookie sid = response.getCookie("LMSH_SID");
		assertEquals(res.getTicket(), sid.getValue());
		assertEquals(Config.getTicketDomain(), sid.getDomain());
		assertEquals(Integer.parseInt(Config.getCookieMaxExpiry()), sid.getMaxAge());
		assertEquals(res.getResBody().getUserInfo().getVersion(), response.getCookie("LMSH_V").getValue());
		assertEquals(Integer.parseInt(Config.getCookieExpiry()), response.getCookie("LMSH_V").getMaxAge());
		assertEquals("http://app.localhost/from", response.getRedirectedUrl());

		response = new MockHttpServletResponse();
		new SSOAgent(new MockHttpServletRequest(), response).login("alice", "1", "secret", "0", CID);
		assertEquals(Integer.parseInt(Config.getCookieExpiry()), response.getCookie("LMSH_SID").getMaxAge());
		assertNull(response.getRedirectedUrl());

		response = new MockHttpServletResponse();
		res = new SSOAgent(new MockHttpServletRequest(), response).login("alice", "1", "wrong", "1", CID);
		assertEquals("0", res.getResHeader().getFlag());
		assertEquals(0, response.getCookies().length);
	}

	@Test
	public void lookupVerifiesOnceThenUsesTheSession() {
		Cookie[] cookies = login();
		MockHttpSession session = new MockHttpSession();
		LoginUserBean user = new SSOAgent(request(session, cookies), new MockHttpServletResponse()).loginUserInfo(CID);
		assertEquals("bob", user.getNickName());

		// the server forgets the ticket, but the same LMSH_V is still served from the session
		new SSOAgent(new MockHttpServletRequest(), new MockHttpServletResponse()).logoutByTicket(CID, cookies[0].getValue());
		SSOResInfo cached = new SSOAgent(request(session, cookies), new MockHttpServletResponse()).lookup(CID);
		assertEquals("bob", cached.getResBody().getUserInfo().getNickName());

		// a new session asks the server, which refuses the ticket: LMSH_SID is cleared
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(new SSOAgent(request(new MockHttpSession(), cookies), response).loginUserInfo(CID));
		assertEquals(0, response.getCookie("LMSH_SID").getMaxAge());

		// a malformed ticket is refused without a call, so no cookie is cleared
		response = new MockHttpServletResponse();
		assertNull(new SSOAgent(request(session, new Cookie("LMSH_SID", "abc")), response).lookup(CID));
		assertEquals(0, response.getCookies().length);
	}

	@Test(timeout = 20000)
	public void lookupByTicketVerifiesAGivenTicket() throws Exception {
		String ticket = login()[0].getValue();
		SSOResInfo res = new SSOAgent().lookupByTicket(CID, ticket);
		assertEquals("1", res.getResHeader().getFlag());
		assertEquals("bob", res.getResBody().getUserInfo().getNickName());

		// a server that accepts no more connections: the connect timeout ends the call
		server.stop(0);
		List<Socket> queued = new ArrayList<Socket>();
		try (ServerSocket full = new ServerSocket(Integer.parseInt(Config.getSSOServerPort()), 1,
				InetAddress.getByName(Config.getSSOServerHost()))) {
			try {
				for (int i = 0; i < 10; i++) {
					Socket socket = new Socket();
					socket.connect(full.getLocalSocketAddress(), 500);
					queued.add(socket);
				}
			} catch (SocketTimeoutException backlogFull) {
				// the queue is full
			}
			assertNull(new SSOAgent().lookupByTicket(CID, ticket));
		} finally {
			for (Socket socket : queued) {
				socket.close();
			}
			startServer();
		}
	}

	@Test
	public void logoutClearsTicketAndSendsTopWindowBack() throws Exception {
		Cookie[] cookies = login();
		MockHttpSession session = new MockHttpSession();
		new SSOAgent(request(session, cookies), new MockHttpServletResponse()).lookup(CID);
		MockHttpServletResponse response = new MockHttpServletResponse();
		SSOResInfo res = new SSOAgent(request(session, cookies), response).logout(CID, "http://app.localhost/bye");
		assertEquals("1", res.getResHeader().getFlag());
		assertEquals(0, response.getCookie("LMSH_SID").getMaxAge());
		assertNull(session.getAttribute(cookies[0].getValue()));
		assertTrue(response.getContentAsString().contains("window.top.location='http:\\/\\/app.localhost\\/bye'"));

		cookies = login();
		response = new MockHttpServletResponse();
		res = new SSOAgent(request(session, cookies), response).logoutWithoutRedirect(CID);
		assertEquals("1", res.getResHeader().getFlag());
		assertEquals(0, response.getCookie("LMSH_SID").getMaxAge());
		assertEquals("", response.getContentAsString());
	}

	@Test
	public void logoutByTicketEndsTheTicket() {
		String ticket = login()[0].getValue();
		SSOAgent agent = new SSOAgent(new MockHttpServletRequest(), new MockHttpServletResponse());
		assertEquals("1", agent.logoutByTicket(CID, ticket).getResHeader().getFlag());
		assertEquals("0", new SSOAgent().lookupByTicket(CID, ticket).getResHeader().getFlag());
	}

	@Test
	public void refreshSetsNewVersionAndNextLookupAsksTheServer() {
		Cookie[] cookies = login();
		MockHttpSession session = new MockHttpSession();
		String version = new SSOAgent(request(session, cookies), new MockHttpServletResponse()).loginUserInfo(CID).getVersion();
		MockHttpServletResponse response = new MockHttpServletResponse();
		new SSOAgent(request(session, cookies), response).refreshUserInfo("bob", "1", CID);
		Cookie newVersion = response.getCookie("LMSH_V");
		assertEquals(String.valueOf(Integer.parseInt(version) + 1), newVersion.getValue());

		LoginUserBean user = new SSOAgent(request(session, cookies[0], newVersion), new MockHttpServletResponse()).loginUserInfo(CID);
		assertEquals(newVersion.getValue(), user.getVersion());
	}

	@Test
	public void refreshWithoutWebAppRaisesTheVersion() {
		SSOResInfo first = new SSOAgent().refreshUserInfoUnWebApp("bob", "1", CID);
		SSOResInfo second = new SSOAgent().refreshUserInfoUnWebApp("bob", "1", CID);
		assertEquals("1", second.getResHeader().getFlag());
		assertEquals(Integer.parseInt(first.getResBody().getUserInfo().getVersion()) + 1,
				Integer.parseInt(second.getResBody().getUserInfo().getVersion()));
	}
}

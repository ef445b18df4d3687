package example;

import com.lordanix.csso.agent.http.SSOAgent;
import com.lordanix.sso.lmsh.bean.LoginUserBean;
import com.lordanix.sso.lmsh.bean.SSOResInfo;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example of what a web app that uses the agent writes: ?op=login, user, refresh or logout, with
 * the agent's parameters taken from the request. Prints the outcome unless the agent redirected.
 */
public class ExampleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String op = request.getParameter("op");
		String userCode = request.getParameter("userCode");
		String userType = request.getParameter("userType");
		String cid = request.getParameter("cid");
		String backToUrl = request.getParameter("backToUrl");
		SSOAgent agent = new SSOAgent(request, response);
		SSOResInfo res = null;
		LoginUserBean user = null;
		if ("login".equals(op)) {
			res = agent.login(userCode, userType, request.getParameter("passwd"),
					request.getParameter("saveLogin"), cid, backToUrl,
					request.getParameter("loginType"));
		} else if ("user".equals(op)) {
			user = agent.loginUserInfo(cid);
		} else if ("refresh".equals(op)) {
			res = agent.refreshUserInfo(userCode, userType, cid);
		} else if ("logout".equals(op)) {
			res = agent.logout(cid, backToUrl);
		}
		String flag = user != null ? "1" : "0";
		if (res != null && res.getResHeader() != null) {
			flag = res.getResHeader().getFlag();
		}
		if (res != null && res.getResBody() != null) {
			user = res.getResBody().getUserInfo();
		}
		// a login with backToUrl has sent a redirect; a logout that succeeded has written its script page
		if (response.isCommitted() || ("logout".equals(op) && "1".equals(flag))) {
			return;
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println("flag=" + flag
				+ (user != null ? " nickName=" + user.getNickName() + " version=" + user.getVersion() : ""));
	}
}

/*
 * Receives a signed, Base64-encoded JSON list of cookies, checks its signature, then sets or
 * clears each cookie on the configured ticket domain. It answers with a JSONP call carrying the
 * success flag. Unsigned or incomplete requests get 503 and no cookies.
 */
package com.lordanix.csso.agent.servlet;

import com.lordanix.csso.agent.Constants;
import com.lordanix.csso.agent.config.Config;
import com.lordanix.csso.agent.util.CookieUtil;
import com.lordanix.csso.agent.util.Signature;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SynchronousSessionServlet extends HttpServlet {

	private static final Log logger = LogFactory
			.getLog(SynchronousSessionServlet.class);

	private static final long serialVersionUID = 1231173270599021823L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// Compact P3P policy header, which some browsers check before accepting cookies set
			// from a third-party context.
			resp.setHeader("P3P","CP=\"NON DSP COR CURa ADMa DEVa TAIa PSAa PSDa IVAa IVDa CONa HISa TELa OTPa OUR UNRa IND UNI COM NAV INT DEM CNT PRE LOC\"");
			String c = req.getParameter("c") ==null ? "" : req.getParameter("c");
			String callback = req.getParameter("callback")==null ? "" : req.getParameter("callback");
			String t = req.getParameter("t") ==null ? "" : req.getParameter("t");
			// Only s is URL-decoded; c and t are signed and used exactly as received.
			String s = req.getParameter("s") ==null ? "" : URLDecoder.decode(req.getParameter("s"),"UTF-8");
			
			// c, t and s are required; callback may be empty.
			if("".equals(c)||"".equals(t)||"".equals(s)){
				resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("【").append(Config.getTicketDomain()).append("】：t=").append(t).toString());
			}
			
			// The signature covers the raw Base64 text of c, not the decoded JSON, joined as
			// "c=<c>&t=<t>".
			String expectedSign = Signature.doSign("c="+c+"&t="+t, Config.getSignKey());
			
			// A mismatch writes nothing and sets no cookies.
			if(!s.equals(expectedSign)){
				resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("【").append(Config.getTicketDomain()).append("】签名校验通过。").toString());
			}
			
			PrintWriter out = resp.getWriter();
			
			
			// c decodes to a JSON array of objects, each with name, value and exp.
			JSONArray arr = JSONArray.fromObject(new String( Base64
					.decodeBase64(c.getBytes()), "UTF-8"));
			
			for (int i = 0; i < arr.size(); i++) {
				JSONObject json = JSONObject.fromObject(arr.get(i));
				// exp 0 means delete: the cookie is cleared and its value is ignored. Any other
				// exp is passed as the expiry argument with path "/".
				if(json.getInt("exp") == 0){
					CookieUtil.cleanCookie(resp, Config.getTicketDomain(), json.getString("name"), "");
				}else{
					CookieUtil.setCookie(resp, Config.getTicketDomain(),
							"/", json.getInt("exp"), json.getString("name"), json
									.getString("value"));
				}
			}
			
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("【").append(Config.getTicketDomain()).append("】callback").toString());
			}
			
			// 回调函数名只保留合法的标识符字符
			callback = callback.replaceAll("[^\\w.$]", "");
			JSONObject res = new JSONObject();
			res.put("flag", Constants.OP_STAUTS_SUCCESS);
			out.print(
					new StringBuilder(callback).append("(").append(res.toString()).append(")").toString()
			);
		} catch (Exception ex) {
			logger.error("synss error.".concat(String.valueOf(ex)));
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, resp);
	}

}

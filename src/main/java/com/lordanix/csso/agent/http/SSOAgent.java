/*
 * Acts as the client side of a single sign-on server, sending login, logout, ticket verification
 * and user-info refresh requests as form POSTs and turning the JSON replies into SSOResInfo
 * objects. All instances share one static HttpClient, set up once in the static block from Config
 * host, port, timeout and path values. Each instance keeps the servlet request and response it was
 * built with, and uses them to read the ticket and version cookies, to cache verified results in
 * the HTTP session, and to write or clear cookies and redirects. Every remote call follows the
 * same steps: build name/value pairs, add the encoded service id, execute, parse the body only on
 * status 200, and release the connection in a finally block. lookup serves results from the
 * session while the version cookie matches the session's version; login and refresh rewrite that
 * cookie, and logout and refresh clear the session entry.
 */
package com.lordanix.csso.agent.http;

import com.lordanix.csso.agent.Constants;
import com.lordanix.csso.agent.config.Config;
import com.lordanix.csso.agent.util.CookieUtil;
import com.lordanix.csso.agent.util.HttpServletUtil;
import com.lordanix.csso.agent.util.SSOUtil;
import com.lordanix.sso.lmsh.bean.LoginUserBean;
import com.lordanix.sso.lmsh.bean.ResBody;
import com.lordanix.sso.lmsh.bean.ResHeader;
import com.lordanix.sso.lmsh.bean.SSOResInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SSO客户端代理程序核心业务类
 *
 */
public class SSOAgent {
    /** 日志记录器，记录系统运行的状态信息 */
    private static final Log logger = LogFactory.getLog(SSOAgent.class);

    /** SSO Client. */
    private static HttpClient _CLIENT;

    /** SSO服务主机地址 */
    private static String SSO_SERVER_HOST = Config.getSSOServerHost();

    /** SSO服务端口 */
    private static String SSO_SERVER_PORT = Config.getSSOServerPort();

    /** SSO登录路径 */
    private static String SSO_LOGIN_PATH = Config.getLoginPath();

    /** SSO登出路径 */
    private static String SSO_LOGOUT_PATH = Config.getLogoutPath();

    /** SSO授权校验验证码路径 */
    private static String SSO_VERIFY_PATH = Config.getVerifyPath();

    /** SSO刷新用户登录信息基础路径 */
	private static String SSO_REFRESH_USERINFO_PATH = Config
			.getRefreshUserInfoPath();

    /** SSO脱离WebApp方式更新用户登录信息路径 */
	private static String SSO_UNWEBAPP_REFRESH_USERINFO_PATH = Config
			.getUnWebAppRefreshUserInfoPath();

    /** SSO客户端连接超时 */
    private static String SSO_HTTP_CONNECTION_TIMEOUT = Config.getConnectionTimeout();

    /** SSO客户端Socket读取超时 */
    private static String SSO_HTTP_SOCKET_TIMEOUT=Config.getSocketTimeout();

    /** SSO登录，登出票据Cookie生效域名 */
    private static String SSO_TICKET_DOMAIN = Config.getTicketDomain();

    /** 当前客户端HttpServlet请求请求 */
    private HttpServletRequest request;

    /** 当前客户端HttpServlet响应请求 */
    private HttpServletResponse response;

    /** 是否进行页面跳转操作 */
    private boolean isRedirect;

    static {
        // 初始化httpClient对象
        _CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());
        // 设置链接主机和端口
        _CLIENT.getHostConfiguration().setHost(SSO_SERVER_HOST, Integer
                .valueOf(SSO_SERVER_PORT), "http");
        // 设置Http客户端请求的字符编码
        _CLIENT.getParams().setContentCharset("GBK");
        // 设置Cookie策略保证兼容性
        _CLIENT.getParams().setCookiePolicy(
                CookiePolicy.BROWSER_COMPATIBILITY);
        // 设置HttpConnection链接超时
        _CLIENT.getParams().setConnectionManagerTimeout(
                Integer.valueOf(SSO_HTTP_CONNECTION_TIMEOUT));
        // The timeout value is applied twice, once as the wait for a pooled connection from the
        // manager and once as the TCP connect timeout; both, like the socket timeout below, are in
        // milliseconds. A non-numeric config value makes Integer.valueOf throw and class
        // initialization fail. The retry handler installed next allows zero retries and no
        // resending of requests already sent, so a failed POST is never repeated.
        _CLIENT.getHttpConnectionManager().getParams().setConnectionTimeout(
                Integer.valueOf(SSO_HTTP_CONNECTION_TIMEOUT));
        // 设置Socket套接字链接超时
        _CLIENT.getParams().setSoTimeout(
                Integer.valueOf(SSO_HTTP_SOCKET_TIMEOUT));

        // 处理执行方法出错时的重试机制
        DefaultHttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(
                0, false);
        // 设置执行出错时重试机制生效
        _CLIENT.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                retryHandler);
    }

    /**
     * This constructor leaves request and response null; of the public remote calls only
     * lookupByTicket and refreshUserInfoUnWebApp read neither field.
     */
    public SSOAgent() {
    }

    /**
     * Binds the agent to one request/response pair, so an instance carries per-request state and
     * belongs to a single request.
     */
    public SSOAgent(HttpServletRequest req, HttpServletResponse resp) {
        request = req;
        response = resp;
    }

    /**
     * 将缓存对象绑定到本地会话
     *
     * @param request
     *            帮定会话的HttpServletRequest请求对象
     * @param key
     *            缓存占位对象key
     * @param value
     *            会话管理对象存储值
     */
    private void cachedObjectInSession(HttpServletRequest request, String key,
            Object value) {
        // getSession() creates a session if the request has none, so caching always has a session
        // to write into.
        HttpSession session = request.getSession();
        session.setAttribute(key, value);
        if (logger.isDebugEnabled()) {
            logger.debug("将key[" + key + "]缓存到本地会话");
        }
    }

    /**
     * 移除当前会话上下文中保存的ssoTicket关联的所有SESSION信息
     *
     * @param request
     *            HttpServletRequest请求
     */
    private void destoryAllCache(HttpServletRequest request) {
        // Only the attribute keyed by the current ticket is removed; the version stored under
        // SSO_USER_VERSION_KEY stays in the session. Nothing is done when the ticket is null or
        // empty.
        String ssoTicket = SSOUtil.getSSOTicket(request);
        if (StringUtils.isNotEmpty(ssoTicket)) {
            destoryCacheByKey(request, ssoTicket);
        }
    }

    /**
     * 根据ssoTicket在当前会话中移除关联的Session
     *
     * @param request
     *            HttpServletRequest请求
     * @param key
     */
    private void destoryCacheByKey(HttpServletRequest request, String key) {
        // getSession() may create a session here too. The null check skips removal and logging
        // when nothing is cached under the key.
        HttpSession session = request.getSession();
        if (session.getAttribute(key) != null) {
            // 移除当前会话关联的缓存数据
            session.removeAttribute(key);
            if (logger.isDebugEnabled()) {
                logger.debug("移除会话key[" + key + "]关联session");
            }
        }
    }

    /**
     * 释放客户端与SSO服务端交互连接
     *
     * @param method
     */
    private void destoryConnection(HttpMethod method) {
        try {
            // Returns the connection to the shared multi-threaded pool. Every caller runs this in
            // finally, after the response body has been read, so the pool is not drained by failed
            // calls. Any exception from the release is swallowed.
            method.releaseConnection();
            if (logger.isDebugEnabled()) {
                logger.debug("已成功释放连接，与SSO服务端交互结束");
            }
        } catch (Exception ex) {
            method = null;
        }
    }

    /**
     * 加密applicaitonID
     *
     * @param serviceId
     *            工程业务标识码
     * @return 加密后的业务标识码
     */
    private String encodeService(String serviceId) {
        // The id is converted to bytes in the platform default charset, Base64-encoded, and the
        // Base64 bytes are then hex-encoded. Example: "ab" gives bytes 0x61 0x62, Base64 "YWI=",
        // and hex "5957493d". If encoding throws, for example a NullPointerException on a null id,
        // the error is logged and the input value is returned unchanged.
        try {
            // 获取系统serviceId加密串
            if (logger.isDebugEnabled()) {
                logger.debug("获取serviceId[" + serviceId + "]");
            }
            serviceId = new String(Hex.encodeHex(Base64.encodeBase64(serviceId
                    .getBytes())));

            if (logger.isDebugEnabled()) {
                logger.debug("获取加密后serviceId[" + serviceId + "]");
            }

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("加密失败，加密时发生异常serviceId[" + serviceId + "]",
                        e);
            }
        }

        return serviceId;
    }

    /**
     * 判断用户版本信息Cookie是否存在
     *
     * @param request
     *            请求对象
     * @return TRUE cookie存在，反之cookie不存在
     */
    private boolean existsUserVersionCookie(HttpServletRequest request) {
        // 从cookie中获取当前用户版本信息
        String _cookieUserVersion = CookieUtil.getCookieValue(request,
                Constants.SSO_USER_VERSION_KEY);
        // Returns false for both a missing cookie (null) and an empty value.
        return StringUtils.isNotEmpty(_cookieUserVersion);
    }

    /**
     * 获取返回地址
     *
     * @param ssoResInfo
     * @return
     */
    private String getBackUrl(SSOResInfo ssoResInfo) {
        // Returns null when the reply has no header. The caller must pass a non-null ssoResInfo.
        String backUrl = null;
        ResHeader resHeader = ssoResInfo.getResHeader();
        if (resHeader != null) {
            backUrl = resHeader.getBackUrl();
        }
        return backUrl;
    }

    /**
     * 从会话缓存对象中返回
     *
     * @param request
     *            HttpServeltResquest会话请求
     * @return 缓存中保存的登录用户信息SSOResInfo结果对象
     */
    private SSOResInfo getSSOResInfoCacheFromSession(HttpServletRequest request) {
        // The session attribute key is the current ticket, the same key lookup uses when caching.
        // The stored value must be an SSOResInfo, as the cast requires.
        HttpSession session = request.getSession();
        SSOResInfo ssoResInfo = null;

        // 以ssoTicket作为会话缓存的key
        String ssoTicket = SSOUtil.getSSOTicket(request);
        ssoResInfo = (SSOResInfo) session.getAttribute(ssoTicket);
        return ssoResInfo;
    }

    /**
     * 获取登录返回后用户登录信息
     *
     * @param ssoResInfo
     * @return
     */
    private LoginUserBean getUserInfo(SSOResInfo ssoResInfo) {
        // Returns null when the reply has no body or the body has no user info. The caller must
        // already have checked that ssoResInfo is not null.
        LoginUserBean userInfo = null;
        ResBody resBody = ssoResInfo.getResBody();
        if (resBody != null) {
            userInfo = resBody.getUserInfo();
        }
        return userInfo;
    }

    /**
     * 判断调用是否成功
     *
     * @param ssoResInfo
     * @return
     */
    private boolean isSuccessCode(SSOResInfo ssoResInfo) {
        // Success means the header flag equals Constants.OP_STAUTS_SUCCESS. A missing header, a
        // null flag or any other flag gives false, and calling equals on the constant avoids a
        // NullPointerException when the flag is null.
        ResHeader resHeader = ssoResInfo.getResHeader();
        if (resHeader != null) {
            String resultCode = resHeader.getFlag();
            if (Constants.OP_STAUTS_SUCCESS.equals(resultCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断用户登录信息在当前会话中是否同步
     *
     * @param request
     *            HttpServletRequest请求
     * @return TRUE 用户信息已经在当前会话绑定，否则用户信息在当前会话尚未绑定
     */
    public boolean isSynchronousUserInfoToSession(HttpServletRequest request) {
        // The result is true only when the version cookie is non-empty, the session version is
        // non-null, and the two are equal. Example: cookie "3" and session "3" give true, so
        // lookup serves from the session. Cookie "4" and session "3" give false, so lookup
        // verifies with the server again.
        boolean hasSync = false;

        String _cookieUserVersion = CookieUtil.getCookieValue(request,
                Constants.SSO_USER_VERSION_KEY);
        // The session value must be a String, as the cast requires; lookup stores it from
        // userInfo.getVersion().
        String _sessionUserVersion = (String) request.getSession()
                .getAttribute(Constants.SSO_USER_VERSION_KEY);
        // existsUserVersionCookie reads the same cookie again, which guarantees _cookieUserVersion
        // is non-null before equals is called on it.
        if (existsUserVersionCookie(request) && _sessionUserVersion != null) {
            if (_cookieUserVersion.equals(_sessionUserVersion)) {
                hasSync = true;
            } else {
                hasSync = false;
                if (logger.isDebugEnabled()) {
                    logger.debug("用户登陆信息未同步到本地会话，将从认证中心获取用户信息登陆");
                }
            }
        }
        return hasSync;
    }

    /**
     * 将json字符串转换为JavaBean
     *
     * @param jsonString
     * @param clazz
     * @return
     */
    private Object jsonObjectToBean(String jsonString, Class clazz) {
        // A parse failure is logged inside toJSONObject, which then passes a null JSONObject on to
        // toBean.
        JSONObject jsonObject = toJSONObject(jsonString);
        return JSONObject.toBean(jsonObject, clazz);
    }

    /**
     * 登录操作（不带有返回地址）
     *
     * @param userCode
     * @param userType
     * @param password
     * @param isSavelogin
     *            true为保存登录，false为临时登录
     * @param cid
     *            应用在SSO服务端注册的ID
     * @return
     */
    public SSOResInfo login(String userCode,
                            String userType,
                            String password, String isSavelogin, String cid) {
        isRedirect = true;
        // Passes null for both backToUrl and loginType, so the redirect branch of the full login
        // never runs.
        return login(userCode, userType, password, isSavelogin, cid,
                null, null);
    }

    /**
     * 登录操作（带有返回地址）
     *
     * @param userCode
     * @param userType
     * @param password
     * @param isSavelogin
     *            true为保存登录，false为临时登录
     * @param cid
     *            应用在SSO服务端注册的ID
     * @param backToUrl
     *            登陆认证后返回地址
     * @param loginType
     * 			  登陆响应方式
     * @return SSO服务端返回信息
     */
    public SSOResInfo login(String userCode, String userType,
                            String password, String isSavelogin, String cid, String backToUrl,
                            String loginType) {
        SSOResInfo ssoResInfo = null;
        // The form carries user code, user type, password, save-login flag, login type and the
        // encoded service id, in that order, under the keys from Constants.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new NameValuePair(Constants.SSO_PARAM_USER_CODE_KEY,
                userCode));
        parameters.add(new NameValuePair(Constants.SSO_PARAM_USER_TYPE_KEY,
                userType));
        parameters
                .add(new NameValuePair(Constants.SSO_PARAM_PASSWORD_KEY, password));
        parameters.add(new NameValuePair(Constants.SSO_PARAM_SAVE_LOGIN_KEY,
                isSavelogin));
        parameters.add(new NameValuePair(Constants.SSO_PARAM_LOGIN_TYPE_KEY,
        		loginType));

        parameters.add(new NameValuePair(Constants.SSO_PARAM_SERVICE_ID_KEY,
                encodeService(cid)));

        // The path is relative; the host and port come from the client's host configuration set in
        // the static block.
        PostMethod postMethod = new PostMethod(SSO_LOGIN_PATH);
        postMethod.addParameters(parameters.toArray(new NameValuePair[parameters
                .size()]));

        // Forwards the browser's referer header, when present, to the server.
        setReferer(postMethod);
        try {
            // 执行POST提交操作
            int statusCode = _CLIENT.executeMethod(postMethod);
            // Only status 200 is parsed. Any other status is logged at debug level and the method
            // returns null.
            if (statusCode == HttpStatus.SC_OK) {
                String ssoResponse = postMethod.getResponseBodyAsString();
                // 1.判断返回结果是否为空,不为空转换为实体对象
                ssoResInfo = StringUtils.isNotEmpty(ssoResponse) ? (SSOResInfo) jsonObjectToBean(
                        ssoResponse, SSOResInfo.class)
                        : null;
                // ssoResInfo is null when the body was empty or could not be turned into a bean.
                if (ssoResInfo != null) {
                    String ticket = ssoResInfo.getTicket();
                    LoginUserBean userInfo = getUserInfo(ssoResInfo);
                    // 如果登陆操作成功
                    if (isSuccessCode(ssoResInfo) && userInfo != null) {

                        if (logger.isInfoEnabled()) {
                            // Reads the request field, so this method needs the two-argument
                            // constructor.
                            logger.info(request.getRemoteAddr() + " " + userInfo.getTerminalId() + " " + cid);
                        }

                        // SSOUtil.getSaveLogin(isSavelogin) decides whether the ticket cookie
                        // persists. The version cookie written next is always set with false, and
                        // lookup later compares it against the session's version.
                        CookieUtil.setCookie(response, Constants.SSO_TICKET_KEY,
                                ticket, SSOUtil.getSaveLogin(isSavelogin));

                        // 写入用户数据变更版本号至cookie
                        CookieUtil.setCookie(response,
                                Constants.SSO_USER_VERSION_KEY, userInfo
                                        .getVersion(), false);

                        // 获取登陆成功后保存的返回地址
                        String backUrl = getBackUrl(ssoResInfo);
                        // 页面调用跳转的成功返回地址
                        if (StringUtils.isNotEmpty(backToUrl)) {
                            // A redirect happens only when the caller passed a non-empty backToUrl
                            // and the server's reply also has a non-empty backUrl. The server's
                            // backUrl only gates the redirect; the target is backToUrl itself, or
                            // the request's referer header when backToUrl is the literal
                            // "referer".
                            if (StringUtils.isNotEmpty(backUrl)) {
                                String backURL;
                                if ("referer".equals(backToUrl)) {
                                    String referer = this.request
                                            .getHeader("referer");
                                    // A blank or missing referer header becomes "", which the
                                    // check below treats as no redirect.
                                    backURL = StringUtils.isNotBlank(referer) ? referer
                                            : "";
                                } else {
                                    backURL = backToUrl;
                                }
                                if (StringUtils.isNotEmpty(backURL)) {
                                    // The cookies above are added before sendRedirect commits the
                                    // response, so they go out with the redirect. An IOException
                                    // thrown here is caught below, and the parsed ssoResInfo is
                                    // still returned.
                                    this.response.sendRedirect(backURL);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("登陆操作完成，将跳转到返回地址:"
                                                + backUrl);
                                    }
                                }
                            }

                        }
                    }
                } else {
                    if (logger.isWarnEnabled()) {
                        logger.warn("不能获取SSO服务端的返回结果");
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("与SSO服务端交互时发生HTTP错误状态statusCode["
                            + statusCode + "]");
                }
            }
        } catch (HttpException e) {
            // Transport and read errors are only logged. The method then returns whatever
            // ssoResInfo held when the error occurred, which may be null or a reply already
            // parsed.
            if (logger.isErrorEnabled()) {
                logger.error("与SSO服务端底层通信发生异常!", e);
            }
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error("与SSO服务端的底层连接在读写数据时发生异常!", e);
            }
        } finally {
            destoryConnection(postMethod);
        }
        return ssoResInfo;
    }

    /**
     * 根据当前登陆的请求,获取登陆用户信息
     *
     * @param cid
     *            工程serviceId
     * @return 已登陆用户对象信息
     */
    public LoginUserBean loginUserInfo(String cid) {
        // Goes through lookup, so it can be answered from the session cache and needs a valid
        // ticket in the request.
        LoginUserBean userInfo = null;
        // 从验证中心判断客户是否登陆
        SSOResInfo resInfo = this.lookup(cid);
        if (resInfo != null) {
            // 获取校验结果集合
            ResHeader header = resInfo.getResHeader();
            // User info is returned only when the header flag is the success constant; every other
            // case falls through to null.
            if (header != null && Constants.OP_STAUTS_SUCCESS.equals(header.getFlag())) {
                userInfo = resInfo.getResBody().getUserInfo();
                if (userInfo != null) {
                    return userInfo;
                }
            }
        }
        return null;
    }

    /**
     * SSO用户登出操作（带有返回操作）
     *
     * @param serviceId
     *            操作辨别码
     * @return SSO服务器端返回信息
     */
    public SSOResInfo logout(String serviceId) {

        // Same as logout(serviceId, null), which in turn uses the script redirect path.
        return logout(serviceId, null);
    }

    /**
     * SSO用户登出操作（带有返回操作）
     *
     * @param serviceId
     *            操作辨别码
     * @param backToUrl
     *            跳转地址
     * @return SSO服务器端返回信息
     */
    public SSOResInfo logout(String serviceId, String backToUrl) {
        // Delegates with isReturnRedirect true, so a successful logout writes the script redirect
        // to the server-supplied address.
        return logout(serviceId, backToUrl, true);
    }

    /**
     * SSO用户登出操作（带有返回操作）
     * @param serviceId 操作辨别码
     * @param backToUrl 跳转地址
     * @param isReturnRedirect 判断是否需要页面跳转
     */
    private SSOResInfo logout(String serviceId, String backToUrl, boolean isReturnRedirect) {
        SSOResInfo ssoResInfo = null;
        // Without a valid ticket, the method returns null without contacting the server and
        // without touching the session.
        if (!SSOUtil.isTicketValid(request)) {
            if (logger.isDebugEnabled()) {
                logger.debug("用户凭证不合法，已失效或不存在！");
            }

            return ssoResInfo;
        }
        // 移除会话中所有的ticket关联session元素
        destoryAllCache(request);
        // The session cache was cleared above, before the POST, so the locally cached login is
        // gone even if the server call fails.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // 取得ssoTicket
        String ticket = CookieUtil.getCookieValue(request, Constants.SSO_TICKET_KEY);
        parameters.add(new NameValuePair(Constants.SSO_TICKET_KEY, ticket));
        parameters.add(new NameValuePair(Constants.SSO_PARAM_SERVICE_ID_KEY,
                encodeService(serviceId)));
        // backToUrl may be null; it is still added as a pair.
        parameters.add(new NameValuePair(Constants.SSO_BACK_TO_URL_KEY, backToUrl));

        PostMethod postMethod = new PostMethod(SSO_LOGOUT_PATH);
        postMethod.addParameters(parameters.toArray(new NameValuePair[parameters
                .size()]));

        setReferer(postMethod);

        try {
            // 执行POST提交操作
            int statusCode = _CLIENT.executeMethod(postMethod);
            // Only status 200 is parsed. Other statuses are logged at debug level and the method
            // returns null.
            if (statusCode == HttpStatus.SC_OK) {
                String ssoResponse = postMethod.getResponseBodyAsString();
                // 1.判断返回结果是否为空,不为空转换为实体对象
                ssoResInfo = StringUtils.isNotEmpty(ssoResponse) ? (SSOResInfo) jsonObjectToBean(
                        ssoResponse, SSOResInfo.class)
                        : null;
                if (ssoResInfo != null) {
                    // The ticket cookie is cleared only when the server reports success; on any
                    // other flag the cookie stays.
                    if (isSuccessCode(ssoResInfo)) {
                        // 设置清除删除ssoTicket cookie
                        HttpServletUtil.cleanTicket(request, response, SSO_TICKET_DOMAIN);
                        // False only when called through logoutWithoutRedirect; then the cookie is
                        // still cleared but no response body is written.
                        if (isReturnRedirect) {
                            // 获取即将跳转的地址
                            String backUrl = getBackUrl(ssoResInfo);
                            if (StringUtils.isNotEmpty(backUrl)) {
                                // The server-supplied backUrl is sent through the script writer
                                // instead of sendRedirect, so the top-level frame navigates.
                                redirectBackUrl(response, backUrl);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("用户登出操作完成，将跳转到返回地址:" + backUrl);
                                }
                            }
                        }
                    }
                } else {
                    if (logger.isWarnEnabled()) {
                        logger.warn("不能获取SSO服务端的返回结果");
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("与SSO服务端交互时发生HTTP错误状态statusCode["
                            + statusCode + "]");
                }
            }
        } catch (HttpException e) {
            if (logger.isErrorEnabled()) {
                logger.error("与SSO服务端底层通信发生异常!", e);
            }
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error("与SSO服务端的底层连接在读写数据时发生异常!", e);
            }
        } finally {
            destoryConnection(postMethod);
        }
        return ssoResInfo;
    }

    /**
     * SSO用户登出操作（不带有返回操作）
     *
     * @param serviceId
     *            操作辨别码
     * @param ticket
     *            用户票据
     * @return SSO服务器端返回信息
     */
    public SSOResInfo logoutByTicket(String serviceId, String ticket) {
        // Unlike logout, this reads no cookies, checks no ticket validity and changes neither the
        // session nor the cookies. The caller supplies the ticket, and success is only logged.
        SSOResInfo ssoResInfo = null;

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new NameValuePair(Constants.SSO_TICKET_KEY, ticket));
        parameters.add(new NameValuePair(Constants.SSO_PARAM_SERVICE_ID_KEY,
                encodeService(serviceId)));

        PostMethod postMethod = new PostMethod(SSO_LOGOUT_PATH);
        postMethod.addParameters(parameters.toArray(new NameValuePair[parameters
                .size()]));

        // setReferer reads the request field.
        setReferer(postMethod);

        try {
            // 执行POST提交操作
            int statusCode = _CLIENT.executeMethod(postMethod);
            if (statusCode == HttpStatus.SC_OK) {
                String ssoResponse = postMethod.getResponseBodyAsString();
                // 1.判断返回结果是否为空,不为空转换为实体对象
                ssoResInfo = StringUtils.isNotEmpty(ssoResponse) ? (SSOResInfo) jsonObjectToBean(
                        ssoResponse, SSOResInfo.class)
                        : null;
                if (ssoResInfo != null) {
                    if (isSuccessCode(ssoResInfo)) {
                        logger.debug("用户登出操作完成");
                    }
                } else {
                    if (logger.isWarnEnabled()) {
                        logger.warn("不能获取SSO服务端的返回结果");
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("与SSO服务端交互时发生HTTP错误状态statusCode["
                            + statusCode + "]");
                }
            }
        } catch (HttpException e) {
            if (logger.isErrorEnabled()) {
                logger.error("与SSO服务端底层通信发生异常!", e);
            }
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error("与SSO服务端的底层连接在读写数据时发生异常!", e);
            }
        } finally {
            destoryConnection(postMethod);

        }
        return ssoResInfo;

    }

    /**
     * SSO用户登出操作（不带有返回操作）
     *
     * @param serviceId
     *            操作辨别码
     * @return SSO服务器端返回信息
     */
    public SSOResInfo logoutWithoutRedirect(String serviceId) {

        // Runs the full logout, which clears the session cache and, on success, the ticket cookie,
        // but writes no redirect script.
        return logout(serviceId, null, false);
    }

    /**
     * SSO用户校验
     *
     * @param serviceId
     *            操作辨别码
     * @return SSO服务器端返回信息,用户校验检测结果
     */
    public SSOResInfo lookup(String serviceId) {
        SSOResInfo ssoResInfo = null;
        // An invalid or missing ticket also removes any cached result for the ticket before
        // returning null.
        if (!SSOUtil.isTicketValid(request)) {
            if (logger.isDebugEnabled()) {
                logger.debug("用户凭证不合法，已失效或不存在！");
            }
            // 移除会话中关联的ticket元素
            destoryAllCache(request);
            return ssoResInfo;
        }
        // When the versions match, the cached reply is used. getSSOResInfoCacheFromSession can
        // still return null, for example after logout or refreshUserInfo removed the entry, and
        // the code then falls through to the server.
        if (isSynchronousUserInfoToSession(request)) {
        	System.out.println("============================================");
        	System.out.println("从SESSION中获取手机用户信息");
        	System.out.println("============================================");
            ssoResInfo = getSSOResInfoCacheFromSession(request);
        }
        // Reached on a version mismatch or a cache miss. The server's answer then replaces the
        // cache.
        if (ssoResInfo == null) {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            // 取得ssoTicket
            String ticket = CookieUtil.getCookieValue(request,
                    Constants.SSO_TICKET_KEY);
            parameters.add(new NameValuePair(
                    Constants.SSO_PARAM_SERVICE_ID_KEY,
                    encodeService(serviceId)));
            parameters.add(new NameValuePair(Constants.SSO_TICKET_KEY, ticket));
            // No referer header is added to verification requests.
            PostMethod postMethod = new PostMethod(SSO_VERIFY_PATH);
            postMethod.addParameters(parameters
                    .toArray(new NameValuePair[parameters.size()]));
            try {
                // 执行POST提交操作
                int statusCode = _CLIENT.executeMethod(postMethod);
                // A non-200 status is not logged here and the method returns null.
                if (statusCode == HttpStatus.SC_OK) {
                    String ssoResponse = postMethod.getResponseBodyAsString();
                    // 1.判断返回结果是否为空,不为空转换为实体对象
                    ssoResInfo = StringUtils.isNotEmpty(ssoResponse) ? (SSOResInfo) jsonObjectToBean(
                            ssoResponse, SSOResInfo.class)
                            : null;
                    if (ssoResInfo != null) {
                        // On success, the whole reply is cached under the ticket and the user
                        // version under SSO_USER_VERSION_KEY, so the next call whose version
                        // cookie matches skips the server. On failure, the cache entry and the
                        // ticket cookie are cleared, so later calls fail the ticket check.
                        LoginUserBean userInfo = getUserInfo(ssoResInfo);
                        // 认证中心鉴权成功后缓存结果，反之进行会话清理操作
                        if (isSuccessCode(ssoResInfo) && userInfo != null) {

                            if (logger.isDebugEnabled()) {
                                logger.debug("授权结果获取成功，缓存结果数据");
                            }

                            // 将返回结果缓存到会话对象
                            cachedObjectInSession(request, SSOUtil
                                    .getSSOTicket(request), ssoResInfo);

                            // 将用户版本号写入session
                            cachedObjectInSession(request,
                                    Constants.SSO_USER_VERSION_KEY, userInfo
                                            .getVersion());
                            if (logger.isDebugEnabled()) {
                                logger.debug("已变更用户信息同步操作完成");
                            }

                        } else {
                            // 如果返回结果不成功执行会话清理操作
                            destoryAllCache(request);
                            // 设置清除删除ssoTicket cookie
                            HttpServletUtil.cleanTicket(request, response, SSO_TICKET_DOMAIN);
                            if (logger.isDebugEnabled()) {
                                logger.debug("鉴权操作失败，将清除客户端失效凭证");
                            }
                        }
                    } else {
                        if (logger.isWarnEnabled()) {
                            logger.warn("不能获取SSO服务端的返回结果");
                        }
                    }
                }
            } catch (HttpException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("与SSO服务端底层通信发生异常!", e);
                }
            } catch (IOException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("与SSO服务端的底层连接在读写数据时发生异常!", e);
                }
            } finally {
                // 释放连接
                destoryConnection(postMethod);
            }
        }
        return ssoResInfo;
    }

    /**
     * SSO用户校验
     */
    public SSOResInfo lookupByTicket(String serviceId, String ticket) {
        // No session cache is read or written and no cookie is touched here; the server is asked
        // on every call with the caller-supplied ticket.
        SSOResInfo ssoResInfo = null;
        if (ssoResInfo == null) {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new NameValuePair(
                    Constants.SSO_PARAM_SERVICE_ID_KEY,
                    encodeService(serviceId)));
            parameters.add(new NameValuePair(Constants.SSO_TICKET_KEY, ticket));
            PostMethod postMethod = new PostMethod(SSO_VERIFY_PATH);
            postMethod.addParameters(parameters
                    .toArray(new NameValuePair[parameters.size()]));
            try {
                // 执行POST提交操作
                int statusCode = _CLIENT.executeMethod(postMethod);
                if (statusCode == HttpStatus.SC_OK) {
                    String ssoResponse = postMethod.getResponseBodyAsString();
                    // 1.判断返回结果是否为空,不为空转换为实体对象
                    ssoResInfo = StringUtils.isNotEmpty(ssoResponse) ? (SSOResInfo) jsonObjectToBean(
                            ssoResponse, SSOResInfo.class)
                            : null;
                    if (ssoResInfo != null) {
                        LoginUserBean userInfo = getUserInfo(ssoResInfo);
                        // Success or failure is only logged; the caller must inspect the returned
                        // reply itself.
                        if (isSuccessCode(ssoResInfo) && userInfo != null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("授权结果获取成功，缓存结果数据");
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("鉴权操作失败，将清除客户端失效凭证");
                            }
                        }
                    } else {
                        if (logger.isWarnEnabled()) {
                            logger.warn("不能获取SSO服务端的返回结果");
                        }
                    }
                }
            } catch (HttpException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("与SSO服务端底层通信发生异常!", e);
                }
            } catch (IOException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("与SSO服务端的底层连接在读写数据时发生异常!", e);
                }
            } finally {
                // 释放连接
                destoryConnection(postMethod);
            }
        }
        return ssoResInfo;

    }

    /**
     * 通过脚本在顶层框架页面跳转到返回地址
     *
     * @param response
     * @param backUrl
     * @throws IOException
     */
    private void redirectBackUrl(HttpServletResponse response, String backUrl) throws IOException {
        // The charset has to be set before getWriter() is called, otherwise the writer would not
        // use GBK.
        response.setCharacterEncoding("gbk");
        response.setContentType("text/html");
        // Escapes quotes, backslashes and control characters so the URL cannot end the JavaScript
        // string literal early. Example: a URL containing ' is written as \'.
        String escapedUrl = StringEscapeUtils.escapeJavaScript(backUrl);
        PrintWriter out = response.getWriter();
        out.write("<script type='text/javascript'>");
        // window.top targets the outermost frame, so a page loaded inside an iframe moves the
        // whole window; otherwise the current window navigates.
        out.write("if (window.top) {");
        out.write("window.top.location='" + escapedUrl + "';");
        out.write("} else {");
        out.write("window.location='" + escapedUrl + "';");
        out.write("}");
        out.write("</script>");
    }

    /**
     * 刷新用户登录信息
     *
     * @param userCode
     * @param userType
     * @param cid
     * @return
     */
	public SSOResInfo refreshUserInfo(String userCode, String userType,
			String cid) {
		// Clearing the ticket-keyed cache before the call means the next lookup misses the cache
		// and verifies with the server, even if the version check still passes.
		SSOResInfo ssoResInfo = null;
		// 移除会话中所有的ticket关联session元素
		destoryAllCache(request);

		// 取得ssoTicket
		String ticket = CookieUtil.getCookieValue(request,
				Constants.SSO_TICKET_KEY);

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters
				.add(new NameValuePair(Constants.SSO_PARAM_USER_CODE_KEY, userCode));
		parameters.add(new NameValuePair(Constants.SSO_PARAM_USER_TYPE_KEY,
				userType));
		parameters.add(new NameValuePair(Constants.SSO_PARAM_SERVICE_ID_KEY,
				encodeService(cid)));
		parameters
		.add(new NameValuePair(Constants.SSO_TICKET_KEY, ticket));

		// No referer header is added to refresh requests.
		PostMethod postMethod = new PostMethod(SSO_REFRESH_USERINFO_PATH);
		postMethod.addParameters(parameters.toArray(new NameValuePair[parameters
				.size()]));

		try {
			// 执行POST提交操作
			int statusCode = _CLIENT.executeMethod(postMethod);
			// Non-200 statuses are not logged and the method returns null.
			if (statusCode == HttpStatus.SC_OK) {
				String ssoResponse = postMethod.getResponseBodyAsString();
				// 1.判断返回结果是否为空,不为空转换为实体对象
				ssoResInfo = StringUtils.isNotEmpty(ssoResponse) ? (SSOResInfo) jsonObjectToBean(
						ssoResponse, SSOResInfo.class)
						: null;
				if (ssoResInfo != null) {
					// On success the version cookie is rewritten under SSO_TICKET_DOMAIN. If the
					// new version differs from the one stored in the session,
					// isSynchronousUserInfoToSession returns false until lookup fetches fresh data
					// and stores the new version.
					System.out.println("=============================更新调用START==================================");
					// 用户登陆扩展信息
					LoginUserBean userInfo = getUserInfo(ssoResInfo);
					// 如果调用成功，并且用户信息存在
					if (isSuccessCode(ssoResInfo) && userInfo != null) {
						// 重设用户变更版本号
						CookieUtil.setCookie(response, SSO_TICKET_DOMAIN,
								Constants.SSO_USER_VERSION_KEY, userInfo
										.getVersion());
					}

					// The version and id are printed to standard output, not to the logger,
					// whenever user info is present.
					if (userInfo != null) {
						System.out.println("=================================userInfo.getVersion()====================");
						System.out.println("=================================" + userInfo.getVersion() + "===========================");

						System.out.println("=================================userInfo.getId()====================");
						System.out.println("=================================" + userInfo.getId() + "===========================");
					}
					System.out.println("=============================更新调用END==================================");
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("不能获取SSO服务端的返回结果");
					}
				}
			}
		} catch (HttpException e) {
			if (logger.isErrorEnabled()) {
				logger.error("与SSO服务端底层通信发生异常!", e);
			}
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error("与SSO服务端的底层连接在读写数据时发生异常!", e);
			}
		} finally {
			destoryConnection(postMethod);
		}
		return ssoResInfo;
	}

    /**
     * 刷新用户登录信息(脱离WebApp的方式)
     *
     * @param userCode
     * @param userType
     * @param cid
     * @return
     */
    public SSOResInfo refreshUserInfoUnWebApp(String userCode, String userType, String cid) {
    	// Reads neither the request nor the response, sends no ticket and changes no cookie or
    	// session state, so it works on an agent built with the no-arg constructor. Success is
    	// only logged at debug level.
    	SSOResInfo ssoResInfo = null;

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters
				.add(new NameValuePair(Constants.SSO_PARAM_USER_CODE_KEY, userCode));
		parameters.add(new NameValuePair(Constants.SSO_PARAM_USER_TYPE_KEY,
				userType));
		parameters.add(new NameValuePair(Constants.SSO_PARAM_SERVICE_ID_KEY,
				encodeService(cid)));

		PostMethod postMethod = new PostMethod(SSO_UNWEBAPP_REFRESH_USERINFO_PATH);
		postMethod.addParameters(parameters.toArray(new NameValuePair[parameters
				.size()]));

		try {
			// 执行POST提交操作
			int statusCode = _CLIENT.executeMethod(postMethod);
			// Non-200 statuses and empty replies are not logged here, and the method returns null.
			if (statusCode == HttpStatus.SC_OK) {
				String ssoResponse = postMethod.getResponseBodyAsString();
				// 1.判断返回结果是否为空,不为空转换为实体对象
				ssoResInfo = StringUtils.isNotEmpty(ssoResponse) ? (SSOResInfo) jsonObjectToBean(
						ssoResponse, SSOResInfo.class)
						: null;
				if (ssoResInfo != null) {
					// 用户登陆扩展信息
					LoginUserBean userInfo = getUserInfo(ssoResInfo);

					// 如果调用成功，并且用户信息存在
					if (isSuccessCode(ssoResInfo) && userInfo != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("变更的用户信息已成功从服务端更新");
						}
					}
				}
			}
		} catch (HttpException e) {
			if (logger.isErrorEnabled()) {
				logger.error("与SSO服务端底层通信发生异常!", e);
			}
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error("与SSO服务端的底层连接在读写数据时发生异常!", e);
			}
		} finally {
			destoryConnection(postMethod);
		}
		return ssoResInfo;
    }

    /**
     * 设置referer提供给服务器端
     *
     * @param method
     */
    private void setReferer(HttpMethod method) {
        // The header is added only when HttpServletUtil.getReferer returns a non-empty value;
        // otherwise the POST goes out without a referer.
        String referer = HttpServletUtil.getReferer(request);
        if (StringUtils.isNotEmpty(referer)) {
            method.addRequestHeader("referer", referer);
            if (logger.isDebugEnabled()) {
                logger.debug("成功获取登陆访问来源地址 referer:" + referer);
            }
        }
    }

    /**
     * 将接受的json数据格式转换为JSONObject
     *
     * @param jsonString
     * @return
     */
    private JSONObject toJSONObject(String jsonString) {
        // Any parse failure is logged together with the full input string, and null is returned
        // instead of an exception.
        JSONObject jsonObject = null;
        try {
            jsonObject = JSONObject.fromObject(jsonString);
        } catch (Exception ex) {
            if (logger.isErrorEnabled()) {
                logger.error("接收的JSON字符串解析失败jsonString->" + jsonString, ex);
            }
        }
        return jsonObject;
    }
}

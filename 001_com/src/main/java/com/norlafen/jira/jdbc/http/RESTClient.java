package com.norlafen.jira.jdbc.http;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.norlafen.jira.jdbc.PluginConnectionPool;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.cache.DBCacheMgr;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Class wrapping the REST API to ensure user credentials for the current user session can be leveraged to perform the
 * REST calls with the required privileges. In order to take advantage of this, the session cookies must be added to the
 * HTTP headers. It uses a single instance.
 * </p>
 *
 * <p>
 * This makes all REST calls in the JIRA client vulnerable to running slow at times. It is responsibility of the use of
 * these calls to monitor their execution time.Ideally the response should be cached in the {@link DBCacheMgr}.
 * </p>
 *
 * @see {@link DBCacheMgr}
 */
public class RESTClient {
    private static final Logger log = LoggerFactory.getLogger(RESTClient.class);

    /**
     * HTTP Client
     */
    private HttpClient httpClient;

    /**
     * Authentication context of the current user
     */
    private final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();

    /**
     * Singleton Instance
     */
    private static RESTClient instance = null;

    /**
     * Private Constructor used to generate and store the singleton instance
     */
    private RESTClient() {
        super();
        instance = this;
    }

    /**
     * Gets the current instance of the SQL+/JQL REST API wrapper, creating it if needed
     *
     * @return Instance of the RESTClient
     */
    public static RESTClient getInstance() {
        if (instance == null) {
            new RESTClient();
            instance.init();
        }
        return instance;
    }

    /**
     * Method to initialize the REST client
     */
    public synchronized void init() {
        if (instance.httpClient == null) {
            instance.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        }
    }

    /**
     * Method to add the security provider for SSL connections so that self signed certificates are allowed
     */
    private void acceptAnySSLCertificate() {

        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[0], new TrustManager[] { new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            } }, new SecureRandom());
            SSLContext.setDefault(ctx);
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }

    /**
     * Utility Method to disable the cert verification and trust any cert used for https connections
     */
    private void disableCertVerification() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }
            } };
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Method used to terminate the http clients and release the reference to the singleton instance.
     */
    public void terminate() {
        instance.httpClient = null;
        instance = null;
    }

    /**
     * Method used to execute a REST call to retrieve a query from the JIRA REST API
     *
     * @param path
     *            query path to retrieve
     * @param query
     *            to append to the path
     * @param customHeaders
     *            map of headers to include in the request
     * @return String - resulting json object with the query results
     * @throws SQLException
     *             if an error occurs
     */
    public String executeGetMethod(final Connection conn, final String path, final String query, final boolean cached, final Map<String, String> customHeaders)
            throws SQLException {
        return executeGetMethod(conn, path + query, cached, customHeaders);
    }

    /**
     * Method used to execute a REST call to retrieve a query from the JIRA REST API
     *
     * @param path
     *            query path to retrieve
     * @param customHeaders
     *            map of headers to include in the request
     * @return String - resulting json object with the query results
     */
    public String executeGetMethod(final Connection conn, final String path, final boolean cache, final Map<String, String> customHeaders) throws SQLException {
        final HttpServletRequest req = ExecutingHttpRequest.get();
        final String jiraUrl = AOUtils.getDbConfigService().getLocalUrl();
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            throw new SQLException("Anonymous calls to REST API not alllowsed");
        }
        final String username = user.getUsername();
        int connectionId = -1;
        if (conn != null && cache) {
            connectionId = PluginConnectionPool.ConnectionWrapper.getConnectionId(conn);
            final String result = DBCacheMgr.getInstance().getRESTResult(username, connectionId, path);
            if (result != null) {
                return result;
            }
        }
        final GetMethod method = new GetMethod(jiraUrl + path);
        final Enumeration headers = req.getHeaderNames();
        while (headers.hasMoreElements()) {
            final String headerName = (String) headers.nextElement();
            final Enumeration<String> headerValues = req.getHeaders(headerName);
            if (!headerName.equalsIgnoreCase("cookie")) {
                continue;
            }
            while (headerValues.hasMoreElements()) {
                final String headerValue = headerValues.nextElement();
                method.addRequestHeader(headerName, headerValue);
            }
        }
        if (customHeaders != null) {
            for (final Map.Entry<String, String> customHeader : customHeaders.entrySet()) {
                method.addRequestHeader(customHeader.getKey(), customHeader.getValue());
            }
        }
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(1, false));
        method.addRequestHeader("X-ExperimentalApi", "true"); // Enables the experimental REST API
        String body;
        try {
            final int statusCode = httpClient.executeMethod(method);
            final byte[] responseBody = method.getResponseBody();
            body = new String(responseBody);
            if (statusCode != 200) {
                throw new SQLException(method.getStatusLine().toString(), body, statusCode);
            }
            if (cache) {
                DBCacheMgr.getInstance().insertRESTResult(username, connectionId, path, body);
            }
        } catch (final IOException ex) {
            throw new SQLException(ex);
        } finally {
            method.releaseConnection();
        }
        return body;
    }

}

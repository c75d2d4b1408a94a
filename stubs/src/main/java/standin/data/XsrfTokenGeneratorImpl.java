// Stand-in for the host (not the real API): a random XSRF token kept in the request's session.
package standin.data;

import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.security.SecureRandom;
import java.util.HexFormat;

public class XsrfTokenGeneratorImpl implements XsrfTokenGenerator {

    public static final String TOKEN_NAME = "atl_token";
    private static final String SESSION_ATTRIBUTE = "atlassian.xsrf.token";

    private final SecureRandom random = new SecureRandom();

    @Override
    public String getXsrfTokenName() {
        return TOKEN_NAME;
    }

    @Override
    public String getToken(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        // Keeps the token in the HTTP session and creates a session if needed, whereas Jira keeps
        // it in the atlassian.xsrf.token cookie.
        HttpSession session = request.getSession(true);
        synchronized (session) {
            Object token = session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                byte[] bytes = new byte[20];
                random.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return token.toString();
        }
    }

    @Override
    public boolean validateToken(HttpServletRequest request, String token) {
        if (request == null || token == null) {
            return false;
        }
        HttpSession session = request.getSession(false);
        return session != null && token.equals(session.getAttribute(SESSION_ATTRIBUTE));
    }
}

/*
 * Servlet that renders a small HTML message box chosen by the type request parameter: login state,
 * license state, a session hint, or an error built from the title and message parameters. Every
 * branch builds its page through getPage, which HTML-escapes the title and text. The other
 * branches use the general decorator, while autologin uses an empty decorator string. Any
 * unrecognised or missing type gets an empty generic box.
 */
package com.norlafen.jira.jdbc.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.norlafen.jira.jdbc.PluginUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(MessageServlet.class);
     
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)   throws ServletException, IOException 
    {
        resp.setContentType("text/html");
        String page = null;
        String type = req.getParameter("type");
        // login and license match case-insensitively; the other types must match exactly.
        if ("login".equalsIgnoreCase(type)) 
        {
            ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
            if (user == null)
                page = getPage("aui-message aui-message-error", "Authentication", "Access denied!. You are not logged in JIRA.");
            else 
            {
                // The link is added by replacing the escaped text's ending after getPage has run.
                // The user name is escaped this way, and the inserted anchor stays as markup.
                String url = req.getContextPath()+"/plugins/servlet/norlafen/jdbc4jql/console/";
                page = getPage("aui-message aui-message-success", "SQL+JQL Driver: Authentication", "You are logged in JIRA: "+user.getName() + ". Open the Database Web Console")
                        .replace("Database Web Console</p>", "<a href='"+url+"'>Database Web Console</a></p>");
            }
        } 
        else if ("license".equalsIgnoreCase(type)) 
        {
            String error = PluginUtils.getAppConf().getLicenseError();
            if (error == null)
                page = getPage("aui-message aui-message-success", "SQL+JQL Driver: License", "The license is valid");
            else
                page = getPage("aui-message aui-message-error", "License", error + ". <a href='"+req.getContextPath()+"/plugins/servlet/upm?fragment=manage/com.cyvanex.jira.jdbc4jql'>Manage the license</a>");
        }
        else if ("emptySchema".equals(type))
            page = getPage("aui-message aui-message-warnning", ": User's session issues", "Please: (1) logout from Jira,  (2) close the browser and (3) try it again!");
        else if ("autologin".equals(type))
        {
            String title = req.getParameter("title");
            if (title == null)
                title = "";
            String message = req.getParameter("message");
            message = "Error: " + message;
            page = getPage("aui-message aui-message-error", title, message, ""); 
        }
        else if ("error".equals(type))
        {
            // Missing title defaults to Error and missing message to an empty string.
            String title = req.getParameter("title");
            if (title == null)
                title = "Error";
            String message = req.getParameter("message");
            if (message == null)
                message = "";
            page = getPage("aui-message aui-message-error", title, message);
        }   
        else
            page = getPage("aui-message aui-message-generic", "", "");
        resp.getWriter().write(page);
    }
    
    private String getPage(String style, String title, String text)
    {
        return getPage(style, title, text, "<meta name=\"decorator\" content=\"atl.general\">");
    }    
   
    /**
     * Both title and text go through escapeHtml4, so characters such as < and & appear literally.
     * Only the style and decorator are inserted unescaped.
     */
    private String getPage(String style, String title, String text, String decorator)
    {
        return
                "<html><head><title>SQL+JQL Driver</title>"+
                        decorator+
                        "</head>"+
                        "<body><div class='"+style+"'><p class='title'><strong>"+ 
                        StringEscapeUtils.escapeHtml4(title)+"</strong></p>" +
                        "<p>"+StringEscapeUtils.escapeHtml4(text)+"</p></div></body></html>";
    }
    

    
}

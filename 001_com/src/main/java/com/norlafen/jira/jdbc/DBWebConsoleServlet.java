package com.norlafen.jira.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.h2.server.web.WebServer;
import org.h2.server.web.WebServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBWebConsoleServlet extends WebServlet {
    
    
    private final static Logger log = LoggerFactory.getLogger(DBWebConsoleServlet.class);
    
    /**
     * The console's server, which WebServlet keeps private.
     */
    private WebServer getWebServer() throws ReflectiveOperationException {
        java.lang.reflect.Field field = WebServlet.class.getDeclaredField("server");
        field.setAccessible(true);
        return (WebServer) field.get(this);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // With autologin=false the request is passed straight to the
        // web-console so that it can show its own login page, as is a
        // request that carries its console session (jsessionid); otherwise
        // a session is created and attached automatically.
        String autologinParam = req.getParameter("autologin");
        if ((autologinParam != null && autologinParam.equals("false")) || req.getParameter("jsessionid") != null) {
            super.doGet(req, resp);            
        } else {

            Connection conn = null;

            try {
                log.debug("Getting connection...");
                conn = DriverManager.getConnection(Driver.JDBC_IDENTIFIER);

                log.debug("Getting webserver to attach session...");
                // The returned URL ends with "?jsessionid=<id>"
                String url = getWebServer().addSession(conn);
                int i = url.indexOf("=");
                String sessionId = url.substring(i + 1, url.length());            
                req.setAttribute("jsessionid", sessionId);
                log.debug("...session successfuly attached!");

                super.doGet(req, resp);

            } catch (Exception e) {
                PluginUtils.closeConnection(conn);
                PluginUtils.sendRedirectToMessage(resp, req,
                    "autologin", "Console session", e.getMessage());
            }
        }
    }

    
}

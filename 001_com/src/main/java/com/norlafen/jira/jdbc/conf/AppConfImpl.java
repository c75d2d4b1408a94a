/*
 * Supplies fixed plugin settings: caching is on, the cache lives under the JVM temp directory, SQL
 * runs through a fixed servlet path against an in-memory H2 URL, and the schema exclusion list is
 * a new empty list on each call. Only the admin password and the license check are looked up at
 * call time, from the stored DB configuration service and the license helper singleton.
 */
package com.norlafen.jira.jdbc.conf;

import com.norlafen.jira.jdbc.admin.HelperPluginLicenseImpl;
import com.norlafen.jira.jdbc.ao.AOUtils;
import com.norlafen.jira.jdbc.api.AppConf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppConfImpl implements AppConf {

    @Override
    public boolean isCacheEnabled() {
        return true;
    }

    @Override
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "norlafen/jdbc4jql/cache").getAbsolutePath();
    }

    @Override
    public String getSQLExecServletPath() {
        return "/norlafen/jdbc4jql/exec/";
    }

    @Override
    public String getJdbcUrl() {
        return "jdbc:h2:mem:jdbc4jql";
    }

    @Override
    public String getAdminPassword() {
        return AOUtils.getDbConfigService().getAdminPassword();
    }

    @Override
    public String getLicenseError() {
        return HelperPluginLicenseImpl.getInstance().validate();
    }

    @Override
    public String getHostAppKey() {
        return "com.cyvanex.jira.jdbc4jql";
    }

    @Override
    public List<String> schemaExclusion() {
        return new ArrayList<>();
    }

}

// Stand-in for the host (not the real API): application properties, host version, feature flags and the
// licensed host applications, from the data file.
package standin.data;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.util.BuildUtilsInfo;

public class HostSettings implements ApplicationProperties, BuildUtilsInfo, FeatureManager, JiraLicenseManager {

    static final String DEFAULT_VERSION = "8.20.0";

    private final Data data;

    public HostSettings(Data data) {
        this.data = data;
    }

    @Override
    public String getString(String key) {
        if (APKeys.JIRA_BASEURL.equals(key)) {
            return data.baseUrl;
        }
        return data.applicationProperties.get(key);
    }

    /** Lets the host point jira.baseurl at its own HTTP server. */
    public void setBaseUrl(String baseUrl) {
        data.baseUrl = baseUrl;
    }

    /** Major, minor and fix number (at least three) of the host version. */
    @Override
    public int[] getVersionNumbers() {
        String version = data.hostVersion == null || data.hostVersion.isBlank() ? DEFAULT_VERSION : data.hostVersion;
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[Math.max(3, parts.length)];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
            numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return numbers;
    }

    @Override
    public boolean isLicensed(ApplicationKey application) {
        return licence(application) != null;
    }

    /** Read by the plug-in through reflection: an option (isDefined/getOrNull) of a licence with getDescription. */
    public LicenceOption getLicense(ApplicationKey application) {
        return new LicenceOption(licence(application));
    }

    private LicensedApplicationData licence(ApplicationKey application) {
        for (LicensedApplicationData licensed : data.licensedApplications) {
            if (application != null && application.toString().equals(licensed.key)) {
                return licensed;
            }
        }
        return null;
    }

    /** An option of a licence, as the plug-in unwraps it. */
    public static class LicenceOption {

        private final LicensedApplicationData licence;

        LicenceOption(LicensedApplicationData licence) {
            this.licence = licence;
        }

        public boolean isDefined() {
            return licence != null;
        }

        public LicensedApplicationData getOrNull() {
            return licence;
        }
    }
}

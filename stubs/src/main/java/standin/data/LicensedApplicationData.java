// Stand-in for the host (not the real API): a licensed host application (jira-core, jira-software, jira-servicedesk).
package standin.data;

public class LicensedApplicationData {

    public String key;
    /** The licence's description, as the host's licence page shows it. */
    public String description;

    /** Read by the plug-in through reflection. */
    public String getDescription() {
        return description;
    }
}

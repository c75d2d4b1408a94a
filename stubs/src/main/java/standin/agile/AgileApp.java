// Stand-in for the host (not the real API): the agile app of the host. When the data file has its data, the app
// is installed (the host's plug-in accessor knows its key), its services are host components and its REST API
// answers; otherwise plug-ins cannot reach its types, as with a host without the app.
package standin.agile;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.greenhopper.service.issue.RapidViewIssueService;
import com.atlassian.greenhopper.service.issuelink.EpicService;
import com.atlassian.greenhopper.service.rapid.RapidViewQueryService;
import com.atlassian.greenhopper.service.rapid.view.ColumnService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewVersionService;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import standin.Host;
import standin.data.Data;

public final class AgileApp implements Plugin {

    public static final String KEY = "com.pyxis.greenhopper.jira";

    private final AgileData data;

    private AgileApp(AgileData data) {
        this.data = data;
    }

    public static void register(Host host) {
        ComponentAccessor.registerAppPackage("com.atlassian.greenhopper", KEY);
        Data data = host.getData();
        if (data.agile == null) {
            return;
        }
        AgileServices services = new AgileServices(data);
        ComponentAccessor.register(RapidViewService.class, services);
        ComponentAccessor.register(EpicService.class, services);
        ComponentAccessor.register(SprintService.class, services);
        ComponentAccessor.register(RapidViewIssueService.class, services);
        ComponentAccessor.register(RapidViewQueryService.class, services);
        ComponentAccessor.register(RapidViewVersionService.class, services);
        ComponentAccessor.register(ColumnService.class, services);
        ComponentAccessor.register(ManagedCustomFieldsService.class, services);
        ComponentAccessor.register(ManagedIssueTypesService.class, services);
        AgileRest rest = new AgileRest(services, data.agile, host.getRestServer().getBaseUrl());
        host.getRestServer().route(AgileRest.PREFIX, rest::answer);
        host.addApp(new AgileApp(data.agile));
    }

    @Override
    public String getKey() {
        return KEY;
    }

    /** The app's modules are not offered to plug-ins. */
    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String key) {
        return null;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return () -> data.version;
    }
}

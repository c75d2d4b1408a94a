// Stand-in for the host (not the real API): the service desk app of the host. When the data file has its data, the
// app is installed (the host's plug-in accessor knows its key) and its services are host components, also found by
// class name; otherwise plug-ins cannot reach its types, as with a host without the app.
package standin.servicedesk;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.approval.ApprovalService;
import com.atlassian.servicedesk.api.info.ServiceDeskSoftwareInfoService;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.queue.QueueService;
import com.atlassian.servicedesk.api.request.ServiceDeskCustomerRequestService;
import com.atlassian.servicedesk.api.request.participant.RequestParticipantService;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.sla.info.SlaInformationService;
import com.atlassian.servicedesk.api.sla.metrics.TimeMetricService;

import standin.Host;
import standin.servicedesk.ServiceDeskData.ApprovalData;
import standin.servicedesk.ServiceDeskData.RequestData;

public final class ServiceDeskApp implements Plugin {

    public static final String KEY = "com.atlassian.servicedesk";

    private final ServiceDeskData data;

    private ServiceDeskApp(ServiceDeskData data) {
        this.data = data;
    }

    public static void register(Host host) {
        ComponentAccessor.registerAppPackage("com.atlassian.servicedesk", KEY);
        if (ComponentAccessor.getComponentClassManager() == null) {
            ComponentAccessor.register(ComponentClassManager.class, ServiceDeskApp::loadClass);
        }
        ServiceDeskData data = host.getData().serviceDesk;
        if (data == null) {
            return;
        }
        for (RequestData request : data.requests) {
            request.owner = data;
            for (ApprovalData approval : request.approvals) {
                approval.request = request;
            }
        }
        ComponentAccessor.register(ServiceDeskService.class, new ServiceDeskServices.Desks(data));
        ComponentAccessor.register(QueueService.class, new ServiceDeskServices.Queues(data));
        ComponentAccessor.register(RequestTypeService.class, new ServiceDeskServices.RequestTypes(data));
        ComponentAccessor.register(RequestParticipantService.class, new ServiceDeskServices.RequestParticipants(data));
        ComponentAccessor.register(TimeMetricService.class, new ServiceDeskServices.TimeMetrics(data));
        ComponentAccessor.register(SlaInformationService.class, new ServiceDeskServices.SlaInformations(data));
        ComponentAccessor.register(ServiceDeskCustomerRequestService.class, new ServiceDeskServices.CustomerRequests(data));
        ComponentAccessor.register(ServiceDeskSoftwareInfoService.class, new ServiceDeskServices.SoftwareInfo(data));
        ComponentAccessor.register(ApprovalService.class, new ServiceDeskServices.Approvals(data));
        ComponentAccessor.register(OrganizationService.class, new ServiceDeskServices.Organizations(data));
        host.addApp(new ServiceDeskApp(data));
    }

    /** The host's class look-up by name: the host's types, but not those of an app it has not installed. */
    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        try {
            ComponentAccessor.checkWired(className);
        } catch (NoClassDefFoundError e) {
            throw new ClassNotFoundException(className, e);
        }
        return Class.forName(className, false, ServiceDeskApp.class.getClassLoader());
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

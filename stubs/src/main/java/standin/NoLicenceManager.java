// Stand-in for the host (not the real API): the marketplace licence manager. It is an app store
// and answers unpaid: there is never a licence.
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class NoLicenceManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}

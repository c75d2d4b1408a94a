// Stand-in for the host (not the real API): saved filters (search requests) from the data file.
package standin.data;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FilterManagers implements SearchRequestManager, SearchRequestService {

    private final Data data;

    public FilterManagers(Data data) {
        this.data = data;
    }

    @Override
    public SearchRequest getSearchRequestById(ApplicationUser user, Long id) {
        for (FilterData filter : data.savedFilters) {
            if (id != null && id.equals(filter.id) && visible(filter, user)) {
                return filter;
            }
        }
        return null;
    }

    @Override
    public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
        return getSearchRequestById(user(serviceContext), filterId);
    }

    /**
     * Name and description match when they contain the text (ignoring case), the owner by user name; the data
     * file keeps no per-user favourites, so the favourite parameter is not applied.
     */
    @Override
    public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceContext,
            SharedEntitySearchParameters searchParameters, int pagePosition, int pageWidth) {
        ApplicationUser user = user(serviceContext);
        List<FilterData> found = new ArrayList<>();
        for (FilterData filter : data.savedFilters) {
            if (visible(filter, user) && matches(filter, searchParameters)) {
                found.add(filter);
            }
        }
        // Only the name column sorts here, and the rest keep the data file's order; Jira can also
        // sort filters by other columns, such as owner or favourite count.
        if (searchParameters != null && SharedEntityColumn.NAME.equals(searchParameters.getSortColumn())) {
            Comparator<FilterData> byName = Comparator.comparing(f -> f.name == null ? "" : f.name.toLowerCase(Locale.ROOT));
            found.sort(searchParameters.isAscendingSort() ? byName : byName.reversed());
        }
        List<SearchRequest> page = new ArrayList<>();
        long from = Math.max(0, (long) pagePosition) * Math.max(0, pageWidth);
        for (long i = from; i < found.size() && page.size() < pageWidth; i++) {
            page.add(found.get((int) i));
        }
        return () -> page;
    }

    private static boolean matches(FilterData filter, SharedEntitySearchParameters parameters) {
        if (parameters == null) {
            return true;
        }
        return contains(filter.name, parameters.getName())
                && contains(filter.description, parameters.getDescription())
                && (parameters.getUserName() == null || parameters.getUserName().equalsIgnoreCase(filter.owner));
    }

    private static boolean contains(String text, String part) {
        if (part == null || part.isEmpty()) {
            return true;
        }
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** The owner sees the filter; everybody sees a shared one. */
    private static boolean visible(FilterData filter, ApplicationUser user) {
        // A single shared flag stands in for Jira's share permissions. In Jira a filter is shared
        // with chosen groups, projects or roles, and here a shared filter is visible to every
        // user.
        return filter.shared || (user != null && filter.owner != null && filter.owner.equalsIgnoreCase(user.getUsername()));
    }

    private static ApplicationUser user(JiraServiceContext serviceContext) {
        return serviceContext == null ? null : serviceContext.getLoggedInApplicationUser();
    }
}

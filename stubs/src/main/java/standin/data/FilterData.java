// Stand-in for the host (not the real API): a saved filter (search request) of the data file.
package standin.data;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public class FilterData implements SearchRequest {

    public Long id;
    public String name;
    public String description;
    /** User name of the owner. */
    public String owner;
    public String jql;
    /** Shared with every user; otherwise only the owner sees it. */
    public boolean shared;
    public long favouriteCount;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ApplicationUser getOwner() {
        return ProjectComponents.userByName(owner);
    }

    @Override
    public String getOwnerUserName() {
        return owner;
    }

    @Override
    public Query getQuery() {
        return new JqlQuery(jql);
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public Long getFavouriteCount() {
        return favouriteCount;
    }

    @Override
    public String toString() {
        return name;
    }
}

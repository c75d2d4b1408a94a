// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

public class SharedEntitySearchParametersBuilder {

    private SharedEntitySearchContext entitySearchContext;
    private String name;
    private String description;
    private Boolean favourite;
    private SharedEntityColumn sortColumn;
    private boolean ascendingSort;
    private String userName;
    /**
     * The share type and text search mode are untyped Object here, while Jira's builder takes a
     * ShareTypeSearchParameter and a TextSearchMode.
     */
    private Object shareTypeParameter;
    private Object textSearchMode;

    public SharedEntitySearchParametersBuilder setEntitySearchContext(SharedEntitySearchContext entitySearchContext) {
        this.entitySearchContext = entitySearchContext;
        return this;
    }

    public SharedEntitySearchParametersBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public SharedEntitySearchParametersBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public SharedEntitySearchParametersBuilder setFavourite(Boolean favourite) {
        this.favourite = favourite;
        return this;
    }

    public SharedEntitySearchParametersBuilder setSortColumn(SharedEntityColumn sortColumn, boolean ascendingSort) {
        this.sortColumn = sortColumn;
        this.ascendingSort = ascendingSort;
        return this;
    }

    public SharedEntitySearchParametersBuilder setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public SharedEntitySearchParametersBuilder setShareTypeParameter(Object shareTypeParameter) {
        this.shareTypeParameter = shareTypeParameter;
        return this;
    }

    public SharedEntitySearchParametersBuilder setTextSearchMode(Object textSearchMode) {
        this.textSearchMode = textSearchMode;
        return this;
    }

    public SharedEntitySearchParameters toSearchParameters() {
        return new Built(entitySearchContext, name, description, favourite, sortColumn, ascendingSort, userName,
                shareTypeParameter, textSearchMode);
    }

    private static final class Built implements SharedEntitySearchParameters {

        private final SharedEntitySearchContext entitySearchContext;
        private final String name;
        private final String description;
        private final Boolean favourite;
        private final SharedEntityColumn sortColumn;
        private final boolean ascendingSort;
        private final String userName;
        private final Object shareTypeParameter;
        private final Object textSearchMode;

        private Built(SharedEntitySearchContext entitySearchContext, String name, String description,
                Boolean favourite, SharedEntityColumn sortColumn, boolean ascendingSort, String userName,
                Object shareTypeParameter, Object textSearchMode) {
            this.entitySearchContext = entitySearchContext;
            this.name = name;
            this.description = description;
            this.favourite = favourite;
            this.sortColumn = sortColumn;
            this.ascendingSort = ascendingSort;
            this.userName = userName;
            this.shareTypeParameter = shareTypeParameter;
            this.textSearchMode = textSearchMode;
        }

        @Override
        public SharedEntitySearchContext getEntitySearchContext() {
            return entitySearchContext;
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
        public Boolean getFavourite() {
            return favourite;
        }

        @Override
        public SharedEntityColumn getSortColumn() {
            return sortColumn;
        }

        @Override
        public boolean isAscendingSort() {
            return ascendingSort;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public Object getShareTypeParameter() {
            return shareTypeParameter;
        }

        @Override
        public Object getTextSearchMode() {
            return textSearchMode;
        }
    }
}

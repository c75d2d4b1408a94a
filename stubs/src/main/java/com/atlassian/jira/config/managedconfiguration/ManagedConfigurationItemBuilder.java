// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config.managedconfiguration;

public class ManagedConfigurationItemBuilder {

    private final String itemId;
    private boolean managed;
    private ConfigurationItemAccessLevel configurationItemAccessLevel;

    private ManagedConfigurationItemBuilder(ManagedConfigurationItem item) {
        this.itemId = item.getItemId();
        this.managed = item.isManaged();
        this.configurationItemAccessLevel = item.getConfigurationItemAccessLevel();
    }

    public static ManagedConfigurationItemBuilder builder(ManagedConfigurationItem item) {
        return new ManagedConfigurationItemBuilder(item);
    }

    public ManagedConfigurationItemBuilder setManaged(boolean managed) {
        this.managed = managed;
        return this;
    }

    public ManagedConfigurationItemBuilder setConfigurationItemAccessLevel(ConfigurationItemAccessLevel level) {
        this.configurationItemAccessLevel = level;
        return this;
    }

    /**
     * The built item holds only the item id, the managed flag and the access level, while the
     * host's builder also carries over the item type, the source and the description key.
     */
    public ManagedConfigurationItem build() {
        return new BuiltItem(itemId, managed, configurationItemAccessLevel);
    }

    private static final class BuiltItem implements ManagedConfigurationItem {

        private final String itemId;
        private final boolean managed;
        private final ConfigurationItemAccessLevel configurationItemAccessLevel;

        private BuiltItem(String itemId, boolean managed, ConfigurationItemAccessLevel configurationItemAccessLevel) {
            this.itemId = itemId;
            this.managed = managed;
            this.configurationItemAccessLevel = configurationItemAccessLevel;
        }

        @Override
        public String getItemId() {
            return itemId;
        }

        @Override
        public boolean isManaged() {
            return managed;
        }

        @Override
        public ConfigurationItemAccessLevel getConfigurationItemAccessLevel() {
            return configurationItemAccessLevel;
        }
    }
}

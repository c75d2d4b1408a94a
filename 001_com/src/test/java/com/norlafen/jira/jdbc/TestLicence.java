/*
 * Answers the host's licence lookups for the 001 tests: while paid is true, each call returns a
 * new licence that is valid and has no error; otherwise it returns no licence at all.
 */
package com.norlafen.jira.jdbc;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * A paid marketplace licence, handed to the host by the tests only. A test may take it back.
 */
public class TestLicence implements PluginLicenseManager {

    /**
     * Shared by every test on the host, so a test that clears it must set it back.
     */
    static boolean paid = true;

    @Override
    public Option<PluginLicense> getLicense() {
        if (!paid) {
            return Option.none();
        }
        return Option.some(new PluginLicense() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public Option<LicenseError> getError() {
                return Option.none();
            }

            @Override
            public String getDescription() {
                return "Paid licence of the tests";
            }
        });
    }
}

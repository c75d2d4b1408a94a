/*
 * Reads one issue's custom field values through four tables and the cascade functions, so the
 * driver's branch for each field type is checked once. The first query prints each value with its
 * Java class to show the type each kind of field maps to.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Each kind of the host's custom field types gives its value as the driver's branch for that kind reads it. */
class CustomFieldValuesTest {

    @Test
    void eachKindOfFieldGivesItsValueInItsOwnForm() throws Exception {
        // A number comes back as Double, a date as Date and a date-time as Timestamp, and a field
        // the issue lacks is null.
        assertEquals("[5.0:Double, null, null], [null, 2024-03-15:Date, 2024-03-20 09:30:00.0:Timestamp]", TestHost.query(
                "SELECT STORY_POINTS, REVIEW_DATE, GO_LIVE FROM DEPRECATED.ISSUECUSTOMFIELDS WHERE ISSUEID IN (10000, 10001)").stream()
                .map(row -> row.stream().map(value -> value == null ? "null" : value + ":" + value.getClass().getSimpleName())
                        .collect(Collectors.joining(", ", "[", "]"))).collect(Collectors.joining(", ")));
        // The cascading value shows its parent and child options joined by a comma, and the user
        // field shows a display name.
        assertEquals("[[10103, 2024-03-15], [10104, 2024-03-20 09:30:00.0], [10106, Europe, Spain], [10108, Bob Brown]]", TestHost.query(
                "SELECT CUSTOMFIELDID, VALUE FROM DEPRECATED.ISSUECUSTOMFIELDVALUES WHERE ISSUEID = 10001 AND CUSTOMFIELDID IN (10103, 10104, 10106, 10108)").toString());
        // A multi-select gives one row per chosen option, and a cascade gives both its option and
        // its sub-option ids.
        assertEquals("[[10103, 2024-03-15, null, null], [10105, Web, 10310, null], [10105, Desktop, 10312, null], [10106, Europe, Spain, 10320, 10322]]",
                TestHost.query("SELECT CUSTOMFIELDID, VALUE, OPTIONID, SUBOPTIONID FROM ISSUECUSTOMFIELDVALUES WHERE ISSUEID = 10001"
                        + " AND CUSTOMFIELDID IN (10103, 10105, 10106)").toString());
        // The raw table gives a user field the user key instead of the name, and project and
        // version fields the id of the chosen object as their option id.
        assertEquals("[[10107, beta, null], [10107, ux, null], [10108, JIRAUSER10100, null], [10109, alice, null], [10109, bob, null],"
                + " [10112, developers, null], [10112, jira-software-users, null], [10113, Q, 10001], [10114, 1.0, 10200], [10114, 1.1, 10201]]",
                TestHost.query("SELECT CUSTOMFIELDID, VALUE, OPTIONID FROM AUX.ISSUECUSTOMFIELDVALUESRAW WHERE ISSUEID = 10001"
                        + " AND CUSTOMFIELDID IN (10107, 10108, 10109, 10112, 10113, 10114)").toString());
        // The first call looks up the field by name and the issue by key, the second takes the
        // field and issue ids as strings, and an issue without a value gives null.
        assertEquals("[[Europe, Spain, null]]", TestHost.query("SELECT FIRSTVALUESELECTCASCADE('Region', 'P-2'),"
                + " SECONDVALUESELECTCASCADE('10106', '10001'), FIRSTVALUESELECTCASCADE('Region', 'P-1')").toString());
    }
}

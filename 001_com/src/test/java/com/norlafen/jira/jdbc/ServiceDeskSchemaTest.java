/*
 * Queries the SERVICEDESK tables through TestHost.query and compares the printed rows with the
 * host's service desk data. A child table queried with only part of its keys is refused with a
 * FULL SCAN error.
 */
package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The service desk app's data as SERVICEDESK tables. */
class ServiceDeskSchemaTest {

    @Test
    void queuesRequestTypesAndSlas() throws Exception {
        // The COUNTER of "All open" is 1, matching its single issue 10003 in QUEUEISSUES.
        assertEquals("[[1, All open, 1], [2, Unassigned, 0]]",
                TestHost.query("SELECT ID, NAME, COUNTER FROM SERVICEDESK.QUEUES WHERE SERVICEDESKID = 1 ORDER BY ID").toString());
        assertEquals("[[1, 1, 10003]]",
                TestHost.query("SELECT * FROM SERVICEDESK.QUEUEISSUES WHERE SERVICEDESKID = 1 AND QUEUEID = 1").toString());
        assertEquals("[[1, 1], [2, 1]]",
                TestHost.query("SELECT * FROM SERVICEDESK.REQUESTTYPES WHERE SERVICEDESKID = 1 ORDER BY REQUESTTYPEID").toString());
        // a cycle that took 4h 30m against 4h, and a running one paused at 10h of 16h
        assertEquals("[[1, true, true, 4h 30m, -30m], [2, false, false, 10h, 6h]]",
                TestHost.query("SELECT SLAMETRICID, COMPLETEDCYCLE, ISBREACHED, ELAPSEDTIME, REMAININGTIME"
                        + " FROM SERVICEDESK.SLAMETRICISSUES WHERE ISSUEID = 10003 ORDER BY SLAMETRICID").toString());
    }

    @Test
    void approvalsAndOrganizationsFoundByClassName() throws Exception {
        // alice has not decided yet, so her DECISION is null.
        assertEquals("[[admin, APPROVED], [alice, null]]", TestHost.query(
                "SELECT USERNAME, DECISION FROM SERVICEDESK.APPROVALISSUEUSERS WHERE APPROVALISSUEID = 1 ORDER BY USERNAME").toString());
        assertEquals("[[alice], [bob]]",
                TestHost.query("SELECT USERNAME FROM SERVICEDESK.ORGANIZATIONUSERS WHERE ORGANIZATIONID = 1 ORDER BY USERNAME").toString());
    }

    @Test
    void queueIssuesNeedTheQueueAndTheServiceDesk() {
        // QUEUEID alone is refused, while the query above that also gives SERVICEDESKID is
        // answered.
        TestHost.assertRefused("FULL SCAN", "SELECT * FROM SERVICEDESK.QUEUEISSUES WHERE QUEUEID = 1");
    }
}

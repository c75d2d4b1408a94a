// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.request.participant;

public interface RequestParticipantService {

    RequestParticipantQuery.Builder newQueryBuilder();
}

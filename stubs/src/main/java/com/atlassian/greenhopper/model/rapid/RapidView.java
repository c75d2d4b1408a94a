// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.model.rapid;

public interface RapidView {

    Long getId();

    String getName();

    Enum<?> getType();

    Long getSavedFilterId();

    boolean isSprintSupportEnabled();

    boolean showDaysInColumn();

    Enum<?> getCardColorStrategy();

    Enum<?> getSwimlaneStrategy();
}

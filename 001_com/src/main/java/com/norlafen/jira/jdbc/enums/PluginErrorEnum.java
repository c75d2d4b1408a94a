/*
 * Lists the known plugin errors, each with a numeric ident, a cause category, a message naming the
 * cause and a description of which database schema is skipped as a result. The constants fall into
 * three groups, for Service Desk, Software and Core. Each product group has its own constants for
 * a missing installation, a missing licence and an unsupported version. The Service Desk and
 * Software groups also have constants for a version that cannot be determined and for an unknown
 * failure. As written, no two constants share an ident.
 */
package com.norlafen.jira.jdbc.enums;

/**
 * Enum representing known errors to be registered into the plugin.
 */
public enum PluginErrorEnum {
    
    /**
     * The Service Desk constants all report the same consequence, skipping the SERVICEDESK schema,
     * and differ only in cause.
     */
    SERVICE_DESK_INSTALLED(1000L, PluginErrorTypeEnum.INSTALATION, "Service Desk Application not found. (3.2.0 or above)",
            "Skipping SERVICEDESK schema."),
    SERVICE_DESK_LICENSED(10001L, PluginErrorTypeEnum.LICENSE, "Valid license for Service Desk required.",
            "Skipping SERVICEDESK schema."),
    SERVICE_DESK_VERSION(10002L, PluginErrorTypeEnum.VERSION, "Service Desk Application 3.2.0 or above required.", 
            "Skipping SERVICEDESK schema."),
    SERVICE_DESK_OTHER(10003L, PluginErrorTypeEnum.OTHER, "Unknown error. Check the log files.", 
            "Skipping SERVICEDESK schema."),
    SERVICE_DESK_VERSION_NOT_FOUND(10004L, PluginErrorTypeEnum.VERSION, "Service Desk version could not be determined.",
            "Skipping SERVICEDESK schema."),
    /**
     * A missing or unusable Software application causes both the SOFTWARE and the AGILE schemas to
     * be skipped.
     */
    SOFTWARE_INSTALLED(2000L, PluginErrorTypeEnum.INSTALATION, "Software Application not found. (7.2.1 or above)", 
            "Skipping SOFTWARE and AGILE schemas."),
    SOFTWARE_LICENSED(20001L, PluginErrorTypeEnum.LICENSE, "Valid license for JIRA Software required.", 
            "Skipping SOFTWARE and AGILE schemas."),
    SOFTWARE_VERSION(2002L, PluginErrorTypeEnum.VERSION, "JIRA 7.2.1 or above required", 
            "Skipping SOFTWARE and AGILE schemas."),
    SOFTWARE_OTHER(2003L, PluginErrorTypeEnum.OTHER, "Unknown error. Check the log files.", 
            "Skipping SOFTWARE and AGILE schemas."),
    /**
     * Uses the VERSION type, like SOFTWARE_VERSION, so callers grouping by type cannot tell an old
     * version from an undetectable one.
     */
    SOFTWARE_VERSION_NOT_FOUND(20004L, PluginErrorTypeEnum.VERSION, "JIRA Software version could not be determined.", 
            "Skipping SOFTWARE and AGILE schemas."),
    /**
     * CORE_LICENSED is the only Core error, and its message already includes the consequence that
     * the description repeats.
     */
    CORE_LICENSED(3000L, PluginErrorTypeEnum.LICENSE, "Skipping CORE schema creation: Valid license for JIRA Core required.", 
            "Skipping CORE schema.");
    
    /**
     * Numeric code of the error; boxed Long, set once by the constructor.
     */
    private Long ident;
    
    /**
     * Cause category, used to group errors independently of product.
     */
    private PluginErrorTypeEnum type;
    
    /**
     * Text stating the cause of the error.
     */
    private String msg;
    
    /**
     * Text stating what the plugin skips because of the error.
     */
    private String description;

    PluginErrorEnum(Long ident, PluginErrorTypeEnum type, String msg, String description) {
        this.ident = ident;
        this.type = type;
        this.msg = msg;
        this.description = description;
    }

    public Long getIdent() {
        return ident;
    }

    public PluginErrorTypeEnum getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public String getDescription() {
        return description;
    }

}

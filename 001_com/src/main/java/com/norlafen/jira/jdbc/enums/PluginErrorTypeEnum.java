/*
 * Classifies plugin errors by cause: installation, licence, version or other.
 */
package com.norlafen.jira.jdbc.enums;

public enum PluginErrorTypeEnum {
    
    INSTALATION,
    LICENSE,
    VERSION,
    OTHER;
    
}

// Stand-in for the host (not the real API): only what the plug-ins call.
package org.ofbiz.core.entity;

public interface GenericValue {
}

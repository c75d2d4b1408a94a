// Stand-in for the host (not the real API): only what the plug-ins call.
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StringLength {

    int UNLIMITED = -1;

    int value();
}

// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.query.operand;

import java.util.List;

public interface FunctionOperand {

    List<String> getArgs();
}

// Stand-in for IBM's XACML engine: the four XACML decisions.
package com.ibm.sec.authz.xacml.provider;

public final class Decision {
    public static final Decision PERMIT = new Decision("Permit");
    public static final Decision DENY = new Decision("Deny");
    public static final Decision INDETERMINATE = new Decision("Indeterminate");
    public static final Decision NOT_APPLICABLE = new Decision("NotApplicable");

    private final String _result;

    private Decision(String result) {
        _result = result;
    }

    /** "Permit", "Deny", "Indeterminate" or "NotApplicable". */
    public String getResult() {
        return _result;
    }

    public String toString() {
        return _result;
    }

    /** The decision written as text, or null. */
    static Decision fromString(String text) {
        for (Decision d : new Decision[] { PERMIT, DENY, INDETERMINATE, NOT_APPLICABLE }) {
            if (d._result.equals(text)) {
                return d;
            }
        }
        return null;
    }
}

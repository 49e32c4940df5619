// Stand-in for IBM's XACML engine: a XACML status code with an optional minor code.
package com.ibm.sec.authz.xacml.provider;

public class StatusCode {
    public static final String OK = "urn:oasis:names:tc:xacml:1.0:status:ok";
    public static final String MISSING_ATTRIBUTE = "urn:oasis:names:tc:xacml:1.0:status:missing-attribute";
    public static final String PROCESSING_ERROR = "urn:oasis:names:tc:xacml:1.0:status:processing-error";

    private final String _value;
    private StatusCode _minor;

    private StatusCode(String value) {
        _value = value;
    }

    public static StatusCode createStatusCode(String value) {
        return new StatusCode(value);
    }

    public String getValue() {
        return _value;
    }

    public StatusCode getMinorStatusCode() {
        return _minor;
    }

    void setMinorStatusCode(StatusCode minor) {
        _minor = minor;
    }

    public String toString() {
        return _minor == null ? _value : _value + "/" + _minor;
    }
}

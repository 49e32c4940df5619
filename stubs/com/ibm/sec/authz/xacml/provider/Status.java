// Stand-in for IBM's XACML engine: the status of a result (code and message).
package com.ibm.sec.authz.xacml.provider;

public class Status {
    private final StatusCode _code;
    private String _message;

    public Status(StatusCode code) {
        _code = code;
    }

    public StatusCode getStatusCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public String toString() {
        return _message == null ? _code.toString() : _code + " (" + _message + ")";
    }
}

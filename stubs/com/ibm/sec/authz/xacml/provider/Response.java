// Stand-in for IBM's XACML engine: a XACML response, a list of results.
package com.ibm.sec.authz.xacml.provider;

import java.util.ArrayList;
import java.util.List;

public class Response {
    private final List<Result> _results = new ArrayList<>();

    public List<Result> getResults() {
        return _results;
    }

    public String toString() {
        return "Response" + _results;
    }
}

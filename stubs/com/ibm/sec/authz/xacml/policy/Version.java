// Stand-in for IBM's XACML engine: the version of a stored policy.
package com.ibm.sec.authz.xacml.policy;

public class Version {
    private final String _version;

    public Version(String version) {
        _version = version;
    }

    public String toString() {
        return _version;
    }
}

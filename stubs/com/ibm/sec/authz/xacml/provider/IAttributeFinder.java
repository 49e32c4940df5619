// Stand-in for IBM's XACML engine: a policy information point that supplies attributes missing from a request.
package com.ibm.sec.authz.xacml.provider;

import java.util.List;

public interface IAttributeFinder {
    boolean hasSubjectAttributes(String attributeId, String dataType, String issuer, String subjectCategory);

    boolean hasResourceAttributes(String attributeId, String dataType, String issuer);

    boolean hasActionAttributes(String attributeId, String dataType, String issuer);

    boolean hasEnvironmentAttributes(String attributeId, String dataType, String issuer);

    List<Attribute> getSubjectAttributes(RequestContext context, String attributeId, String dataType, String issuer,
        String subjectCategory);

    List<Attribute> getResourceAttributes(RequestContext context, String attributeId, String dataType, String issuer);

    List<Attribute> getActionAttributes(RequestContext context, String attributeId, String dataType, String issuer);

    List<Attribute> getEnvironmentAttributes(RequestContext context, String attributeId, String dataType, String issuer);
}

// Stand-in for IBM's XACML engine: what functions, finders and external services see of a running evaluation.
package com.ibm.sec.authz.xacml.provider;

import com.ibm.sec.authz.xacml.policy.AttributeValue;
import com.ibm.sec.authz.xacml.policy.Obligation;
import java.util.List;

public interface RequestContext {
    /** The request's attributes, else those of the registered attribute finders; a null category means access-subject. */
    List<Attribute> getSubjectAttributes(String subjectCategory, String attributeId, String dataType, String issuer);

    List<Attribute> getResourceAttributes(String attributeId, String dataType, String issuer);

    List<Attribute> getActionAttributes(String attributeId, String dataType, String issuer);

    List<Attribute> getEnvironmentAttributes(String attributeId, String dataType, String issuer);

    /** The values of the CombinerParameters named "name:param" of the policies being evaluated. */
    List<AttributeValue> getCombinerParameters(String name, String param);

    Request getRequest();

    /** Adds an obligation to the result when its FulfillOn matches the decision. */
    void addObligation(Obligation obligation);
}

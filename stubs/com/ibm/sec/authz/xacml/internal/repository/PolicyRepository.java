// Stand-in for IBM's XACML engine: a repository of policies and policy sets.
package com.ibm.sec.authz.xacml.internal.repository;

import com.ibm.sec.authz.xacml.config.InvalidIdentifierException;
import com.ibm.sec.authz.xacml.internal.io.XACMLCreationException;
import com.ibm.sec.authz.xacml.policy.Policy;
import com.ibm.sec.authz.xacml.policy.PolicySet;
import com.ibm.sec.authz.xacml.policy.Version;
import java.util.Set;

public interface PolicyRepository {
    /** A party interested in changes of the repository (the stand-in defines no notification). */
    interface PolicyUpdateListener {
    }

    void beginTransaction(boolean readOnly);

    void endTransaction(boolean discardChanges);

    boolean containsPolicy(String identifier);

    boolean containsPolicySet(String identifier);

    Policy getPolicy(String identifier) throws InvalidIdentifierException;

    Set<String> getPolicyIds();

    PolicySet getPolicySet(String identifier) throws InvalidIdentifierException;

    Set<String> getPolicySetIds();

    Version getPolicySetVersion(String identifier) throws InvalidIdentifierException;

    Version getPolicyVersion(String identifier) throws InvalidIdentifierException;

    void refresh();

    void removePolicy(String identifier) throws InvalidIdentifierException;

    void removePolicySet(String identifier) throws InvalidIdentifierException;

    void storePolicy(Policy policy) throws XACMLCreationException;

    void storePolicySet(PolicySet policySet) throws XACMLCreationException;

    void registerListener(PolicyUpdateListener listener);

    void unregisterListener(PolicyUpdateListener listener);
}

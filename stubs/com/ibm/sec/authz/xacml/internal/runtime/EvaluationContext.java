// Stand-in for IBM's XACML engine: the state of one evaluation (request, finders, policies being evaluated, added obligations).
package com.ibm.sec.authz.xacml.internal.runtime;

import com.ibm.sec.authz.xacml.policy.AbstractPolicy;
import com.ibm.sec.authz.xacml.policy.AttributeDesignator.Section;
import com.ibm.sec.authz.xacml.policy.AttributeValue;
import com.ibm.sec.authz.xacml.policy.Obligation;
import com.ibm.sec.authz.xacml.policy.Outcome;
import com.ibm.sec.authz.xacml.policy.PolicySet;
import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.IAttributeFinder;
import com.ibm.sec.authz.xacml.provider.IExternalAuthorizationServiceManager;
import com.ibm.sec.authz.xacml.provider.Request;
import com.ibm.sec.authz.xacml.provider.RequestContext;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EvaluationContext implements RequestContext {
    private final Request _request;
    private final LocalXACMLProvider _provider;
    private final LocalXACMLProvider.Policies _policies;
    /** The policies and policy sets being evaluated, innermost first. */
    private final Deque<AbstractPolicy> _stack = new ArrayDeque<>();
    private final List<Obligation> _added = new ArrayList<>();
    private final Map<String, List<Attribute>> _found = new HashMap<>();
    private final Set<String> _finding = new HashSet<>();
    private final List<Attribute> _finderSupplied = new ArrayList<>();

    EvaluationContext(Request request, LocalXACMLProvider provider, LocalXACMLProvider.Policies policies) {
        _request = request;
        _provider = provider;
        _policies = policies;
    }

    public List<Attribute> getSubjectAttributes(String category, String attributeId, String dataType, String issuer) {
        String cat = category == null ? Request.ACCESS_SUBJECT : category;
        List<Attribute> ret = _request.getSubjectAttributes(cat, attributeId, dataType, issuer);
        return ret.isEmpty() ? find(Section.Subject, cat, attributeId, dataType, issuer) : ret;
    }

    public List<Attribute> getResourceAttributes(String attributeId, String dataType, String issuer) {
        List<Attribute> ret = _request.getResourceAttributes(attributeId, dataType, issuer);
        return ret.isEmpty() ? find(Section.Resource, null, attributeId, dataType, issuer) : ret;
    }

    public List<Attribute> getActionAttributes(String attributeId, String dataType, String issuer) {
        List<Attribute> ret = _request.getActionAttributes(attributeId, dataType, issuer);
        return ret.isEmpty() ? find(Section.Action, null, attributeId, dataType, issuer) : ret;
    }

    public List<Attribute> getEnvironmentAttributes(String attributeId, String dataType, String issuer) {
        List<Attribute> ret = _request.getEnvironmentAttributes(attributeId, dataType, issuer);
        return ret.isEmpty() ? find(Section.Environment, null, attributeId, dataType, issuer) : ret;
    }

    /** Asks every finder that has the attribute; results are kept for the rest of the evaluation. */
    private List<Attribute> find(Section section, String category, String id, String dataType, String issuer) {
        String key = section + "|" + category + "|" + id + "|" + dataType + "|" + issuer;
        List<Attribute> ret = _found.get(key);
        if (ret == null && _finding.add(key)) { // a finder asking for what it is finding gets nothing
            try {
                ret = new ArrayList<>();
                for (IAttributeFinder f : _provider.getFactory().getFinders()) {
                    List<Attribute> got = null;
                    switch (section) {
                    case Subject:
                        if (f.hasSubjectAttributes(id, dataType, issuer, category)) {
                            got = f.getSubjectAttributes(this, id, dataType, issuer, category);
                        }
                        break;
                    case Resource:
                        if (f.hasResourceAttributes(id, dataType, issuer)) {
                            got = f.getResourceAttributes(this, id, dataType, issuer);
                        }
                        break;
                    case Action:
                        if (f.hasActionAttributes(id, dataType, issuer)) {
                            got = f.getActionAttributes(this, id, dataType, issuer);
                        }
                        break;
                    default:
                        if (f.hasEnvironmentAttributes(id, dataType, issuer)) {
                            got = f.getEnvironmentAttributes(this, id, dataType, issuer);
                        }
                    }
                    if (got != null) {
                        ret.addAll(got);
                    }
                }
                _found.put(key, ret);
                _finderSupplied.addAll(ret);
            } finally {
                _finding.remove(key);
            }
        }
        return ret == null ? new ArrayList<>() : new ArrayList<>(ret);
    }

    public List<AttributeValue> getCombinerParameters(String name, String param) {
        List<AttributeValue> ret = new ArrayList<>();
        for (AbstractPolicy p : _stack) {
            ret.addAll(p.getCombinerParameters(name + ":" + param));
        }
        return ret;
    }

    public Request getRequest() {
        return _request;
    }

    public void addObligation(Obligation obligation) {
        _added.add(obligation);
    }

    List<Obligation> getAddedObligations() {
        return _added;
    }

    List<Attribute> getFinderSuppliedAttributes() {
        return _finderSupplied;
    }

    public void push(AbstractPolicy policy) {
        _stack.push(policy);
    }

    public void pop() {
        _stack.pop();
    }

    /** Evaluates a PolicyIdReference / PolicySetIdReference: an external service, else a document of the store. */
    public Outcome evaluateReference(String reference, boolean policySet) throws XACMLProcessingException {
        IExternalAuthorizationServiceManager eas = _provider.getFactory().getExternalServiceManager();
        if (eas != null && eas.isExternalService(reference)) {
            Decision d = eas.getExternalService(reference).evaluate(this);
            if (d == null || d == Decision.INDETERMINATE) {
                throw new XACMLProcessingException("The external service " + reference + " returned " + d);
            }
            return Outcome.of(d);
        }
        String error = _policies.errors.get(reference);
        if (error != null) {
            throw new XACMLProcessingException(error);
        }
        AbstractPolicy p = _policies.byId.get(reference);
        if (p == null || policySet != (p instanceof PolicySet)) {
            throw new XACMLProcessingException("No " + (policySet ? "PolicySet" : "Policy") + " " + reference);
        }
        if (_stack.contains(p)) {
            throw new XACMLProcessingException("Circular reference to " + reference);
        }
        return p.evaluate(this);
    }
}

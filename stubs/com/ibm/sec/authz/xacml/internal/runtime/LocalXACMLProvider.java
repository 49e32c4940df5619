// Stand-in for IBM's XACML engine: evaluates requests and entitlements against the policies of one context's XML store.
package com.ibm.sec.authz.xacml.internal.runtime;

import com.ibm.sec.authz.internal.storage.IXMLStore;
import com.ibm.sec.authz.xacml.config.XACMLSyntaxException;
import com.ibm.sec.authz.xacml.internal.io.XACMLPolicyParser;
import com.ibm.sec.authz.xacml.policy.AbstractPolicy;
import com.ibm.sec.authz.xacml.policy.AttributeAssignment;
import com.ibm.sec.authz.xacml.policy.AttributeDesignator;
import com.ibm.sec.authz.xacml.policy.AttributeValue;
import com.ibm.sec.authz.xacml.policy.Evaluable;
import com.ibm.sec.authz.xacml.policy.Match;
import com.ibm.sec.authz.xacml.policy.Obligation;
import com.ibm.sec.authz.xacml.policy.Outcome;
import com.ibm.sec.authz.xacml.policy.PolicyReference;
import com.ibm.sec.authz.xacml.policy.Rule;
import com.ibm.sec.authz.xacml.policy.Target;
import com.ibm.sec.authz.xacml.policy.XACMLObligation;
import com.ibm.sec.authz.xacml.provider.Attribute;
import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.Entitlement;
import com.ibm.sec.authz.xacml.provider.EntitlementRequest;
import com.ibm.sec.authz.xacml.provider.EntitlementResponse;
import com.ibm.sec.authz.xacml.provider.IXACMLEntitlementsProvider;
import com.ibm.sec.authz.xacml.provider.IXACMLProvider;
import com.ibm.sec.authz.xacml.provider.Request;
import com.ibm.sec.authz.xacml.provider.Resource;
import com.ibm.sec.authz.xacml.provider.Response;
import com.ibm.sec.authz.xacml.provider.Result;
import com.ibm.sec.authz.xacml.provider.Status;
import com.ibm.sec.authz.xacml.provider.StatusCode;
import com.ibm.sec.authz.xacml.provider.XACMLProcessingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Element;

class LocalXACMLProvider implements IXACMLProvider, IXACMLEntitlementsProvider {
    private static final Logger _logger = Logger.getLogger(LocalXACMLProvider.class.getName());
    static final String STORE_CLASS = "com.ibm.sec.authz.internal.storage.XMLStoreFactory.providerClass";
    static final String ENABLE_AUDIT = "com.ibm.sec.authz.xacml.runtime.EnableAudit";
    static final String AUDIT_RULE = "urn:ibm:xacml:2.0:obligation:audit:Rule";
    static final String AUDIT_FINDER = "urn:ibm:xacml:2.0:obligation:audit:Finder";
    static final String RESOURCE_ID = "urn:oasis:names:tc:xacml:1.0:resource:resource-id";
    static final String ACTION_ID = "urn:oasis:names:tc:xacml:1.0:action:action-id";

    /** The parsed documents of the store. */
    static final class Policies {
        final List<Evaluable> topLevel = new ArrayList<>();
        final Map<String, AbstractPolicy> byId = new HashMap<>();
        /** Identifier -> syntax error of the documents that could not be parsed. */
        final Map<String, String> errors = new HashMap<>();
    }

    private final LocalXACMLProviderFactory _factory;
    private final String _context;
    private IXMLStore _store;
    private volatile Policies _policies;

    LocalXACMLProvider(LocalXACMLProviderFactory factory, String context) {
        _factory = factory;
        _context = context;
    }

    LocalXACMLProviderFactory getFactory() {
        return _factory;
    }

    void clear() {
        _policies = null;
    }

    private synchronized Policies policies() {
        if (_policies == null) {
            _policies = load();
        }
        return _policies;
    }

    private Policies load() {
        Properties props = _factory.getProperties();
        if (_store == null) {
            String cls = props.getProperty(STORE_CLASS);
            if (cls == null) {
                throw new IllegalStateException("The property " + STORE_CLASS + " names no XML store");
            }
            try {
                _store = (IXMLStore) Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot create the XML store " + cls + ": " + e, e);
            }
            _store.initialize(_context, props);
        } else {
            _store.refresh();
        }
        Policies ret = new Policies();
        XACMLPolicyParser parser = new XACMLPolicyParser(props);
        _store.beginTransaction(true);
        try {
            Set<String> ids = new TreeSet<>();
            for (Object o : _store.getIdentifiers()) {
                ids.add((String) o);
            }
            for (String id : ids) {
                Element doc = _store.getDocument(id);
                if (doc == null) {
                    continue;
                }
                try {
                    AbstractPolicy p = "PolicySet".equals(Dom.localName(doc)) ? parser.parsePolicySet(doc) : parser.parsePolicy(doc);
                    ret.topLevel.add(p);
                    ret.byId.put(p.getIdentifier(), p);
                    ret.byId.putIfAbsent(id, p);
                } catch (XACMLSyntaxException e) {
                    String msg = "The policy document " + id + " of context " + _context + " is invalid: " + e.getMessage();
                    _logger.log(Level.SEVERE, msg, e);
                    ret.errors.put(id, msg);
                    ret.topLevel.add(ctx -> Outcome.error(new XACMLProcessingException(msg)));
                }
            }
        } finally {
            _store.endTransaction(false);
        }
        _logger.fine("Loaded " + ret.topLevel.size() + " policy documents of context " + _context);
        return ret;
    }

    /** The top-level documents combined with deny-overrides. */
    public Response evaluateRequest(Request request) {
        Outcome o;
        EvaluationContext ctx = null;
        try {
            Policies ps = policies();
            ctx = new EvaluationContext(request, this, ps);
            o = AbstractPolicy.combine(AbstractPolicy.DENY_OVERRIDES, ps.topLevel, ctx);
        } catch (RuntimeException e) {
            _logger.log(Level.SEVERE, "Cannot evaluate the request in context " + _context, e);
            o = Outcome.error(e);
        }
        Status ok = new Status(StatusCode.createStatusCode(StatusCode.OK));
        Result result = new Result(o.decision, o.status != null ? o.status : ok);
        boolean permit = o.decision == Decision.PERMIT;
        if (ctx != null && (permit || o.decision == Decision.DENY)) {
            result.getObligations().addAll(o.obligations);
            for (Obligation ob : ctx.getAddedObligations()) {
                if (ob.getFulfillOn() == permit) {
                    result.getObligations().add(ob);
                }
            }
            if (Boolean.parseBoolean(_factory.getProperties().getProperty(ENABLE_AUDIT))) {
                if (o.ruleId != null) {
                    XACMLObligation rule = new XACMLObligation(AUDIT_RULE, permit);
                    rule.addAttributeAssignment(new AttributeAssignment(AUDIT_RULE + ":RuleId", DataTypes.STRING, o.ruleId));
                    result.getObligations().add(rule);
                }
                for (Attribute a : ctx.getFinderSuppliedAttributes()) {
                    XACMLObligation finder = new XACMLObligation(AUDIT_FINDER, permit);
                    finder.addAttributeAssignment(new AttributeAssignment(a.getAttributeId(), a.getDataType(), a.getValue()));
                    result.getObligations().add(finder);
                }
            }
        }
        List<Attribute> rid = request.getResourceAttributes(RESOURCE_ID, null, null);
        if (!rid.isEmpty()) {
            result.setResourceId(String.valueOf(rid.get(0).getValue()));
        }
        Response response = new Response();
        response.getResults().add(result);
        return response;
    }

    /** Every resource-id / action-id pair named in the policy targets whose decision is the desired one. */
    public EntitlementResponse getEntitlements(EntitlementRequest request) {
        Decision desired = request.getDesiredDecision() != null ? request.getDesiredDecision() : Decision.PERMIT;
        Request base = request.getRequest();
        List<Entitlement> found = new ArrayList<>();
        Status status = new Status(StatusCode.createStatusCode(StatusCode.OK));
        try {
            Policies ps = policies();
            Map<String, AttributeValue> resources = new LinkedHashMap<>();
            Map<String, AttributeValue> actions = new LinkedHashMap<>();
            collect(ps.topLevel, ps, resources, actions, new HashSet<>());
            for (AttributeValue r : resources.values()) {
                for (AttributeValue a : actions.values()) {
                    Request q = new Request();
                    q.getSubjects().addAll(base.getSubjects());
                    q.getEnvironmentAttributes().addAll(base.getEnvironmentAttributes());
                    Resource res = new Resource();
                    res.getAttributes().add(new Attribute(RESOURCE_ID, r.getDataType(), r.getValue()));
                    q.getResources().add(res);
                    q.getActionAttributes().add(new Attribute(ACTION_ID, a.getDataType(), a.getValue()));
                    Result result = evaluateRequest(q).getResults().get(0);
                    if (result.getDecision() == desired) {
                        found.add(new Entitlement(r.toString(), a.toString(), result.getObligations()));
                    }
                }
            }
        } catch (RuntimeException e) {
            _logger.log(Level.SEVERE, "Cannot compute the entitlements in context " + _context, e);
            status = Outcome.error(e).status;
        }
        EntitlementResponse response = new EntitlementResponse(status);
        response.getEntitlements().addAll(found);
        return response;
    }

    private static void collect(List<? extends Evaluable> nodes, Policies ps, Map<String, AttributeValue> resources,
        Map<String, AttributeValue> actions, Set<Object> seen) {
        for (Evaluable n : nodes) {
            if (n instanceof PolicyReference) {
                n = ps.byId.get(((PolicyReference) n).getReference());
            }
            if (n == null || !seen.add(n)) {
                continue;
            }
            Target t = n instanceof AbstractPolicy ? ((AbstractPolicy) n).getTarget()
                : n instanceof Rule ? ((Rule) n).getTarget() : Target.EMPTY;
            for (Match m : t.getMatches()) {
                AttributeDesignator d = m.getDesignator();
                String key = m.getValue().getDataType() + " " + m.getValue();
                if (d.getSection() == AttributeDesignator.Section.Resource && RESOURCE_ID.equals(d.getAttributeId())) {
                    resources.putIfAbsent(key, m.getValue());
                } else if (d.getSection() == AttributeDesignator.Section.Action && ACTION_ID.equals(d.getAttributeId())) {
                    actions.putIfAbsent(key, m.getValue());
                }
            }
            if (n instanceof AbstractPolicy) {
                collect(((AbstractPolicy) n).getChildren(), ps, resources, actions, seen);
            }
        }
    }
}

// Stand-in for IBM's XACML engine: parses XACML 2.0 Policy and PolicySet elements into policy objects.
package com.ibm.sec.authz.xacml.internal.io;

import com.ibm.sec.authz.xacml.config.XACMLPolicyFactory;
import com.ibm.sec.authz.xacml.config.XACMLSyntaxException;
import com.ibm.sec.authz.xacml.internal.runtime.DataTypes;
import com.ibm.sec.authz.xacml.internal.runtime.Dom;
import com.ibm.sec.authz.xacml.policy.AbstractPolicy;
import com.ibm.sec.authz.xacml.policy.Apply;
import com.ibm.sec.authz.xacml.policy.AttributeDesignator;
import com.ibm.sec.authz.xacml.policy.AttributeValue;
import com.ibm.sec.authz.xacml.policy.Evaluable;
import com.ibm.sec.authz.xacml.policy.IExpression;
import com.ibm.sec.authz.xacml.policy.Match;
import com.ibm.sec.authz.xacml.policy.Obligation;
import com.ibm.sec.authz.xacml.policy.Policy;
import com.ibm.sec.authz.xacml.policy.PolicyReference;
import com.ibm.sec.authz.xacml.policy.PolicySet;
import com.ibm.sec.authz.xacml.policy.Rule;
import com.ibm.sec.authz.xacml.policy.StandardApply;
import com.ibm.sec.authz.xacml.policy.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.w3c.dom.Element;

public class XACMLPolicyParser {
    private final String _home;

    /** Custom functions are those registered with XACMLPolicyFactory for the property commonauthz.home. */
    public XACMLPolicyParser(Properties props) {
        _home = props == null ? null : props.getProperty("commonauthz.home");
    }

    public Policy parsePolicy(Element e) throws XACMLSyntaxException {
        try {
            expect(e, "Policy");
            String id = Dom.required(e, "PolicyId");
            String alg = algorithm(Dom.required(e, "RuleCombiningAlgId"));
            Target target = Target.EMPTY;
            List<Evaluable> rules = new ArrayList<>();
            List<Obligation> obligations = new ArrayList<>();
            Map<String, List<AttributeValue>> params = new HashMap<>();
            for (Element c : Dom.children(e)) {
                switch (Dom.localName(c)) {
                case "Description":
                case "PolicyDefaults":
                    break;
                case "Target":
                    target = target(c);
                    break;
                case "Rule":
                    rules.add(rule(c));
                    break;
                case "Obligations":
                    obligations.addAll(Dom.parseObligations(c));
                    break;
                case "CombinerParameters":
                case "RuleCombinerParameters":
                    parameters(c, params);
                    break;
                default:
                    throw new XACMLSyntaxException("Unsupported element <" + Dom.localName(c) + "> in Policy " + id);
                }
            }
            return new Policy(id, e, target, alg, rules, obligations, params);
        } catch (IllegalArgumentException ex) {
            throw new XACMLSyntaxException(ex.getMessage(), ex);
        }
    }

    public PolicySet parsePolicySet(Element e) throws XACMLSyntaxException {
        try {
            expect(e, "PolicySet");
            String id = Dom.required(e, "PolicySetId");
            String alg = algorithm(Dom.required(e, "PolicyCombiningAlgId"));
            Target target = Target.EMPTY;
            List<Evaluable> children = new ArrayList<>();
            List<Obligation> obligations = new ArrayList<>();
            Map<String, List<AttributeValue>> params = new HashMap<>();
            for (Element c : Dom.children(e)) {
                switch (Dom.localName(c)) {
                case "Description":
                case "PolicySetDefaults":
                    break;
                case "Target":
                    target = target(c);
                    break;
                case "Policy":
                    children.add(parsePolicy(c));
                    break;
                case "PolicySet":
                    children.add(parsePolicySet(c));
                    break;
                case "PolicyIdReference":
                case "PolicySetIdReference":
                    children.add(new PolicyReference(Dom.text(c).trim(), Dom.localName(c).startsWith("PolicySet")));
                    break;
                case "Obligations":
                    obligations.addAll(Dom.parseObligations(c));
                    break;
                case "CombinerParameters":
                case "PolicyCombinerParameters":
                case "PolicySetCombinerParameters":
                    parameters(c, params);
                    break;
                default:
                    throw new XACMLSyntaxException("Unsupported element <" + Dom.localName(c) + "> in PolicySet " + id);
                }
            }
            return new PolicySet(id, e, target, alg, children, obligations, params);
        } catch (IllegalArgumentException ex) {
            throw new XACMLSyntaxException(ex.getMessage(), ex);
        }
    }

    private static void expect(Element e, String name) throws XACMLSyntaxException {
        if (!name.equals(Dom.localName(e))) {
            throw new XACMLSyntaxException("Expected a " + name + ", not <" + e.getNodeName() + ">");
        }
    }

    /** The combining algorithm of a rule- or policy-combining-algorithm URI. */
    private static String algorithm(String uri) throws XACMLSyntaxException {
        String name = uri.substring(uri.lastIndexOf(':') + 1).replace("ordered-", "");
        if (uri.contains("combining-algorithm:") && (name.equals(AbstractPolicy.DENY_OVERRIDES)
            || name.equals(AbstractPolicy.PERMIT_OVERRIDES) || name.equals(AbstractPolicy.FIRST_APPLICABLE))) {
            return name;
        }
        throw new XACMLSyntaxException("Unsupported combining algorithm " + uri);
    }

    private Rule rule(Element e) throws XACMLSyntaxException {
        String id = Dom.required(e, "RuleId");
        String effect = Dom.required(e, "Effect");
        if (!effect.equals("Permit") && !effect.equals("Deny")) {
            throw new XACMLSyntaxException("The Effect of rule " + id + " is '" + effect + "'");
        }
        Target target = Target.EMPTY;
        IExpression condition = null;
        for (Element c : Dom.children(e)) {
            switch (Dom.localName(c)) {
            case "Description":
                break;
            case "Target":
                target = target(c);
                break;
            case "Condition":
                List<Element> exprs = Dom.children(c);
                if (exprs.size() != 1) {
                    throw new XACMLSyntaxException("The Condition of rule " + id + " must hold one expression");
                }
                condition = expression(exprs.get(0));
                break;
            default:
                throw new XACMLSyntaxException("Unsupported element <" + Dom.localName(c) + "> in Rule " + id);
            }
        }
        return new Rule(id, effect.equals("Permit"), target, condition);
    }

    /** Target / Subjects / Subject / SubjectMatch (and the same for Resources, Actions, Environments). */
    private Target target(Element e) throws XACMLSyntaxException {
        List<List<List<Match>>> sections = new ArrayList<>();
        for (Element section : Dom.children(e)) {
            List<List<Match>> alternatives = new ArrayList<>();
            for (Element alt : Dom.children(section)) {
                List<Match> matches = new ArrayList<>();
                for (Element m : Dom.children(alt)) {
                    matches.add(match(m));
                }
                alternatives.add(matches);
            }
            sections.add(alternatives);
        }
        return new Target(sections);
    }

    private Match match(Element e) throws XACMLSyntaxException {
        String fid = Dom.required(e, "MatchId");
        if (!StandardApply.isKnown(fid)) {
            throw new XACMLSyntaxException("Unsupported MatchId " + fid);
        }
        AttributeValue value = null;
        AttributeDesignator designator = null;
        for (Element c : Dom.children(e)) {
            IExpression x = expression(c);
            if (x instanceof AttributeValue) {
                value = (AttributeValue) x;
            } else if (x instanceof AttributeDesignator) {
                designator = (AttributeDesignator) x;
            }
        }
        if (value == null || designator == null) {
            throw new XACMLSyntaxException("<" + Dom.localName(e) + "> needs an AttributeValue and an attribute designator");
        }
        return new Match(new StandardApply(fid), value, designator);
    }

    private IExpression expression(Element e) throws XACMLSyntaxException {
        String name = Dom.localName(e);
        switch (name) {
        case "Apply":
            String fid = Dom.required(e, "FunctionId");
            Apply apply = newApply(fid);
            for (Element c : Dom.children(e)) {
                if (!"Description".equals(Dom.localName(c))) {
                    apply.addArgument(expression(c));
                }
            }
            if (!apply.validateArguments()) {
                throw new XACMLSyntaxException("Invalid arguments for the function " + fid);
            }
            return apply;
        case "AttributeValue":
            String dataType = Dom.required(e, "DataType");
            Object v = DataTypes.parse(dataType, Dom.text(e));
            if (v == null) {
                throw new XACMLSyntaxException("Unsupported DataType " + dataType);
            }
            return new AttributeValue(dataType, v);
        case "SubjectAttributeDesignator":
        case "ResourceAttributeDesignator":
        case "ActionAttributeDesignator":
        case "EnvironmentAttributeDesignator":
            String must = Dom.attr(e, "MustBePresent");
            return new AttributeDesignator(AttributeDesignator.Section.valueOf(name.substring(0, name.indexOf("Attribute"))),
                Dom.required(e, "AttributeId"), Dom.required(e, "DataType"), Dom.attr(e, "Issuer"),
                Dom.attr(e, "SubjectCategory"), "true".equals(must) || "1".equals(must));
        default:
            throw new XACMLSyntaxException("Unsupported expression <" + name + ">");
        }
    }

    /** A registered custom function class for this home, else a built-in function. */
    private Apply newApply(String functionId) throws XACMLSyntaxException {
        Class<?> cls = XACMLPolicyFactory.getClassForFunctionId(_home, functionId);
        if (cls != null) {
            try {
                return (Apply) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new XACMLSyntaxException("Cannot create " + cls.getName() + " for the function " + functionId, e);
            }
        }
        if (!StandardApply.isKnown(functionId)) {
            throw new XACMLSyntaxException("Unknown function " + functionId);
        }
        return new StandardApply(functionId);
    }

    private static void parameters(Element e, Map<String, List<AttributeValue>> params) {
        for (Element p : Dom.children(e, "CombinerParameter")) {
            List<AttributeValue> values = params.computeIfAbsent(Dom.required(p, "ParameterName"), k -> new ArrayList<>());
            for (Element v : Dom.children(p, "AttributeValue")) {
                String dataType = Dom.required(v, "DataType");
                values.add(new AttributeValue(dataType, Dom.value(dataType, Dom.text(v))));
            }
        }
    }
}

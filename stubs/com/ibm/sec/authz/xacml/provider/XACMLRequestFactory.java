// Stand-in for IBM's XACML engine: reads and writes the XML of requests, responses and entitlements; builds attributes.
package com.ibm.sec.authz.xacml.provider;

import com.ibm.sec.authz.xacml.internal.runtime.DataTypes;
import com.ibm.sec.authz.xacml.internal.runtime.Dom;
import java.util.List;
import java.util.Properties;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XACMLRequestFactory {
    public static final String CONTEXT_NS = Dom.CONTEXT_NS;
    public static final String ENTITLEMENTS_NS = "http://security.tivoli.ibm.com/policy/entitlements";

    private XACMLRequestFactory() {
    }

    public static XACMLRequestFactory newInstance(Properties props) {
        return new XACMLRequestFactory();
    }

    /** An empty request. */
    public Request createRequest() {
        return new Request();
    }

    /** Parses a XACML 2.0 context Request (plain DOM, so SAAJ elements do too). */
    public Request createRequest(Element e) throws XACMLProcessingException {
        check(e, CONTEXT_NS, "Request");
        Request r = new Request();
        try {
            for (Element c : Dom.children(e)) {
                switch (Dom.localName(c)) {
                case "Subject":
                    String cat = Dom.attr(c, "SubjectCategory");
                    Subject s = new Subject(cat != null ? cat : Request.ACCESS_SUBJECT);
                    attributes(c, s.getAttributes());
                    r.addSubject(s);
                    break;
                case "Resource":
                    Resource res = new Resource();
                    Element content = Dom.child(c, "ResourceContent");
                    if (content != null) {
                        res.setResourceContents(Dom.children(content).toArray(new Node[0]));
                    }
                    attributes(c, res.getAttributes());
                    r.getResources().add(res);
                    break;
                case "Action":
                    attributes(c, r.getActionAttributes());
                    break;
                case "Environment":
                    attributes(c, r.getEnvironmentAttributes());
                    break;
                default:
                    throw new XACMLProcessingException("Unexpected element <" + c.getNodeName() + "> in a Request");
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new XACMLProcessingException("Invalid XACML request: " + ex.getMessage(), ex);
        }
        return r;
    }

    private static void check(Element e, String ns, String name) throws XACMLProcessingException {
        if (e == null || !name.equals(Dom.localName(e)) || !ns.equals(e.getNamespaceURI())) {
            throw new XACMLProcessingException("Expected {" + ns + "}" + name + ", not "
                + (e == null ? null : "{" + e.getNamespaceURI() + "}" + Dom.localName(e)));
        }
    }

    /** One Attribute per AttributeValue, typed by the DataType. */
    private static void attributes(Element parent, List<Attribute> to) {
        for (Element a : Dom.children(parent, "Attribute")) {
            String id = Dom.required(a, "AttributeId");
            String dataType = Dom.required(a, "DataType");
            String issuer = Dom.attr(a, "Issuer");
            for (Element v : Dom.children(a, "AttributeValue")) {
                Attribute attr = new Attribute(id, dataType, Dom.value(dataType, Dom.text(v)));
                attr.setIssuer(issuer);
                to.add(attr);
            }
        }
    }

    /** Parses an EntitlementRequest (DesiredDecision attribute, default Permit) holding a XACML Request. */
    public EntitlementRequest createEntitlementRequest(Element e) throws XACMLProcessingException {
        check(e, ENTITLEMENTS_NS, "EntitlementRequest");
        String desired = Dom.attr(e, "DesiredDecision");
        Decision d = desired == null ? Decision.PERMIT : Decision.fromString(desired);
        if (d == null) {
            throw new XACMLProcessingException("Unknown DesiredDecision " + desired);
        }
        Element request = Dom.child(e, "Request");
        if (request == null) {
            throw new XACMLProcessingException("The EntitlementRequest holds no Request");
        }
        return new EntitlementRequest(createRequest(request), d);
    }

    /** A provider attribute whose DataType comes from the Java type of the value. */
    public Attribute createAttribute(String attributeId, Object value) throws XACMLProcessingException {
        String dataType = DataTypes.typeOf(value);
        if (dataType == null) {
            throw new XACMLProcessingException("No XACML data type for the value " + value + " of " + attributeId
                + (value == null ? "" : " (" + value.getClass().getName() + ")"));
        }
        return new Attribute(attributeId, dataType, value);
    }

    public Element serializeRequest(Request request) throws XACMLProcessingException {
        return writeRequest(Dom.newDocument(), request);
    }

    private static Element writeRequest(Node parent, Request request) {
        Element root = Dom.add(parent, CONTEXT_NS, "Request");
        for (Subject s : request.getSubjects()) {
            Element se = Dom.add(root, CONTEXT_NS, "Subject");
            se.setAttribute("SubjectCategory", s.getSubjectCategory());
            writeAttributes(se, s.getAttributes());
        }
        for (Resource r : request.getResources()) {
            Element re = Dom.add(root, CONTEXT_NS, "Resource");
            if (r.getResourceContents().length > 0) {
                Element content = Dom.add(re, CONTEXT_NS, "ResourceContent");
                for (Node n : r.getResourceContents()) {
                    content.appendChild(root.getOwnerDocument().importNode(n, true));
                }
            }
            writeAttributes(re, r.getAttributes());
        }
        writeAttributes(Dom.add(root, CONTEXT_NS, "Action"), request.getActionAttributes());
        writeAttributes(Dom.add(root, CONTEXT_NS, "Environment"), request.getEnvironmentAttributes());
        return root;
    }

    private static void writeAttributes(Element parent, List<Attribute> attributes) {
        for (Attribute a : attributes) {
            Element ae = Dom.add(parent, CONTEXT_NS, "Attribute");
            ae.setAttribute("AttributeId", a.getAttributeId());
            String dataType = a.getDataType() != null ? a.getDataType() : DataTypes.typeOf(a.getValue());
            ae.setAttribute("DataType", dataType != null ? dataType : DataTypes.STRING);
            if (a.getIssuer() != null) {
                ae.setAttribute("Issuer", a.getIssuer());
            }
            Dom.addText(ae, CONTEXT_NS, "AttributeValue", String.valueOf(a.getValue()));
        }
    }

    /** Response/Result/Decision, Status, Obligations in the context namespace, without prefixes. */
    public Element serializeResponse(Response response) throws XACMLProcessingException {
        Element root = Dom.add(Dom.newDocument(), CONTEXT_NS, "Response");
        for (Result r : response.getResults()) {
            Element re = Dom.add(root, CONTEXT_NS, "Result");
            if (r.getResourceId() != null) {
                re.setAttribute("ResourceId", r.getResourceId());
            }
            Dom.addText(re, CONTEXT_NS, "Decision", r.getDecision().getResult());
            writeStatus(re, r.getStatus());
            Dom.writeObligations(re, CONTEXT_NS, r.getObligations());
        }
        return root;
    }

    private static void writeStatus(Element parent, Status status) {
        Element se = Dom.add(parent, CONTEXT_NS, "Status");
        Element parentCode = se;
        for (StatusCode c = status.getStatusCode(); c != null; c = c.getMinorStatusCode()) {
            parentCode = Dom.add(parentCode, CONTEXT_NS, "StatusCode");
            parentCode.setAttribute("Value", c.getValue());
        }
        if (status.getMessage() != null) {
            Dom.addText(se, CONTEXT_NS, "StatusMessage", status.getMessage());
        }
    }

    /** Parses what serializeResponse writes. */
    public Response createResponse(Element e) throws XACMLProcessingException {
        check(e, CONTEXT_NS, "Response");
        Response response = new Response();
        try {
            for (Element re : Dom.children(e, "Result")) {
                Element de = Dom.child(re, "Decision");
                Decision d = de == null ? null : Decision.fromString(Dom.text(de).trim());
                if (d == null) {
                    throw new XACMLProcessingException("A Result has no valid Decision");
                }
                Result r = new Result(d, readStatus(Dom.child(re, "Status")));
                r.setResourceId(Dom.attr(re, "ResourceId"));
                Element obls = Dom.child(re, "Obligations");
                if (obls != null) {
                    r.getObligations().addAll(Dom.parseObligations(obls));
                }
                response.getResults().add(r);
            }
        } catch (IllegalArgumentException ex) {
            throw new XACMLProcessingException("Invalid XACML response: " + ex.getMessage(), ex);
        }
        return response;
    }

    /** The status of a Status element; ok when there is none. */
    private static Status readStatus(Element se) {
        Element ce = se == null ? null : Dom.child(se, "StatusCode");
        if (ce == null) {
            return new Status(StatusCode.createStatusCode(StatusCode.OK));
        }
        StatusCode code = StatusCode.createStatusCode(Dom.required(ce, "Value"));
        Status status = new Status(code);
        for (Element minor = Dom.child(ce, "StatusCode"); minor != null; minor = Dom.child(minor, "StatusCode")) {
            StatusCode m = StatusCode.createStatusCode(Dom.required(minor, "Value"));
            code.setMinorStatusCode(m);
            code = m;
        }
        Element message = Dom.child(se, "StatusMessage");
        if (message != null) {
            status.setMessage(Dom.text(message));
        }
        return status;
    }

    public Element serializeEntitlementRequest(EntitlementRequest request) throws XACMLProcessingException {
        Element root = Dom.add(Dom.newDocument(), ENTITLEMENTS_NS, "EntitlementRequest");
        Decision d = request.getDesiredDecision() != null ? request.getDesiredDecision() : Decision.PERMIT;
        root.setAttribute("DesiredDecision", d.getResult());
        writeRequest(root, request.getRequest());
        return root;
    }

    /** EntitlementResponse with a context-namespace Status and one Entitlement (ResourceId, ActionId, Obligations) per pair. */
    public Element serializeEntitlementResponse(EntitlementResponse response) throws XACMLProcessingException {
        Element root = Dom.add(Dom.newDocument(), ENTITLEMENTS_NS, "EntitlementResponse");
        writeStatus(root, response.getStatus());
        for (Entitlement en : response.getEntitlements()) {
            Element ee = Dom.add(root, ENTITLEMENTS_NS, "Entitlement");
            ee.setAttribute("ResourceId", en.getResourceId());
            ee.setAttribute("ActionId", en.getActionId());
            Dom.writeObligations(ee, CONTEXT_NS, en.getObligations());
        }
        return root;
    }

    /** Parses what serializeEntitlementResponse writes. */
    public EntitlementResponse createEntitlementResponse(Element e) throws XACMLProcessingException {
        check(e, ENTITLEMENTS_NS, "EntitlementResponse");
        try {
            EntitlementResponse response = new EntitlementResponse(readStatus(Dom.child(e, "Status")));
            for (Element ee : Dom.children(e, "Entitlement")) {
                Element obls = Dom.child(ee, "Obligations");
                response.getEntitlements().add(new Entitlement(Dom.required(ee, "ResourceId"), Dom.required(ee, "ActionId"),
                    obls == null ? List.of() : Dom.parseObligations(obls)));
            }
            return response;
        } catch (IllegalArgumentException ex) {
            throw new XACMLProcessingException("Invalid entitlement response: " + ex.getMessage(), ex);
        }
    }
}

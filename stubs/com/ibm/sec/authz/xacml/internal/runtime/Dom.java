// Stand-in for IBM's XACML engine: plain DOM helpers (also for SAAJ elements) and the XML of obligations.
package com.ibm.sec.authz.xacml.internal.runtime;

import com.ibm.sec.authz.xacml.policy.AttributeAssignment;
import com.ibm.sec.authz.xacml.policy.Obligation;
import com.ibm.sec.authz.xacml.policy.XACMLObligation;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Dom {
    public static final String CONTEXT_NS = "urn:oasis:names:tc:xacml:2.0:context:schema:os";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private Dom() {
    }

    public static String localName(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            name = name.substring(name.indexOf(':') + 1);
        }
        return name;
    }

    /** The element children. */
    public static List<Element> children(Element e) {
        List<Element> ret = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    /** The element children with this local name. */
    public static List<Element> children(Element e, String localName) {
        List<Element> ret = new ArrayList<>();
        for (Element c : children(e)) {
            if (localName.equals(localName(c))) {
                ret.add(c);
            }
        }
        return ret;
    }

    /** The first element child with this local name, or null. */
    public static Element child(Element e, String localName) {
        List<Element> l = children(e, localName);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The text (and CDATA) children, concatenated. */
    public static String text(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /** The attribute, or null when absent. */
    public static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** @throws IllegalArgumentException when the attribute is absent */
    public static String required(Element e, String name) {
        String v = attr(e, name);
        if (v == null) {
            throw new IllegalArgumentException("<" + localName(e) + "> has no " + name + " attribute");
        }
        return v;
    }

    /** The typed value of a text; the text itself for an unknown data type. */
    public static Object value(String dataType, String text) {
        Object v = DataTypes.parse(dataType, text);
        return v == null ? text : v;
    }

    public static Document newDocument() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates an unprefixed element and appends it to the parent (a Document or Element). */
    public static Element add(Node parent, String ns, String name) {
        Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element e = d.createElementNS(ns, name);
        if (!ns.equals(parent.getNamespaceURI())) {
            e.setAttributeNS(XMLNS_NS, "xmlns", ns);
        }
        parent.appendChild(e);
        return e;
    }

    public static Element addText(Node parent, String ns, String name, String text) {
        Element e = add(parent, ns, name);
        e.appendChild(e.getOwnerDocument().createTextNode(text));
        return e;
    }

    /** Obligation children of an Obligations element. @throws IllegalArgumentException when malformed */
    public static List<Obligation> parseObligations(Element obligations) {
        List<Obligation> ret = new ArrayList<>();
        for (Element o : children(obligations, "Obligation")) {
            String fulfillOn = required(o, "FulfillOn");
            if (!fulfillOn.equals("Permit") && !fulfillOn.equals("Deny")) {
                throw new IllegalArgumentException("FulfillOn is '" + fulfillOn + "', not Permit or Deny");
            }
            XACMLObligation ob = new XACMLObligation(required(o, "ObligationId"), fulfillOn.equals("Permit"));
            for (Element a : children(o, "AttributeAssignment")) {
                String dataType = required(a, "DataType");
                ob.addAttributeAssignment(new AttributeAssignment(required(a, "AttributeId"), dataType,
                    value(dataType, text(a))));
            }
            ret.add(ob);
        }
        return ret;
    }

    /** Appends an Obligations element (in the namespace ns) when there are obligations. */
    public static void writeObligations(Element parent, String ns, List<Obligation> obligations) {
        if (obligations.isEmpty()) {
            return;
        }
        Element obls = add(parent, ns, "Obligations");
        for (Obligation ob : obligations) {
            Element o = add(obls, ns, "Obligation");
            o.setAttribute("ObligationId", ob.getObligationId());
            o.setAttribute("FulfillOn", ob.getFulfillOn() ? "Permit" : "Deny");
            for (AttributeAssignment a : ob.getAttributeAssignments()) {
                Element ae = addText(o, ns, "AttributeAssignment", String.valueOf(a.getValue()));
                ae.setAttribute("AttributeId", a.getAttributeID());
                String dataType = a.getDataType() != null ? a.getDataType() : DataTypes.typeOf(a.getValue());
                ae.setAttribute("DataType", dataType != null ? dataType : DataTypes.STRING);
            }
        }
    }
}

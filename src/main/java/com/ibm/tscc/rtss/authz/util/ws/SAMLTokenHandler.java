/*
 * Converts between SAML 2.0 XACML authorization decision queries and XACML request and response
 * elements. extractRequest checks that the incoming element is such a query at version 2.0 and
 * returns the XACML Request nested in it. buildResponse wraps an XACML response in a SAML protocol
 * Response that echoes the query's ID and carries an issuer, a status mapped from the XACML status
 * code, and an assertion holding the decision statement. Every element built is created in one
 * Document owned by the instance, which the XACML response is moved into, so all calls on an
 * instance share that document.
 */
package com.ibm.tscc.rtss.authz.util.ws;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.i18n.msgs.SecurityCommonMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SAMLTokenHandler implements ITokenHandler {

	public static final String SAMLTokenHandler_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";

	public static final String SAMLTokenHandler_java_copyright = "Licensed Materials - Property of IBM\n"
			+ "5724-S24\n"
			+ "(C) Copyright IBM Corporation 2008. All Rights Reserved.\n"
			+ "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	public static final Logger _logger = Logger.getLogger(SAMLTokenHandler.class.getName());

	/**
	 * Namespace under which TokenHandlerFactory registers a handler of this class.
	 */
	public static final String XACML_SAML_PROTO_NS = "urn:oasis:xacml:2.0:saml:protocol:schema:os";
	/**
	 * Namespace of the Response and Status elements built here; TokenHandlerFactory also registers
	 * a handler under it.
	 */
	public static final String SAML_PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
	
	private static final String SAML_ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	
	/**
	 * Used both to read xsi:type on incoming elements and to write it on the decision statement.
	 */
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	
	private static final String RESPONSE_ELEMENT = "Response";
	private static final String STATUS_ELEMENT = "Status";
	private static final String ISSUER_ELEMENT = "Issuer";

	/**
	 * An incoming element is accepted if its local name is this value, or if it is RequestAbstract
	 * with an xsi:type containing this value.
	 */
	private static final String QUERY_ELEMENT = "XACMLAuthzDecisionQuery";
	private static final String REQUEST_ABSTRACT_ELEMENT = "RequestAbstract";
	private static final String DECISION_ELEMENT = "XACMLAuthzDecisionStatementType";

	private static final ComponentInfo AUTHZ_COMPONENT_INFO = new ComponentInfo(
			"Authz", "AuthzServices", "CommonAuthz");
	
	/**
	 * Default issuer name, replaced in the constructor when the preference authz.saml.issuer has a
	 * value.
	 */
	private String _issuer = "ibmXacmlPDP";
	
	/**
	 * Owner document of every element this handler creates, shared by all calls on the instance.
	 */
	private final Document _doc;

	/**
	 * Set in the constructor and used only to format IssueInstant values.
	 */
	private DatatypeFactory _dtFactory = null;

	public SAMLTokenHandler() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);

			DocumentBuilder db = dbf.newDocumentBuilder();
			this._doc = db.newDocument();
			this._dtFactory = DatatypeFactory.newInstance();
			
			IPreferencesRuntimeService prefService = (IPreferencesRuntimeService)SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");
			
			// The issuer is read from the preferences service for the authz component; a null
			// value keeps the default.
			String issuer = (String)prefService.getPropertiesValue(AUTHZ_COMPONENT_INFO, "authz.saml.issuer");
			if (issuer != null) {
				_issuer = issuer;
			}
		} catch (DatatypeConfigurationException origEx) {
			_logger.logp(Level.SEVERE, this.getClass().getName(),
					"SAMLTokenHandler()", origEx.getMessage());
			String msg = MsgUtil.getString(SecurityCommonMessages.class
					.getName(), "FAULT_DETECTED");
			_logger.logp(Level.SEVERE, this.getClass().getName(),
					"SAMLTokenHandler()", msg, origEx);
			throw new RuntimeException(msg, origEx);
		} catch (ParserConfigurationException e) {
			_logger.logp(Level.SEVERE, this.getClass().getName(),
					"SAMLTokenHandler()", e.getMessage());
			String msg = MsgUtil.getString(SecurityCommonMessages.class
					.getName(), "FAULT_DETECTED");
			_logger.logp(Level.SEVERE, this.getClass().getName(),
					"SAMLTokenHandler()", msg, e);
			throw new RuntimeException(msg, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tscc.rtss.authz.util.ws.ITokenHandler#buildResponse(org.w3c.dom.Element,
	 *      org.w3c.dom.Element)
	 */
	public Element buildResponse(Element xacmlResponse, Element incomingElement) {
		// The request's ID becomes InResponseTo; under DOM rules a missing ID attribute yields an
		// empty string.
		String id = extractIDFromRequest(incomingElement);
		Element retVal = createBaseSAMLResponse(id);

		// This Issuer has no prefix and sits in the assertion namespace, unlike the saml:Issuer
		// inside the assertion.
		Element issuer = _doc.createElementNS(SAML_ASSERTION_NS, ISSUER_ELEMENT);
		issuer.appendChild(_doc.createTextNode(_issuer));

		retVal.appendChild(issuer);

		String statusText = getSAMLStatusFromXACML(xacmlResponse);

		Element status = createSAMLStatus(statusText);
		retVal.appendChild(status);

		Element assertion = createSAMLAssertion(_issuer);
		
		// When ReturnContext is true, extractRequest is called, which also checks the element type
		// and version and may throw IllegalArgumentException; when it is false, this path makes no
		// such check.
		boolean returnRequest = returnRequestInResponse(incomingElement);
		
		assertion.appendChild(createDecisionStatement(xacmlResponse, returnRequest? extractRequest(incomingElement):null));
		
		retVal.appendChild(assertion);
		return retVal;
	}

	private Element createDecisionStatement(Element response, Element request) {
		Element retVal = _doc.createElementNS(SAML_ASSERTION_NS, "saml:Statement");
		
		// The xacml-saml prefix used in the xsi:type value is declared here as a plain attribute
		// so a reader can resolve that QName.
		retVal.setAttribute("xmlns:xacml-saml", "urn:oasis:xacml:2.0:saml:assertion:schema:os");
		retVal.setAttributeNS(XSI_NS, "xsi:type", "xacml-saml:XACMLAuthzDecisionStatementType");
		// adoptNode moves the caller's response element into _doc and detaches it from its former
		// parent, while the request is copied with importNode and stays in the incoming message.
		retVal.appendChild(_doc.adoptNode(response));
		if(request != null) {
			retVal.appendChild(_doc.importNode(request, true));
		}
		
		return retVal;
	}
	/**
	 * Creates the SAML assertion element carrying the given issuer.
	 */
	private Element createSAMLAssertion(String issuer) {
		Element retVal = _doc.createElementNS(SAML_ASSERTION_NS, "saml:Assertion");
		// The ID_ prefix keeps the value a valid XML ID even when the UUID starts with a digit.
		retVal.setAttribute("ID", new StringBuilder("ID_").append(UUID.randomUUID().toString()).toString());
		retVal.setAttribute("Version", "2.0");
		retVal.setAttribute("IssueInstant", createIssueInstant());

		Element issuerElem = _doc.createElementNS(SAML_ASSERTION_NS,
				"saml:Issuer");
		issuerElem.appendChild(_doc.createTextNode(issuer));
		retVal.appendChild(issuerElem);

		return retVal;
	}

	private Element createSAMLStatus(String statusCodeValue) {
		Element status = _doc.createElementNS(SAML_PROTOCOL_NS,
				"samlp:Status");
		Element statusCode = _doc.createElementNS(SAML_PROTOCOL_NS,
				"samlp:StatusCode");
		statusCode.setAttribute("Value", statusCodeValue);
		status.appendChild(statusCode);

		return status;
	}

	private String getSAMLStatusFromXACML(Element xacmlResponse) {
		String status = null;
		// getElementsByTagName matches the qualified tag name, so only StatusCode elements written
		// without a prefix are found.
		NodeList nl = xacmlResponse.getElementsByTagName("StatusCode");
		// getAttribute returns an empty string rather than null for a missing Value, so the first
		// StatusCode found decides the result.
		for (int i = 0; i < nl.getLength() && status == null; i++) {
			Element thisNode = (Element) nl.item(i);
			status = thisNode.getAttribute("Value");

		}
		// Success also covers no StatusCode, an ok code, or any other code. For example, a
		// missing-attribute code maps to Requester, and a processing-error code maps to Responder.
		String retVal = "urn:oasis:names:tc:SAML:2.0:status:Success";
		if ("urn:oasis:names:tc:xacml:1.0:status:missing-attribute"
				.equals(status)) {
			retVal = "urn:oasis:names:tc:SAML:2.0:status:Requester";
			
		} else if ("urn:oasis:names:tc:xacml:1.0:status:processing-error"
				.equals(status)
				|| "urn:oasis:names:tc:xacml:1.0:status:syntax-error"
						.equals(status)) {
			retVal = "urn:oasis:names:tc:SAML:2.0:status:Responder";
		}

		return retVal;
	}

	private String createIssueInstant() {
		// Current time in the default time zone, rendered as an xsd:dateTime string with its
		// offset.
		GregorianCalendar now = new GregorianCalendar();
		XMLGregorianCalendar xml = _dtFactory.newXMLGregorianCalendar(now);

		String time = xml.toXMLFormat();

		return time;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tscc.rtss.authz.util.ws.ITokenHandler#extractRequest(org.w3c.dom.Element)
	 */
	public Element extractRequest(Element incomingElement) {
		Element retVal = null;

		String elemName = incomingElement.getLocalName();
		// getAttributeNS gives an empty string when xsi:type is absent, so the contains check then
		// simply fails.
		String xsiType = incomingElement.getAttributeNS(XSI_NS, "type");
		
		
		if (QUERY_ELEMENT.equals(elemName) || (REQUEST_ABSTRACT_ELEMENT.equals(elemName) && xsiType.contains(QUERY_ELEMENT))) {
			// Version must be exactly 2.0; any other value, or a missing attribute, is rejected.
			if(! isCorrectVersion(incomingElement)) {
				String msg = MsgUtil.getString(SecurityAuthzMessages.class
						.getName(), "WRONG_SAML_VERSION",
						new Object[] {"SAML 2.0"});
				IllegalArgumentException e = new IllegalArgumentException(msg);
				_logger.logp(Level.SEVERE, this.getClass().getName(),
						"extractRequest()", msg);
				
				_logger.logp(Level.FINER, this.getClass().getName(), 
						"extractRequest()", msg, e);
				
				throw e;
			}
			
			// All descendants are searched, and the first Request in the XACML 2.0 context
			// namespace in document order is returned, still attached to the incoming message; if
			// there is none, the result is null.
			NodeList nodeList = incomingElement.getElementsByTagNameNS(
					"urn:oasis:names:tc:xacml:2.0:context:schema:os", "Request");
			if (nodeList != null && nodeList.getLength() >= 1) {
				retVal = (Element) nodeList.item(0);
			}
		} else {
			// Reached for any other element name; the message names both the expected and the
			// actual local name.
			String msg = MsgUtil.getString(SecurityAuthzMessages.class
					.getName(), "WRONG_SAML_ELEMENT",
					new Object[] {QUERY_ELEMENT, incomingElement.getLocalName()});
			_logger.logp(Level.SEVERE, this.getClass().getName(),
					"extractRequest()", msg);
			IllegalArgumentException e = new IllegalArgumentException(msg);
			_logger.logp(Level.FINER, this.getClass().getName(), 
					"extractRequest()", msg, e);
			
			throw e;
		}
		return retVal;
	}

	private boolean isCorrectVersion(Element samlRequest) {
		String version = samlRequest.getAttribute("Version");
		boolean retVal = version != null && version.equals("2.0");
		return retVal;
	}
	public boolean returnRequestInResponse(Element samlRequest) {
		// Boolean.valueOf is true only for "true" in any letter case; a missing attribute reads as
		// an empty string and so gives false.
		String value = samlRequest.getAttribute("ReturnContext");
		return Boolean.valueOf(value);
	}

	/**
	 * Creates the base SAML Response element answering the given request ID.
	 */
	private Element createBaseSAMLResponse(String inResponseToId) {
		// Created without a prefix, so Response uses the SAML protocol namespace as its default
		// namespace.
		Element retVal = _doc.createElementNS(SAML_PROTOCOL_NS,
				RESPONSE_ELEMENT);
		retVal.setAttribute("ID", new StringBuilder("ID_").append(UUID.randomUUID().toString()).toString());
		retVal.setAttribute("InResponseTo", inResponseToId);
		retVal.setAttribute("Version", "2.0");
		retVal.setAttribute("IssueInstant", createIssueInstant());

		return retVal;
	}

	private String extractIDFromRequest(Element samlRequest) {
		String id = samlRequest.getAttribute("ID");

		return id;
	}

}

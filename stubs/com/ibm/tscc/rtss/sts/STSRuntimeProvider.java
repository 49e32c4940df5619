// Stand-in for the RTSS runtime: an STS configuration's provider, which validates the SAML assertion given as base reference.
package com.ibm.tscc.rtss.sts;

import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.protocols.saml.assertion.ProtocolViolationException;
import com.ibm.tscc.rtss.protocols.saml.assertion.SamlAssertion;
import com.ibm.tscc.rtss.protocols.saml.assertion.SamlConditions;
import com.ibm.tscc.rtss.spif.sts.IEndpointReference;
import com.ibm.tscc.rtss.spif.sts.IRequestSecurityToken;
import com.ibm.tscc.rtss.spif.sts.IRequestSecurityTokenResponse;
import com.ibm.tscc.rtss.spif.sts.ISTSRequest;
import com.ibm.tscc.rtss.spif.sts.ISTSResponse;
import com.ibm.tscc.rtss.spif.sts.ISTSRuntimeProvider;
import com.ibm.tscc.rtss.spif.sts.IStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class STSRuntimeProvider implements ISTSRuntimeProvider
{
   private static final Logger _logger = Logger.getLogger(STSRuntimeProvider.class.getName());

   /** Configuration property: the request types accepted, separated by spaces or commas; absent: every type. */
   public static final String PROP_REQUEST_TYPE = "requestType";

   static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
   static final String WST_NS = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
   static final String WSP_NS = "http://schemas.xmlsoap.org/ws/2004/09/policy";
   static final String WSA_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

   private final STSService _service;
   private final String _configId;
   private final Set<String> _requestTypes; // null: every type

   STSRuntimeProvider(STSService service, String configId, Properties properties)
   {
      _service = service;
      _configId = configId;
      String types = properties.getProperty(PROP_REQUEST_TYPE, "").trim();
      _requestTypes = types.isEmpty() ? null : new HashSet<String>(Arrays.asList(types.split("[\\s,]+")));
   }

   public IRequestSecurityToken createRequestSecurityToken()
   {
      return new RequestSecurityToken();
   }

   public IEndpointReference createEndpointReference(String address, String portType, String serviceName, String portName)
   {
      return new EndpointReference(address, portType, serviceName, portName);
   }

   public ISTSRequest createSTSRequest()
   {
      List<IRequestSecurityToken> tokens = new ArrayList<IRequestSecurityToken>();
      return () -> tokens;
   }

   public ISTSResponse requestSecurityToken(ISTSRequest request) throws RTSSException
   {
      _service.countRequest();
      List<IRequestSecurityToken> tokens = request.getRequestSecurityTokenCollection();
      if (tokens.isEmpty())
      {
         throw new RTSSException("The STS request to configuration '" + _configId + "' holds no RequestSecurityToken");
      }
      Document doc;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         doc = factory.newDocumentBuilder().newDocument();
      }
      catch (ParserConfigurationException e)
      {
         throw new RTSSException(e);
      }
      Element envelope = doc.createElementNS(SOAP_NS, "soapenv:Envelope");
      doc.appendChild(envelope);
      Element collection = add(add(envelope, SOAP_NS, "soapenv:Body"), WST_NS, "wst:RequestSecurityTokenResponseCollection");
      List<IRequestSecurityTokenResponse> responses = new ArrayList<IRequestSecurityTokenResponse>();
      for (IRequestSecurityToken rst : tokens)
      {
         Element rstr = add(collection, WST_NS, "wst:RequestSecurityTokenResponse");
         text(rstr, WST_NS, "wst:RequestType", rst.getRequestType());
         if (rst.getAppliesTo() != null)
         {
            endpoint(add(rstr, WSP_NS, "wsp:AppliesTo"), rst.getAppliesTo());
         }
         if (rst.getIssuer() != null)
         {
            endpoint(add(rstr, WST_NS, "wst:Issuer"), rst.getIssuer());
         }
         String reason = validate(rst);
         Status status = new Status(reason);
         Element statusElem = add(rstr, WST_NS, "wst:Status");
         text(statusElem, WST_NS, "wst:Code", status.getCode());
         text(statusElem, WST_NS, "wst:Reason", status.getReason());
         Element token = null;
         if (status.isValid())
         {
            token = (Element) add(rstr, WST_NS, "wst:RequestedSecurityToken")
               .appendChild(doc.importNode(rst.getBaseReference(), true));
         }
         _logger.log(status.isValid() ? Level.FINE : Level.WARNING, "STS configuration {0}: {1}",
                     new Object[] {_configId, status.getReason()});
         Element requested = token;
         responses.add(new IRequestSecurityTokenResponse()
         {
            public IStatus getStatus() { return status; }
            public Element getRequestedSecurityToken() { return requested; }
         });
      }
      return new ISTSResponse()
      {
         public List<IRequestSecurityTokenResponse> getRequestSecurityTokenResponseCollection() { return responses; }
         public Element getSOAPEnvelope() { return envelope; }
      };
   }

   /** Why the request cannot be granted, or null when its base reference is a SAML assertion valid now. */
   private String validate(IRequestSecurityToken rst)
   {
      if (_requestTypes != null && !_requestTypes.contains(rst.getRequestType()))
      {
         return "The request type " + rst.getRequestType() + " is not accepted by STS configuration '"
            + _configId + "' (accepted: " + _requestTypes + ")";
      }
      if (rst.getBaseReference() == null)
      {
         return "The request has no base reference";
      }
      SamlAssertion assertion = new SamlAssertion();
      try
      {
         assertion.fromDOMElement(rst.getBaseReference());
      }
      catch (ProtocolViolationException e)
      {
         return "The base reference is not a valid SAML assertion: " + e.getMessage();
      }
      SamlConditions conditions = assertion.getConditions();
      return conditions == null ? null : conditions.checkValidity(new Date());
   }

   private static Element add(Element parent, String ns, String qname)
   {
      return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns, qname));
   }

   private static void text(Element parent, String ns, String qname, String text)
   {
      if (text != null)
      {
         add(parent, ns, qname).setTextContent(text);
      }
   }

   private static void endpoint(Element parent, IEndpointReference epr)
   {
      Element ref = add(parent, WSA_NS, "wsa:EndpointReference");
      text(ref, WSA_NS, "wsa:Address", epr.getAddress());
      text(ref, WSA_NS, "wsa:PortType", epr.getPortType());
      if (epr.getServiceName() != null)
      {
         Element service = add(ref, WSA_NS, "wsa:ServiceName");
         service.setTextContent(epr.getServiceName());
         if (epr.getPortName() != null)
         {
            service.setAttribute("PortName", epr.getPortName());
         }
      }
   }

   private static final class Status implements IStatus
   {
      private final String _reason; // null: valid

      Status(String reason) { _reason = reason; }

      public boolean isValid() { return _reason == null; }
      public String getCode() { return _reason == null ? CODE_VALID : CODE_INVALID; }
      public String getReason() { return _reason == null ? "The SAML assertion is valid" : _reason; }
   }

   private static final class EndpointReference implements IEndpointReference
   {
      private final String _address, _portType, _serviceName, _portName;

      EndpointReference(String address, String portType, String serviceName, String portName)
      {
         _address = address;
         _portType = portType;
         _serviceName = serviceName;
         _portName = portName;
      }

      public String getAddress() { return _address; }
      public String getPortType() { return _portType; }
      public String getServiceName() { return _serviceName; }
      public String getPortName() { return _portName; }
   }

   private static final class RequestSecurityToken implements IRequestSecurityToken
   {
      private String _requestType;
      private IEndpointReference _appliesTo, _issuer;
      private Element _baseReference;

      public String getRequestType() { return _requestType; }
      public void setRequestType(String requestType) { _requestType = requestType; }
      public IEndpointReference getAppliesTo() { return _appliesTo; }
      public void setAppliesTo(IEndpointReference appliesTo) { _appliesTo = appliesTo; }
      public IEndpointReference getIssuer() { return _issuer; }
      public void setIssuer(IEndpointReference issuer) { _issuer = issuer; }
      public Element getBaseReference() { return _baseReference; }
      public void setBaseReference(Element baseReference) { _baseReference = baseReference; }
   }
}

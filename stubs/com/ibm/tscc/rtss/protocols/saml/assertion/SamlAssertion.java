// Stand-in for the RTSS runtime: a SAML 1.1 or 2.0 assertion read from DOM (attribute statements and conditions).
package com.ibm.tscc.rtss.protocols.saml.assertion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SamlAssertion
{
   private static final Logger _logger = Logger.getLogger(SamlAssertion.class.getName());

   public static final String SAML11_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
   public static final String SAML20_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

   private String _version;
   private List<SamlAttributeStatement> _statements = Collections.emptyList();
   private SamlConditions _conditions;

   public SamlAssertion()
   {
   }

   /** Reads a SAML 1.1 or 2.0 Assertion element (from a namespace-aware parse); anything else is a violation. */
   public void fromDOMElement(Element element) throws ProtocolViolationException
   {
      if (element == null || !"Assertion".equals(element.getLocalName()))
      {
         throw new ProtocolViolationException("Not a SAML Assertion: " + (element == null ? null : name(element)));
      }
      String ns = element.getNamespaceURI();
      boolean saml2 = SAML20_NS.equals(ns);
      if (!saml2 && !SAML11_NS.equals(ns))
      {
         throw new ProtocolViolationException("Not a SAML 1.1 or 2.0 Assertion: " + name(element));
      }
      List<SamlAttributeStatement> statements = new ArrayList<SamlAttributeStatement>();
      SamlConditions conditions = null;
      for (Element child : children(element, ns, null))
      {
         if ("AttributeStatement".equals(child.getLocalName()))
         {
            List<SamlAttribute> attributes = new ArrayList<SamlAttribute>();
            for (Element attribute : children(child, ns, "Attribute"))
            {
               String attrName = attribute.getAttribute(saml2 ? "Name" : "AttributeName");
               if (attrName.isEmpty())
               {
                  throw new ProtocolViolationException("An Attribute without a name in " + name(element));
               }
               List<String> values = new ArrayList<String>();
               for (Element value : children(attribute, ns, "AttributeValue"))
               {
                  values.add(value.getTextContent());
               }
               attributes.add(new SamlAttribute(attrName, values));
            }
            statements.add(new SamlAttributeStatement(attributes));
         }
         else if ("Conditions".equals(child.getLocalName()))
         {
            List<Element> doNotCache = children(child, ns, saml2 ? "OneTimeUse" : "DoNotCacheCondition");
            conditions = new SamlConditions(date(child, "NotBefore"), date(child, "NotOnOrAfter"), doNotCache);
         }
      }
      _version = saml2 ? "2.0" : "1.1";
      _statements = statements;
      _conditions = conditions;
      _logger.log(Level.FINEST, "Read SAML {0} assertion with attribute statements {1}", new Object[] {_version, statements});
   }

   /** "1.1" or "2.0"; null before fromDOMElement. */
   public String getVersion() { return _version; }

   public Iterator<SamlAttributeStatement> getAttributeStatements() { return _statements.iterator(); }

   /** The Conditions, or null when the assertion has none. */
   public SamlConditions getConditions() { return _conditions; }

   /** The element children of parent in namespace ns, only those named localName when it is not null. */
   private static List<Element> children(Element parent, String ns, String localName)
   {
      List<Element> result = new ArrayList<Element>();
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      {
         if (n instanceof Element && ns.equals(n.getNamespaceURI())
             && (localName == null || localName.equals(n.getLocalName())))
         {
            result.add((Element) n);
         }
      }
      return result;
   }

   /** An xs:dateTime attribute, or null when absent; a time without zone is UTC, as SAML requires UTC. */
   private static Date date(Element element, String attribute) throws ProtocolViolationException
   {
      String text = element.getAttribute(attribute).trim();
      if (text.isEmpty())
      {
         return null;
      }
      try
      {
         return DatatypeFactory.newInstance().newXMLGregorianCalendar(text)
            .toGregorianCalendar(TimeZone.getTimeZone("UTC"), null, null).getTime();
      }
      catch (IllegalArgumentException | DatatypeConfigurationException e)
      {
         throw new ProtocolViolationException("Conditions " + attribute + " is not an xs:dateTime: " + text, e);
      }
   }

   private static String name(Element element)
   {
      return "{" + element.getNamespaceURI() + "}" + element.getLocalName();
   }

   /** A date as xs:dateTime in UTC. */
   static String format(Date date)
   {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.format(date);
   }
}

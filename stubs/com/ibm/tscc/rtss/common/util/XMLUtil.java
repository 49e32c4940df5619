// Stand-in for the RTSS runtime: XML helpers (serialize a node, parse a string).
package com.ibm.tscc.rtss.common.util;

import com.ibm.tscc.rtss.exception.RTSSRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtil
{
   /** The node serialized as XML, without an XML declaration; "null" for null. */
   public static String getString(Node node)
   {
      if (node == null)
         return "null";
      try
      {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         StringWriter writer = new StringWriter();
         transformer.transform(new DOMSource(node), new StreamResult(writer));
         return writer.toString();
      }
      catch (TransformerException e)
      {
         throw new RTSSRuntimeException("Cannot serialize node " + node.getNodeName() + ": " + e.getMessage(), e);
      }
   }

   /** Parses an XML string into a namespace-aware document. */
   public static Document parseString(String xml) throws SAXException, IOException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      try
      {
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         DocumentBuilder builder = factory.newDocumentBuilder();
         builder.setErrorHandler(new DefaultHandler()
         {
            public void error(SAXParseException e) throws SAXException { throw e; }
         });
         return builder.parse(new InputSource(new StringReader(xml)));
      }
      catch (ParserConfigurationException e)
      {
         throw new RTSSRuntimeException("No XML parser: " + e.getMessage(), e);
      }
   }
}

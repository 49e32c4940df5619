package com.ibm.tscc.rtss.host;

import com.ibm.tscc.rtss.common.util.XMLUtil;

import java.io.File;
import java.nio.file.Files;

import org.w3c.dom.Element;

/**
 * A config folder of a test's own, and the host example started on it as {@code ./rtss} does.
 */
public class HostFixture
{
   public static final String SUBJECT_ID = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";
   public static final String STRING = "http://www.w3.org/2001/XMLSchema#string";

   public final File dir;

   public HostFixture() throws Exception
   {
      dir = Files.createTempDirectory("rtss-config").toFile();
      new File(dir, "prefs").mkdirs();
      new File(dir, "storage").mkdirs();
   }

   /** Writes a file below the config folder. */
   public File write(String path, String content) throws Exception
   {
      File file = new File(dir, path);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), content.getBytes("UTF-8"));
      return file;
   }

   /** Writes the prefs item Component/SubComponent/Item from key=value lines. */
   public void prefs(String item, String... lines) throws Exception
   {
      write("prefs/" + item + ".properties", String.join("\n", lines) + "\n");
   }

   public RTSSHost start() throws Exception
   {
      return new RTSSHost(dir);
   }

   public static Element xml(String text) throws Exception
   {
      return XMLUtil.parseString(text).getDocumentElement();
   }

   public static String text(Element element)
   {
      return XMLUtil.getString(element);
   }

   /** A policy of the given rules under a deny-overrides rule combining. */
   public static String policy(String id, String body)
   {
      return "<Policy xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicyId='" + id + "'"
         + " RuleCombiningAlgId='urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:deny-overrides'><Target/>"
         + body + "</Policy>";
   }

   /** A request of a subject-id, resource-id and action-id, with more Subject and Environment attributes. */
   public static String request(String subject, String resource, String action, String subjectAttrs, String environment)
   {
      return "<Request xmlns='urn:oasis:names:tc:xacml:2.0:context:schema:os'><Subject>" + attribute(SUBJECT_ID, subject)
         + subjectAttrs + "</Subject><Resource>" + attribute("urn:oasis:names:tc:xacml:1.0:resource:resource-id", resource)
         + "</Resource><Action>" + attribute("urn:oasis:names:tc:xacml:1.0:action:action-id", action)
         + "</Action><Environment>" + environment + "</Environment></Request>";
   }

   public static String attribute(String id, String value)
   {
      return "<Attribute AttributeId='" + id + "' DataType='" + STRING + "'><AttributeValue>" + value
         + "</AttributeValue></Attribute>";
   }

   /** Evaluates the request through the runtime service and returns the serialized response. */
   public static String evaluate(RTSSHost host, String request) throws Exception
   {
      return text(host.getRuntimeService().evaluateXACML(xml(request)));
   }
}

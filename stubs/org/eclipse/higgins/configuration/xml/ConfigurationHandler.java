// Stand-in for Eclipse Higgins configuration: reads an XML configuration and sets up the IdAS registry.
package org.eclipse.higgins.configuration.xml;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.higgins.idas.registry.IdASRegistry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a configuration of nested settings, from the file <code>configurationBase/fileName</code>
 * (configure(Map)) or from a string (configure(String, Map)), and registers its IdAS contexts.
 * <p>
 * Layout: the root element, of any name in the namespace
 * <code>http://higgins.eclipse.org/Configuration</code> (conventionally <code>Configuration</code>),
 * holds <code>&lt;Setting Name=".." Type=".."&gt;</code> elements of that namespace; Type is
 * <code>string</code> (the default: the trimmed text), <code>map</code> (the child Settings by
 * Name) or <code>list</code> (the child Settings' values in order; their Names are only labels).
 * Each top-level Setting becomes an entry of getSettings(). The map setting
 * <code>IdentityAttributeService</code> may hold the list <code>ContextIds</code>, each element a map
 * registered in IdASRegistry under its <code>ContextId</code>, in the shape that
 * LDAPAttributeFinder registers:
 * <pre>
 * &lt;Configuration xmlns="http://higgins.eclipse.org/Configuration"&gt;
 *   &lt;Setting Name="IdentityAttributeService" Type="map"&gt;
 *     &lt;Setting Name="ContextIds" Type="list"&gt;
 *       &lt;Setting Name="users" Type="map"&gt;
 *         &lt;Setting Name="ContextId" Type="string"&gt;urn:example:ldap:users&lt;/Setting&gt;
 *         &lt;Setting Name="ContextTypes" Type="list"&gt;
 *           &lt;Setting Name="ContextType" Type="string"&gt;$context+ldap&lt;/Setting&gt;
 *         &lt;/Setting&gt;
 *         &lt;Setting Name="Connection" Type="map"&gt;
 *           &lt;Setting Name="AddressList" Type="list"&gt;
 *             &lt;Setting Name="Address" Type="string"&gt;ldap://127.0.0.1:389&lt;/Setting&gt;
 *           &lt;/Setting&gt;
 *           &lt;Setting Name="searchBase" Type="string"&gt;ou=people,dc=example,dc=com&lt;/Setting&gt;
 *         &lt;/Setting&gt;
 *         &lt;Setting Name="env" Type="map"&gt;   &lt;!-- optional: JNDI environment properties --&gt;
 *           &lt;Setting Name="com.sun.jndi.ldap.connect.timeout" Type="string"&gt;5000&lt;/Setting&gt;
 *         &lt;/Setting&gt;
 *       &lt;/Setting&gt;
 *     &lt;/Setting&gt;
 *   &lt;/Setting&gt;
 * &lt;/Configuration&gt;
 * </pre>
 * ContextId, ContextTypes and Connection/AddressList are required; searchBase (the base of
 * searches, default the root) and env are optional. Whatever the file holds,
 * getSettings().get("IdentityAttributeService") is IdASRegistry.getInstance(); a context id
 * configured again replaces the earlier configuration.
 */
public class ConfigurationHandler
{
   public static final String NAMESPACE = "http://higgins.eclipse.org/Configuration";
   public static final String IDENTITY_ATTRIBUTE_SERVICE = "IdentityAttributeService";

   private static final Logger _logger = Logger.getLogger(ConfigurationHandler.class.getName());

   private String _configurationBase;
   private String _fileName;
   private final Map<String, Object> _settings = new LinkedHashMap<String, Object>();

   public void setConfigurationBase(String configurationBase) { _configurationBase = configurationBase; }
   public void setFileName(String fileName) { _fileName = fileName; }

   /** Reads the file configurationBase/fileName; applicationSettings (may be null) are added first. */
   public void configure(Map<String, Object> applicationSettings) throws Exception
   {
      if (_fileName == null)
         throw new IllegalStateException("No configuration file name set");
      File file = new File(_fileName);
      if (!file.isAbsolute() && _configurationBase != null)
         file = new File(_configurationBase, _fileName);
      _logger.log(Level.FINE, "Reading IdAS configuration {0}", file);
      apply(newBuilder().parse(file), applicationSettings);
   }

   /** Reads the configuration from the XML string; applicationSettings (may be null) are added first. */
   public void configure(String xml, Map<String, Object> applicationSettings) throws Exception
   {
      if (xml == null)
         throw new IllegalArgumentException("No configuration given");
      apply(newBuilder().parse(new InputSource(new StringReader(xml))), applicationSettings);
   }

   /** The top-level settings read; IdentityAttributeService is the IdASRegistry. */
   public Map<String, Object> getSettings()
   {
      return _settings;
   }

   private void apply(Document document, Map<String, Object> applicationSettings) throws Exception
   {
      Element root = document.getDocumentElement();
      if (!NAMESPACE.equals(root.getNamespaceURI()))
         throw new IllegalArgumentException("The configuration root must be in the namespace " + NAMESPACE);
      Map<String, Object> settings = new LinkedHashMap<String, Object>();
      if (applicationSettings != null)
         settings.putAll(applicationSettings);
      settings.putAll(readMap(root, "/"));
      Object service = settings.get(IDENTITY_ATTRIBUTE_SERVICE);
      Object contextIds = service instanceof Map ? ((Map<?, ?>) service).get("ContextIds") : null;
      if (contextIds != null && !(contextIds instanceof List))
         throw new IllegalArgumentException(IDENTITY_ATTRIBUTE_SERVICE + "/ContextIds must be a list");
      IdASRegistry registry = IdASRegistry.getInstance();
      if (contextIds != null) {
         for (Object context : (List<?>) contextIds) {
            if (!(context instanceof Map))
               throw new IllegalArgumentException(IDENTITY_ATTRIBUTE_SERVICE + "/ContextIds holds a non-map " + context);
            Object contextId = ((Map<?, ?>) context).get("ContextId");
            registry.registerContextId(contextId == null ? null : contextId.toString(), (Map<?, ?>) context, null, true);
            _logger.log(Level.FINE, "Configured IdAS context {0}", contextId);
         }
      }
      settings.put(IDENTITY_ATTRIBUTE_SERVICE, registry);
      _settings.clear();
      _settings.putAll(settings);
   }

   private static Map<String, Object> readMap(Element parent, String path)
   {
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      for (Element setting : settings(parent, path)) {
         String name = setting.getAttribute("Name");
         map.put(name, read(setting, path + name));
      }
      return map;
   }

   private static Object read(Element setting, String path)
   {
      String type = setting.getAttribute("Type");
      if (type.isEmpty() || "string".equals(type))
         return setting.getTextContent().trim();
      if ("map".equals(type))
         return readMap(setting, path + "/");
      if ("list".equals(type)) {
         List<Object> list = new ArrayList<Object>();
         for (Element element : settings(setting, path))
            list.add(read(element, path + "/" + element.getAttribute("Name")));
         return list;
      }
      throw new IllegalArgumentException("Setting " + path + ": unknown Type '" + type + "'");
   }

   /** The child Setting elements; any other child element is an error. */
   private static List<Element> settings(Element parent, String path)
   {
      List<Element> settings = new ArrayList<Element>();
      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (node.getNodeType() != Node.ELEMENT_NODE)
            continue;
         if (!NAMESPACE.equals(node.getNamespaceURI()) || !"Setting".equals(node.getLocalName()))
            throw new IllegalArgumentException("Unexpected element " + node.getNodeName() + " in " + path);
         if (((Element) node).getAttribute("Name").isEmpty())
            throw new IllegalArgumentException("A Setting in " + path + " has no Name");
         settings.add((Element) node);
      }
      return settings;
   }

   private static DocumentBuilder newBuilder() throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder();
   }
}

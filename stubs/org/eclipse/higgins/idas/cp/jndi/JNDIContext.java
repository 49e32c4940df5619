// Stand-in for Eclipse Higgins IdAS: the JNDI (LDAP) context provider's context, type $context+ldap.
package org.eclipse.higgins.idas.cp.jndi;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.eclipse.higgins.idas.api.AuthenticationException;
import org.eclipse.higgins.idas.api.ContextNotOpenException;
import org.eclipse.higgins.idas.api.IAttribute;
import org.eclipse.higgins.idas.api.IAttributeValue;
import org.eclipse.higgins.idas.api.IContext;
import org.eclipse.higgins.idas.api.IEntity;
import org.eclipse.higgins.idas.api.IFilter;
import org.eclipse.higgins.idas.api.IFilterAttributeAssertion;
import org.eclipse.higgins.idas.api.ISimpleAttrValue;
import org.eclipse.higgins.idas.api.ITypedValue;
import org.eclipse.higgins.idas.api.IdASException;
import org.eclipse.higgins.idas.api.NoSuchEntityException;
import org.eclipse.higgins.idas.common.AuthNLeastPrivilegedUserMaterials;
import org.eclipse.higgins.idas.common.AuthNNamePasswordMaterials;

/**
 * An LDAP directory seen through JNDI (<code>com.sun.jndi.ldap.LdapCtxFactory</code>), configured
 * by a context id configuration of IdASRegistry: the provider URL is the Connection's AddressList
 * (tried in turn), searches run on the subtree under Connection/searchBase, and the env map is
 * passed to JNDI. Entities are directory entries, their ids the DNs; attribute ids are URIs made of
 * the LDAP attribute names; every value is a simple value (string, or base64Binary for binary
 * attributes). JNDI errors become IdASExceptions whose cause is the NamingException; after a
 * CommunicationException the context is closed and must be opened again.
 */
public class JNDIContext implements IContext
{
   private static final Logger _logger = Logger.getLogger(JNDIContext.class.getName());
   private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
   private static final Pattern ATTRIBUTE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9.;-]*");

   private final String _contextId;
   private final List<String> _addresses = new ArrayList<String>();
   private final String _searchBase;
   private final Map<String, Object> _env = new Hashtable<String, Object>();
   private DirContext _dirContext;

   public JNDIContext(Map<?, ?> configuration) throws IdASException
   {
      _contextId = String.valueOf(configuration.get("ContextId"));
      Object connection = configuration.get("Connection");
      Object addresses = connection instanceof Map ? ((Map<?, ?>) connection).get("AddressList") : null;
      if (addresses instanceof List)
         for (Object address : (List<?>) addresses)
            _addresses.add(String.valueOf(address));
      if (_addresses.isEmpty())
         throw new IdASException("Context '" + _contextId + "': Connection/AddressList is empty");
      Object searchBase = ((Map<?, ?>) connection).get("searchBase");
      _searchBase = searchBase == null ? "" : searchBase.toString();
      if (configuration.get("env") instanceof Map)
         for (Map.Entry<?, ?> e : ((Map<?, ?>) configuration.get("env")).entrySet())
            if (e.getKey() != null && e.getValue() != null)
               _env.put(e.getKey().toString(), e.getValue());
   }

   /** Binds as the name/password of AuthNNamePasswordMaterials, or anonymously for least privilege. */
   public synchronized void open(Object authentication) throws IdASException
   {
      Hashtable<String, Object> env = new Hashtable<String, Object>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
      env.putAll(_env);
      env.put(Context.PROVIDER_URL, String.join(" ", _addresses));
      env.remove(Context.SECURITY_PRINCIPAL);
      env.remove(Context.SECURITY_CREDENTIALS);
      if (authentication instanceof AuthNNamePasswordMaterials) {
         AuthNNamePasswordMaterials materials = (AuthNNamePasswordMaterials) authentication;
         if (isEmpty(materials.getUsername()) || isEmpty(materials.getPassword()))
            throw new AuthenticationException("A bind name and a non-empty password are required");
         if (env.get(Context.SECURITY_AUTHENTICATION) == null || "none".equals(env.get(Context.SECURITY_AUTHENTICATION)))
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
         env.put(Context.SECURITY_PRINCIPAL, materials.getUsername());
         env.put(Context.SECURITY_CREDENTIALS, materials.getPassword());
      } else if (authentication instanceof AuthNLeastPrivilegedUserMaterials) {
         env.put(Context.SECURITY_AUTHENTICATION, "none");
      } else {
         throw new AuthenticationException("Unsupported authentication materials: " + authentication);
      }
      close();
      try {
         _dirContext = new InitialDirContext(env);
         _logger.log(Level.FINE, "Opened IdAS context {0} on {1}", new Object[] { _contextId, _addresses });
      } catch (NamingException e) {
         throw wrap("open " + _addresses, e);
      }
   }

   public synchronized IEntity getEntity(String entityId, Iterator<URI> attrSelectionList) throws IdASException
   {
      DirContext dirContext = openContext();
      List<URI> selection = selection(attrSelectionList);
      if (entityId == null)
         throw new NoSuchEntityException("No entity id given");
      try {
         Attributes attributes = dirContext.getAttributes(new LdapName(entityId), attributeNames(selection));
         return new Entity(entityId, attributes, selection);
      } catch (InvalidNameException e) {
         throw new NoSuchEntityException("Not a DN: '" + entityId + "'", e);
      } catch (NameNotFoundException e) {
         throw new NoSuchEntityException("No entry '" + entityId + "'", e);
      } catch (NamingException e) {
         throw wrap("read '" + entityId + "'", e);
      }
   }

   public synchronized Iterator<IEntity> getEntities(IFilter filter, Iterator<URI> attrSelectionList) throws IdASException
   {
      DirContext dirContext = openContext();
      List<URI> selection = selection(attrSelectionList);
      String ldapFilter = filter == null ? "(objectClass=*)" : toLdapFilter(filter);
      _logger.log(Level.FINEST, "Searching {0} under ''{1}''", new Object[] { ldapFilter, _searchBase });
      SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0,
                                                   attributeNames(selection), false, false);
      List<IEntity> entities = new ArrayList<IEntity>();
      try {
         NamingEnumeration<SearchResult> results = dirContext.search(new LdapName(_searchBase), ldapFilter, controls);
         try {
            while (results.hasMore()) {
               SearchResult result = results.next();
               entities.add(new Entity(result.getNameInNamespace(), result.getAttributes(), selection));
            }
         } finally {
            results.close();
         }
      } catch (NamingException e) {
         throw wrap("search " + ldapFilter + " under '" + _searchBase + "'", e);
      }
      return entities.iterator();
   }

   public IFilter buildFilter()
   {
      return new Filter();
   }

   public IFilterAttributeAssertion buildAttributeAssertion()
   {
      return new Assertion();
   }

   public ISimpleAttrValue buildSimpleAttrValue(URI type, Object value) throws IdASException
   {
      if (type == null || value == null)
         throw new IdASException("A simple value needs a type and a value");
      return new SimpleValue(type, value instanceof byte[] ? value : value.toString());
   }

   /** The LDAP filter (RFC 4515) of an IdAS filter; assertion values are escaped. */
   static String toLdapFilter(IFilter filter) throws IdASException
   {
      String operator = filter.getOperator();
      if (operator != null) {
         List<IFilter> subs = filter.getFilters();
         String prefix = IFilter.OP_AND.equals(operator) ? "&" : IFilter.OP_OR.equals(operator) ? "|"
                       : IFilter.OP_NOT.equals(operator) ? "!" : null;
         if (prefix == null)
            throw new IdASException("Unsupported filter operator " + operator);
         if (subs.isEmpty() || ("!".equals(prefix) && subs.size() != 1))
            throw new IdASException("Operator " + operator + " with " + subs.size() + " sub-filters");
         StringBuilder sb = new StringBuilder("(").append(prefix);
         for (IFilter sub : subs)
            sb.append(toLdapFilter(sub));
         return sb.append(')').toString();
      }
      IFilterAttributeAssertion assertion = filter.getAssertion();
      if (assertion == null)
         return "(objectClass=*)";
      String name = attributeName(assertion.getID());
      String comparator = assertion.getComparator();
      if (IFilterAttributeAssertion.COMP_ATTR_PRESENT.equals(comparator))
         return "(" + name + "=*)";
      if (!(assertion.getAssertionValue() instanceof ISimpleAttrValue))
         throw new IdASException("The assertion on " + name + " needs a simple value");
      String value = escape(((ISimpleAttrValue) assertion.getAssertionValue()).getData());
      if (IFilterAttributeAssertion.COMP_ATTR_EQ.equals(comparator))
         return "(" + name + "=" + value + ")";
      if (IFilterAttributeAssertion.COMP_ATTR_SUBSTR.equals(comparator))
         return "(" + name + "=" + value + "*)";
      if (IFilterAttributeAssertion.COMP_ATTR_GE.equals(comparator))
         return "(" + name + ">=" + value + ")";
      if (IFilterAttributeAssertion.COMP_ATTR_LE.equals(comparator))
         return "(" + name + "<=" + value + ")";
      throw new IdASException("Unsupported comparator " + comparator);
   }

   private static String escape(Object data)
   {
      StringBuilder sb = new StringBuilder();
      if (data instanceof byte[]) {
         for (byte b : (byte[]) data)
            sb.append(String.format("\\%02x", b & 0xff));
         return sb.toString();
      }
      for (char ch : String.valueOf(data).toCharArray()) {
         if (ch == '\\' || ch == '*' || ch == '(' || ch == ')' || ch == '\0')
            sb.append(String.format("\\%02x", (int) ch));
         else
            sb.append(ch);
      }
      return sb.toString();
   }

   private static String attributeName(URI id) throws IdASException
   {
      String name = id == null ? "" : id.toString();
      if (!ATTRIBUTE_NAME.matcher(name).matches())
         throw new IdASException("Not an LDAP attribute name: '" + name + "'");
      return name;
   }

   private static List<URI> selection(Iterator<URI> attrSelectionList)
   {
      if (attrSelectionList == null)
         return null;
      List<URI> selection = new ArrayList<URI>();
      attrSelectionList.forEachRemaining(selection::add);
      return selection;
   }

   private static String[] attributeNames(List<URI> selection) throws IdASException
   {
      if (selection == null)
         return null;
      String[] names = new String[selection.size()];
      for (int i = 0; i < names.length; i++)
         names[i] = attributeName(selection.get(i));
      return names;
   }

   private DirContext openContext() throws ContextNotOpenException
   {
      if (_dirContext == null)
         throw new ContextNotOpenException("Context '" + _contextId + "' is not open");
      return _dirContext;
   }

   private IdASException wrap(String action, NamingException e)
   {
      String message = "Context '" + _contextId + "': cannot " + action + ": " + e;
      _logger.log(Level.FINE, message, e);
      if (e instanceof javax.naming.AuthenticationException)
         return new AuthenticationException(message, e);
      if (e instanceof CommunicationException)
         close();
      return new IdASException(message, e);
   }

   private void close()
   {
      if (_dirContext != null) {
         try {
            _dirContext.close();
         } catch (NamingException e) {
            _logger.log(Level.FINEST, "Closing context " + _contextId, e);
         }
         _dirContext = null;
      }
   }

   private static boolean isEmpty(String s)
   {
      return s == null || s.isEmpty();
   }

   /** A directory entry: its DN and the selected attributes (ids looked up ignoring case). */
   static class Entity implements IEntity
   {
      private final String _id;
      private final Map<String, IAttribute> _attributes = new TreeMap<String, IAttribute>(String.CASE_INSENSITIVE_ORDER);

      Entity(String id, Attributes attributes, List<URI> selection) throws NamingException
      {
         _id = id;
         if (selection != null) {
            for (URI attrId : selection)
               if (attributes.get(attrId.toString()) != null)
                  _attributes.put(attrId.toString(), new Attribute(attrId, attributes.get(attrId.toString())));
            return;
         }
         NamingEnumeration<? extends javax.naming.directory.Attribute> all = attributes.getAll();
         while (all.hasMore()) {
            javax.naming.directory.Attribute attribute = all.next();
            try {
               _attributes.put(attribute.getID(), new Attribute(new URI(attribute.getID()), attribute));
            } catch (URISyntaxException e) {
               _logger.log(Level.FINE, "Skipping attribute " + attribute.getID(), e);
            }
         }
      }

      public String getEntityID() { return _id; }
      public IAttribute getAttribute(URI attrID) { return attrID == null ? null : _attributes.get(attrID.toString()); }
      public String toString() { return _id + _attributes.values(); }
   }

   /** An attribute: its id and simple values. */
   static class Attribute implements IAttribute
   {
      private final URI _id;
      private final List<IAttributeValue> _values = new ArrayList<IAttributeValue>();

      Attribute(URI id, javax.naming.directory.Attribute attribute) throws NamingException
      {
         _id = id;
         for (NamingEnumeration<?> values = attribute.getAll(); values.hasMore();) {
            Object value = values.next();
            _values.add(value instanceof byte[] ? new SimpleValue(ITypedValue.BASE64BINARY_TYPE_URI, value)
                                                : new SimpleValue(ITypedValue.STRING_TYPE_URI, String.valueOf(value)));
         }
      }

      public URI getAttrID() { return _id; }
      public Iterator<IAttributeValue> getValues() { return Collections.unmodifiableList(_values).iterator(); }
      public String toString() { return _id + "=" + _values; }
   }

   /** A simple value: type, datum, lexical form (base64 for bytes). */
   static class SimpleValue implements ISimpleAttrValue
   {
      private final URI _type;
      private final Object _data;

      SimpleValue(URI type, Object data)
      {
         _type = type;
         _data = data;
      }

      public boolean isSimple() { return true; }
      public URI getValueType() { return _type; }
      public Object getData() { return _data instanceof byte[] ? ((byte[]) _data).clone() : _data; }
      public String getLexical()
      {
         return _data instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) _data) : String.valueOf(_data);
      }
      public String toString() { return getLexical(); }
   }

   /** A filter: an operator over sub-filters, or one assertion. */
   static class Filter implements IFilter
   {
      private String _operator;
      private final List<IFilter> _filters = new ArrayList<IFilter>();
      private IFilterAttributeAssertion _assertion;

      public void setOperator(String operator) { _operator = operator; }
      public String getOperator() { return _operator; }
      public void addFilter(IFilter filter) { _filters.add(filter); }
      public List<IFilter> getFilters() { return Collections.unmodifiableList(_filters); }
      public void setAssertion(IFilterAttributeAssertion assertion) { _assertion = assertion; }
      public IFilterAttributeAssertion getAssertion() { return _assertion; }
   }

   /** An attribute assertion: comparator, attribute id, value. */
   static class Assertion implements IFilterAttributeAssertion
   {
      private String _comparator;
      private URI _id;
      private IAttributeValue _value;

      public void setComparator(String comparator) { _comparator = comparator; }
      public String getComparator() { return _comparator; }
      public void setID(URI attrID) { _id = attrID; }
      public URI getID() { return _id; }
      public void setAssertionValue(IAttributeValue value) { _value = value; }
      public IAttributeValue getAssertionValue() { return _value; }
   }
}

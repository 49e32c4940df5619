// Stand-in for Eclipse Higgins IdAS: the registry of context factories and configured context ids.
package org.eclipse.higgins.idas.registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.higgins.configuration.api.ISettingDescriptor;
import org.eclipse.higgins.idas.api.IContext;
import org.eclipse.higgins.idas.api.IContextFactory;
import org.eclipse.higgins.idas.api.IdASException;
import org.eclipse.higgins.idas.cp.jndi.JNDIContextFactory;

/**
 * The one registry of the process. It knows the context factories by type (the LDAP one,
 * <code>$context+ldap</code>, is built in) and the configuration of each registered context id:
 * a map with <code>ContextId</code> (string), <code>ContextTypes</code> (list of types),
 * <code>Connection</code> (map: <code>AddressList</code> list of ldap:// URLs, optional
 * <code>searchBase</code>, <code>ConnectionType</code>), optional <code>env</code> (map of JNDI
 * environment properties) and optional <code>JSPolicyAction</code> (map of id-mapping scripts).
 */
public class IdASRegistry
{
   private static final Logger _logger = Logger.getLogger(IdASRegistry.class.getName());
   private static final IdASRegistry _instance = new IdASRegistry();

   private final Map<String, IContextFactory> _factories = new ConcurrentHashMap<String, IContextFactory>();
   private final Map<String, Map<?, ?>> _contextIds = new ConcurrentHashMap<String, Map<?, ?>>();

   private IdASRegistry()
   {
      registerContextFactory(new JNDIContextFactory());
   }

   public static IdASRegistry getInstance()
   {
      return _instance;
   }

   /** Adds a factory for each of its types. */
   public void registerContextFactory(IContextFactory factory)
   {
      for (String type : factory.getTypes())
         _factories.put(type, factory);
   }

   public IContextFactory getContextFactory(String type) throws IdASException
   {
      IContextFactory factory = _factories.get(type);
      if (factory == null)
         throw new IdASException("No context factory for context type '" + type + "'");
      return factory;
   }

   /** The descriptor of a context id configuration for those types (one must have a factory). */
   public ISettingDescriptor getContextIdDescriptor(String contextId, String[] types) throws IdASException
   {
      findFactory(Arrays.asList(types));
      Descriptor connection = new Descriptor("Connection", ISettingDescriptor.TYPE_MAP, false,
         new Descriptor("AddressList", ISettingDescriptor.TYPE_LIST, false),
         new Descriptor("searchBase", ISettingDescriptor.TYPE_STRING, true),
         new Descriptor("ConnectionType", ISettingDescriptor.TYPE_STRING, true));
      return new Descriptor(contextId, ISettingDescriptor.TYPE_MAP, false,
         new Descriptor("ContextId", ISettingDescriptor.TYPE_STRING, false),
         new Descriptor("ContextTypes", ISettingDescriptor.TYPE_LIST, false),
         connection,
         new Descriptor("env", ISettingDescriptor.TYPE_MAP, true),
         new Descriptor("JSPolicyAction", ISettingDescriptor.TYPE_MAP, true));
   }

   /**
    * Registers the configuration of a context id after checking it against the descriptor
    * (null: the one of getContextIdDescriptor for its ContextTypes).
    * @param replace whether an existing registration of that id is replaced (else it is an error)
    */
   public void registerContextId(String contextId, Map<?, ?> configuration, ISettingDescriptor descriptor,
                                 boolean replace) throws IdASException
   {
      if (contextId == null || configuration == null)
         throw new IdASException("A context id and its configuration are required");
      if (!contextId.equals(configuration.get("ContextId")))
         throw new IdASException("Context '" + contextId + "': ContextId is '" + configuration.get("ContextId") + "'");
      if (descriptor == null)
         descriptor = getContextIdDescriptor(contextId, types(configuration).toArray(new String[0]));
      check(descriptor, configuration, contextId);
      findFactory(types(configuration));
      if (!replace && _contextIds.containsKey(contextId))
         throw new IdASException("Context '" + contextId + "' is registered already");
      _contextIds.put(contextId, configuration);
      _logger.log(Level.FINE, "Registered IdAS context {0}", contextId);
   }

   /** The configuration registered for that context id, null when there is none. */
   public Map<?, ?> getContextIdConfiguration(String contextId)
   {
      return contextId == null ? null : _contextIds.get(contextId);
   }

   /** A new, unopened context for that context id, made by the factory of its first served type. */
   public IContext createContext(String contextId) throws IdASException
   {
      Map<?, ?> configuration = getContextIdConfiguration(contextId);
      if (configuration == null)
         throw new IdASException("Context '" + contextId + "' is not configured");
      return findFactory(types(configuration)).createContext(configuration);
   }

   private IContextFactory findFactory(List<?> types) throws IdASException
   {
      for (Object type : types)
         if (_factories.containsKey(String.valueOf(type)))
            return _factories.get(String.valueOf(type));
      throw new IdASException("No context factory for context types " + types);
   }

   private static List<?> types(Map<?, ?> configuration) throws IdASException
   {
      Object types = configuration.get("ContextTypes");
      if (!(types instanceof List))
         throw new IdASException("Context '" + configuration.get("ContextId") + "': ContextTypes must be a list");
      return (List<?>) types;
   }

   private static void check(ISettingDescriptor descriptor, Object value, String path) throws IdASException
   {
      String type = descriptor.getType();
      if (value == null) {
         if (!descriptor.isOptional())
            throw new IdASException("Setting '" + path + "' is required");
         return;
      }
      Class<?> expected = ISettingDescriptor.TYPE_MAP.equals(type) ? Map.class
         : ISettingDescriptor.TYPE_LIST.equals(type) ? List.class : String.class;
      if (!expected.isInstance(value))
         throw new IdASException("Setting '" + path + "' must be a " + type + ", not " + value.getClass().getName());
      for (ISettingDescriptor sub : descriptor.getSubSettingDescriptors())
         check(sub, ((Map<?, ?>) value).get(sub.getName()), path + "/" + sub.getName());
   }

   /** A setting descriptor: name, type, optional, sub-settings of a map. */
   private static class Descriptor implements ISettingDescriptor
   {
      private final String _name;
      private final String _type;
      private final boolean _optional;
      private final List<ISettingDescriptor> _subs;

      Descriptor(String name, String type, boolean optional, ISettingDescriptor... subs)
      {
         _name = name;
         _type = type;
         _optional = optional;
         _subs = Collections.unmodifiableList(new ArrayList<ISettingDescriptor>(Arrays.asList(subs)));
      }

      public String getName() { return _name; }
      public String getType() { return _type; }
      public boolean isOptional() { return _optional; }
      public List<ISettingDescriptor> getSubSettingDescriptors() { return _subs; }
      public String toString() { return _name + "(" + _type + ")" + _subs; }
   }
}

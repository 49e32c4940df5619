// Stand-in for Eclipse Higgins IdAS: a factory of contexts of some context types.
package org.eclipse.higgins.idas.api;

import java.util.List;
import java.util.Map;

public interface IContextFactory
{
   /** The context types this factory serves, e.g. "$context+ldap". */
   List<String> getTypes();

   /** A new, unopened context for a registered context configuration (see IdASRegistry). */
   IContext createContext(Map<?, ?> configuration) throws IdASException;
}

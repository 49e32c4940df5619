// Stand-in for Eclipse Higgins IdAS: the JNDI (LDAP) context provider's factory, type $context+ldap.
package org.eclipse.higgins.idas.cp.jndi;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.higgins.idas.api.IContext;
import org.eclipse.higgins.idas.api.IContextFactory;
import org.eclipse.higgins.idas.api.IdASException;

public class JNDIContextFactory implements IContextFactory
{
   public static final String TYPE = "$context+ldap";

   public List<String> getTypes()
   {
      return Collections.singletonList(TYPE);
   }

   public IContext createContext(Map<?, ?> configuration) throws IdASException
   {
      return new JNDIContext(configuration);
   }
}

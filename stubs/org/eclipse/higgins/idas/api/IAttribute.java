// Stand-in for Eclipse Higgins IdAS: an attribute of an entity, an id and its values.
package org.eclipse.higgins.idas.api;

import java.net.URI;
import java.util.Iterator;

public interface IAttribute
{
   URI getAttrID();

   /** The values, each an IAttributeValue. */
   Iterator<IAttributeValue> getValues();
}

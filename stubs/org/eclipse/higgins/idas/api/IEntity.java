// Stand-in for Eclipse Higgins IdAS: an entity (a directory entry) and its attributes.
package org.eclipse.higgins.idas.api;

import java.net.URI;

public interface IEntity
{
   String getEntityID() throws IdASException;

   /** The attribute of that id, or null when the entity has none (or it was not selected). */
   IAttribute getAttribute(URI attrID) throws IdASException;
}

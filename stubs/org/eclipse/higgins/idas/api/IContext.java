// Stand-in for Eclipse Higgins IdAS: a context (one configured identity store) and its operations.
package org.eclipse.higgins.idas.api;

import java.net.URI;
import java.util.Iterator;

public interface IContext
{
   /**
    * Opens the context with authentication materials: AuthNNamePasswordMaterials or
    * AuthNLeastPrivilegedUserMaterials.
    */
   void open(Object authentication) throws IdASException;

   /**
    * The entity of that id with the selected attributes (URIs; null selects all).
    * @throws NoSuchEntityException when there is none
    */
   IEntity getEntity(String entityId, Iterator<URI> attrSelectionList) throws IdASException;

   /** The entities matching the filter (null matches all), with the selected attributes. */
   Iterator<IEntity> getEntities(IFilter filter, Iterator<URI> attrSelectionList) throws IdASException;

   IFilter buildFilter() throws IdASException;

   IFilterAttributeAssertion buildAttributeAssertion() throws IdASException;

   ISimpleAttrValue buildSimpleAttrValue(URI type, Object value) throws IdASException;
}

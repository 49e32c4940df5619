// Stand-in for Eclipse Higgins IdAS: one value of an entity's attribute.
package org.eclipse.higgins.idas.api;

public interface IAttributeValue
{
   /** True for a simple (typed, single datum) value, which is then an ISimpleAttrValue. */
   boolean isSimple();
}

// Stand-in for Eclipse Higgins IdAS: least privileged (anonymous) authentication materials.
package org.eclipse.higgins.idas.common;

/** Opens a context with the least privileges the store grants: for LDAP an anonymous bind. */
public class AuthNLeastPrivilegedUserMaterials
{
   public String toString() { return "AuthNLeastPrivilegedUserMaterials"; }
}

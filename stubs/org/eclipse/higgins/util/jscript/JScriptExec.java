// Stand-in for Eclipse Higgins' JavaScript helper: a named script held in a context configuration.
package org.eclipse.higgins.util.jscript;

/**
 * A named script (the id-mapping scripts of a context's "JSPolicyAction" map). The LDAP context of
 * this stand-in maps no ids, so the script is only kept; no JavaScript engine is involved.
 */
public class JScriptExec
{
   private final Object _scope;
   private final String _script;
   private final String _name;

   public JScriptExec(Object scope, String script, String name)
   {
      _scope = scope;
      _script = script;
      _name = name;
   }

   public String toString() { return "JScriptExec[" + _name + ": " + _script + " in " + _scope + "]"; }
}

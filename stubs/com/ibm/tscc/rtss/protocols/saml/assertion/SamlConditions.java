// Stand-in for the RTSS runtime: the Conditions of a SAML 1.1 or 2.0 assertion.
package com.ibm.tscc.rtss.protocols.saml.assertion;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class SamlConditions
{
   private final Date _notBefore;
   private final Date _notOnOrAfter;
   private final List<Element> _doNotCache;

   SamlConditions(Date notBefore, Date notOnOrAfter, List<Element> doNotCache)
   {
      _notBefore = notBefore;
      _notOnOrAfter = notOnOrAfter;
      _doNotCache = Collections.unmodifiableList(doNotCache);
   }

   /** NotBefore, or null when the assertion has none. */
   public Date getNotBefore() { return _notBefore; }

   /** NotOnOrAfter, or null when the assertion has none. */
   public Date getNotOnOrAfter() { return _notOnOrAfter; }

   /** The DoNotCacheCondition (SAML 1.1) or OneTimeUse (SAML 2.0) elements; empty when there is none. */
   public Iterator<Element> getSamlDoNotCacheConditions() { return _doNotCache.iterator(); }

   /** Why the conditions do not hold at time now, or null when they hold. */
   public String checkValidity(Date now)
   {
      if (_notBefore != null && now.before(_notBefore))
      {
         return "The assertion is not valid before " + SamlAssertion.format(_notBefore);
      }
      if (_notOnOrAfter != null && !now.before(_notOnOrAfter))
      {
         return "The assertion expired at " + SamlAssertion.format(_notOnOrAfter);
      }
      return null;
   }
}

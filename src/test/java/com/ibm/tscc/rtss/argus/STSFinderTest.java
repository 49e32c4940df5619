/*
 * Tests the sts attribute finder: the subject's token attribute carries a SAML 2.0 assertion, the
 * STS runtime service validates it, and the assertion's attributes decide the policy. fixture sets
 * ctx1 as the default context, configures samlValidate with the Validate request type, writes
 * POLICY, and configures the stsPIP node with the given entries. The tests read
 * STSService.getRequestCount before and after evaluations to tell STS calls apart from cache hits.
 * In this way they check caching per token, the maxTimeToLive cap, OneTimeUse, expiry, and finders
 * left unregistered by missing settings.
 */
package com.ibm.tscc.rtss.argus;

import static com.ibm.tscc.rtss.host.HostFixture.attribute;
import static com.ibm.tscc.rtss.host.HostFixture.evaluate;
import static com.ibm.tscc.rtss.host.HostFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tscc.rtss.host.HostFixture;
import com.ibm.tscc.rtss.host.RTSSHost;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.sts.STSService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** The sts PIP: attributes of the request's SAML assertion, through the STS stand-in, cached per token. */
public class STSFinderTest
{
   /**
    * The node's last segment, stsPIP, is also the finder name that POLICY uses as the Issuer of
    * the department attribute.
    */
   private static final String PIP = "Authz/AttributeRetrievalServices/stsPIP";
   /**
    * The WS-Trust Validate request type, used both for the STS configuration and as the finder's
    * chain request type.
    */
   private static final String VALIDATE = "http://schemas.xmlsoap.org/ws/2005/02/trust/Validate";

   /** Permit for a manager (MustBePresent) of sales (issued by stsPIP), else Deny. */
   private static final String POLICY = "<Policy xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicyId='p'"
      + " RuleCombiningAlgId='urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:first-applicable'><Target/>"
      + "<Rule RuleId='permit' Effect='Permit'><Condition><Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:and'>"
      + isIn("manager", "urn:example:role", " MustBePresent='true'") + isIn("sales", "urn:example:department", " Issuer='stsPIP'")
      + "</Apply></Condition></Rule><Rule RuleId='deny' Effect='Deny'/></Policy>";

   private static String isIn(String value, String id, String more)
   {
      // more is pasted raw into the designator element, so it must start with a space.
      return "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:string-is-in'><AttributeValue DataType='"
         + HostFixture.STRING + "'>" + value + "</AttributeValue><SubjectAttributeDesignator AttributeId='" + id
         + "' DataType='" + HostFixture.STRING + "'" + more + "/></Apply>";
   }

   /** A SAML 2.0 assertion of role manager and the department, valid until notOnOrAfter, with more conditions. */
   private static String assertion(String department, Date notOnOrAfter, String conditions)
   {
      // Formatting in UTC makes the literal Z suffix correct; a new formatter is made on each
      // call.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The ID is built from the department and the expiry in milliseconds, so two calls with
      // equal arguments give identical text, which the finder treats as the same token. The role
      // attribute carries two values, manager and employee.
      return "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' Version='2.0' ID='_" + department
         + notOnOrAfter.getTime() + "' IssueInstant='2024-01-01T00:00:00Z'><saml:Issuer>https://idp.example.com</saml:Issuer>"
         + "<saml:Conditions NotBefore='2024-01-01T00:00:00Z' NotOnOrAfter='" + format.format(notOnOrAfter) + "'>"
         + conditions + "</saml:Conditions><saml:AttributeStatement><saml:Attribute Name='urn:example:role'>"
         + "<saml:AttributeValue>manager</saml:AttributeValue><saml:AttributeValue>employee</saml:AttributeValue>"
         + "</saml:Attribute><saml:Attribute Name='urn:example:department'><saml:AttributeValue>" + department
         + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion>";
   }

   private static final Date LATER = new Date(4102444800000L); // 2100-01-01

   private static HostFixture fixture(String... pip) throws Exception
   {
      // The fixture is returned without being started, so a test can add more nodes first; the pip
      // entries go unchanged onto the stsPIP node.
      HostFixture f = new HostFixture();
      f.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx1");
      f.prefs("STS/Configurations/samlValidate", "requestType=" + VALIDATE);
      f.write("storage/ctx1/p.xml", POLICY);
      f.prefs(PIP, pip);
      return f;
   }

   /** The response to a request whose subject carries the assertion as authenticationToken. */
   private static String evaluateWith(RTSSHost host, String assertion) throws Exception
   {
      // The token is embedded as element text, so it is XML-escaped, with & handled first so the
      // later &lt; and &gt; are not escaped again; for example, <a> becomes &lt;a&gt;.
      String token = assertion.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      return evaluate(host, request("alice", "report", "read", attribute(STSAttributeFinder.TOKEN_ATTRIBUTE_NAME, token), ""));
   }

   private static int stsRequests()
   {
      // The count comes from the runtime service the factory returns for STSService.SERVICE_ID.
      return ((STSService) SecurityServiceFactory.getRuntimeService(STSService.SERVICE_ID)).getRequestCount();
   }

   private static void assertDecision(String decision, String response)
   {
      assertTrue(response, response.contains("<Decision>" + decision + "</Decision>"));
   }

   @Test
   public void assertionAttributesDecideAndAreCachedPerToken() throws Exception
   {
      // With appliesTo given, the finder registers. The first evaluation asks the STS once, the
      // same text is then served from the cache, and the engineering token is new, so it asks
      // again and gets Deny.
      RTSSHost host = fixture("type=sts", "enabled=true", "stssearch.configuration=samlValidate",
         "stssearch.chain.requestType=" + VALIDATE, "stssearch.chain.appliesTo=http://appliesto/authz").start();
      String sales = assertion("sales", LATER, "");
      assertDecision("Permit", evaluateWith(host, sales));
      int asked = stsRequests();
      assertEquals(1, asked);
      assertDecision("Permit", evaluateWith(host, sales));
      assertEquals("answered from the cache", asked, stsRequests());
      assertDecision("Deny", evaluateWith(host, assertion("engineering", LATER, "")));
      assertEquals("another token", asked + 1, stsRequests());
   }

   @Test
   public void cacheIsCappedByMaxTimeToLiveAndSkippedOnDoNotCache() throws Exception
   {
      // With maxTimeToLive=1, an entry is kept for one second even though the assertion is valid
      // far longer.
      RTSSHost host = fixture("type=sts", "enabled=true", "stssearch.configuration=samlValidate",
         "stssearch.chain.requestType=" + VALIDATE, "stssearch.chain.issuer=https://idp.example.com",
         "stssearch.cache.maxTimeToLive=1").start();
      String capped = assertion("sales", LATER, "");
      assertDecision("Permit", evaluateWith(host, capped));
      int asked = stsRequests();
      // Sleeping 1200 ms outlasts the one-second entry by 200 ms, so the next evaluation must call
      // the STS again.
      Thread.sleep(1200);
      assertDecision("Permit", evaluateWith(host, capped));
      assertEquals("the entry lived 1 s", asked + 1, stsRequests());

      // An assertion with OneTimeUse is never served from the cache, so each of the two passes
      // must reach the STS.
      String oneTimeUse = assertion("sales", LATER, "<saml:OneTimeUse/>");
      for (int i = 0; i < 2; i++)
      {
         asked = stsRequests();
         assertDecision("Permit", evaluateWith(host, oneTimeUse));
         assertTrue("not cached", stsRequests() > asked);
      }
   }

   @Test
   public void expiredAssertionIsIndeterminateWithTheStsError() throws Exception
   {
      RTSSHost host = fixture("type=sts", "enabled=true", "stssearch.configuration=samlValidate",
         "stssearch.chain.requestType=" + VALIDATE, "stssearch.chain.appliesTo=http://appliesto/authz").start();
      // valid for 2 to 3 s: cached for that time only, then the STS rejects it
      Date soon = new Date((System.currentTimeMillis() / 1000 + 3) * 1000);
      // Truncating to whole seconds makes the Date equal to the second-precision NotOnOrAfter
      // text; for example, at 10.4 s the expiry is 13 s, which is 2.6 s ahead.
      String shortLived = assertion("sales", soon, "");
      assertDecision("Permit", evaluateWith(host, shortLived));
      // Waking 100 ms past expiry means the cached entry has lapsed. The next evaluation goes to
      // the STS, which rejects it with CTGSA0053E, and the decision becomes Indeterminate.
      Thread.sleep(soon.getTime() - System.currentTimeMillis() + 100);
      int asked = stsRequests();
      String response = evaluateWith(host, shortLived);
      assertEquals(asked + 1, stsRequests());
      assertDecision("Indeterminate", response);
      assertTrue(response, response.contains("urn:oasis:names:tc:xacml:1.0:status:processing-error"));
      assertTrue(response, response.contains("CTGSA0053E") && response.contains("The assertion expired at"));
   }

   @Test
   public void missingChainInfoOrConfigurationIdIsNotRegistered() throws Exception
   {
      // stsPIP has no appliesTo or issuer, so it logs CTGSA0048E; noConfigPIP has no
      // stssearch.configuration, so it logs CTGSA0049E. Each is then reported by CTGSA0069E as not
      // registered.
      HostFixture f = fixture("type=sts", "enabled=true", "stssearch.configuration=samlValidate",
         "stssearch.chain.requestType=" + VALIDATE);
      f.prefs("Authz/AttributeRetrievalServices/noConfigPIP", "type=sts", "enabled=true",
         "stssearch.chain.requestType=" + VALIDATE, "stssearch.chain.appliesTo=http://appliesto/authz");
      List<String> log = new ArrayList<String>();
      Handler handler = new Handler()
      {
         // This handler keeps every record that reaches it, not only warnings, since the expected
         // messages are errors.
         public void publish(LogRecord r) { log.add(r.getMessage()); }
         public void flush() { }
         public void close() { }
      };
      Logger logger = Logger.getLogger("com.ibm.tscc.rtss");
      logger.addHandler(handler);
      RTSSHost host;
      try
      {
         host = f.start();
      }
      finally
      {
         // The logger is static and shared, so the handler is removed even if start throws.
         logger.removeHandler(handler);
      }
      String all = String.join("\n", log);
      assertTrue(all, all.contains("CTGSA0048E") && all.contains("CTGSA0069E The attribute finder stsPIP"));
      assertTrue(all, all.contains("CTGSA0049E The STS attribute finder property stssearch.configuration")
         && all.contains("CTGSA0069E The attribute finder noConfigPIP"));
      // With no finder registered, role and department are never supplied; the MustBePresent role
      // gives missing-attribute, and the STS is never called.
      String response = evaluateWith(host, assertion("sales", LATER, ""));
      assertTrue(response, response.contains("missing-attribute"));
      assertEquals(0, stsRequests());
   }
}

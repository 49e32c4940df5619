package com.ibm.tscc.rtss.authz.spif;

import static com.ibm.tscc.rtss.host.HostFixture.attribute;
import static com.ibm.tscc.rtss.host.HostFixture.evaluate;
import static com.ibm.tscc.rtss.host.HostFixture.policy;
import static com.ibm.tscc.rtss.host.HostFixture.request;
import static com.ibm.tscc.rtss.host.HostFixture.text;
import static com.ibm.tscc.rtss.host.HostFixture.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.sec.authz.xacml.config.InvalidIdentifierException;
import com.ibm.sec.authz.xacml.provider.Request;
import com.ibm.tscc.rtss.argus.RTSSPolicyRepository;
import com.ibm.tscc.rtss.argus.RTSSXMLStore;
import com.ibm.tscc.rtss.authz.exception.AuthzException;
import com.ibm.tscc.rtss.exception.GeneralRTSSException;
import com.ibm.tscc.rtss.host.HostFixture;
import com.ibm.tscc.rtss.host.RTSSHost;
import com.ibm.tscc.rtss.spif.ServiceCommand;
import com.ibm.tscc.rtss.spif.authz.IAuthzRuntimeService;
import com.ibm.tscc.rtss.spif.exception.ServiceCommandException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/** The service as the host starts it: decisions, contexts, auditing, storage, entitlements and admin commands. */
public class AuthzServiceTest
{
   private static final String GROUP = "urn:example:group";

   private HostFixture fixture;

   /** Permits alice, denies bob; permits a member of admins who asks to write (the group must be present). */
   private static final String POLICY = policy("p1",
      rule("permit-alice", "Permit", "alice") + rule("deny-bob", "Deny", "bob")
      + "<Rule RuleId='admins-write' Effect='Permit'><Condition>"
      + "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:and'>"
      + isIn("write", "ActionAttributeDesignator", "urn:oasis:names:tc:xacml:1.0:action:action-id", "")
      + isIn("admins", "SubjectAttributeDesignator", GROUP, " MustBePresent='true'")
      + "</Apply></Condition></Rule>"
      + "<Obligations><Obligation ObligationId='urn:example:notify' FulfillOn='Permit'>"
      + "<AttributeAssignment AttributeId='urn:example:to' DataType='http://www.w3.org/2001/XMLSchema#string'>owner</AttributeAssignment>"
      + "</Obligation></Obligations>");

   static String rule(String id, String effect, String subject)
   {
      return "<Rule RuleId='" + id + "' Effect='" + effect + "'><Target><Subjects><Subject>"
         + "<SubjectMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
         + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>" + subject + "</AttributeValue>"
         + "<SubjectAttributeDesignator AttributeId='" + HostFixture.SUBJECT_ID
         + "' DataType='http://www.w3.org/2001/XMLSchema#string'/></SubjectMatch></Subject></Subjects>"
         + "<Resources><Resource><ResourceMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
         + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>doc1</AttributeValue>"
         + "<ResourceAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:1.0:resource:resource-id'"
         + " DataType='http://www.w3.org/2001/XMLSchema#string'/></ResourceMatch></Resource></Resources>"
         + "<Actions><Action><ActionMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
         + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>read</AttributeValue>"
         + "<ActionAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:1.0:action:action-id'"
         + " DataType='http://www.w3.org/2001/XMLSchema#string'/></ActionMatch></Action></Actions></Target></Rule>";
   }

   private static String isIn(String value, String designator, String id, String more)
   {
      return "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:string-is-in'>"
         + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>" + value + "</AttributeValue>"
         + "<" + designator + " AttributeId='" + id + "' DataType='http://www.w3.org/2001/XMLSchema#string'" + more + "/></Apply>";
   }

   private static String ask(String subject, String action, String subjectAttrs)
   {
      return request(subject, "doc1", action, subjectAttrs, "");
   }

   @Before
   public void setUp() throws Exception
   {
      fixture = new HostFixture();
      fixture.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx1");
      fixture.prefs("Audit/AuditServices/CommonAudit", "auditing=true", "audit.file=audit.log");
      fixture.write("storage/ctx1/p1.xml", POLICY);
   }

   private String audit() throws Exception
   {
      return new String(Files.readAllBytes(new File(fixture.dir, "audit.log").toPath()), "UTF-8");
   }

   @Test
   public void decidesFromThePolicies() throws Exception
   {
      RTSSHost host = fixture.start();
      assertTrue(evaluate(host, ask("alice", "read", "")).contains("<Decision>Permit</Decision>"));
      assertTrue(evaluate(host, ask("bob", "read", "")).contains("<Decision>Deny</Decision>"));
      assertTrue(evaluate(host, ask("carol", "read", "")).contains("<Decision>NotApplicable</Decision>"));
      assertTrue(evaluate(host, ask("carol", "write", attribute(GROUP, "admins"))).contains("<Decision>Permit</Decision>"));
      assertTrue(evaluate(host, ask("carol", "write", attribute(GROUP, "users"))).contains("<Decision>NotApplicable</Decision>"));
      String missing = evaluate(host, ask("carol", "write", ""));
      assertTrue(missing, missing.contains("<Decision>Indeterminate</Decision>"));
      assertTrue(missing, missing.contains("urn:oasis:names:tc:xacml:1.0:status:missing-attribute"));
   }

   @Test
   public void auditsEachDecisionAndRemovesTheAuditObligations() throws Exception
   {
      // an audit obligation of the policy: each of its assignments is audited
      fixture.write("storage/ctx1/p3.xml", policy("p3", rule("permit-dave", "Permit", "dave")
         + "<Obligations><Obligation ObligationId='http://rtss.tscc.ibm.com/audit/obligation/ExternalRule' FulfillOn='Permit'>"
         + "<AttributeAssignment AttributeId='http://rtss.tscc.ibm.com/audit/obligation/ExternalRule/Name'"
         + " DataType='http://www.w3.org/2001/XMLSchema#string'>hours</AttributeAssignment><AttributeAssignment"
         + " AttributeId='urn:example:reason' DataType='http://www.w3.org/2001/XMLSchema#string'>office</AttributeAssignment>"
         + "</Obligation></Obligations>"));
      String response = evaluate(fixture.start(), ask("alice", "read", ""));
      assertTrue(response, response.contains("urn:example:notify"));
      assertFalse(response, response.contains("urn:ibm:xacml:2.0:obligation:audit:Rule"));
      String record = audit();
      for (String expected : Arrays.asList("subject: alice", "urn:oasis:names:tc:xacml:1.0:action:action-id: read",
         "resourceInfoNameInPolicy: doc1", "accessDecision: ConditionalPermit", "result: SUCCESSFUL",
         "Effective Rule ID : permit-alice", "ObligationId = urn:example:notify"))
      {
         assertTrue(expected + " in " + record, record.contains(expected));
      }

      fixture.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx1", "rtss.keepAuditObligations=true");
      assertTrue(evaluate(fixture.start(), ask("bob", "read", "")).contains("urn:ibm:xacml:2.0:obligation:audit:Rule:RuleId"));
      assertTrue(audit().contains("denied: true"));
      evaluate(fixture.start(), ask("dave", "read", ""));
      assertTrue(audit(), audit().contains("extRuleObligationsList:\n  [1]:\n"
         + "    http://rtss.tscc.ibm.com/audit/obligation/ExternalRule/Name: hours\n    urn:example:reason: office\n"));
   }

   @Test
   public void choosesTheContextOfTheRequest() throws Exception
   {
      fixture.write("storage/ctx2/p2.xml", policy("p2", rule("deny-alice", "Deny", "alice")));
      RTSSHost host = fixture.start();
      String context = attribute("ContextId", "ctx2").replace("<Attribute ",
         "<Attribute Issuer='http://security.tivoli.ibm.com/policy/distribution' ");
      assertTrue(evaluate(host, request("alice", "doc1", "read", "", context)).contains("Deny"));
      try
      {
         evaluate(host, "<Request xmlns='urn:oasis:names:tc:xacml:2.0:context:schema:os'><Subject><Attribute"
            + " AttributeId='n' DataType='http://www.w3.org/2001/XMLSchema#integer'><AttributeValue>x</AttributeValue>"
            + "</Attribute></Subject></Request>");
         fail("a malformed request was evaluated");
      }
      catch (AuthzException e)
      {
      }

      fixture.prefs("Authz/AuthzServices/CommonAuthz", "");
      try
      {
         evaluate(fixture.start(), ask("alice", "read", ""));
         fail("a request without context was evaluated");
      }
      catch (GeneralRTSSException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("rtss.defaultContext"));
      }
   }

   @Test
   public void reloadReadsTheChangedPreferences() throws Exception
   {
      RTSSHost host = fixture.start();
      fixture.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=empty");
      assertTrue(evaluate(host, ask("alice", "read", "")).contains("Permit"));
      host.run(new String[] { "reload" }, 0);
      assertTrue(evaluate(host, ask("alice", "read", "")).contains("NotApplicable"));
   }

   @Test
   public void followsANewVersionOfAStoredPolicy() throws Exception
   {
      RTSSHost host = fixture.start();
      assertTrue(evaluate(host, ask("alice", "read", "")).contains("Permit"));
      File newVersion = fixture.write("p1-v2.xml", policy("p1", rule("deny-alice", "Deny", "alice")));
      host.run(new String[] { "store", newVersion.getPath(), "ctx1" }, 0);
      assertTrue(evaluate(host, ask("alice", "read", "")).contains("Deny"));
      host.run(new String[] { "admin", "REFRESH" }, 0);
      assertTrue(evaluate(host, ask("alice", "read", "")).contains("Deny"));
   }

   @Test
   public void repositoryKeepsVersionedPolicies() throws Exception
   {
      fixture.start();
      RTSSPolicyRepository repository = new RTSSPolicyRepository("ctx1");
      assertEquals("p1", repository.getPolicy("p1").getIdentifier());
      repository.storePolicy(repository.getPolicy("p1"));
      assertEquals("2", repository.getPolicyVersion("p1").toString());
      assertEquals(Arrays.asList("p1"), Arrays.asList(repository.getPolicyIds().toArray()));
      assertTrue(repository.getPolicySetIds().isEmpty());
      repository.removePolicy("p1");
      assertFalse(repository.containsPolicy("p1"));
      try
      {
         repository.getPolicy("p1");
         fail("a removed policy was found");
      }
      catch (InvalidIdentifierException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("p1"));
      }
   }

   @Test
   public void xmlStoreReleasesItsLockAndNotifiesChanges() throws Exception
   {
      fixture.start();
      RTSSXMLStore store = new RTSSXMLStore();
      store.initialize("ctx1", new Properties());
      int[] notified = { 0 };
      store.registerListener(() -> notified[0]++);
      store.beginTransaction(false);
      store.storeDocument(xml(policy("p2", "")));
      store.endTransaction(false);
      assertEquals(1, notified[0]);

      store.beginTransaction(false);
      try
      {
         store.endTransaction(true);
         fail("a write transaction was rolled back");
      }
      catch (UnsupportedOperationException e)
      {
      }
      // the rollback released the lock: a new transaction begins
      store.beginTransaction(true);
      assertTrue(store.containsDocument("p2"));
      store.endTransaction(false);
   }

   @Test
   public void listsTheEntitlementsOfASubject() throws Exception
   {
      String answer = text(fixture.start().getRuntimeService().evaluateEntitlements(xml(
         "<EntitlementRequest xmlns='http://security.tivoli.ibm.com/policy/entitlements' DesiredDecision='Permit'>"
         + request("alice", "any", "any", "", "") + "</EntitlementRequest>")));
      assertTrue(answer, answer.contains("ResourceId=\"doc1\""));
      assertTrue(answer, answer.contains("ActionId=\"read\""));
      assertTrue(answer, answer.contains("urn:example:notify"));
      assertTrue(audit().contains("subject: alice"));
   }

   @Test
   public void createsAndParsesRequests() throws Exception
   {
      IAuthzRuntimeService runtime = fixture.start().getRuntimeService();
      assertTrue(((Request) runtime.createRequest()).getSubjects().isEmpty());
      Request parsed = (Request) runtime.parseRequest(xml(ask("alice", "read", "")));
      assertEquals("alice", parsed.getSubjectAttributes(null, HostFixture.SUBJECT_ID, null, null).get(0).getValue());
   }

   @Test
   public void answersTheAdminCommands() throws Exception
   {
      new HostFixture().start();
      AuthzSecurityServiceImpl service = new AuthzSecurityServiceImpl();
      service.initialize(null);
      service.startup();
      assertEquals("SUCCESS", service.handleComand(null, new ServiceCommand("REFRESH")).getStatus());
      String[][] lists = { { "LISTERULEPLUGINS", "erule" }, { "LISTCUSTOMPIPS", "custom" },
         { "LISTOBLIGATIONHANDLERS", "obligationHandler" } };
      for (String[] list : lists)
      {
         String plugins = text((org.w3c.dom.Element) service.handleComand(null, new ServiceCommand(list[0])).getValue());
         assertTrue(plugins, plugins.contains("com.example.rtss.plugins."));
         assertTrue(plugins, plugins.contains("<" + list[1] + " "));
      }
      try
      {
         service.handleComand(null, new ServiceCommand("FOO"));
         fail("an unknown command was handled");
      }
      catch (ServiceCommandException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("FOO"));
      }
   }
}

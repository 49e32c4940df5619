/*
 * Runs plug-ins through a started RTSSHost, where each plug-in is configured as a preference node:
 * external rules called from policy conditions, a custom attribute finder, and obligation
 * handlers. Each test writes preferences and XACML policies into the fixture folder under
 * storage/ctx1, starts the host, and evaluates requests from subject alice. It then checks the
 * decision text, the audit log and the warnings that were logged. setUp makes ctx1 the default
 * context and sends audit records to audit.log, which is why every policy goes to ctx1 and audit()
 * reads that file. Small static builders put together the policy XML: rule targets one
 * resource-id, erule and isIn build conditions, and obligations and assignment build obligation
 * blocks.
 */
package com.ibm.tscc.rtss.argus;

import static com.ibm.tscc.rtss.host.HostFixture.STRING;
import static com.ibm.tscc.rtss.host.HostFixture.policy;
import static com.ibm.tscc.rtss.host.HostFixture.request;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tscc.rtss.host.HostFixture;
import com.ibm.tscc.rtss.host.RTSSHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The plug-ins of src/test/resources/plugin.xml (com.example.rtss.plugins) run by the host as ./rtss runs them:
 * external rules, a custom attribute finder and obligation handlers.
 */
public class PluginTest
{
   /**
    * The handler added to this named logger also receives records from loggers named below
    * com.ibm.tscc.rtss, because java.util.logging passes records up to parent handlers by default.
    */
   private static final Logger RTSS_LOGGER = Logger.getLogger("com.ibm.tscc.rtss");
   /**
    * Each plug-in preference node takes an id entry that names the plug-in it configures; the rule
    * nodes use this value and the handler nodes use the next one.
    */
   private static final String RULE = "id=com.example.rtss.plugins.rule";
   private static final String HANDLER = "id=com.example.rtss.plugins.handler";
   /**
    * The obligation id the handlers are configured for; the test policies also carry
    * urn:example:other, which no handler claims, so that obligation stays in the response.
    */
   private static final String NOTIFY = "urn:example:notify";

   private HostFixture fx;
   /**
    * JUnit 4 makes a new instance for each test, so this list starts empty in every test.
    */
   private final List<String> warnings = new ArrayList<>();
   private final Handler capture = new Handler()
   {
      public void publish(LogRecord record)
      {
         // Only records at exactly WARNING are kept, and getMessage gives the raw message text, so
         // the assertions compare against that text.
         if (record.getLevel() == Level.WARNING)
         {
            warnings.add(record.getMessage());
         }
      }

      public void flush()
      {
      }

      public void close()
      {
      }
   };

   @Before
   public void setUp() throws Exception
   {
      fx = new HostFixture();
      fx.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx1");
      fx.prefs("Audit/AuditServices/CommonAudit", "auditing=true", "audit.file=audit.log");
      // The logger is static and lives across tests, so the handler must be removed in tearDown or
      // handlers would pile up, each still filling an old warnings list.
      RTSS_LOGGER.addHandler(capture);
   }

   @After
   public void tearDown()
   {
      RTSS_LOGGER.removeHandler(capture);
   }

   @Test
   public void externalRulesDecideTheirConditions() throws Exception
   {
      // Three rule names with fixed answers; for param, the DENY set here is the startup value
      // that the policy overrides.
      fx.prefs("Authz/ExternalRules/allow", RULE, "decision=PERMIT");
      fx.prefs("Authz/ExternalRules/refuse", RULE, "decision=DENY");
      fx.prefs("Authz/ExternalRules/param", RULE, "decision=DENY");
      // Rules a to d each target one resource: a calls allow (PERMIT), so erulePermit is true and
      // gives Permit; b calls refuse through eruleDeny, giving Deny; c calls param, whose combiner
      // parameter PERMIT wins; d calls refuse through erulePermit, which is false, so no rule
      // applies.
      fx.write("storage/ctx1/erules.xml", policy("erules", "<CombinerParameters>"
         + "<CombinerParameter ParameterName='param:decision'>" + value("PERMIT") + "</CombinerParameter></CombinerParameters>"
         + rule("a", "Permit", erule("erulePermit", "allow")) + rule("b", "Deny", erule("eruleDeny", "refuse"))
         + rule("c", "Permit", erule("erulePermit", "param")) + rule("d", "Permit", erule("erulePermit", "refuse"))));
      RTSSHost host = fx.start();

      assertTrue(evaluate(host, "a").contains("<Decision>Permit</Decision>"));
      assertTrue(evaluate(host, "b").contains("<Decision>Deny</Decision>"));
      // the policy's combiner parameter param:decision overrides the rule's startup property
      assertTrue(evaluate(host, "c").contains("<Decision>Permit</Decision>"));
      // a DENY from the rule makes erulePermit false
      assertTrue(evaluate(host, "d").contains("<Decision>NotApplicable</Decision>"));
      // Each external rule that is called is audited by name, and the trailing newline keeps a
      // name from matching the start of a longer one.
      String audit = audit();
      assertTrue(audit, audit.contains("http://rtss.tscc.ibm.com/audit/obligation/ExternalRule/Name: allow\n"));
      assertTrue(audit, audit.contains("http://rtss.tscc.ibm.com/audit/obligation/ExternalRule/Name: refuse\n"));
   }

   @Test
   public void externalRuleErrorsGiveIndeterminate() throws Exception
   {
      // unsure answers INDETERMINATE, while broken has no decision entry, so it fails to load and
      // logs CTGSA0013W.
      fx.prefs("Authz/ExternalRules/unsure", RULE, "decision=INDETERMINATE");
      fx.prefs("Authz/ExternalRules/broken", RULE);
      // Rule a names unknown, which has no node at all; the test shows that a rule that failed to
      // load (c) gets the same CTGSA0010E message as one that was never configured.
      fx.write("storage/ctx1/erules.xml", policy("erules", rule("a", "Permit", erule("erulePermit", "unknown"))
         + rule("b", "Permit", erule("erulePermit", "unsure")) + rule("c", "Permit", erule("erulePermit", "broken"))));
      RTSSHost host = fx.start();

      assertTrue(warnings.toString(), warnings.contains(
         "CTGSA0013W The external rule com.example.rtss.plugins.rule is not loaded: its configuration lacks a required parameter."));
      // Each case must show the processing-error status and exactly this status message.
      assertIndeterminate(evaluate(host, "a"), "CTGSA0010E No external rule is configured with the name unknown.");
      assertIndeterminate(evaluate(host, "b"), "CTGSA0060E The external rule unsure returned Indeterminate.");
      assertIndeterminate(evaluate(host, "c"), "CTGSA0010E No external rule is configured with the name broken.");
   }

   @Test
   public void customFinderSuppliesAMissingAttribute() throws Exception
   {
      fx.prefs("Authz/AttributeRetrievalServices/roles", "type=custom", "enabled=true",
         "id=com.example.rtss.plugins.finder", "attributeId=urn:example:role", "value=manager");
      // a finder whose init fails is not registered
      fx.prefs("Authz/AttributeRetrievalServices/teams", "type=custom", "enabled=true",
         "id=com.example.rtss.plugins.finder", "attributeId=urn:example:team", "value=");
      // Rule a needs the role manager from the roles finder; rule b needs a team attribute that
      // only the unregistered teams finder could supply, so b ends with missing-attribute.
      fx.write("storage/ctx1/roles.xml", policy("roles", rule("a", "Permit", isIn("manager", "urn:example:role"))
         + rule("b", "Permit", isIn("", "urn:example:team"))));
      RTSSHost host = fx.start();

      assertTrue(evaluate(host, "a").contains("<Decision>Permit</Decision>"));
      // The audit numbers the finder's supplied attributes from [1].
      assertTrue(audit().contains("finderObligationsList:\n  [1]:\n    urn:example:role: manager\n"));
      assertTrue(evaluate(host, "b").contains("urn:oasis:names:tc:xacml:1.0:status:missing-attribute"));
   }

   private static String isIn(String expected, String attributeId)
   {
      // MustBePresent='true' makes an absent attribute produce a missing-attribute status instead
      // of an empty bag that is simply false.
      return "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:string-is-in'>" + value(expected)
         + "<SubjectAttributeDesignator AttributeId='" + attributeId + "' DataType='" + STRING + "' MustBePresent='true'/></Apply>";
   }

   @Test
   public void obligationHandlerHandlesItsObligation() throws Exception
   {
      // One handler with tag first; in the audit, tag first, subject alice and the assignment
      // value original combine into first:alice:original.
      fx.prefs("Authz/ObligationHandlers/h1", HANDLER, "obligationId=" + NOTIFY, "tag=first");
      writeObligationPolicies();
      RTSSHost host = fx.start();

      String response = evaluate(host, "a");
      assertTrue(response, response.contains("<Decision>Permit</Decision>"));
      // The handled notify obligation is taken out of the response, while the unhandled
      // urn:example:other is still returned.
      assertFalse(response, response.contains(NOTIFY));
      assertTrue(response, response.contains("urn:example:other"));
      // the handler saw the assignment and the request; its change replaced the assignment
      assertTrue(audit(), audit().contains("handledObligationsList:\n  [1]:\n    ObligationIdentifier: ObligationId = "
         + NOTIFY + "\n    urn:example:note: first:alice:original\n"));
   }

   @Test
   public void obligationHandlerErrors() throws Exception
   {
      // Two handlers claim the same obligation id; the handler registered first keeps it, and h2
      // is skipped with CTGSA0035W.
      fx.prefs("Authz/ObligationHandlers/h1", HANDLER, "obligationId=" + NOTIFY, "tag=first");
      fx.prefs("Authz/ObligationHandlers/h2", HANDLER, "obligationId=" + NOTIFY, "tag=second");
      writeObligationPolicies();
      RTSSHost host = fx.start();

      assertTrue(warnings.toString(), warnings.contains("CTGSA0035W The obligation " + NOTIFY
         + " is already handled by com.example.rtss.plugins.TestHandler; the handler h2 is skipped."));
      evaluate(host, "a");
      // The tag first in the note shows that h1, not h2, handled the obligation.
      assertTrue(audit(), audit().contains("urn:example:note: first:alice:original\n"));

      // The failing policy gives the handler the assignment urn:example:fail, and the handler
      // refuses with that value as its message. The whole decision then turns Indeterminate and no
      // obligations are returned.
      String response = evaluate(host, "b");
      assertIndeterminate(response, "CTGSA0034E The handler of the obligation " + NOTIFY + " failed: the handler refuses");
      assertFalse(response, response.contains("<Obligations>"));
   }

   /** Policy notify (resource a) and policy failing (resource b), each with a notify and another obligation. */
   private void writeObligationPolicies() throws Exception
   {
      // A null condition makes the rule apply to its resource with no further test; the
      // obligations follow the rules inside the policy body.
      fx.write("storage/ctx1/notify.xml", policy("notify", rule("a", "Permit", null)
         + obligations(assignment("urn:example:note", "original"))));
      fx.write("storage/ctx1/failing.xml", policy("failing", rule("b", "Permit", null)
         + obligations(assignment("urn:example:fail", "the handler refuses"))));
   }

   private static String obligations(String notifyAssignment)
   {
      // Both obligations are FulfillOn Permit, so they are returned only with a Permit decision.
      return "<Obligations><Obligation ObligationId='" + NOTIFY + "' FulfillOn='Permit'>" + notifyAssignment
         + "</Obligation><Obligation ObligationId='urn:example:other' FulfillOn='Permit'>"
         + assignment("urn:example:x", "kept") + "</Obligation></Obligations>";
   }

   private static String assignment(String id, String value)
   {
      // The value is inserted without escaping, so it must not contain < or &.
      return "<AttributeAssignment AttributeId='" + id + "' DataType='" + STRING + "'>" + value + "</AttributeAssignment>";
   }

   /** A rule for the resource-id, with a condition when given. */
   private static String rule(String resource, String effect, String condition)
   {
      // The target matches resource-id with string-equal, and the Condition element is added only
      // when a condition is given.
      return "<Rule RuleId='rule-" + resource + "' Effect='" + effect + "'><Target><Resources><Resource>"
         + "<ResourceMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>" + value(resource)
         + "<ResourceAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:1.0:resource:resource-id' DataType='"
         + STRING + "'/></ResourceMatch></Resource></Resources></Target>"
         + (condition == null ? "" : "<Condition>" + condition + "</Condition>") + "</Rule>";
   }

   private static String erule(String function, String name)
   {
      // The function id is the given function name under a fixed namespace, and its only argument
      // is the external rule's name as a string.
      return "<Apply FunctionId='http://tspm.ibm.com/7.0/functions/" + function + "'>" + value(name) + "</Apply>";
   }

   private static String value(String value)
   {
      return "<AttributeValue DataType='" + STRING + "'>" + value + "</AttributeValue>";
   }

   private static String evaluate(RTSSHost host, String resource) throws Exception
   {
      // Every request comes from subject alice with action read; the two trailing arguments are
      // left empty.
      return HostFixture.evaluate(host, request("alice", resource, "read", "", ""));
   }

   private static void assertIndeterminate(String response, String message)
   {
      // All three parts must hold at once, and the message must match the whole StatusMessage
      // content.
      assertTrue(response, response.contains("<Decision>Indeterminate</Decision>")
         && response.contains("urn:oasis:names:tc:xacml:1.0:status:processing-error")
         && response.contains("<StatusMessage>" + message + "</StatusMessage>"));
   }

   private String audit() throws Exception
   {
      // The audit file is read again on each call, so it includes every record written up to that
      // point; its path is audit.file taken relative to the fixture folder.
      return new String(Files.readAllBytes(new File(fx.dir, "audit.log").toPath()), "UTF-8");
   }
}

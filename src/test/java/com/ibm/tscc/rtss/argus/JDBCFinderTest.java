/*
 * Tests the jdbc and complex-jdbc attribute finders against an in-memory H2 database that is
 * filled once per class with a PEOPLE table. Each test writes a first-applicable policy and PIP
 * prefs into a HostFixture, starts the host, and checks each subject's decision, which follows the
 * row whose UID equals the subject id. A failure test also listens on the com.ibm logger while the
 * host starts, to check that bad PIPs are logged and left out.
 */
package com.ibm.tscc.rtss.argus;

import static com.ibm.tscc.rtss.host.HostFixture.evaluate;
import static com.ibm.tscc.rtss.host.HostFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tscc.rtss.host.HostFixture;
import com.ibm.tscc.rtss.host.RTSSHost;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jdbc and complex-jdbc PIPs, registered from the prefs and asked by the policies of a started host. */
public class JDBCFinderTest
{
   /**
    * DB_CLOSE_DELAY=-1 keeps the named in-memory database while the JVM runs, so the host's own
    * connections see the table made here.
    */
   private static final String URL = "jdbc:h2:mem:jdbcfindertest;DB_CLOSE_DELAY=-1";
   private static final String PIPS = "Authz/AttributeRetrievalServices/";
   /**
    * Records from loggers below com.ibm propagate to this one, so a handler here sees the finders'
    * registration errors.
    */
   private static final Logger LOG = Logger.getLogger("com.ibm");
   private static Connection db;

   @BeforeClass
   public static void createTable() throws Exception
   {
      db = DriverManager.getConnection(URL, "sa", "");
      // Each row differs from the permitted alice row in one value: bob in department, dave in
      // level 2, erin in title.
      db.createStatement().execute("CREATE TABLE PEOPLE(UID VARCHAR(32) PRIMARY KEY, DEPT VARCHAR(32),"
         + " TITLE VARCHAR(32), LVL INT); INSERT INTO PEOPLE VALUES ('alice','sales','manager',3),"
         + " ('bob','engineering','manager',3), ('dave','sales','manager',2), ('erin','sales','developer',3)");
   }

   @AfterClass
   public static void dropTable() throws Exception
   {
      // DROP ALL OBJECTS empties the named database, which outlives this connection.
      db.createStatement().execute("DROP ALL OBJECTS");
      db.close();
   }

   private static String designator(String id, String type, String more)
   {
      return "<SubjectAttributeDesignator AttributeId='" + id + "' DataType='" + type + "'" + more + "/>";
   }

   /** Permit when the condition holds, else Deny (first-applicable). */
   private static String policy(String condition)
   {
      // first-applicable: when the condition holds the permit rule decides, when it is false the
      // unconditional deny rule applies, and an Indeterminate condition gives Indeterminate.
      return "<Policy xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicyId='p' RuleCombiningAlgId="
         + "'urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:first-applicable'><Target/>"
         + "<Rule RuleId='permit' Effect='Permit'><Condition>" + condition + "</Condition></Rule>"
         + "<Rule RuleId='deny' Effect='Deny'/></Policy>";
   }

   private static String isIn(String value, String designator)
   {
      return "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:string-is-in'><AttributeValue DataType='"
         + HostFixture.STRING + "'>" + value + "</AttributeValue>" + designator + "</Apply>";
   }

   /** The department of the subject, one and only (MustBePresent), must be sales. */
   private static final String SALES_ONLY = "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
      + "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:string-one-and-only'>"
      + designator("urn:example:department", HostFixture.STRING, " MustBePresent='true'") + "</Apply>"
      + "<AttributeValue DataType='" + HostFixture.STRING + "'>sales</AttributeValue></Apply>";

   private static HostFixture fixture(String condition) throws Exception
   {
      HostFixture f = new HostFixture();
      f.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx1");
      f.write("storage/ctx1/p.xml", policy(condition));
      return f;
   }

   private static String decide(RTSSHost host, String subject) throws Exception
   {
      // Resource report, action read, and no extra attributes, so the department must come from a
      // finder.
      String response = evaluate(host, request(subject, "report", "read", "", ""));
      // (?s) lets the dots span lines, leaving only the decision word; for example Indeterminate
      // with missing-attribute gives "Indeterminate missing-attribute".
      return response.replaceAll("(?s).*<Decision>(\\w+)</Decision>.*", "$1")
         + (response.contains("missing-attribute") ? " missing-attribute" : "");
   }

   private static void assertDecision(String expected, RTSSHost host, String subject) throws Exception
   {
      assertEquals(subject, expected, decide(host, subject));
   }

   @Test
   public void jdbcValueDecidesAndNoRowIsAMissingAttribute() throws Exception
   {
      HostFixture f = fixture(SALES_ONLY);
      // The first column of the row becomes urn:example:department: alice gives sales and Permit,
      // bob gives engineering and Deny, and carol has no row, so the bag is empty.
      f.prefs(PIPS + "deptPIP", "type=jdbc", "enabled=true", "jdbc.driver=org.h2.Driver", "jdbc.url=" + URL,
         "jdbc.user=sa", "jdbc.password=", "jdbcsearch.sql=SELECT DEPT FROM PEOPLE WHERE UID = ?",
         "jdbcsearch.return.attributeId=urn:example:department");
      RTSSHost host = f.start();
      assertDecision("Permit", host, "alice");
      assertDecision("Deny", host, "bob");
      assertDecision("Indeterminate missing-attribute", host, "carol");
   }

   @Test
   public void complexJdbcAnswersEachMappedColumn() throws Exception
   {
      HostFixture f = fixture("<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:and'>"
         + isIn("sales", designator("urn:example:department", HostFixture.STRING, " Issuer='HR'"))
         + isIn("manager", designator("urn:example:title", HostFixture.STRING, ""))
         + "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:integer-greater-than-or-equal'>"
         + "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:integer-one-and-only'>"
         + designator("urn:example:level", "http://www.w3.org/2001/XMLSchema#integer", " MustBePresent='true'")
         + "</Apply><AttributeValue DataType='http://www.w3.org/2001/XMLSchema#integer'>3</AttributeValue></Apply></Apply>");
      // Each jdbcsearch.return.column.NAME maps that column to an attribute id; LVL feeds an
      // integer designator.
      f.prefs(PIPS + "personPIP", "type=complex-jdbc", "enabled=true", "jdbc.url=" + URL, "jdbc.user=sa",
         "jdbcsearch.return.issuer=HR", "jdbcsearch.sql=SELECT DEPT, TITLE, LVL FROM PEOPLE WHERE UID = ?",
         "jdbcsearch.return.column.DEPT=urn:example:department", "jdbcsearch.return.column.TITLE=urn:example:title",
         "jdbcsearch.return.column.LVL=urn:example:level");
      RTSSHost host = f.start();
      assertDecision("Permit", host, "alice");
      assertDecision("Deny", host, "bob");  // department
      assertDecision("Deny", host, "erin"); // title
      assertDecision("Deny", host, "dave"); // level
   }

   @Test
   public void wrongUrlOrSqlIsNotRegisteredAndTheServiceStillAnswers() throws Exception
   {
      HostFixture f = fixture(SALES_ONLY);
      // No driver accepts this URL, which gives the "No suitable driver" error.
      f.prefs(PIPS + "badUrlPIP", "type=jdbc", "enabled=true", "jdbc.url=jdbc:nosuchdriver:people",
         "jdbcsearch.sql=SELECT DEPT FROM PEOPLE WHERE UID = ?", "jdbcsearch.return.attributeId=urn:example:department");
      // The query names a missing table, so this PIP fails as well.
      f.prefs(PIPS + "badSqlPIP", "type=complex-jdbc", "enabled=true", "jdbc.url=" + URL, "jdbc.user=sa",
         "jdbcsearch.sql=SELECT DEPT FROM NO_SUCH_TABLE WHERE UID = ?",
         "jdbcsearch.return.column.DEPT=urn:example:department");
      List<String> log = new ArrayList<String>();
      Handler handler = new Handler()
      {
         public void publish(LogRecord r) { log.add(r.getMessage() + " " + r.getThrown()); }
         public void flush() { }
         public void close() { }
      };
      // Registration happens during start, so the handler is attached only around it.
      LOG.addHandler(handler);
      RTSSHost host;
      try
      {
         host = f.start();
      }
      finally
      {
         // Removed in finally so the handler is not left on the shared logger.
         LOG.removeHandler(handler);
      }
      String all = String.join("\n", log);
      assertTrue(all, all.contains("CTGSA0069E The attribute finder badUrlPIP could not be registered"));
      assertTrue(all, all.contains("CTGSA0069E The attribute finder badSqlPIP could not be registered"));
      // The causes come from the thrown exceptions appended to each record.
      assertTrue(all, all.contains("No suitable driver") && all.contains("NO_SUCH_TABLE"));
      // Neither PIP is registered, so no department is found, yet the host still evaluates.
      assertDecision("Indeterminate missing-attribute", host, "alice");
   }
}

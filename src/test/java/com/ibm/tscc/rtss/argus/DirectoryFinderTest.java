package com.ibm.tscc.rtss.argus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tscc.rtss.host.HostFixture;
import com.ibm.tscc.rtss.host.RTSSHost;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ldap, idas and jndi finders against an LDAP server on 127.0.0.1 (searches need a bind), run by the
 * host on config folders whose policy needs subject attributes that the request lacks.
 */
public class DirectoryFinderTest
{
   /**
    * The XML Schema string data type URI, shortened for the many policy strings below.
    */
   private static final String S = HostFixture.STRING;
   private static final String DT = "http://www.w3.org/2001/XMLSchema#dateTime";
   private static final String F = "urn:oasis:names:tc:xacml:1.0:function:";
   private static final String PEOPLE = "ou=people,dc=example,dc=com";
   /**
    * Entry DNs; a finder without search settings uses the subject id as the DN to read.
    */
   private static final String ALICE = "uid=alice," + PEOPLE, BOB = "uid=bob," + PEOPLE;
   /**
    * The reader's bind settings, given to every LDAP finder because the server refuses unbound
    * searches.
    */
   private static final String BIND = "bindID=cn=reader,dc=example,dc=com\nbindCred=secret";
   /**
    * Makes a finder search the people branch with uid= plus the request's urn:example:uid value,
    * so the subject id need not be a DN.
    */
   private static final String BY_UID = "ldapsearch.attributeId=urn:example:uid\nldapsearch.prefix=uid=\nldapsearch.baseDn=" + PEOPLE;

   private static InMemoryDirectoryServer server;
   private static File keyStore;
   /**
    * A thread-safe list, since log records may be published from threads other than the test's.
    */
   private final List<String> logged = new CopyOnWriteArrayList<String>();
   private final Handler handler = new Handler() {
      // The thrown exception's text is appended so assertions can match text such as
      // "IllegalArgumentException: ..." as well as the message.
      public void publish(LogRecord r) { logged.add(r.getMessage() + " " + r.getThrown()); }
      public void flush() { }
      public void close() { }
   };

   @BeforeClass
   public static void startServer() throws Exception
   {
      keyStore = new File(Files.createTempDirectory("ldaps").toFile(), "server.jks");
      Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
         "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
         "-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit")
         .redirectErrorStream(true).start();
      // The output is drained before waitFor so the process cannot block on a full pipe.
      keytool.getInputStream().readAllBytes();
      assertEquals(0, keytool.waitFor());

      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
      // No schema checking, so entries may carry attributes such as hireDate that no loaded schema
      // defines.
      config.setSchema(null);
      // A search without a bind fails, so a finder that binds badly finds nothing.
      config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH));
      InetAddress local = InetAddress.getByName("127.0.0.1");
      SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "JKS", "server"), null);
      // Port 0 lets the system pick free ports; port() reads them back by listener name.
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", local, 0, null),
         InMemoryListenerConfig.createLDAPSConfig("ldaps", local, 0, ssl.createSSLServerSocketFactory(), null));
      server = new InMemoryDirectoryServer(config);
      server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
      server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
      server.add("dn: cn=reader,dc=example,dc=com", "objectClass: person", "cn: reader", "sn: reader", "userPassword: secret");
      // Two departmentNumber values give a bag of admins and staff; the hireDate is a generalized
      // time in UTC.
      server.add("dn: " + ALICE, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Able", "sn: Able",
         "mail: alice@example.com", "departmentNumber: admins", "departmentNumber: staff", "hireDate: 20240115093000Z");
      server.add("dn: " + BOB, "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Baker", "sn: Baker",
         "mail: bob@example.com", "departmentNumber: staff", "hireDate: 20250301120000Z");
      server.startListening();
   }

   @AfterClass
   public static void stopServer()
   {
      // true also closes connections still open from the finders.
      server.shutDown(true);
   }

   @Before
   public void listen()
   {
      // On the root logger, so records from any logger reach the handler.
      Logger.getLogger("").addHandler(handler);
   }

   @After
   public void stopListening()
   {
      Logger.getLogger("").removeHandler(handler);
   }

   /** A config folder whose policy permits the actions group, mail, hired and dn on subject attributes (dn from the issuer corp). */
   private static HostFixture config() throws Exception
   {
      HostFixture f = new HostFixture();
      f.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx1");
      // HostFixture.policy receives the four rules under the policy id directory.
      f.write("storage/ctx1/directory.xml", HostFixture.policy("directory",
         rule("group", isIn(S, "admins", "urn:example:group"))
         + rule("mail", isIn(S, "alice@example.com", "urn:example:mail"))
         + rule("hired", isIn(DT, "2024-01-15T09:30:00Z", "urn:example:hired"))
         + rule("dn", isIn(S, ALICE, "urn:example:dn' Issuer='corp"))));
      return f;
   }

   private static String rule(String action, String condition)
   {
      // The rule applies only when action-id string-equals the action name, and then permits when
      // the condition holds.
      return "<Rule RuleId='" + action + "' Effect='Permit'><Target><Actions><Action><ActionMatch MatchId='" + F
         + "string-equal'><AttributeValue DataType='" + S + "'>" + action + "</AttributeValue>"
         + "<ActionAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:1.0:action:action-id' DataType='" + S
         + "'/></ActionMatch></Action></Actions></Target><Condition>" + condition + "</Condition></Rule>";
   }

   private static String isIn(String type, String value, String attribute)
   {
      // The function name comes from the type's suffix after '#': S gives string-is-in and DT
      // gives dateTime-is-in. MustBePresent makes an empty bag an Indeterminate missing-attribute,
      // not false.
      return "<Apply FunctionId='" + F + type.substring(type.indexOf('#') + 1) + "-is-in'><AttributeValue DataType='"
         + type + "'>" + value + "</AttributeValue><SubjectAttributeDesignator AttributeId='" + attribute
         + "' DataType='" + type + "' MustBePresent='true'/></Apply>";
   }

   private static void pip(HostFixture f, String name, String type, int port, String... lines) throws Exception
   {
      // Each extra argument may hold several newline-separated properties, joined one per line.
      f.prefs("Authz/AttributeRetrievalServices/" + name, "type=" + type, "enabled=true", "host=127.0.0.1",
         "port=" + port, BIND, String.join("\n", lines));
   }

   /** The IdAS configuration of one LDAP context on that port. */
   private static String idas(String contextId, int port)
   {
      // One context of type $context+ldap on the plain port with the people branch as search base,
      // and no bind settings.
      String c = "<Setting Name='ContextIds' Type='list'><Setting Name='c' Type='map'>"
         + "<Setting Name='ContextId'>" + contextId + "</Setting><Setting Name='ContextTypes' Type='list'>"
         + "<Setting Name='t'>$context+ldap</Setting></Setting><Setting Name='Connection' Type='map'>"
         + "<Setting Name='AddressList' Type='list'><Setting Name='a'>ldap://127.0.0.1:" + port + "</Setting></Setting>"
         + "<Setting Name='searchBase'>" + PEOPLE + "</Setting></Setting></Setting></Setting>";
      return "<Configuration xmlns='http://higgins.eclipse.org/Configuration'>"
         + "<Setting Name='IdentityAttributeService' Type='map'>" + c + "</Setting></Configuration>";
   }

   /** The decision, with the status code when it is Indeterminate. */
   private static String decide(RTSSHost host, String subject, String uid, String action) throws Exception
   {
      // Resource doc, the given action, and the uid as attribute urn:example:uid.
      String response = HostFixture.evaluate(host, HostFixture.request(subject, "doc", action,
         HostFixture.attribute("urn:example:uid", uid), ""));
      // The lazy .*? takes the first StatusCode after the decision, and the group keeps the text
      // after its last colon, such as missing-attribute.
      Matcher m = Pattern.compile("<Decision>(\\w+)</Decision>.*?StatusCode Value=\"[^\"]*:(\\S+?)\"").matcher(response);
      assertTrue(response, m.find());
      // For example Indeterminate with missing-attribute gives "Indeterminate missing-attribute";
      // Permit gives just "Permit".
      return "Indeterminate".equals(m.group(1)) ? m.group(1) + " " + m.group(2) : m.group(1);
   }

   private void assertLogged(String text)
   {
      assertTrue(text + " not in " + logged, logged.stream().anyMatch(s -> s.contains(text)));
   }

   private static int port(String listener)
   {
      return server.getListenPort(listener);
   }

   @Test
   public void ldapByDnAndBySearch() throws Exception
   {
      HostFixture f = config();
      // The IdAS configuration is given here through the registry property instead of
      // storage/IdAS; the reload test below shows the ldap finders drop out without it.
      f.write("prefs/idas.xml", idas("urn:test:ldap", port("ldap")));
      f.prefs("Authz/AttributeRetrievalServicesCommon/IdASRegistry", "xml.configuration.file=idas.xml");
      // No search settings, so the subject id is read as a DN and its departmentNumber values
      // become urn:example:group.
      pip(f, "group", "ldap", port("ldap"), "ldapsearch.return.ldapAttribute=departmentNumber",
         "ldapsearch.return.attributeId=urn:example:group");
      // The uid search also applies the filter cn=A*, which the Alice Able entry matches.
      pip(f, "mail", "ldap", port("ldap"), BY_UID, "ldapsearch.searchFilter=cn=A*",
         "ldapsearch.return.ldapAttribute=mail", "ldapsearch.return.attributeId=urn:example:mail");
      pip(f, "hired", "ldap", port("ldap"), "ldapsearch.return.ldapAttribute=hireDate",
         "ldapsearch.return.attributeId=urn:example:hired");
      RTSSHost host = f.start();
      assertEquals("Permit", decide(host, ALICE, "alice", "group"));
      // Bob is only in staff, so the group rule's condition is false and no rule permits.
      assertEquals("NotApplicable", decide(host, BOB, "bob", "group"));
      // Subject x is not a DN; mail is found through the uid search alone.
      assertEquals("Permit", decide(host, "x", "alice", "mail"));
      // the value is escaped: al* is no substring filter
      assertEquals("Indeterminate missing-attribute", decide(host, "x", "al*", "mail"));
      // a generalized time in UTC, whatever the time zone of the process
      TimeZone zone = TimeZone.getDefault();
      // With a default zone hours off UTC, a conversion of 20240115093000Z through local time
      // would no longer equal 09:30Z.
      TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
      try {
         assertEquals("Permit", decide(host, ALICE, "alice", "hired"));
         assertEquals("NotApplicable", decide(host, BOB, "bob", "hired"));
      } finally {
         // Restored in finally so later tests keep the original zone.
         TimeZone.setDefault(zone);
      }
   }

   @Test
   public void idasByEntityIdAndByFilter() throws Exception
   {
      HostFixture f = config();
      // Here the IdAS configuration sits at storage/IdAS/IdAS.xml, with no registry property.
      f.write("storage/IdAS/IdAS.xml", idas("urn:test:idas", port("ldap")));
      String common = "type=idas\nenabled=true\nidas.context.provider=urn:test:idas\n" + BIND;
      // Without identity settings the idas finder reads the subject id as the entity, like the
      // ldap DN read.
      f.prefs("Authz/AttributeRetrievalServices/group", common, "idassearch.return.idasAttribute=departmentNumber",
         "idassearch.return.attributeId=urn:example:group");
      // Finds the entity whose uid equals the urn:example:uid value and returns its mail.
      f.prefs("Authz/AttributeRetrievalServices/mail", common, "idassearch.identity.attribute=uid",
         "idassearch.attributeId=urn:example:uid", "idassearch.return.idasAttribute=mail",
         "idassearch.return.attributeId=urn:example:mail");
      RTSSHost host = f.start();
      assertEquals("Permit", decide(host, ALICE, "alice", "group"));
      assertEquals("NotApplicable", decide(host, BOB, "bob", "group"));
      assertEquals("Permit", decide(host, "x", "alice", "mail"));
      // Bob's mail differs from the policy's value, so the mail rule does not permit.
      assertEquals("NotApplicable", decide(host, "x", "bob", "mail"));
   }

   @Test
   public void jndiByDnAndBySearch() throws Exception
   {
      HostFixture f = config();
      // The jndi finders need no IdAS configuration; none is written here.
      pip(f, "group", "jndi", port("ldap"), "ldapsearch.return.ldapAttribute=departmentNumber",
         "ldapsearch.return.attributeId=urn:example:group");
      pip(f, "mail", "jndi", port("ldap"), BY_UID, "ldapsearch.return.ldapAttribute=mail",
         "ldapsearch.return.attributeId=urn:example:mail");
      // DN returns the found entry's own DN with issuer corp, which matches the Issuer of the dn
      // rule's designator.
      pip(f, "dn", "jndi", port("ldap"), BY_UID, "ldapsearch.return.ldapAttribute=DN",
         "ldapsearch.return.attributeId=urn:example:dn", "ldapsearch.return.issuer=corp");
      RTSSHost host = f.start();
      assertEquals("Permit", decide(host, ALICE, "alice", "group"));
      assertEquals("NotApplicable", decide(host, BOB, "bob", "group"));
      assertEquals("Permit", decide(host, "x", "alice", "mail"));
      assertEquals("Indeterminate missing-attribute", decide(host, "x", "al*", "mail"));
      assertEquals("Permit", decide(host, "x", "alice", "dn"));
      // The uid search finds Bob's entry, whose DN is not ALICE.
      assertEquals("NotApplicable", decide(host, "x", "bob", "dn"));
   }

   @Test
   public void ldapAndJndiOverSslConfiguration() throws Exception
   {
      HostFixture f = config();
      // The IdAS file, as in the reload test, lets the ldap finder register; both finders below
      // connect to the TLS port.
      f.write("storage/IdAS/IdAS.xml", idas("urn:test:ssl", port("ldap")));
      // The server's own key store serves as trust store, so its self-signed certificate is
      // accepted; backslashes become slashes because a properties file reads a backslash as an
      // escape.
      f.prefs("WebSphere/SSLConfigurations/ldaps", "com.ibm.ssl.trustStore=" + keyStore.getPath().replace('\\', '/'),
         "com.ibm.ssl.trustStorePassword=changeit", "com.ibm.ssl.trustStoreType=JKS");
      // Both properties together make a finder use the SSL configuration named ldaps.
      String ssl = "enable.ssl=true\nssl.config.name=ldaps";
      pip(f, "group", "ldap", port("ldaps"), ssl, "ldapsearch.return.ldapAttribute=departmentNumber",
         "ldapsearch.return.attributeId=urn:example:group");
      pip(f, "mail", "jndi", port("ldaps"), ssl, "ldapsearch.return.ldapAttribute=mail",
         "ldapsearch.return.attributeId=urn:example:mail");
      RTSSHost host = f.start();
      assertEquals("Permit", decide(host, ALICE, "alice", "group"));
      assertEquals("Permit", decide(host, ALICE, "alice", "mail"));
      assertEquals("NotApplicable", decide(host, BOB, "bob", "mail"));
   }

   @Test
   public void unreachableServerGivesNoValues() throws Exception
   {
      // A port bound and then closed, so connecting to it is refused.
      int closed;
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         closed = socket.getLocalPort();
      }
      HostFixture f = config();
      f.write("storage/IdAS/IdAS.xml", idas("urn:test:down", closed));
      pip(f, "group", "ldap", closed, "ldapsearch.return.ldapAttribute=departmentNumber",
         "ldapsearch.return.attributeId=urn:example:group");
      // The finder gets no values, so the MustBePresent condition yields Indeterminate while the
      // host still answers.
      assertEquals("Indeterminate missing-attribute", decide(f.start(), ALICE, "alice", "group"));
      assertLogged("CTGSA0024W");
   }

   @Test
   public void withoutIdASConfigurationTheIdASFindersAreNotRegistered() throws Exception
   {
      HostFixture f = config();
      f.write("prefs/idas.xml", idas("urn:test:gone", port("ldap")));
      f.prefs("Authz/AttributeRetrievalServicesCommon/IdASRegistry", "xml.configuration.file=idas.xml");
      pip(f, "group", "ldap", port("ldap"), "ldapsearch.return.ldapAttribute=departmentNumber",
         "ldapsearch.return.attributeId=urn:example:group");
      RTSSHost host = f.start();
      assertEquals("Permit", decide(host, ALICE, "alice", "group"));
      // the configuration removed, a reload leaves the PIP out
      assertTrue(new File(f.dir, "prefs/Authz/AttributeRetrievalServicesCommon/IdASRegistry.properties").delete());
      // After the reload the IdAS configuration is gone and the ldap finder is not registered
      // again.
      host.run(new String[] { "reload" }, 0);
      assertEquals("Indeterminate missing-attribute", decide(host, ALICE, "alice", "group"));
      assertLogged("CTGSA0030E");
   }

   @Test
   public void idasContextNotConfiguredIsRefused() throws Exception
   {
      HostFixture f = config();
      // The IdAS file knows only urn:test:known, while the finder asks for urn:test:unknown.
      f.write("storage/IdAS/IdAS.xml", idas("urn:test:known", port("ldap")));
      f.prefs("Authz/AttributeRetrievalServices/group", "type=idas", "enabled=true",
         "idas.context.provider=urn:test:unknown", "idassearch.return.idasAttribute=departmentNumber",
         "idassearch.return.attributeId=urn:example:group");
      assertEquals("Indeterminate missing-attribute", decide(f.start(), ALICE, "alice", "group"));
      assertLogged("CTGSA0023E The context named by the property idas.context.provider (urn:test:unknown)");
   }

   @Test
   public void jndiWithoutConnectionPropertyIsRefused() throws Exception
   {
      HostFixture f = config();
      // Each of these is removed from one finder in turn.
      String[] required = { "host", "port", "bindID", "bindCred" };
      // Makes four finders, no-host to no-bindCred; the multiline regex deletes the whole line
      // starting with the property, for example "port=" and its number up to the newline.
      for (String property : required)
         f.prefs("Authz/AttributeRetrievalServices/no-" + property, ("type=jndi\nenabled=true\nhost=127.0.0.1\nport="
            + port("ldap") + "\n" + BIND + "\nldapsearch.return.ldapAttribute=departmentNumber\n"
            + "ldapsearch.return.attributeId=urn:example:group\n").replaceAll("(?m)^" + property + "=.*\n", ""));
      // None of the four registers, so the group attribute is missing.
      assertEquals("Indeterminate missing-attribute", decide(f.start(), ALICE, "alice", "group"));
      for (String property : required)
         assertLogged("IllegalArgumentException: CTGSA0063E The required JNDI attribute finder property " + property + " is not set");
   }
}

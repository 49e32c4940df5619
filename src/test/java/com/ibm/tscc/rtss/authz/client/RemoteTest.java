/*
 * Tests remote authorization in three ways: a SAML XACMLAuthzDecisionQuery passed straight to
 * evaluateSAML, a server host run by serve in a child JVM, and client hosts in remote mode that
 * call it over http or https. The server keeps PERMIT_ALICE only in ctx2, while its own default
 * context is ctx1, so a Permit reaching a client whose default is ctx2 shows the context went
 * along with the call. The server field holds the child process between serve and stopServer. An
 * endpoint with no listener gives Indeterminate with CTGSA0078E.
 */
package com.ibm.tscc.rtss.authz.client;

import static com.ibm.tscc.rtss.host.HostFixture.evaluate;
import static com.ibm.tscc.rtss.host.HostFixture.policy;
import static com.ibm.tscc.rtss.host.HostFixture.request;
import static com.ibm.tscc.rtss.host.HostFixture.text;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tscc.rtss.common.util.XMLUtil;
import com.ibm.tscc.rtss.host.HostFixture;
import com.ibm.tscc.rtss.host.RTSSHost;
import com.ibm.tscc.rtss.obfuscate.des.DoDesObfuscation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.After;
import org.junit.Test;

/** SAML queries, the SOAP endpoint of {@code serve}, and the remote mode that calls it. */
public class RemoteTest
{
   /**
    * The policy has no target, so it applies to every request. The rule permits only when
    * subject-id includes alice; bob finds no applicable rule and gets NotApplicable. A Permit
    * carries the obligation urn:example:notify with no assignments.
    */
   private static final String PERMIT_ALICE = policy("p1", "<Rule RuleId='r' Effect='Permit'><Condition>"
      + "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:string-is-in'>"
      + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>alice</AttributeValue>"
      + "<SubjectAttributeDesignator AttributeId='" + HostFixture.SUBJECT_ID + "' DataType='"
      + HostFixture.STRING + "' MustBePresent='true'/></Apply></Condition></Rule>"
      + "<Obligations><Obligation ObligationId='urn:example:notify' FulfillOn='Permit'/></Obligations>");

   private Process server;

   @After
   public void stopServer()
   {
      // server stays null in tests that never call serve; destroying it after each test stops the
      // child even when the test failed.
      if (server != null)
      {
         server.destroy();
      }
   }

   private static String query(String version, String returnContext, String request)
   {
      // The ID q-1 comes back as InResponseTo in the answer; version and ReturnContext are
      // inserted as given, so a test can send a wrong version.
      return "<q:XACMLAuthzDecisionQuery xmlns:q='urn:oasis:xacml:2.0:saml:protocol:schema:os' ID='q-1' Version='"
         + version + "' ReturnContext='" + returnContext + "'>" + request + "</q:XACMLAuthzDecisionQuery>";
   }

   private static String saml(RTSSHost host, String query) throws Exception
   {
      SOAPMessage message = MessageFactory.newInstance().createMessage();
      // The parsed query is added as the body content of an empty SAAJ message, and evaluateSAML
      // receives the body element that addDocument returns.
      return text(host.getRuntimeService().evaluateSAML(message.getSOAPBody().addDocument(XMLUtil.parseString(query))));
   }

   @Test
   public void answersSamlQueries() throws Exception
   {
      HostFixture fixture = new HostFixture();
      fixture.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx1", "authz.saml.issuer=urn:example:pdp");
      fixture.write("storage/ctx1/p1.xml", PERMIT_ALICE);
      RTSSHost host = fixture.start();

      String alice = request("alice", "doc1", "read", "", "");
      String answer = saml(host, query("2.0", "true", alice));
      // The expected parts are: the echoed query ID, the issuer from authz.saml.issuer, a Success
      // status, the decision, and, because ReturnContext is true, the request itself with subject
      // alice.
      for (String expected : new String[] { "InResponseTo=\"q-1\"", "<Issuer xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\">urn:example:pdp</Issuer>",
         "urn:oasis:names:tc:SAML:2.0:status:Success", "<Decision>Permit</Decision>", "<AttributeValue>alice" })
      {
         assertTrue(expected + " in " + answer, answer.contains(expected));
      }
      // With the subject emptied, the answer carries a Requester status; with ReturnContext false,
      // the request is not echoed.
      answer = saml(host, query("2.0", "false", alice.replaceAll("<Subject>.*</Subject>", "<Subject/>")));
      assertTrue(answer, answer.contains("urn:oasis:names:tc:SAML:2.0:status:Requester"));
      assertTrue(answer, !answer.contains("<Request"));

      // Each pair is a malformed query and a text its exception message must contain: a 1.1
      // version names SAML 2.0, a renamed element names OtherQuery, and a changed namespace names
      // the new namespace.
      String[][] wrong = { { query("1.1", "false", alice), "SAML 2.0" },
         { query("2.0", "false", alice).replace("XACMLAuthzDecisionQuery", "OtherQuery"), "OtherQuery" },
         { query("2.0", "false", alice).replace("saml:protocol:schema:os", "other"), "urn:oasis:xacml:2.0:other" } };
      for (String[] query : wrong)
      {
         try
         {
            saml(host, query[0]);
            fail("a wrong query was answered");
         }
         catch (Exception e)
         {
            assertTrue(e.getMessage(), e.getMessage().contains(query[1]));
         }
      }
   }

   /** Starts {@code ./rtss DIR serve PORT} in a process of its own and returns its URL. */
   private String serve(HostFixture fixture, String scheme) throws Exception
   {
      int port;
      // Binding port 0 picks a free port, and closing the socket right away leaves that port for
      // the child to bind.
      try (ServerSocket socket = new ServerSocket(0))
      {
         port = socket.getLocalPort();
      }
      // The child uses the same Java and classpath, and the export opens the JNDI LDAP package to
      // unnamed modules. Merging stderr into stdout lets one reader see the startup line.
      server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
         "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
         RTSSHost.class.getName(), fixture.dir.getPath(), "serve", String.valueOf(port)).redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
      // This blocks until the child prints a line starting with serving on; later output is not
      // read.
      for (String line = out.readLine(); !line.startsWith("serving on"); line = out.readLine())
      {
      }
      return scheme + "://127.0.0.1:" + port + "/";
   }

   private static HostFixture serverConfig() throws Exception
   {
      HostFixture fixture = new HostFixture();
      fixture.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx1");
      fixture.prefs("Audit/AuditServices/CommonAudit", "auditing=true", "audit.file=audit.log");
      // The policy goes only into ctx2, not into the server's default ctx1.
      fixture.write("storage/ctx2/p1.xml", PERMIT_ALICE);
      return fixture;
   }

   private static String read(File file) throws Exception
   {
      return new String(Files.readAllBytes(file.toPath()), "UTF-8");
   }

   @Test
   public void decidesRemotelyOverHttp() throws Exception
   {
      HostFixture serverConfig = serverConfig();
      HostFixture clientConfig = clientConfig(serve(serverConfig, "http"));
      RTSSHost client = clientConfig.start();

      // the client's default context goes in the ContextId header and picks the server's ctx2
      String answer = evaluate(client, request("alice", "doc1", "read", "", ""));
      assertTrue(answer, answer.contains("<Decision>Permit</Decision>"));
      assertTrue(evaluate(client, request("bob", "doc1", "read", "", "")).contains("NotApplicable"));
      String serverAudit = read(new File(serverConfig.dir, "audit.log"));
      // The server's audit marks its location type as hostname, and the client's audit records the
      // obligation returned to it.
      assertTrue(serverAudit, serverAudit.contains("componentLocationType=hostname"));
      assertTrue(read(new File(clientConfig.dir, "audit.log")).contains("ObligationId = urn:example:notify"));
   }

   private static HostFixture clientConfig(String url) throws Exception
   {
      HostFixture fixture = new HostFixture();
      // The client's default context is ctx2, and remote mode sends every decision to the given
      // URL.
      fixture.prefs("Authz/AuthzServices/CommonAuthz", "rtss.defaultContext=ctx2", "authz.mode=remote",
         "authz.http.url=" + url);
      fixture.prefs("Audit/AuditServices/CommonAudit", "auditing=true", "audit.file=audit.log");
      return fixture;
   }

   /** A key store of a key pair for 127.0.0.1, and its obfuscated password, in the config folder. */
   private static void keyStore(HostFixture fixture) throws Exception
   {
      Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
         "-genkeypair", "-alias", "rtss", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
         "-keystore", new File(fixture.dir, "rtss.jks").getPath(), "-storetype", "JKS", "-storepass", "changeit",
         "-keypass", "changeit").redirectErrorStream(true).start();
      // Its output is drained before waitFor so the child cannot block on a full pipe, and only
      // exit code 0 is accepted.
      keytool.getInputStream().readAllBytes();
      assertTrue(keytool.waitFor() == 0);
      // The key store password is stored in encrypted form under the Registration node.
      fixture.prefs("Admin/Configuration/Registration", "keystore_password.obf=" + DoDesObfuscation.encrypt("changeit"));
   }

   @Test
   public void decidesRemotelyOverHttps() throws Exception
   {
      HostFixture serverConfig = serverConfig();
      keyStore(serverConfig);
      HostFixture clientConfig = clientConfig(serve(serverConfig, "https"));
      // The client gets a copy of the server's key store and the same password, so it holds the
      // server's certificate.
      Files.copy(new File(serverConfig.dir, "rtss.jks").toPath(), new File(clientConfig.dir, "rtss.jks").toPath());
      clientConfig.prefs("Admin/Configuration/Registration", "keystore_password.obf=" + DoDesObfuscation.encrypt("changeit"));
      assertTrue(evaluate(clientConfig.start(), request("alice", "doc1", "read", "", "")).contains("Permit"));
   }

   @Test
   public void anUnreachableServiceGivesIndeterminate() throws Exception
   {
      // The port is released before use and nothing listens on it, so the client's call fails and
      // the decision is Indeterminate with CTGSA0078E.
      int port;
      try (ServerSocket socket = new ServerSocket(0))
      {
         port = socket.getLocalPort();
      }
      String answer = evaluate(clientConfig("http://127.0.0.1:" + port + "/").start(),
         request("alice", "doc1", "read", "", ""));
      assertTrue(answer, answer.contains("<Decision>Indeterminate</Decision>"));
      assertTrue(answer, answer.contains("CTGSA0078E"));
   }
}

// Stand-in for the RTSS runtime: the host example that starts the Authz service on a config folder and runs commands.
package com.ibm.tscc.rtss.host;

import com.ibm.tscc.rtss.audit.FileAuditService;
import com.ibm.tscc.rtss.authz.spif.AuthzSecurityServiceImpl;
import com.ibm.tscc.rtss.common.util.WASHelper;
import com.ibm.tscc.rtss.common.util.XMLUtil;
import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.obfuscate.des.DoDesObfuscation;
import com.ibm.tscc.rtss.prefs.FilePreferencesService;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.ServiceCommand;
import com.ibm.tscc.rtss.spif.ServiceCommandResult;
import com.ibm.tscc.rtss.spif.authz.IAuthzRuntimeService;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;
import com.ibm.tscc.rtss.storage.XMLStorageService;
import com.ibm.tscc.rtss.sts.STSService;
import com.ibm.ws.webservices.engine.MessageContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Usage: {@code RTSSHost CONFIG_DIR COMMAND...} with the commands
 * evaluate FILE, saml FILE, entitlements FILE, admin NAME, store FILE CONTEXT, reload, serve PORT.
 */
public class RTSSHost
{
   private static final Logger _logger = Logger.getLogger(RTSSHost.class.getName());

   /** Each command and the number of words it takes, itself included. */
   private static final Map<String, Integer> COMMANDS = Map.of("evaluate", 2, "saml", 2, "entitlements", 2,
      "admin", 2, "store", 3, "reload", 1, "serve", 2);

   private final AuthzSecurityServiceImpl _service = new AuthzSecurityServiceImpl();
   private final XMLStorageService _storage;
   private IAuthzRuntimeService _runtime;

   public RTSSHost(File configDir) throws Exception
   {
      createRegistry();
      WASHelper.setCellRoot(configDir.getAbsolutePath());
      FilePreferencesService prefs = new FilePreferencesService(new File(configDir, "prefs"));
      _storage = new XMLStorageService(new File(configDir, "storage"));
      SecurityServiceFactory.registerRuntimeService("com.ibm.tscc.rtss.prefs.Prefs", prefs);
      SecurityServiceFactory.registerRuntimeService("com.ibm.tscc.rtss.storage.Storage", _storage);
      SecurityServiceFactory.registerRuntimeService("com.ibm.tscc.rtss.audit.Audit", new FileAuditService(prefs, configDir));
      SecurityServiceFactory.registerRuntimeService("com.ibm.tscc.rtss.sts.STS", new STSService(prefs));

      _service.initialize(SecurityServiceFactory.getServicesInfo());
      _service.startup();
      _runtime = (IAuthzRuntimeService) _service.getRuntimeService();
      _runtime.startup();
   }

   /** The Equinox registry, without OSGi, holding every plugin.xml on the class path; made once a process. */
   private static synchronized void createRegistry() throws Exception
   {
      if (RegistryFactory.getRegistry() != null)
      {
         return;
      }
      Object token = new Object();
      IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, token);
      for (URL url : Collections.list(RTSSHost.class.getClassLoader().getResources("plugin.xml")))
      {
         byte[] pluginXml;
         try (InputStream in = url.openStream())
         {
            pluginXml = in.readAllBytes();
         }
         String id = XMLUtil.parseString(new String(pluginXml, "UTF-8")).getDocumentElement().getAttribute("id");
         registry.addContribution(new java.io.ByteArrayInputStream(pluginXml),
            ContributorFactorySimple.createContributor(id), false, url.toString(), null, token);
      }
      RegistryFactory.setDefaultRegistryProvider(() -> registry);
   }

   public IAuthzRuntimeService getRuntimeService()
   {
      return _runtime;
   }

   /** Runs the command args[i] with its arguments. */
   public void run(String[] args, int i) throws Exception
   {
      String command = args[i];
      switch (command)
      {
      case "evaluate":
         print(_runtime.evaluateXACML(parse(args[i + 1])));
         break;
      case "saml":
         SOAPMessage message = MessageFactory.newInstance().createMessage();
         print(_runtime.evaluateSAML(message.getSOAPBody().addDocument(XMLUtil.parseString(read(args[i + 1])))));
         break;
      case "entitlements":
         print(_runtime.evaluateEntitlements(parse(args[i + 1])));
         break;
      case "admin":
         ServiceCommandResult result = _service.handleComand(null, new ServiceCommand(args[i + 1]));
         System.out.println("status: " + result.getStatus());
         if (result.getValue() instanceof Node)
         {
            print((Node) result.getValue());
         }
         break;
      case "store":
         System.out.println("stored: " + _storage.addDocument(args[i + 2], new File(args[i + 1])));
         break;
      case "reload":
         _service.reloadConfiguration();
         System.out.println("reloaded");
         break;
      case "serve":
         serve(Integer.parseInt(args[i + 1]));
         break;
      default:
         throw new IllegalArgumentException("Unknown command: " + command);
      }
   }

   /**
    * The SOAP endpoint on 127.0.0.1: evaluates the request in each SOAP body, until stopped; over HTTPS
    * when the cell root holds rtss.jks, whose password is keystore_password.obf of Admin/Configuration/Registration.
    */
   public HttpServer serve(int port) throws Exception
   {
      InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
      File keyStoreFile = new File(WASHelper.getCellRoot(), "rtss.jks");
      HttpServer server;
      if (keyStoreFile.exists())
      {
         IPreferencesRuntimeService prefs = (IPreferencesRuntimeService) SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");
         char[] password = DoDesObfuscation.decrypt((String) prefs.getPropertiesValue(
            new ComponentInfo("Admin", "Configuration", "Registration"), "keystore_password.obf")).toCharArray();
         KeyStore keyStore = KeyStore.getInstance("JKS");
         try (InputStream in = new java.io.FileInputStream(keyStoreFile))
         {
            keyStore.load(in, password);
         }
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(keyStore, password);
         SSLContext sslContext = SSLContext.getInstance("TLS");
         sslContext.init(kmf.getKeyManagers(), null, null);
         HttpsServer https = HttpsServer.create(address, 0);
         https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
         server = https;
      }
      else
      {
         server = HttpServer.create(address, 0);
      }
      server.createContext("/", this::handle);
      server.start();
      System.out.println("serving on " + (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:"
         + server.getAddress().getPort() + "/");
      return server;
   }

   private void handle(HttpExchange exchange)
   {
      byte[] answer;
      int status = 200;
      try
      {
         MimeHeaders headers = new MimeHeaders();
         exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.addHeader(name, value)));
         SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
         MessageContext context = new MessageContext(request);
         context.setProperty("transport.http.servletRequest", servletRequest(exchange));
         MessageContext.setCurrentThreadsContext(context);
         SOAPMessage reply = MessageFactory.newInstance().createMessage();
         try
         {
            Element query = firstElement(request.getSOAPBody());
            Element result;
            if ("Request".equals(query.getLocalName()))
            {
               result = _runtime.evaluateXACML(query);
            }
            else if ("EntitlementRequest".equals(query.getLocalName()))
            {
               result = _runtime.evaluateEntitlements(query);
            }
            else
            {
               result = _runtime.evaluateSAML(query);
            }
            SOAPBody body = reply.getSOAPBody();
            body.appendChild(body.getOwnerDocument().importNode(result, true));
         }
         catch (Exception e)
         {
            _logger.log(Level.WARNING, "The SOAP request failed", e);
            reply.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"), String.valueOf(e));
            status = 500;
         }
         finally
         {
            MessageContext.setCurrentThreadsContext(null);
         }
         java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
         reply.writeTo(out);
         answer = out.toByteArray();
      }
      catch (Exception e)
      {
         _logger.log(Level.SEVERE, "The SOAP request could not be read", e);
         answer = String.valueOf(e).getBytes();
         status = 400;
      }
      try (OutputStream out = exchange.getResponseBody())
      {
         exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
         exchange.sendResponseHeaders(status, answer.length);
         out.write(answer);
      }
      catch (Exception e)
      {
         _logger.log(Level.WARNING, "The SOAP answer could not be sent", e);
      }
   }

   /** The servlet request that the web container would hand on: the caller's address, host and headers. */
   private static HttpServletRequest servletRequest(HttpExchange exchange)
   {
      InetAddress caller = exchange.getRemoteAddress().getAddress();
      // Only getRemoteAddr, getRemoteHost, getHeader, getMethod and toString answer here. Any
      // other call, even equals or hashCode, throws UnsupportedOperationException, unlike a
      // servlet container's request, which implements all of HttpServletRequest.
      return (HttpServletRequest) Proxy.newProxyInstance(RTSSHost.class.getClassLoader(),
         new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
            switch (method.getName())
            {
            case "getRemoteAddr": return caller.getHostAddress();
            case "getRemoteHost": return caller.getHostName();
            case "getHeader": return exchange.getRequestHeaders().getFirst((String) args[0]);
            case "getMethod": return exchange.getRequestMethod();
            case "toString": return "HttpServletRequest[" + caller + "]";
            default: throw new UnsupportedOperationException(method.getName());
            }
         });
   }

   private static Element firstElement(Node parent)
   {
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child instanceof Element)
         {
            return (Element) child;
         }
      }
      throw new IllegalArgumentException("The SOAP body is empty");
   }

   private static String read(String file) throws Exception
   {
      return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
   }

   private static Element parse(String file) throws Exception
   {
      Document document = XMLUtil.parseString(read(file));
      return document.getDocumentElement();
   }

   private static void print(Node node)
   {
      System.out.println(node == null ? "(no answer)" : XMLUtil.getString(node));
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length < 1)
      {
         System.err.println("usage: rtss CONFIG_DIR COMMAND...");
         System.exit(2);
      }
      RTSSHost host = new RTSSHost(new File(args[0]));
      int failures = 0;
      boolean serving = false;
      for (int i = 1; i < args.length; i += COMMANDS.getOrDefault(args[i], args.length))
      {
         System.out.println("> " + args[i]);
         serving |= "serve".equals(args[i]);
         try
         {
            host.run(args, i);
         }
         catch (Exception e)
         {
            failures++;
            System.out.println("error: " + e);
         }
      }
      if (!serving)
      {
         System.exit(failures == 0 ? 0 : 1);
      }
   }
}

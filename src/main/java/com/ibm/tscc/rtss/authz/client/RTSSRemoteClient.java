/*
 * Sends each authorization and entitlement request to a remote service over HTTP instead of
 * evaluating it in this process. Both providers serialize the request with the shared request
 * factory, and post wraps it in a SOAP envelope with the context as a header, sends it, and
 * returns the first element of the answer's body, which the factory turns back into a response.
 * Any exception on that path becomes a processing-error status, so callers always get a response
 * object. The SSL context is built once, on the first HTTPS call, and then shared by all providers
 * of the instance. Registering finders or managers and refreshing policy only log, since the
 * remote service handles them itself.
 */
package com.ibm.tscc.rtss.authz.client;

import com.ibm.sec.authz.xacml.provider.Decision;
import com.ibm.sec.authz.xacml.provider.EntitlementRequest;
import com.ibm.sec.authz.xacml.provider.EntitlementResponse;
import com.ibm.sec.authz.xacml.provider.IAttributeFinder;
import com.ibm.sec.authz.xacml.provider.IExternalAuthorizationServiceManager;
import com.ibm.sec.authz.xacml.provider.IXACMLEntitlementsProvider;
import com.ibm.sec.authz.xacml.provider.IXACMLProvider;
import com.ibm.sec.authz.xacml.provider.Request;
import com.ibm.sec.authz.xacml.provider.Response;
import com.ibm.sec.authz.xacml.provider.Result;
import com.ibm.sec.authz.xacml.provider.Status;
import com.ibm.sec.authz.xacml.provider.StatusCode;
import com.ibm.sec.authz.xacml.provider.XACMLProviderFactory;
import com.ibm.sec.authz.xacml.provider.XACMLRequestFactory;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The provider factory of the remote mode ({@code authz.mode=remote}): each
 * request is posted in a SOAP envelope, with the context in a {@code ContextId}
 * header, to the authorization service at {@code authz.http.url}, over HTTPS with
 * the {@code com.ibm.ssl.*} key and trust stores when {@code https_enabled} is set.
 */
public class RTSSRemoteClient extends XACMLProviderFactory
{
   public static final String RTSSRemoteClient_java_copyright =
      "Licensed Materials - Property of IBM\n"
               + "5724-S24\n"
               + "(C) Copyright IBM Corporation 2008. All Rights Reserved.\n"
               + "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
               + "restricted by GSA ADP Schedule Contract with IBM Corp.\n"; //$NON-NLS-1$

   public static final Logger _logger = Logger.getLogger(RTSSRemoteClient.class.getName());

   /**
    * Namespace of the ContextId header element that carries the context with each request.
    */
   private static final String DISTRIBUTION_NS = "http://security.tivoli.ibm.com/policy/distribution";

   /**
    * Kept whole because https_enabled is read on every post and the com.ibm.ssl.* properties are
    * read when the SSL context is first built.
    */
   private final Properties _props;
   private final XACMLRequestFactory _reqFactory;
   /**
    * Read once in the constructor, so a later change to authz.http.url is not seen; a missing
    * value makes new URL fail inside post, which ends as an Indeterminate result.
    */
   private final String _url;
   /**
    * Null until the first HTTPS post; only getSSLContext sets it, under the instance lock.
    */
   private SSLContext _sslContext = null;

   public RTSSRemoteClient(Properties props)
   {
      _props = props;
      _reqFactory = XACMLRequestFactory.newInstance(props);
      _url = props.getProperty("authz.http.url");
   }

   /**
    * The context is captured by the returned provider, so every request it evaluates carries that
    * same context as its ContextId header.
    */
   public IXACMLProvider getProvider(final String context)
   {
      return new IXACMLProvider()
      {
         public Response evaluateRequest(Request request)
         {
            try
            {
               // One round trip: request to DOM element, element posted, first answer element
               // parsed back into a Response.
               return _reqFactory.createResponse(post(context, _reqFactory.serializeRequest(request)));
            }
            catch (Exception e)
            {
               // Network errors, HTTP errors, SOAP faults and parse errors all land here and give
               // a single Indeterminate result with a processing-error status instead of an
               // exception.
               Response response = new Response();
               response.getResults().add(new Result(Decision.INDETERMINATE, failure(e)));
               return response;
            }
         }
      };
   }

   public IXACMLEntitlementsProvider getEntitlementsProvider(final String context)
   {
      return new IXACMLEntitlementsProvider()
      {
         public EntitlementResponse getEntitlements(EntitlementRequest request)
         {
            try
            {
               // Same round trip as evaluateRequest, with the entitlement serializer and parser.
               return _reqFactory.createEntitlementResponse(post(context, _reqFactory.serializeEntitlementRequest(request)));
            }
            catch (Exception e)
            {
               // On failure the entitlement response holds only the processing-error status.
               return new EntitlementResponse(failure(e));
            }
         }
      };
   }

   /** Attributes are found by the remote service's own finders. */
   public void registerAttributeFinder(IAttributeFinder finder)
   {
      // The finder is only logged at fine level and is not kept.
      _logger.fine("The remote authorization service finds the attributes; the local finder is not used: " + finder);
   }

   /** External rules run in the remote service. */
   public void registerExternalAuthorizationServiceManager(IExternalAuthorizationServiceManager manager)
   {
      _logger.fine("The remote authorization service runs the external rules; the local manager is not used.");
   }

   /** The remote service refreshes its own policies. */
   public void refreshPolicy()
   {
      _logger.fine("The remote authorization service refreshes its own policies.");
   }

   private Status failure(Exception e)
   {
      // String.valueOf turns a null exception message into the text "null", so the message can
      // always be formatted; the URL goes in as the first argument.
      String msg = MsgUtil.getString(SecurityAuthzMessages.class.getName(),
         "AUTHZ_REMOTE_REQUEST_FAILED", new Object[] { _url, String.valueOf(e.getMessage()) });
      _logger.log(Level.SEVERE, msg, e);

      // PROCESSING_ERROR marks a failure of the call itself, not a policy outcome.
      Status status = new Status(StatusCode.createStatusCode(StatusCode.PROCESSING_ERROR));
      status.setMessage(msg);
      return status;
   }

   /**
    * Posts the element in a SOAP envelope with the context as {@code ContextId} header
    * and returns the first element of the answer's body.
    */
   private Element post(String context, Element payload) throws Exception
   {
      SOAPMessage message = MessageFactory.newInstance().createMessage();
      message.getSOAPHeader().addHeaderElement(new QName(DISTRIBUTION_NS, "ContextId")).addTextNode(context);
      SOAPBody body = message.getSOAPBody();
      // importNode makes a deep copy owned by the SOAP document, since the payload belongs to
      // another DOM document and appending it directly would raise a DOM error.
      body.appendChild(body.getOwnerDocument().importNode(payload, true));

      HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
      // The custom socket factory applies only to an https URL with https_enabled set to true; an
      // https URL without the flag uses the default JSSE socket factory, and an http URL ignores
      // the flag.
      if (connection instanceof HttpsURLConnection && Boolean.parseBoolean(_props.getProperty("https_enabled")))
      {
         ((HttpsURLConnection) connection).setSSLSocketFactory(getSSLContext().getSocketFactory());
      }
      // Output must be enabled before getOutputStream is called, or the POST body cannot be
      // written.
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      // SOAP 1.1 expects a SOAPAction header; an empty quoted string names no specific action.
      connection.setRequestProperty("SOAPAction", "\"\"");
      // Closing the stream completes the request body before the response code is asked for.
      try (OutputStream out = connection.getOutputStream())
      {
         message.writeTo(out);
      }

      // For a status of 400 or more getInputStream throws, so the error stream is read instead to
      // reach a SOAP fault; it may be null when the server sent no body.
      InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
      if (in == null)
      {
         throw new IllegalStateException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
      }
      SOAPMessage answer;
      try
      {
         MimeHeaders headers = new MimeHeaders();
         // The factory needs the answer's Content-Type to parse its charset and MIME form.
         headers.addHeader("Content-Type", connection.getContentType());
         answer = MessageFactory.newInstance().createMessage(headers, in);
      }
      finally
      {
         // Closed in finally so a parse failure does not leave the stream open.
         in.close();
      }
      if (answer.getSOAPBody().hasFault())
      {
         // A SOAP fault becomes an exception, and its fault string becomes the failure message.
         throw new IllegalStateException(answer.getSOAPBody().getFault().getFaultString());
      }
      // Text nodes such as whitespace before the payload are skipped; only the first element is
      // returned.
      for (Node child = answer.getSOAPBody().getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child instanceof Element)
         {
            return (Element) child;
         }
      }
      throw new IllegalStateException("The answer of " + _url + " holds no element");
   }

   /** The SSL context of the com.ibm.ssl.* key and trust stores. */
   private synchronized SSLContext getSSLContext() throws Exception
   {
      // Built once; the method lock stops two concurrent first calls from each building a context.
      if (_sslContext == null)
      {
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         // The key store is read from com.ibm.ssl.keyStore with its type and password properties,
         // and the same password unlocks its keys.
         kmf.init(loadKeyStore("keyStore"), _props.getProperty("com.ibm.ssl.keyStorePassword").toCharArray());
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // The trust store decides which server certificates are accepted.
         tmf.init(loadKeyStore("trustStore"));

         _sslContext = SSLContext.getInstance("TLS");
         // A null SecureRandom lets the TLS context use its default source of randomness.
         _sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      }
      return _sslContext;
   }

   private KeyStore loadKeyStore(String name) throws Exception
   {
      // The type defaults to JKS; for name "trustStore" the properties read are
      // com.ibm.ssl.trustStoreType, com.ibm.ssl.trustStore and com.ibm.ssl.trustStorePassword.
      KeyStore keyStore = KeyStore.getInstance(_props.getProperty("com.ibm.ssl." + name + "Type", "JKS"));
      try (InputStream in = new FileInputStream(_props.getProperty("com.ibm.ssl." + name)))
      {
         keyStore.load(in, _props.getProperty("com.ibm.ssl." + name + "Password").toCharArray());
      }
      return keyStore;
   }
}

// Stand-in for the RTSS runtime: the storage service, here versioned XML documents kept in memory.
package com.ibm.tscc.rtss.storage;

import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.i18n.msgs.SecurityConfigMessages;
import com.ibm.tscc.rtss.spif.authz.IAuthzRuntimeService;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Documents by context, dialect (namespace) and identifier; each addPolicy adds a version "1", "2", ...
 * (numbers keep counting after a removal). Every document is kept, and handed out, as a copy that is the
 * document element of its own Document. At construction storageDir/CONTEXT/*.xml are loaded.
 */
public class XMLStorageService implements IStorageRuntimeService
{
   private static final Logger _logger = Logger.getLogger(XMLStorageService.class.getName());

   /** The versions of one document; empty after a removal. */
   private static class Versions
   {
      int _last;
      final List<String> _names = new ArrayList<String>();
      final List<Element> _documents = new ArrayList<Element>();
   }

   private final Map<List<String>, Versions> _store = new HashMap<List<String>, Versions>();
   private final Map<String, IAuthzRuntimeService> _listeners = new HashMap<String, IAuthzRuntimeService>();

   public XMLStorageService(File storageDir)
   {
      File[] contexts = storageDir.listFiles(File::isDirectory);
      if (contexts == null)
         return;
      Arrays.sort(contexts);
      for (File context : contexts)
      {
         File[] files = context.listFiles((dir, name) -> name.endsWith(".xml"));
         if (files == null)
            continue;
         Arrays.sort(files);
         for (File file : files)
         {
            try
            {
               Element root = parse(file);
               store(context.getName(), root.getNamespaceURI(), identifier(root, file), root);
            }
            catch (RTSSException e)
            {
               _logger.severe(e.getMessage());
            }
         }
      }
   }

   /** Parses file and adds it to context as a new version; returns its identifier. */
   public String addDocument(String context, File file) throws RTSSException
   {
      Element root = parse(file);
      String identifier = identifier(root, file);
      addPolicy(context, root.getNamespaceURI(), identifier, root);
      return identifier;
   }

   public synchronized Element getPolicy(String context, String dialect, String identifier)
   {
      Versions versions = _store.get(Arrays.asList(context, dialect, identifier));
      if (versions == null || versions._documents.isEmpty())
         return null;
      return copy(versions._documents.get(versions._documents.size() - 1));
   }

   public synchronized List<String> getVersions(String context, String dialect, String identifier)
   {
      Versions versions = _store.get(Arrays.asList(context, dialect, identifier));
      return versions == null ? new ArrayList<String>() : new ArrayList<String>(versions._names);
   }

   public synchronized List<String> getIdentifiers(String context, String dialect)
   {
      List<String> identifiers = new ArrayList<String>();
      for (Map.Entry<List<String>, Versions> entry : _store.entrySet())
      {
         List<String> key = entry.getKey();
         if (Objects.equals(key.get(0), context) && Objects.equals(key.get(1), dialect)
            && !entry.getValue()._names.isEmpty())
            identifiers.add(key.get(2));
      }
      Collections.sort(identifiers, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
      return identifiers;
   }

   public void addPolicy(String context, String dialect, String identifier, Element document)
   {
      store(context, dialect, identifier, document);
      notifyListener(dialect);
   }

   public void removePolicy(String context, String dialect, String identifier)
   {
      boolean removed;
      synchronized (this)
      {
         Versions versions = _store.get(Arrays.asList(context, dialect, identifier));
         removed = versions != null && !versions._names.isEmpty();
         if (removed)
         {
            versions._names.clear();
            versions._documents.clear();
         }
      }
      if (removed)
         notifyListener(dialect);
   }

   public synchronized void setDialectListener(String dialect, IAuthzRuntimeService listener)
   {
      _listeners.put(dialect, listener);
   }

   /** Adds a copy of document as the next version, without calling a listener. */
   private void store(String context, String dialect, String identifier, Element document)
   {
      Element copy = copy(document);
      synchronized (this)
      {
         Versions versions = _store.computeIfAbsent(Arrays.asList(context, dialect, identifier), k -> new Versions());
         versions._names.add(String.valueOf(++versions._last));
         versions._documents.add(copy);
      }
      if (_logger.isLoggable(Level.FINE))
         _logger.fine("Stored " + context + " / " + dialect + " / " + identifier);
   }

   private void notifyListener(String dialect)
   {
      IAuthzRuntimeService listener;
      synchronized (this)
      {
         listener = _listeners.get(dialect);
      }
      if (listener == null)
         return;
      try
      {
         listener.refresh(null);
      }
      catch (RuntimeException e)
      {
         _logger.log(Level.SEVERE, "The listener of dialect " + dialect + " failed to refresh: " + e.getMessage(), e);
      }
   }

   /** The PolicyId or PolicySetId of root, else the file's name without ".xml". */
   private static String identifier(Element root, File file)
   {
      for (String attribute : new String[]{"PolicyId", "PolicySetId"})
         if (root.hasAttribute(attribute) && root.getAttribute(attribute).length() > 0)
            return root.getAttribute(attribute);
      String name = file.getName();
      return name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
   }

   private static Element parse(File file) throws RTSSException
   {
      try
      {
         DocumentBuilder builder = newDocumentFactory().newDocumentBuilder();
         builder.setErrorHandler(new DefaultHandler()
         {
            public void error(SAXParseException e) throws SAXException { throw e; }
         });
         return builder.parse(file).getDocumentElement();
      }
      catch (ParserConfigurationException | SAXException | IOException e)
      {
         throw new RTSSException(SecurityConfigMessages.class.getName(), "STORAGE_DOCUMENT_UNREADABLE",
            new Object[]{file, e.getMessage()}, e);
      }
   }

   /** A deep copy of element as the document element of a new Document. */
   private static Element copy(Element element)
   {
      try
      {
         Document document = newDocumentFactory().newDocumentBuilder().newDocument();
         document.appendChild(document.importNode(element, true));
         return document.getDocumentElement();
      }
      catch (ParserConfigurationException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static DocumentBuilderFactory newDocumentFactory() throws ParserConfigurationException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      return factory;
   }
}

// Stand-in for the RTSS runtime: the audit service, here appending readable records to a file.
package com.ibm.tscc.rtss.audit;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.i18n.msgs.SecurityAuditMessages;
import com.ibm.tscc.rtss.spif.audit.AuditAttribute;
import com.ibm.tscc.rtss.spif.audit.AuditComponentIdFactory;
import com.ibm.tscc.rtss.spif.audit.EAuditComponentIdType;
import com.ibm.tscc.rtss.spif.audit.EAuditEventType;
import com.ibm.tscc.rtss.spif.audit.IAuditComponentId;
import com.ibm.tscc.rtss.spif.audit.IAuditEvent;
import com.ibm.tscc.rtss.spif.audit.IAuditRuntimeService;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Reads the preferences item Audit/AuditServices/CommonAudit on every call: auditing=true|false and
 * audit.file=PATH (relative to configDir). Each audited event is appended as a block of "name: value"
 * lines (maps and lists indented below their name, unset fields left out) ended by a blank line.
 */
public class FileAuditService implements IAuditRuntimeService
{
   private static final Logger _logger = Logger.getLogger(FileAuditService.class.getName());
   private static final String BUNDLE = SecurityAuditMessages.class.getName();

   private final IPreferencesRuntimeService _prefs;
   private final File _configDir;
   private final String _hostName;

   public FileAuditService(IPreferencesRuntimeService prefs, File configDir)
   {
      _prefs = prefs;
      _configDir = configDir;
      String hostName;
      try
      {
         hostName = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
         hostName = InetAddress.getLoopbackAddress().getHostName();
      }
      _hostName = hostName;
   }

   private static ComponentInfo auditItem()
   {
      return new ComponentInfo("Audit", "AuditServices", "CommonAudit");
   }

   private static boolean isAuditing(Properties props)
   {
      return Boolean.parseBoolean(props.getProperty("auditing", "false").trim());
   }

   public boolean isAuditing()
   {
      return isAuditing(_prefs.getProperties(auditItem()));
   }

   public IAuditEvent createAuditEvent(EAuditEventType type)
   {
      return new AuditEvent(type);
   }

   /** This runtime on this host. */
   public IAuditComponentId getRTSSInstanceInfo()
   {
      IAuditComponentId id = AuditComponentIdFactory.createAuditComponentId(EAuditComponentIdType.REPORTER);
      id.setComponent("RTSS");
      id.setComponentLocation(_hostName);
      id.setComponentLocationType("hostname");
      return id;
   }

   /** Appends the event's record to the audit file; does nothing when auditing is off. */
   public void audit(IAuditEvent event) throws RTSSException
   {
      Properties props = _prefs.getProperties(auditItem());
      if (!isAuditing(props))
         return;
      if (!(event instanceof AuditEvent))
         throw new RTSSException(BUNDLE, "audit_event_unknown", new Object[]{event == null ? null : event.getClass().getName()});
      String name = props.getProperty("audit.file", "").trim();
      if (name.isEmpty())
         throw new RTSSException(BUNDLE, "audit_file_missing", new Object[]{auditItem()});
      File file = new File(name);
      if (!file.isAbsolute())
         file = new File(_configDir, name);

      StringBuilder record = new StringBuilder();
      for (Map.Entry<String, Object> field : ((AuditEvent) event).fields().entrySet())
         append(record, "", field.getKey(), field.getValue());
      record.append('\n');
      try
      {
         synchronized (this)
         {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null)
               Files.createDirectories(parent.toPath());
            Files.writeString(file.toPath(), record, StandardCharsets.UTF_8,
               StandardOpenOption.CREATE, StandardOpenOption.APPEND);
         }
      }
      catch (IOException e)
      {
         throw new RTSSException(BUNDLE, "audit_file_write_failure", new Object[]{file, e.getMessage()}, e);
      }
      _logger.finest("Audited an event to " + file);
   }

   /** Appends "name: value", or "name:" and the entries of a map, list or array indented below it. */
   private static void append(StringBuilder sb, String indent, String name, Object value)
   {
      if (value == null)
         return;
      if (value instanceof AuditAttribute && name.equals(((AuditAttribute) value).getName()))
         value = ((AuditAttribute) value).getValue();
      if (value instanceof Object[])
         value = Arrays.asList((Object[]) value);
      if (value instanceof Map<?, ?> || value instanceof Collection<?>)
      {
         sb.append(indent).append(name).append(":\n");
         if (value instanceof Map<?, ?>)
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
               append(sb, indent + "  ", String.valueOf(entry.getKey()), entry.getValue());
         else
         {
            int n = 1;
            for (Object item : (Collection<?>) value)
               append(sb, indent + "  ", "[" + n++ + "]", item);
         }
      }
      else
         sb.append(indent).append(name).append(": ")
            .append(value instanceof Class<?> ? ((Class<?>) value).getName() : value).append('\n');
   }
}

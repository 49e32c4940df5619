// Stand-in for the RTSS runtime: the audit event made by the audit service (an IAuditEvent).
package com.ibm.tscc.rtss.audit;

import com.ibm.tscc.rtss.spif.audit.EAuditEventType;
import com.ibm.tscc.rtss.spif.audit.IAuditComponentId;
import com.ibm.tscc.rtss.spif.audit.IAuditEvent;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The fields live in one map, in the order they are written to the audit file; unset fields are null. */
class AuditEvent implements IAuditEvent
{
   private static final String[] FIELDS = {"eventType", "time", "eventTrailId", "situationType", "extensionName",
      "sourceClass", "reporterComponentId", "sourceComponentId", "subject", "userSubject", "userAppUserName",
      "groupSubject", "userAppGroupName", "contextsMap", "actionAttrs", "resourceInfoNameInPolicy", "resourceAttrs",
      "resourcesList", "accessDecision", "accessDecisionReason", "denied", "outcomeMap", "ruleObligationsList",
      "finderObligationsList", "extRuleObligationsList", "handledObligationsList", "returnedObligationsList"};

   private final Map<String, Object> _fields = new LinkedHashMap<String, Object>();

   AuditEvent(EAuditEventType type)
   {
      for (String field : FIELDS)
         _fields.put(field, null);
      _fields.put("eventType", type);
      _fields.put("time", OffsetDateTime.now());
   }

   /** Every field by name, in record order; null for those never set. */
   Map<String, Object> fields()
   {
      return _fields;
   }

   @SuppressWarnings("unchecked")
   private <T> T get(String field)
   {
      return (T) _fields.get(field);
   }

   public void setReporterComponentId(IAuditComponentId id) { _fields.put("reporterComponentId", id); }
   public void setSourceComponentId(IAuditComponentId id) { _fields.put("sourceComponentId", id); }
   public IAuditComponentId getSourceComponentId() { return get("sourceComponentId"); }
   public void setSituationType(String situationType) { _fields.put("situationType", situationType); }
   public void setSourceClass(Class<?> sourceClass) { _fields.put("sourceClass", sourceClass); }
   public void setExtensionName(String extensionName) { _fields.put("extensionName", extensionName); }
   public void setEventTrailId(String eventTrailId) { _fields.put("eventTrailId", eventTrailId); }

   public void setContextsMap(Map<String, Object> contexts) { _fields.put("contextsMap", contexts); }
   public Map<String, Object> getContextsMap() { return get("contextsMap"); }
   public void setActionAttrs(Map<String, Object> actionAttrs) { _fields.put("actionAttrs", actionAttrs); }
   public Map<String, Object> getActionAttrs() { return get("actionAttrs"); }
   public void setResourcesList(List<Map<String, Object>> resources) { _fields.put("resourcesList", resources); }
   public List<Map<String, Object>> getResourcesList() { return get("resourcesList"); }
   public void setResourceAttrs(Map<String, Object> resourceAttrs) { _fields.put("resourceAttrs", resourceAttrs); }
   public Map<String, Object> getResourceAttrs() { return get("resourceAttrs"); }
   public void setResourceInfoNameInPolicy(String name) { _fields.put("resourceInfoNameInPolicy", name); }

   public void setGroupSubject(boolean groupSubject) { _fields.put("groupSubject", groupSubject); }
   public boolean isUserSubject() { return Boolean.TRUE.equals(_fields.get("userSubject")); }
   public void setUserSubject(boolean userSubject) { _fields.put("userSubject", userSubject); }
   public void setUserAppGroupName(String name) { _fields.put("userAppGroupName", name); }
   public void setUserAppUserName(String name) { _fields.put("userAppUserName", name); }
   public void setSubject(String subject) { _fields.put("subject", subject); }

   public void setOutcomeMap(Map<String, Object> outcome) { _fields.put("outcomeMap", outcome); }
   public Map<String, Object> getOutcomeMap() { return get("outcomeMap"); }
   public void setAccessDecision(String decision) { _fields.put("accessDecision", decision); }
   public void setAccessDecisionReason(String reason) { _fields.put("accessDecisionReason", reason); }
   public void setDenied(boolean denied) { _fields.put("denied", denied); }

   public List<Map<String, Object>> getRuleObligationsList() { return get("ruleObligationsList"); }
   public void setRuleObligationsList(List<Map<String, Object>> obligations) { _fields.put("ruleObligationsList", obligations); }
   public List<Map<String, Object>> getFinderObligationsList() { return get("finderObligationsList"); }
   public void setFinderObligationsList(List<Map<String, Object>> obligations) { _fields.put("finderObligationsList", obligations); }
   public List<Map<String, Object>> getExtRuleObligationsList() { return get("extRuleObligationsList"); }
   public void setExtRuleObligationsList(List<Map<String, Object>> obligations) { _fields.put("extRuleObligationsList", obligations); }
   public List<Map<String, Object>> getHandledObligationsList() { return get("handledObligationsList"); }
   public void setHandledObligationsList(List<Map<String, Object>> obligations) { _fields.put("handledObligationsList", obligations); }
   public List<Map<String, Object>> getReturnedObligationsList() { return get("returnedObligationsList"); }
   public void setReturnedObligationsList(List<Map<String, Object>> obligations) { _fields.put("returnedObligationsList", obligations); }
}

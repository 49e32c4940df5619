// Stand-in for the RTSS runtime: an audit event (here the fields of an authorization event).
package com.ibm.tscc.rtss.spif.audit;

import java.util.List;
import java.util.Map;

public interface IAuditEvent
{
   void setReporterComponentId(IAuditComponentId id);
   void setSourceComponentId(IAuditComponentId id);
   IAuditComponentId getSourceComponentId();
   void setSituationType(String situationType);
   void setSourceClass(Class<?> sourceClass);
   void setExtensionName(String extensionName);
   void setEventTrailId(String eventTrailId);

   void setContextsMap(Map<String, Object> contexts);
   Map<String, Object> getContextsMap();
   void setActionAttrs(Map<String, Object> actionAttrs);
   Map<String, Object> getActionAttrs();
   void setResourcesList(List<Map<String, Object>> resources);
   List<Map<String, Object>> getResourcesList();
   void setResourceAttrs(Map<String, Object> resourceAttrs);
   Map<String, Object> getResourceAttrs();
   void setResourceInfoNameInPolicy(String name);

   void setGroupSubject(boolean groupSubject);
   boolean isUserSubject();
   void setUserSubject(boolean userSubject);
   void setUserAppGroupName(String name);
   void setUserAppUserName(String name);
   void setSubject(String subject);

   void setOutcomeMap(Map<String, Object> outcome);
   Map<String, Object> getOutcomeMap();
   void setAccessDecision(String decision);
   void setAccessDecisionReason(String reason);
   void setDenied(boolean denied);

   List<Map<String, Object>> getRuleObligationsList();
   void setRuleObligationsList(List<Map<String, Object>> obligations);
   List<Map<String, Object>> getFinderObligationsList();
   void setFinderObligationsList(List<Map<String, Object>> obligations);
   List<Map<String, Object>> getExtRuleObligationsList();
   void setExtRuleObligationsList(List<Map<String, Object>> obligations);
   List<Map<String, Object>> getHandledObligationsList();
   void setHandledObligationsList(List<Map<String, Object>> obligations);
   List<Map<String, Object>> getReturnedObligationsList();
   void setReturnedObligationsList(List<Map<String, Object>> obligations);
}

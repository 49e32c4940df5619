package com.example.rtss.plugins;

import com.ibm.tscc.rtss.authz.api.IExternalRule;
import com.ibm.tscc.rtss.authz.api.RequestContext;

import java.util.Properties;

/** An external rule deciding as its combiner parameter "decision" says, else as its startup property "decision". */
public class TestRule implements IExternalRule
{
   private String _decision;

   public void startup(Properties props)
   {
      _decision = props.getProperty("decision");
   }

   public void shutdown()
   {
   }

   public Decision evaluate(RequestContext context)
   {
      Object parameter = context.getParameter("decision");
      // A combiner parameter, when present, wins over the startup property; either text is passed
      // to Decision.valueOf.
      return Decision.valueOf(parameter != null ? parameter.toString() : _decision);
   }
}

// Stand-in for the RTSS runtime: the checked exception of the runtime and its services.
package com.ibm.tscc.rtss.exception;

import com.ibm.tscc.rtss.resources.MsgUtil;

public class RTSSException extends Exception
{
   private static final long serialVersionUID = 1L;

   public RTSSException() { super(); }
   public RTSSException(Throwable cause) { super(cause); }
   public RTSSException(String message) { super(message); }
   public RTSSException(String message, Throwable cause) { super(message, cause); }

   public RTSSException(String bundle, String key, Object[] args)
   {
      super(MsgUtil.getString(bundle, key, args));
   }

   public RTSSException(String bundle, String key, Object[] args, Throwable cause)
   {
      super(MsgUtil.getString(bundle, key, args), cause);
   }
}

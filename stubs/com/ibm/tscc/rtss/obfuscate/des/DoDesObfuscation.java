// Stand-in for the RTSS runtime: obfuscation of stored secrets (DES with a fixed key, Base64).
package com.ibm.tscc.rtss.obfuscate.des;

import com.ibm.tscc.rtss.exception.RTSSException;
import com.ibm.tscc.rtss.exception.RTSSRuntimeException;
import com.ibm.tscc.rtss.i18n.msgs.SecurityCommonMessages;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Obfuscates, not protects: anyone with this class can read the values. */
public class DoDesObfuscation
{
   private static final byte[] KEY = "rTsS-0bF".getBytes(StandardCharsets.US_ASCII);
   private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

   private static Cipher cipher(int mode) throws GeneralSecurityException
   {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
      return cipher;
   }

   /** The Base64 text of the DES encryption of the UTF-8 bytes of clear. */
   public static String encrypt(String clear)
   {
      try
      {
         return Base64.getEncoder().encodeToString(
            cipher(Cipher.ENCRYPT_MODE).doFinal(clear.getBytes(StandardCharsets.UTF_8)));
      }
      catch (GeneralSecurityException e)
      {
         throw new RTSSRuntimeException("DES is not available: " + e.getMessage(), e);
      }
   }

   /** The clear text of a value made by encrypt. */
   public static String decrypt(String obfuscated) throws RTSSException
   {
      try
      {
         byte[] bytes = Base64.getDecoder().decode(obfuscated.trim());
         return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
      }
      catch (GeneralSecurityException | IllegalArgumentException e)
      {
         throw new RTSSException(SecurityCommonMessages.class.getName(), "OBFUSCATED_VALUE_INVALID",
            new Object[]{e.getMessage()}, e);
      }
   }

   /** Prints the obfuscated form of each argument. */
   public static void main(String[] args)
   {
      if (args.length == 0)
      {
         System.err.println("usage: java " + DoDesObfuscation.class.getName() + " VALUE...");
         System.exit(2);
      }
      for (String arg : args)
         System.out.println(encrypt(arg));
   }
}

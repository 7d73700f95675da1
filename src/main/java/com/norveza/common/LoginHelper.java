/*
 * Hashes and encrypts login strings, writing every binary result as hex. Encrypt returns a SHA-1
 * digest, while encrypt and decrypt are AES inverses under a 16-character key: the first emits
 * uppercase hex and the second parses hex of either case.
 */
package com.norveza.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LoginHelper {

	/**
	 * SHA-1摘要，返回十六进制字符串
	 * 
	 * @param pwd
	 * @return
	 */
    public static String Encrypt(String pwd) {
		// getBytes uses the platform default charset, which decides the hash of non-ASCII
		// passwords.
		byte[] temp = pwd.getBytes();
		String strDes = null;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(temp);
			byte[] digest = md.digest();

			strDes = "";
			for (int i = 0; i < digest.length; i++) {
				// Masking gives 0 to 255 and one-digit results get a leading 0, e.g. 0x0A becomes
				// "0a", so the digest is 40 characters.
				String temp2 = Integer.toHexString(digest[i] & 0xff);
				if (temp2.length() == 1) {
					strDes += "0";
				}
				strDes += temp2;

			}
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Invalid algorithm.");
			return null;
		}

		return strDes;
	}
    
    public static String decrypt(String raw,String key) throws Exception {
        if(key==null) return null;
    	try{
        	// 16 ASCII characters make a 128-bit key and other lengths return null; plain "AES"
        	// uses the provider's default mode and padding.
        	if(key.length()!=16) 
        		return null;
        	
        	SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ASCII"),"AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            if(raw==null) return null;
            
            int ilen = raw.length();
            if(ilen%2 != 0)
                return null;
            else 
            {
                // hex string to bytes
                byte[] array = new byte[ilen/2];
                for(int i=0;i!=ilen/2;i++)
                {
                    // Each two-character pair, e.g. "3F", becomes one byte; odd lengths were
                    // already rejected.
                    array[i] = (byte)Integer.parseInt(raw.substring(i*2,i*2+2),16); 
                }

                try{
                    byte[] original = cipher.doFinal(array);
                    return new String(original);
                }
                catch(Exception e)
                {
                    // A wrong key or corrupt data makes doFinal fail and gives null; non-hex
                    // characters fail in the parse and reach the outer handler, which also ends in
                    // null.
                    return null;
                }
            }
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
        
        return null;
    }
    
    public static String encrypt(String raw,String key) throws Exception {
        if(key==null) return null;
    	if(key.length()!=16) 
    		return null;
    	
    	SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ASCII"),"AES");    
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(raw.getBytes());
        StringBuilder buffer=new StringBuilder();
        for(int i = 0; i<encrypted.length;i++)
        {
            String tmpStr = Integer.toHexString(0xFF & encrypted[i]);

            if(tmpStr.length()==1)
                buffer.append("0" + tmpStr);
            else
                buffer.append(tmpStr);
        }
        return buffer.toString().toUpperCase();
    }
    
}

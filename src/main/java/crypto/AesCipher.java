/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The caller supplies the
 * raw key and IV on every call, and nothing is kept between calls, so both directions need the
 * same pair. encrypt runs encryptBytes and then Base64-encodes the result. decrypt reverses that,
 * and decryptOrNull wraps decrypt so that every failure becomes null.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	public final String decrypt(String input, byte[] key,byte[] iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
        byte[] encryptedBytes = Base64.decode(input, Base64.DEFAULT);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivParams = new IvParameterSpec(iv);

    	// init throws unless the key is 16, 24 or 32 bytes long and the IV is 16 bytes, the AES
    	// block size.
    	c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivParams);
    	return  new String(c.doFinal(encryptedBytes), StandardCharsets.UTF_8);
	}
	public final byte[] encryptBytes(String input, byte[] key,byte[] iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec ivParams = new IvParameterSpec(iv);
    	c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), ivParams);
    	return c.doFinal(input.getBytes());
	}

	public String decryptOrNull(String input, byte[] key, byte[] iv)
	{
		String answer;
		try {
			answer = decrypt(input, key, iv);
		}
		catch (Exception e) {
			// Any failure, including the BadPaddingException that a wrong key usually causes,
			// yields null rather than an exception.
			return null;
		}
		// A plaintext that is exactly "Failed" also returns null, so callers cannot tell it apart
		// from a failed decryption.
		if (answer.contentEquals("Failed"))
			return null;
		else return answer;
	}

    public String encrypt(String input,byte[] key,byte[] iv)
		throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

    	return Base64.encodeToString(
				encryptBytes(input, key, iv), Base64.DEFAULT);
    }
}

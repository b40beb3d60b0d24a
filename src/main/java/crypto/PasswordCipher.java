/*
 * Protects byte payloads with a password. deriveKey stretches the password with PBKDF2-HMAC-SHA1
 * and a salt into an AES key, and the payload is encrypted with AES-CBC and PKCS5 padding.
 * encryptPayload draws a fresh salt and IV and writes salt, IV and ciphertext, each preceded by
 * its length as a four-byte big-endian int. decryptPayload reads that layout back, derives the key
 * again and decrypts. Only the salt and IV travel with the data, so iterations and keyLength must
 * match on both sides. encrypt and decrypt only reorder arguments and forward to these methods.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher {

	public final byte [] decryptPayload(char [] password, byte [] inBytes)
	throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
	NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, 
	IllegalBlockSizeException, NoSuchPaddingException {
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(inBytes));
		
		byte [] salt;
		byte [] iv;
		byte [] payload;
		int length;
		
		Cipher c;
		SecretKey key;
		
		// The reads must follow the order in which encryptPayload wrote salt, IV and ciphertext,
		// with each length prefix before its bytes.
		length = dis.readInt();
		salt = new byte[length];
		dis.read(salt);
		
		length = dis.readInt();
		iv = new byte[length];
		dis.read(iv);
		
		length = dis.readInt();
		payload = new byte[length];
		dis.read(payload);
		
		// Taking the salt from the data lets the password alone rebuild the key that encrypted it.
		key = deriveKey(password, salt);
		
		c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		
    	c.init(Cipher.DECRYPT_MODE, key, ivParams);
    	
    	// A wrong password produces a different key, which doFinal typically rejects with
    	// BadPaddingException.
    	return c.doFinal(payload);
	}
	
	public final byte[] encryptPayload(char[] password, byte[] inBytes)
	throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
	NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, 
	IllegalBlockSizeException, NoSuchPaddingException {

		SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
		
    	final int saltLength = 16;
    	byte [] salt = new byte [saltLength];
    	secureRandom.nextBytes(salt);
    	
    	final SecretKey key = deriveKey(password, salt);
		final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// For AES this is 16 bytes, the IV size that CBC requires.
		final int ivLength = c.getBlockSize();
		final byte [] iv = new byte [ivLength];
		secureRandom.nextBytes(iv);
		final IvParameterSpec ivParams = new IvParameterSpec(iv);
    	
    	c.init(Cipher.ENCRYPT_MODE, key, ivParams);
    	
    	byte [] outBytes = c.doFinal(inBytes);
    	
    	//pack salt, iv and data
    	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(bos);
    	
    	// For 5 input bytes the output is 4+16 for the salt, 4+16 for the IV and 4+16 for the
    	// ciphertext, since PKCS5 pads 5 bytes to one block: 60 bytes in all.
    	dos.writeInt(saltLength);
    	dos.write(salt);
    	dos.writeInt(ivLength);
    	dos.write(iv);
    	dos.writeInt(outBytes.length);
    	dos.write(outBytes);
    	
    	return bos.toByteArray();
	}
    	
	public final SecretKey deriveKey (char[] input, byte[] salt)
		throws NoSuchAlgorithmException, InvalidKeySpecException {
		final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// keyLength is in bits, so the default 256 gives a 32-byte AES-256 key; iterations is the
		// PBKDF2 work factor.
		final PBEKeySpec spec = new PBEKeySpec(input, salt, this.iterations, this.keyLength);
		final SecretKey tmp = factory.generateSecret(spec);
		final byte[] encoded = tmp.getEncoded();
		return new SecretKeySpec(encoded, "AES");	
	}
	
	public byte[] decrypt(byte [] input, char [] password)
			throws IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		return this.decryptPayload(password, input);
	}
	
	public byte[] encrypt(String input, char[] password
			) throws IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		return this.encryptPayload(
				password, input.getBytes());
	}
	
	/**
	 * Affects only later key derivations; payloads produced with another count need that count set
	 * again before they can be decrypted.
	 */
	public void setIterations(final int iterations) {
		this.iterations = iterations;
	}
	
	public int iterations = 1000;
	public int keyLength = 256;
}

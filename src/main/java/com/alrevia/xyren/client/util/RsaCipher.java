/*
 * Encrypts and decrypts byte arrays with RSA under PKCS#1 v1.5 padding through two JCE Cipher
 * objects. One cipher encrypts with an X.509-encoded public key and the other decrypts with a
 * PKCS#8-encoded private key. Keys come from files through readFileBytes or directly as bytes, and
 * each load initializes its matching cipher, so a key must be loaded before that direction is
 * used. Failures inside encryption or decryption print a stack trace and return null instead of
 * throwing.
 */
package com.alrevia.xyren.client.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
	private static Charset UTF8 = Charset.forName("UTF-8");

	private PrivateKey privateKey = null;
	private PublicKey publicKey = null;
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;
	
	/**
	 * Set only by loadPublicKey, so it reports that encryption is ready and says nothing about the
	 * private key.
	 */
	private boolean initialized = false;
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public RsaCipher() {
		// If the provider lacks this transformation, the trace is printed and the cipher fields
		// stay null.
		try {
			encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	public static String bytesToString(byte[] data) {
		return new String(data, UTF8);
	}
	
	public RsaCipher(String publicKeyPath, String privateKeyPath) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
		this();
		
		// The private key is loaded first, and a null path skips that key; an unreadable file
		// surfaces as the unchecked IllegalArgumentException from readFileBytes.
		if (privateKeyPath != null) {
			loadPrivateKeyFile(privateKeyPath);
		}
		
		if (publicKeyPath != null) {
			loadPublicKeyFile(publicKeyPath);
		}
		
		
	}
	
	public byte[] encryptString(String str) {
		return encrypt(str.getBytes(UTF8));
	}
	
	public byte[] encrypt(byte[] plaintext) {
		// Locking the shared Cipher keeps concurrent doFinal calls from interleaving. PKCS#1
		// padding uses 11 bytes of the modulus, so with a 2048-bit key, plaintext longer than 245
		// bytes raises IllegalBlockSizeException and the method returns null.
		synchronized (encryptCipher) {
			try {
				return encryptCipher.doFinal(plaintext);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	public byte[] decryptString(String str) {
		// The string's UTF-8 bytes are used directly as ciphertext; input of the wrong length or
		// padding returns null.
		return decrypt(str.getBytes(UTF8));
	}
	
	public byte[] decrypt(byte[] ciphertext) {
		synchronized (decryptCipher) {
			try {
				return decryptCipher.doFinal(ciphertext);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * A file that cannot be opened or read throws IllegalArgumentException carrying the I/O error.
	 */
	private static byte[] readFileBytes(String path) {
		byte[] bytes = null;
		
		File file = new File(path);
		try {
			DataInputStream input = new DataInputStream(new FileInputStream(file));
			
			// The buffer is sized from the file length at this moment, and readFully must fill all
			// of it or throw EOFException, which is an IOException.
			bytes = new byte[(int)file.length()];
			
			input.readFully(bytes);
			input.close();
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("Cannot open key file: " + path, e);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read key file: " + path, e);
		}
		
		return bytes;
	}
	
	public void loadPrivateKeyFile(String path) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
		loadPrivateKey(readFileBytes(path));
	}
	
	public void loadPrivateKey(byte[] key) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException {
		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(key);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		privateKey = factory.generatePrivate(privateKeySpec);
		
		// Re-initializing replaces any earlier private key for later decrypt calls.
		decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
	}

	public void loadPublicKeyFile(String path) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException {
		loadPublicKey(readFileBytes(path));
	}
	
	public void loadPublicKey(byte[] key) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException {
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(key);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		publicKey = factory.generatePublic(publicKeySpec);
		
		// Re-initializing replaces any earlier public key for later encrypt calls.
		encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		initialized = true;
	}

}

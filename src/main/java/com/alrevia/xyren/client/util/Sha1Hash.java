package com.alrevia.xyren.client.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * Helper class for making SHA-1 digests of strings.
 * */
public class Sha1Hash {	
	private static final Charset utf8Charset = Charset.forName( "UTF-8" );
	private static final MessageDigest sha1Digest;
	static {
		try {
			sha1Digest = MessageDigest.getInstance( "SHA1" );
		} catch ( NoSuchAlgorithmException e ) {
			throw new ExceptionInInitializerError( e );
		}
	}
	
	/**
	 * The strings are joined with no separator, so ("ab", "c") and ("a", "bc") give the same hash.
	 */
	public final static String hashConcat( String str1 , String str2 ) {
        return sha1Hex( str1.concat( str2 ) );
	}

	/*
	 * Convert a string to UTF-8 and SHA1 hash it. Returns the digest as a padded hex string.
	 * */
	public static String sha1Hex( String str ) {
        byte[] utf8Data = str.getBytes(utf8Charset);
        byte[] hexData;
        synchronized (sha1Digest) {
            // The digest is shared by all threads, so it is locked and reset before each use.
            sha1Digest.reset();
            hexData = sha1Digest.digest(utf8Data);
        }
        // Signum 1 keeps a leading byte of 0x80 or more from making the value negative. toString
        // drops leading zeros, so the loop pads back to the 40 hex digits of a 20-byte digest.
        String result = new BigInteger(1, hexData).toString(16).toLowerCase();
        while (result.length() < 40) {
            result = "0" + result;
        }
        return result;
    }
}

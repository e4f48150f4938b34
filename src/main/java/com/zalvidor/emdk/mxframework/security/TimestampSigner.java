/*
 * Produces a hex token from the current time using an RSA private key carried as hex text.
 * signTimestamp runs fromHex, then applyMask, parses the bytes as a PKCS#8 key, and encrypts the
 * formatted local time with the cipher made in the constructor. It returns toHex of the result.
 * Each instance owns its own cipher, and FrameworkServiceConnection makes a new instance for every
 * registration.
 */
package com.zalvidor.emdk.mxframework.security;

import android.annotation.SuppressLint;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class TimestampSigner
{

    // XOR mask applied to the key bytes
    static final long xorMask = Long.valueOf("FBCD8ADC", 16);

    /**
     * Upper-case digits, so toHex output never contains a to f.
     */
    static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Conversion of hex values to decimal(0-15)
     */
    private static int hexValues[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1,
            -1, -1, -1, -1, 10, 11, 12, 13, 14, 15, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, 10, 11, 12, 13, 14, 15, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1 };

    /**
     * Stays null when the provider lacks this transformation; signTimestamp then fails at init and
     * returns an empty string.
     */
    private Cipher cipher = null;

    public TimestampSigner()
    {

        try
        {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Convert a byte array to a hex string
     * 
     * @param data
     * @return hex string
     */
    private String toHex(byte[] data)
    {
        // Two characters per byte, high nibble first. Masking with 255 drops the sign, so byte -1
        // gives "FF" and byte 10 gives "0A".
        char[] chars = new char[data.length * 2];

        for (int loop_count = 0; loop_count < data.length; loop_count++)
        {
            int datum = data[loop_count] & 255;
            chars[loop_count * 2] = hexDigits[datum >>> 4];
            chars[(loop_count * 2) + 1] = hexDigits[datum & 15];
        }

        return new String(chars);
    }

    /**
     * Convert hex string to byte array
     * 
     * @param cryptedKey
     * @return byte array
     */
    private byte[] fromHex(String cryptedKey)
    {
        // Reads two characters per byte through the hexValues table, which is indexed by character
        // code and accepts both upper and lower case letters. For example, "a3" gives (10 << 4) +
        // 3 = 163, stored as byte -93.
        char[] cryptCharArray = cryptedKey.toCharArray();

        int length = cryptCharArray.length;
        byte cryptBuffer[] = new byte[(length / 2)];

        for (int loop_count = 0; loop_count < length; loop_count += 2)
        {
            /*
             * for each index make a two hex digit string and then create a byte
             * using the hexValues table
             */
            cryptBuffer[loop_count / 2] = (byte) ((hexValues[cryptCharArray[loop_count]] << 4) + hexValues[cryptCharArray[loop_count + 1]]);
        }

        return cryptBuffer;
    }

    /** Do masking for the key */
    private byte[] applyMask(byte[] key)
    {
        // Works in place and returns the same array. Each byte is widened to long, XORed with the
        // mask and cast back, so only the mask's lowest eight bits change the result, and applying
        // it twice restores the input.
        for (int loop_count = 0; loop_count < key.length; loop_count++)
        {
            key[loop_count] = (byte) (key[loop_count] ^ xorMask);
        }
        return key;
    }

    /** Sign the current time. */
    @SuppressLint(
    {
            "SimpleDateFormat", "TrulyRandom"
    })
    public String signTimestamp(String encryptedKey)
    {
        // Returns an empty string on any failure, after printing the exception. Otherwise the hex
        // text is twice as long as the key's modulus in bytes.
        String encryptionResult = "";

        try
        {
            byte[] key = fromHex(encryptedKey);

            key = applyMask(key);

            try
            {
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(key);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PrivateKey privateStoreKey = kf.generatePrivate(spec);

                // Encrypting with the private key lets any holder of the matching public key
                // decrypt the block and read the timestamp.
                cipher.init(Cipher.ENCRYPT_MODE, privateStoreKey);
                Calendar calendar = Calendar.getInstance();

                // Uses the device's default time zone, whole seconds and ASCII digits whatever the
                // locale, so the plaintext is always 19 ASCII bytes.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.US);

                byte[] dataToEncrypt = sdf.format(calendar.getTime()).getBytes(
                        "UTF-8");

                byte[] encrypted = cipher.doFinal(dataToEncrypt);

                encryptionResult = toHex(encrypted);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return encryptionResult;
    }
}

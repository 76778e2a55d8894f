package br.cdn.tv.br.stbnative.channel;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text as lowercase hex, the form the parental PIN hash (parpass) is sent in.
 */
class AeSimpleSHA1 {

    static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] hash = md.digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // %02x keeps each byte's leading zero and prints negative bytes unsigned, so 20 digest
            // bytes always give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

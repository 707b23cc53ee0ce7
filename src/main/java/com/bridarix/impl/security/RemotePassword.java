package com.bridarix.impl.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Client half of the Secure Remote Password login (SRP-6a, RFC 5054 1024-bit group, SHA-1). Keys
 * and salt travel as hex strings. The password itself never leaves the client; both sides derive
 * the same session key only when the server's verifier was made from the same password.
 */
public class RemotePassword {

    /** The group's safe prime N (RFC 5054, 1024 bits). */
    public static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B4813D692C6E0"
            + "E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC"
            + "68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    /** The group's generator g. */
    public static final BigInteger G = BigInteger.valueOf(2);
    /** The multiplier k = H(N | PAD(g)). */
    public static final BigInteger K = new BigInteger(1, hash(pad(N), pad(G)));

    private static final SecureRandom random = new SecureRandom();

    /**
     * Set by genClientKey. computeSessionKey uses the values from its latest call and throws
     * NullPointerException if it was never called.
     */
    private BigInteger privateKey;
    private BigInteger clientKey;

    /**
     * Pick the private value a and return the public client key A = g^a mod N.
     */
    public String genClientKey() {
        privateKey = new BigInteger(256, random);
        clientKey = G.modPow(privateKey, N);
        // Lowercase hex without leading zeros.
        return clientKey.toString(16);
    }

    /**
     * S = (B - k * g^x) ^ (a + u * x) mod N, and the session key is H(PAD(S)).
     *
     * @param upperUser the user name in upper case
     * @param salt the server's salt, hex
     * @param serverKey the server's public key B, hex
     */
    public byte[] computeSessionKey(String upperUser, String password, String salt, String serverKey) {
        BigInteger serverPublic = new BigInteger(serverKey, 16);
        BigInteger x = computeX(upperUser, password, salt);
        BigInteger u = computeU(clientKey, serverPublic);
        // mod(N) brings a negative B - k * g^x back into 0 to N-1 before exponentiation.
        BigInteger base = serverPublic.subtract(K.multiply(G.modPow(x, N))).mod(N);
        BigInteger secret = base.modPow(privateKey.add(u.multiply(x)), N);
        return hash(pad(secret));
    }

    /**
     * x = H(salt | H(user ":" password)).
     */
    public static BigInteger computeX(String upperUser, String password, String salt) {
        // A null password counts as empty. upperUser is used as given, not upper-cased here.
        byte[] inner = hash((upperUser + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        // salt must be hex of even length, otherwise parseHex throws IllegalArgumentException.
        return new BigInteger(1, hash(HexFormat.of().parseHex(salt), inner));
    }

    /**
     * u = H(PAD(A) | PAD(B)).
     */
    public static BigInteger computeU(BigInteger clientKey, BigInteger serverKey) {
        return new BigInteger(1, hash(pad(clientKey), pad(serverKey)));
    }

    /**
     * The number as big-endian bytes, left-padded with zeros to the length of N.
     */
    public static byte[] pad(BigInteger value) {
        // 128 bytes for the 1024-bit N.
        int size = (N.bitLength() + 7) / 8;
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[size];
        int count = Math.min(bytes.length, size);
        // toByteArray may add a sign byte, giving 129 bytes, and that byte is dropped. Shorter
        // values get leading zeros, so 2 becomes 127 zero bytes followed by 0x02.
        System.arraycopy(bytes, bytes.length - count, result, size - count, count);
        return result;
    }

    public static byte[] hash(byte[]... parts) {
        try {
            // Every Java platform must provide SHA-1, so the catch is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

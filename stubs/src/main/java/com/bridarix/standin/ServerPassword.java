// Part of the stand-in database server (stubs/), not of the product: the server half of the SRP login.
package com.bridarix.standin;

import com.bridarix.impl.security.RemotePassword;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Server half of the SRP-6a login that RemotePassword does on the client: the server keeps a salt
 * and a verifier v = g^x per user, answers the client key A with B = k*v + g^b, and derives the
 * session key H(PAD((A * v^u)^b mod N)).
 */
public class ServerPassword {

    private static final SecureRandom random = new SecureRandom();

    private final String salt;
    private final BigInteger verifier;
    private BigInteger privateKey;
    private BigInteger serverKey;
    private BigInteger clientKey;

    /**
     * Make a fresh salt and the verifier of this user and password.
     *
     * @param upperUser the user name in upper case
     */
    public ServerPassword(String upperUser, String password) {
        byte[] saltBytes = new byte[16];
        random.nextBytes(saltBytes);
        salt = HexFormat.of().formatHex(saltBytes);
        verifier = RemotePassword.G.modPow(RemotePassword.computeX(upperUser, password, salt), RemotePassword.N);
    }

    /**
     * The salt to send to the client, hex.
     */
    public String getSalt() {
        return salt;
    }

    /**
     * Take the client key A (hex) and return the server key B (hex).
     */
    public String genServerKey(String clientKeyHex) {
        clientKey = new BigInteger(clientKeyHex, 16);
        if (clientKey.mod(RemotePassword.N).signum() == 0) {
            throw new IllegalArgumentException("Invalid client key");
        }
        privateKey = new BigInteger(256, random);
        serverKey = RemotePassword.K.multiply(verifier)
                .add(RemotePassword.G.modPow(privateKey, RemotePassword.N)).mod(RemotePassword.N);
        return serverKey.toString(16);
    }

    /**
     * The session key, equal to the client's when it used the same password.
     */
    public byte[] computeSessionKey() {
        BigInteger u = RemotePassword.computeU(clientKey, serverKey);
        BigInteger secret = clientKey.multiply(verifier.modPow(u, RemotePassword.N))
                .modPow(privateKey, RemotePassword.N);
        return RemotePassword.hash(RemotePassword.pad(secret));
    }
}

/*
 * Holds the cipher name, session key and two initialization vectors of one session, storing and
 * returning the given arrays as they are, and picks the vector that matches a cipher mode.
 */
package com.bridarix.impl.security;

/**
 * Contains all the information necessary to construct encrypting and decrypting ciphers for the duration of a session.
 */
public class SessionCiphersInfo {
    private final String cipherName;
    private final byte[] sessionKey;
    private final byte[] outgoingIV;
    private final byte[] incomingIV;

    public SessionCiphersInfo(String cipherName, byte[] sessionKey, byte[] outgoingIV, byte[] incomingIV) {
        this.cipherName = cipherName;
        this.sessionKey = sessionKey;
        this.outgoingIV = outgoingIV;
        this.incomingIV = incomingIV;
    }

    public String getCipherName() {
        return cipherName;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public byte[] getOutgoingIV() {
        return outgoingIV;
    }

    public byte[] getIncomingIV() {
        return incomingIV;
    }

    /**
     * DECRYPT selects the incoming vector, and every other mode selects the outgoing one.
     */
    public byte[] getIV(Cipher.CipherMode mode) {
        return (mode == Cipher.CipherMode.DECRYPT) ? getIncomingIV() : getOutgoingIV();
    }
}

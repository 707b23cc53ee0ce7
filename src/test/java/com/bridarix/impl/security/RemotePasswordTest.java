/*
 * Checks the password-based key agreement, in which a client RemotePassword and a ServerPassword
 * each derive a session key. It also checks the RC4 stream cipher against a known vector when the
 * data is written and read in pieces.
 */
package com.bridarix.impl.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bridarix.standin.ServerPassword;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RemotePasswordTest {

    /**
     * The calls must follow this order: the client key feeds the server key, then the client
     * combines the password, the server salt and the server key into a 20-byte key. The result is
     * true only if that key matches the one the server computes on its side.
     */
    private static boolean sameKey(String clientPassword, String serverPassword) {
        ServerPassword server = new ServerPassword("DBA", serverPassword);
        RemotePassword client = new RemotePassword();
        String serverKey = server.genServerKey(client.genClientKey());
        byte[] key = client.computeSessionKey("DBA", clientPassword, server.getSalt(), serverKey);
        assertEquals(20, key.length);
        return Arrays.equals(key, server.computeSessionKey());
    }

    @Test
    void bothHalvesDeriveTheSameKeyOnlyForTheRightPassword() {
        assertEquals(true, sameKey("goalie", "goalie"));
        // Passwords that differ only in case give different keys, so the comparison is case
        // sensitive.
        assertFalse(sameKey("Goalie", "goalie"));
    }

    @Test
    void rc4DecryptsWhatItEncryptsAcrossCalls() throws Exception {
        byte[] key = "Key".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        CipherRC4 out = new CipherRC4(key);
        byte[] plain = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        // Writing 5 bytes and then 4 must give the same output as one write of 9, so the cipher
        // carries its keystream position from one call to the next.
        out.write(wire, plain, 0, 5);
        out.write(wire, plain, 5, 4);
        // the published RC4 test vector: key "Key", "Plaintext" -> BBF316E8D940AF0AD3
        assertEquals("bbf316e8d940af0ad3", java.util.HexFormat.of().formatHex(wire.toByteArray()));
        byte[] back = new byte[9];
        // Decryption uses a new cipher with the same key, because the writer's keystream has
        // already moved past the start.
        CipherRC4 in = new CipherRC4(key);
        ByteArrayInputStream source = new ByteArrayInputStream(wire.toByteArray());
        assertEquals(9, in.read(source, back, 0, 9));
        assertArrayEquals(plain, back);
        // Reading from the exhausted source returns 0 rather than -1.
        assertEquals(0, in.read(source, back, 0, 9));
    }
}

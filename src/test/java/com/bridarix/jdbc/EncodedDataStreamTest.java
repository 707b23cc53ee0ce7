/*
 * Checks how EncodedDataStream encodes and decodes values, mostly over a loopback CryptoSocket
 * pair that connect() builds fresh for each test and close() tears down. In the round-trip tests
 * echo() arms RC4 on the accepted socket and starts a decoder on another thread, which reads one
 * request and answers with every value re-encoded. request() then arms RC4 on the client side,
 * sends the values after startMessage(42) and reads the reply into the same stream. The remaining
 * tests cover a mismatched key, the frame length limit, a closed peer, typed reads from an
 * in-memory stream and chunked LOB streams.
 */
package com.bridarix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.impl.net.CryptoInputStream;
import com.bridarix.impl.net.CryptoOutputStream;
import com.bridarix.impl.net.CryptoServerSocket;
import com.bridarix.impl.net.CryptoSocket;
import com.bridarix.impl.security.CipherRC4;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Values through EncodedDataStream over a CryptoSocket pair on loopback with RC4 switched on.
 */
class EncodedDataStreamTest {

    private static final byte[] KEY = "session key".getBytes(StandardCharsets.UTF_8);

    private CryptoServerSocket server;
    private CryptoSocket client;
    private CryptoSocket accepted;

    @BeforeEach
    void connect() throws Exception {
        server = new CryptoServerSocket();
        // Port 0 lets the system pick a free loopback port, which the client reads back through
        // getLocalPort.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // acceptCryptoSocket blocks, so it runs on another thread while the client connects. The
        // checked IOException is wrapped to fit the Supplier.
        CompletableFuture<CryptoSocket> peer = CompletableFuture.supplyAsync(() -> {
            try {
                return server.acceptCryptoSocket();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        client = new CryptoSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // The accept is awaited for at most 10 seconds, and both sockets get 10 second read
        // timeouts, so a broken exchange cannot hang the test.
        accepted = peer.get(10, TimeUnit.SECONDS);
        accepted.setSoTimeout(10000);
        client.setSoTimeout(10000);
    }

    @AfterEach
    void close() throws IOException {
        client.close();
        accepted.close();
        server.close();
    }

    /** The server side: decode every value of the request and send them back re-encoded. */
    private CompletableFuture<Void> echo(byte[] serverKey) throws IOException {
        CryptoInputStream in = accepted.getInputStream();
        CryptoOutputStream out = accepted.getOutputStream();
        // Both directions use the given key and are set on the calling thread before the decoder
        // starts, so no byte is read before the cipher is in place.
        in.encrypt(new CipherRC4(serverKey));
        out.encrypt(new CipherRC4(serverKey));
        return CompletableFuture.runAsync(() -> {
            try {
                EncodedDataStream request = new EncodedDataStream();
                // null is passed where the other reads in this class give a maximum frame length.
                request.getMessage(in, null);
                EncodedDataStream reply = new EncodedDataStream();
                // The reply starts with startMessage(0). Next comes the request's first int, which
                // is the 42 from the client's startMessage, and then each remaining value,
                // re-encoded in order until the message ends.
                reply.startMessage(0);
                reply.encodeInt(request.getInt());
                while (!request.isEndOfMessage()) {
                    request.getValue().encodeValue(reply);
                }
                reply.send(out);
            } catch (IOException | SQLException e) {
                // On failure the accepted socket is closed, so the client's blocking read ends
                // instead of waiting for its timeout, and the error is rethrown to fail the
                // future.
                try {
                    accepted.close();
                } catch (IOException ignored) {
                }
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The values follow startMessage(42) in order. The reply is read back into the same stream
     * object, with 1000000 passed to getMessage as the limit.
     */
    private EncodedDataStream request(Value... values) throws Exception {
        CryptoInputStream in = client.getInputStream();
        CryptoOutputStream out = client.getOutputStream();
        in.encrypt(new CipherRC4(KEY));
        out.encrypt(new CipherRC4(KEY));
        RemEncodedStream stream = new RemEncodedStream(12);
        stream.startMessage(42);
        for (Value value : values) {
            value.encodeValue(stream);
        }
        stream.send(out);
        stream.getMessage(in, 1000000L);
        return stream;
    }

    @Test
    void everyValueKindTravelsEncryptedAndBack() throws Exception {
        CompletableFuture<Void> done = echo(KEY);
        // setNanos replaces the whole fractional second, so the value carries 123456789 ns and the
        // test checks that full nanosecond precision survives.
        Timestamp timestamp = new Timestamp(1300000000123L);
        timestamp.setNanos(123456789);
        BigDecimal huge = new BigDecimal("123456789012345678901234567890.12345");
        EncodedDataStream reply = request(new ValueNull(), new ValueString("grüße"), new ValueInt(-7),
                new ValueLong(12345, 2), new ValueByte((byte) 3), new ValueDouble(123.456),
                new ValueDecimal(new BigDecimal("-98.765")), new ValueDecimal(huge), new ValueBoolean(true),
                new ValueBytes(new byte[] {1, 2, 3}), new ValueBlob(new Blob(new byte[] {9, 8})),
                new ValueClob(new Clob("clob text")), new ValueDate(new Date(1299974400000L)),
                new ValueTime(new Time(45296000L)), new ValueTimestamp(timestamp));
        // The echo must finish before the reply is inspected, so server errors surface here.
        done.get(10, TimeUnit.SECONDS);

        // The reply's own startMessage(0) comes first, then the echoed 42.
        assertEquals(0, reply.getInt());
        assertEquals(42, reply.getInt());
        Value nul = reply.getValue();
        assertEquals(Value.Null, nul.getType());
        // A null value reads as 0 through getInt and as null through getString.
        assertEquals(0, nul.getInt());
        assertNull(nul.getString(new SQLContext()));
        assertEquals("grüße", reply.getValue().getString());
        assertEquals(-7, reply.getValue().getObject());
        // ValueLong(12345, 2) carries scale 2, that is 123.45. getLong drops the fraction to give
        // 123, while getDouble and getString keep it.
        Value scaled = reply.getValue();
        assertEquals(new BigDecimal("123.45"), scaled.getBigDecimal());
        assertEquals(123L, scaled.getLong());
        assertEquals(123.45, scaled.getDouble(), 1e-9);
        assertEquals("123.45", scaled.getString());
        assertEquals(3, reply.getValue().getInt());
        assertEquals(123.456, reply.getValue().getDouble());
        assertEquals(new BigDecimal("-98.765"), reply.getValue().getBigDecimal());
        // The decimal has 35 significant digits, far past long range, and still comes back equal.
        assertEquals(huge, reply.getValue().getObject());
        assertTrue(reply.getValue().getBoolean());
        assertArrayEquals(new byte[] {1, 2, 3}, reply.getValue().getBytes(null));
        // Blob and Clob positions are 1-based, so (1, 2) is the whole two-byte blob and (1, 9) the
        // whole nine-character clob.
        assertArrayEquals(new byte[] {9, 8}, reply.getValue().getBlob(null).getBytes(1, 2));
        assertEquals("clob text", reply.getValue().getClob(null).getSubString(1, 9));
        // Date, time and timestamp are rendered in the context's time zone. Fixing UTC makes the
        // expected strings independent of the JVM default zone.
        SQLContext utc = new SQLContext();
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2011-03-13", reply.getValue().getString(utc));
        assertEquals("12:34:56", reply.getValue().getString(utc));
        assertEquals(timestamp, reply.getValue().getTimestamp(utc));
        assertTrue(reply.isEndOfMessage());
        // Reading past the end of the message throws SQLException.
        assertThrows(SQLException.class, reply::getValue);
    }

    @Test
    void wrongKeyGivesGarbageThatDoesNotDecode() throws Exception {
        // The server decrypts with a different key, so the request turns to garbage there. Its
        // read fails, echo closes the socket, and the client's read fails in turn; each side is
        // only required to throw some Exception.
        CompletableFuture<Void> done = echo("other key".getBytes(StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> request(new ValueString("secret")).getInt());
        assertThrows(Exception.class, () -> done.get(10, TimeUnit.SECONDS));
    }

    @Test
    void frameOverMaxLengthIsRefused() throws Exception {
        // This frame is sent unencrypted, and the receiver allows 50, which the 100-character
        // string alone exceeds. getMessage refuses the frame, and the message names the limit.
        EncodedDataStream stream = new EncodedDataStream();
        stream.startMessage(3);
        stream.encodeString("x".repeat(100));
        stream.send(client.getOutputStream());
        IOException error = assertThrows(IOException.class,
                () -> new EncodedDataStream().getMessage(accepted.getInputStream(), 50L));
        assertTrue(error.getMessage().contains("exceeds maximum 50"), error.getMessage());
    }

    @Test
    void closedPeerEndsTheRead() throws Exception {
        CryptoInputStream in = client.getInputStream();
        // Closing the accepted end makes the client's next read hit end of stream.
        accepted.close();
        IOException error = assertThrows(IOException.class, () -> new EncodedDataStream().getMessage(in, null));
        assertEquals("End of stream reached", error.getMessage());
    }

    @Test
    void typedReadsCheckTheTag() throws Exception {
        // No socket is used: values are written to and then read back from the same in-memory
        // stream, in order.
        EncodedDataStream stream = new EncodedDataStream();
        UUID id = UUID.randomUUID();
        stream.encodeUUId(id);
        stream.encodeString(null);
        // encodeScaledLong(12399, 2) is 123.99, and getInt returns 123, so the fraction is dropped
        // rather than rounded.
        stream.encodeScaledLong(12399, 2);
        stream.encodeLong(1L << 40);
        stream.encodeString("5");
        assertEquals(id, stream.getUUId());
        assertNull(stream.getString());
        assertEquals(123, stream.getInt());
        // The second getInt meets 1L << 40, too large for an int, and throws. getLong then throws
        // as well, which shows the failed read moved past the long to the string "5", and a typed
        // read refuses a string rather than parse it.
        assertThrows(SQLException.class, stream::getInt);
        assertThrows(SQLException.class, stream::getLong);
    }

    @Test
    void lobsReadInChunks() throws Exception {
        // Two full chunks plus 100 bytes, so the data spans three chunks. Each byte holds its own
        // index cast to byte.
        byte[] bytes = new byte[ValueStream.CHUNK_SIZE * 2 + 100];
        for (int n = 0; n < bytes.length; n++) {
            bytes[n] = (byte) n;
        }
        InputStream in = new ValueBytes((java.sql.Blob) new Blob(bytes)).getBlob(null).getBinaryStream();
        assertEquals(bytes.length, in.available());
        // Skipping CHUNK_SIZE - 2 bytes stops two bytes before the first chunk boundary, so the
        // four-byte read crosses it. The literal indices 4094 to 4097 equal CHUNK_SIZE - 2 to
        // CHUNK_SIZE + 1 only when CHUNK_SIZE is 4096.
        in.skip(ValueStream.CHUNK_SIZE - 2);
        in.mark(4);
        byte[] across = new byte[4];
        assertEquals(4, in.read(across));
        assertArrayEquals(new byte[] {bytes[4094], bytes[4095], bytes[4096], bytes[4097]}, across);
        // reset goes back to the mark, so the next byte is bytes[4094] again. It is masked with
        // 0xff because read returns 0 to 255, while the array holds signed bytes.
        in.reset();
        assertEquals(bytes[4094] & 0xff, in.read());
        byte[] rest = in.readAllBytes();
        // The stream has consumed CHUNK_SIZE - 1 bytes so far, so readAllBytes returns the
        // remaining length - CHUNK_SIZE + 1.
        assertEquals(bytes.length - ValueStream.CHUNK_SIZE + 1, rest.length);
        // At the end read returns -1, and after close it throws.
        assertEquals(-1, in.read());
        in.close();
        assertThrows(IOException.class, in::read);

        String text = "abc".repeat(3000);
        // The Clob's ASCII stream returns all 9000 characters unchanged.
        assertEquals(text, new String(new Clob(text).getAsciiStream().readAllBytes(), StandardCharsets.US_ASCII));
    }
}

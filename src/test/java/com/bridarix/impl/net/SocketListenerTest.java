/*
 * Runs a real loopback exchange between two SocketListener instances. The server side accepts on a
 * CryptoServerSocket in a background task and answers each tag with its Port attribute plus one.
 * The test thread acts as the client: it sends one tag and reads the answer. It then closes its
 * end and waits for the server side to report end of stream through connectionFailed. The failure
 * future is the only state shared between the two sides.
 */
package com.bridarix.impl.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SocketListenerTest {

    @Test
    void listenerReceivesATagAndAnswers() throws Exception {
        // Carries the server side's first IOException back to the test thread; this is how the
        // test learns that the client close was seen.
        CompletableFuture<IOException> failure = new CompletableFuture<>();
        try (CryptoServerSocket server = new CryptoServerSocket()) {
            // Port 0 lets the system pick a free port, which the client reads back through
            // getLocalPort.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            // Accepting blocks until a client connects, so it runs off the test thread; otherwise
            // the connect call below would never be reached.
            CompletableFuture<SocketListener> serving = CompletableFuture.supplyAsync(() -> {
                try {
                    SocketListener listener = new SocketListener(server.acceptCryptoSocket()) {
                        @Override
                        public void messageReceived(Tag message) {
                            Tag answer = TagFactory.createTag("Answer");
                            // Answers with Port + 1, so 48005 comes back as 48006; a tag with no
                            // Port attribute would get 0 + 1 = 1.
                            answer.addAttribute("Port", message.getIntAttribute("Port", 0) + 1);
                            try {
                                send(answer);
                            } catch (IOException e) {
                                failure.complete(e);
                            }
                        }

                        @Override
                        public void connectionFailed(IOException exception) {
                            failure.complete(exception);
                        }
                    };
                    listener.start();
                    return listener;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

            SocketListener client = new SocketListener();
            client.connect(InetAddress.getLoopbackAddress(), server.getLocalPort());
            // The 10 s read timeout makes getXml fail instead of hanging forever if no answer
            // arrives.
            client.setSoTimeout(10000);
            Tag ask = TagFactory.createTag("Ask");
            ask.addAttribute("Port", 48005);
            client.send(ask);
            Tag answer = client.getXml();
            assertEquals("Answer", answer.getName());
            assertEquals(48006, answer.getIntAttribute("Port", 0));

            client.close();
            // Waits up to 10 s for the server side to notice the closed connection; its message
            // must mention end of stream.
            IOException closed = failure.get(10, TimeUnit.SECONDS);
            assertTrue(closed.getMessage().contains("End of stream"), closed.getMessage());
            // Closes the server-side listener; the server socket itself is closed by the
            // try-with-resources block.
            serving.get().close();
        }
    }
}

package com.bridarix.impl.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A crypto socket is a Socket whose streams may be encrypted.
 *
 * @see Socket
 */
public class CryptoSocket extends Socket {

    InputStream inputStream;
    OutputStream outputStream;

    public CryptoSocket() {
        super();
    }

    public CryptoSocket(String host, int port) throws IOException,
            UnknownHostException {
        // host may carry its own ":port", which then overrides port.
        this(generateSocketAddr(host, port));
    }

    /**
     * No network connection is made. The stream getters wrap these streams instead of the socket's
     * own.
     */
    public CryptoSocket(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public CryptoSocket(InetAddress host, int port) throws IOException {
        this(new InetSocketAddress(host, port));
    }

    public CryptoSocket(InetSocketAddress hostTo) throws IOException {
        try {
            connect(hostTo);
        } catch (IOException exception) {
            // Rethrown as a plain IOException with the target address appended to the message.
            throw new IOException(exception.getMessage() + ", " + hostTo.toString());
        }
    }

    /**
     * Create inet socket address from hostname and port
     *
     * @param hostAndPort the hostname, optionally followed by ":port"
     * @param defaultPort the port used when hostAndPort has none
     * @return the socket address object
     */
    private static InetSocketAddress generateSocketAddr(String hostAndPort,
            int defaultPort) throws UnknownHostException {
        int colonIndex = hostAndPort.indexOf(':');
        // An IPv6 literal such as "::1" holds several colons and no port.
        if (colonIndex == -1 || colonIndex != hostAndPort.lastIndexOf(':')) {
            return new InetSocketAddress(hostAndPort, defaultPort);
        }

        // Splits at the only colon, so "db1:48004" gives host db1 and port 48004. A non-numeric
        // port throws NumberFormatException.
        return new InetSocketAddress(hostAndPort.substring(0, colonIndex),
                Integer.valueOf(hostAndPort.substring(colonIndex + 1)));
    }

    /**
     * Get a crypto input stream
     *
     * @return the input stream
     * @see Socket#getInputStream()
     */
    @Override
    public CryptoInputStream getInputStream() throws IOException {
        // Each call builds a new wrapper with its own buffer and no cipher. Callers should keep
        // one instance and call encrypt on that.
        if (inputStream != null) {
            return new CryptoInputStream(inputStream);
        } else {
            return new CryptoInputStream(this, super.getInputStream());
        }
    }

    /**
     * Get a CryptoOutputStream
     *
     * @return the output stream
     * @see Socket#getOutputStream()
     */
    @Override
    public CryptoOutputStream getOutputStream() throws IOException {
        if (outputStream != null) {
            return new CryptoOutputStream(outputStream);
        } else {
            return new CryptoOutputStream(this, super.getOutputStream());
        }
    }
}

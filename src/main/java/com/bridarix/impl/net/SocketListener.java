package com.bridarix.impl.net;

import com.bridarix.impl.util.DataStream;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Interface for listening to a socket connection. Listening sockets are
 * started in one of two ways, both must have had "setSocket" method called
 * Method1:
 * <li>call
 * <ul>
 * start()
 * </ul>
 * <li>this will start a new thread listening to the socket created by
 * setSocket Method2:
 * <li>create a thread using this class as the Runnable object
 * <li>call
 * <ul>
 * listener()
 * </ul>
 * <li> this will enter a loop which listens to the socket setup by
 * <ul>
 * setSocket
 * </ul>
 */
public class SocketListener implements Runnable {

    /**
     * The socket which data will come in from
     */
    protected CryptoSocket socket;
    /**
     * The crypto input stream extracted from the socket
     */
    protected CryptoInputStream inputStream;
    /**
     * The crypto output stream extracted from the socket
     */
    protected CryptoOutputStream outputStream;
    /**
     * The Thread if started using start()
     *
     * @see #start()
     */
    protected Thread thread;
    /**
     * Set to true via shutdown() to stop receiving
     */
    protected volatile boolean shutdownRequested;
    /**
     * used for getting input
     */
    protected DataStream dataInput;
    /**
     * used for getting output
     */
    protected DataStream dataOutput;

    public SocketListener() {
    }

    public SocketListener(CryptoSocket sock) throws IOException {
        socket = sock;
        // init needs socket to be non-null.
        init();
    }

    /**
     * Setup data streams and other members
     */
    private void init() throws IOException {
        // One wrapper pair per listener. Encryption has to be enabled on these same objects to
        // affect listening and sending.
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        dataInput = new DataStream();
        dataOutput = new DataStream();
    }

    /**
     * set the socket which this object listens to
     *
     * @param sock the socket
     */
    public void setSocket(CryptoSocket sock) throws IOException {
        socket = sock;
        init();
    }

    /**
     * Connect using hostname and port
     *
     * @param host the host machine name
     * @param port the port to listen to
     */
    public void connect(String host, int port) throws IOException {
        connect(InetAddress.getByName(host), port);
    }

    /**
     * Connect using hostname and port
     *
     * @param host the host machine name
     * @param port the port to listen to
     */
    public void connect(InetAddress host, int port) throws IOException {
        // Meant only for a listener without a socket. With assertions off, a second call replaces
        // the socket without closing the first.
        assert (socket == null);
        socket = new CryptoSocket(host, port);
        init();
    }

    /**
     * Close the socket
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Close errors are printed and swallowed, so close never throws.
                e.printStackTrace();
            }
        }
    }

    /**
     * Start listening on the socket setup by setSocket, infinite loop calling
     * messageReceived (unless connectionFailed called)
     *
     * @see SocketListener#setSocket(CryptoSocket)
     * @see SocketListener#messageReceived(Tag)
     * @see SocketListener#connectionFailed(IOException)
     */
    public void listener() {
        assert (socket != null);

        // shutdownRequested is checked only between messages. A blocked read keeps the loop alive
        // until data arrives, a timeout fires or the socket closes.
        while (!shutdownRequested) {
            try {
                dataInput.getMessage(inputStream);
                messageReceived();
            } catch (IOException exception) {
                // Any read failure ends the loop after the subclass is notified; the loop never
                // retries. Parse errors arrive here too, because messageReceived wraps
                // XmlException in IOException.
                connectionFailed(exception);
                break;
            }
        }
        // Cleared so start can be called again once the loop has ended.
        thread = null;
    }

    /**
     * Loop over listener() (from Thread)
     */
    @Override
    public void run() {
        listener();
    }

    /**
     * Override this in subclass if cleanup is required when connection fails
     *
     * @param exception
     */
    public void connectionFailed(IOException exception) {
    }

    /**
     * Reads on the caller's thread and shares inputStream with listener(). Use it only while no
     * listener thread is running.
     */
    public Tag getXmlMessage() throws IOException {
        dataInput.getMessage(inputStream);
        try {            
            return TagFactory.parseTag(dataInput.readString());
        } catch (XmlException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Parse the message held in dataInput and pass it on
     *
     * @throws IOException if the message is not valid XML
     * @see SocketListener#messageReceived(Tag)
     */
    public void messageReceived() throws IOException {
        // Each call parses exactly one message already loaded into dataInput.
        try {
            Tag message = TagFactory.parseTag(dataInput.readString());
            messageReceived(message);
        } catch (XmlException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Override this in subclass if you want to gain access to Xml messages as
     * they are received
     *
     * @param messageXml the parsed message which was received
     */
    public void messageReceived(Tag messageXml) {
    }

    /**
     * Get the next xml block which is received from the socket
     *
     * @return The XML object
     */
    public Tag getXml() throws IOException {
        // Same inputStream as listener(), so it must not run alongside a started listener thread.
        try {
            dataInput.getMessage(inputStream);
            return TagFactory.parseTag(dataInput.readString());
        } catch (XmlException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Start listening to the socket (this starts a new thread which uses
     * listener())
     *
     * @see SocketListener#listener()
     */
    public void start() {
        // Only one listener thread may run at a time. thread is cleared when the loop exits.
        if (thread != null) {
            throw new IllegalStateException("SocketLister is already active");
        }
        // Cleared so a listener stopped with shutdown can be started again.
        shutdownRequested = false;
        thread = new Thread(this, "SocketListener");
        thread.start();
    }

    /**
     * Set the status value which halts listening
     */
    public void shutdown() {
        shutdownRequested = true;
    }

    /**
     * Send the packet onwards
     *
     * @param xml the data packet
     */
    public synchronized void send(Tag xml) throws IOException {
        // The method is synchronized because dataOutput is shared. Writing, sending and resetting
        // must not interleave between threads.
        dataOutput.write(xml.toString());
        dataOutput.send(outputStream);
        dataOutput.reset();
    }

    /**
     * Simple method to set the timeout period prior to giving up
     *
     * @param timeoutMillis time in milliseconds
     */
    public void setSoTimeout(int timeoutMillis) throws IOException {
        // Applies to every later blocking read, including the listener loop, which ends through
        // connectionFailed when the timeout fires.
        socket.setSoTimeout(timeoutMillis);
    }

    /**
     * Write the contents of this message directly to given stream (works
     * without the intervention from a DataStream object)
     *
     * @param toStream stream to write the message to
     * @return the message length announced by the sender
     */
    public long receiveMessage(OutputStream toStream) throws IOException {
        // The body is copied in 4 KiB chunks and never past the announced length, so the next
        // message stays unread.
        int length = inputStream.readLength();
        byte[] buf = new byte[1024 * 4];
        int hasRead = 0;
        int count = 0;

        // A read of 0 is skipped. On end of stream the loop stops early, yet the announced length
        // is still returned.
        while (hasRead < length && (count = inputStream.read(buf, 0, Math.min(length - hasRead, buf.length))) != -1) {
            if (0 != count) {
                hasRead += count;
                toStream.write(buf, 0, count);
            }
        }

        return length;
    }
}

package com.bridarix.impl.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Extension of a ServerSocket which accepts CryptoSockets.
 *
 */
public class CryptoServerSocket extends ServerSocket {

    public CryptoServerSocket() throws IOException {
        super();
    }

    public CryptoServerSocket(int port) throws IOException {
        super(port);
    }

    /**
     * accept an incoming socket connection from a CryptoSocket
     *
     * @return the CryptoSocket
     * @see ServerSocket#accept()
     */
    public CryptoSocket acceptCryptoSocket() throws IOException {
        // implAccept binds the accepted connection to this unconnected CryptoSocket, so callers
        // get crypto streams instead of a plain Socket.
        CryptoSocket s = new CryptoSocket();
        implAccept(s);
        return s;
    }
}

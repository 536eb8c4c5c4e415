/*
 * Socket factory handed to Jakarta Mail by configure, with fallback disabled so the library cannot
 * switch to a default factory. It produces only unconnected sockets and records each one, so that
 * close can shut down every connection it created at once, which also unblocks reads waiting on
 * them in other threads. After close, any further socket request fails.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.SocketFactory;

/**
 * Owns all download sockets so that closing the factory closes them all.
 */
public final class ImapDownloadSockets extends SocketFactory implements AutoCloseable {
    /**
     * Guarded by this object's monitor, shared by createSocket and close.
     */
    private final List<Socket> sockets = new ArrayList<>();
    private boolean closed;

    void configure(Properties properties) {
        for (String scheme : List.of("imap", "imaps")) {
            properties.put("mail." + scheme + ".socketFactory", this);
            properties.setProperty("mail." + scheme + ".socketFactory.fallback", "false");
        }
    }

    @Override
    public synchronized Socket createSocket() throws IOException {
        // Once closed, no new socket can be handed out, so a connection attempt begun after close
        // fails instead of escaping the cleanup.
        if (closed) throw new SocketException("IMAP download closed");
        Socket socket = new Socket();
        sockets.add(socket);
        return socket;
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Close errors are ignored so that one failing socket does not stop the others from being
        // closed.
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {}
        }
        sockets.clear();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        throw unconnectedOnly();
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        throw unconnectedOnly();
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress local, int localPort)
        throws IOException {
        throw unconnectedOnly();
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
        throws IOException {
        throw unconnectedOnly();
    }

    private static SocketException unconnectedOnly() {
        return new SocketException("IMAP transport must connect the socket");
    }
}

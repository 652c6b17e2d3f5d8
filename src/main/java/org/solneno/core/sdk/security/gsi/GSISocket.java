/*
 * Presents a GssSocket as an SSLSocket, so code written for SSL sockets can run over a GSS-secured
 * connection. Streams, close, timeouts and client mode go straight to the wrapped GssSocket. The
 * SSL session is a fixed GSISession that reports one cipher suite and one protocol and never hands
 * out peer certificates. startHandshake runs the GSS handshake and then notifies every registered
 * listener with that same session. Setters for cipher suites, protocols, client authentication and
 * session creation throw AssertionError instead of changing anything.
 */
package org.solneno.core.sdk.security.gsi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.globus.gsi.gssapi.net.GssSocket;

/**
 * GSS socket as the SSL socket that HttpsURLConnection wants; the server is checked by the GSS authorization.
 */
public class GSISocket extends SSLSocket {

    protected GssSocket gssSocket;
    /**
     * One session object serves the socket's whole life, and it is built with the socket, so its
     * creation time is the construction time, not the handshake time.
     */
    protected SSLSession session = new GSISession();
    /**
     * Listeners are notified only from startHandshake, in the order they were added; a listener
     * added twice is notified twice, and remove drops one occurrence.
     */
    protected List<HandshakeCompletedListener> listeners = new ArrayList<HandshakeCompletedListener>();

    public GSISocket(GssSocket gssSocket) {
        this.gssSocket = gssSocket;
    }

    @Override
    public synchronized void startHandshake() throws IOException {
        // The GSS handshake must finish first; if it throws, no listener is notified and the
        // IOException reaches the caller.
        gssSocket.startHandshake();
        for (HandshakeCompletedListener listener : listeners) {
            // Each listener gets a fresh event, but every event carries the same session object.
            listener.handshakeCompleted(new HandshakeCompletedEvent(this, session));
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return gssSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return gssSocket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        gssSocket.close();
    }

    @Override
    public boolean isClosed() {
        // Asks the socket that GssSocket wraps, so a close done directly on that inner socket also
        // shows here.
        return gssSocket.getWrappedSocket().isClosed();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        gssSocket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return gssSocket.getSoTimeout();
    }

    @Override
    public SSLSession getSession() {
        return session;
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Supported and enabled lists are the same single entry taken from the session, {"GSI"};
        // protocols work the same way with {"TLSv1"}.
        return getEnabledCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return new String[] { session.getCipherSuite() };
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        // AssertionError is an Error, so callers that catch only exceptions will not catch this.
        throw new AssertionError("method not allowed");
    }

    @Override
    public String[] getSupportedProtocols() {
        return getEnabledProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return new String[] { session.getProtocol() };
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        throw new AssertionError("method not allowed");
    }

    @Override
    public void setUseClientMode(boolean mode) {
        gssSocket.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return gssSocket.getClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // Client authentication cannot be configured; both getters report false whatever was
        // requested.
        throw new AssertionError("method not allowed");
    }

    @Override
    public boolean getNeedClientAuth() {
        return false;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        throw new AssertionError("method not allowed");
    }

    @Override
    public boolean getWantClientAuth() {
        return false;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        throw new AssertionError("method not allowed");
    }

    @Override
    public boolean getEnableSessionCreation() {
        return true;
    }

    /**
     * Only the peer host, peer port and validity consult the live socket; everything else is a
     * constant or the creation time.
     */
    protected class GSISession implements SSLSession {

        protected long creationTime = System.currentTimeMillis();

        public String getCipherSuite() {
            return "GSI";
        }

        public String getProtocol() {
            return "TLSv1";
        }

        public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
            // Any caller asking for peer certificates or the peer principal gets
            // SSLPeerUnverifiedException, whether or not the handshake has run.
            throw new SSLPeerUnverifiedException("peer is checked by the GSS authorization");
        }

        public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
            throw new SSLPeerUnverifiedException("peer is checked by the GSS authorization");
        }

        public Certificate[] getLocalCertificates() {
            return null;
        }

        public Principal getLocalPrincipal() {
            return null;
        }

        public String getPeerHost() {
            // Takes the name from the wrapped socket's address, which may need a reverse DNS
            // lookup.
            return gssSocket.getInetAddress().getHostName();
        }

        public int getPeerPort() {
            return gssSocket.getPort();
        }

        public byte[] getId() {
            // An empty id, the same for every GSISession.
            return new byte[0];
        }

        public SSLSessionContext getSessionContext() {
            return null;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public long getLastAccessedTime() {
            // Never updated; it always equals the creation time.
            return creationTime;
        }

        /**
         * Does nothing; validity depends only on whether the socket is closed.
         */
        public void invalidate() {
        }

        public boolean isValid() {
            // Calls the outer GSISocket's isClosed, so the session reads as invalid once the
            // wrapped socket is closed.
            return !isClosed();
        }

        public void putValue(String name, Object value) {
            // Storing values throws AssertionError, getValue always gives null and removeValue
            // does nothing, so the session holds no application data.
            throw new AssertionError("method not allowed");
        }

        public Object getValue(String name) {
            return null;
        }

        public void removeValue(String name) {
        }

        public String[] getValueNames() {
            return new String[0];
        }

        public int getPacketBufferSize() {
            // Both buffer sizes are the same fixed 16384 bytes.
            return 16384;
        }

        public int getApplicationBufferSize() {
            return 16384;
        }
    }
}

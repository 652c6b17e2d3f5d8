/*
 * SSLSocketFactory for JAX-WS HTTPS that produces Globus GSS sockets. Each socket takes its GSS
 * context and authorization from GSIUserContext.getCurrentContext, so the credential is chosen by
 * the thread opening the connection at that moment. Only the host-and-port form and the layered
 * form of createSocket are supported; the other overrides throw AssertionError. One lazily created
 * instance is shared.
 */
package org.solneno.core.sdk.security.gsi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.globus.gsi.gssapi.net.GssSocket;
import org.globus.gsi.gssapi.net.GssSocketFactory;

public class GSISocketFactory extends SSLSocketFactory {
    
    protected GssSocketFactory gssSocketFactory;
    protected static GSISocketFactory defaultInstance;

    protected GSISocketFactory() {
        super();
        this.gssSocketFactory = GssSocketFactory.getDefault();
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized GSISocketFactory getInstance() {
        if (defaultInstance == null)
            defaultInstance = new GSISocketFactory();
        
        return defaultInstance;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Returns a new context copied from the thread's own entry or the global fallback; it
        // returns null if the copy fails, and then the calls below throw NullPointerException.
        GSIUserContext userCtx = GSIUserContext.getCurrentContext();
        GssSocket gssS = null;
        // With an existing socket the GSS layer is built over it; otherwise the GSS factory
        // connects to host and port itself.
        if (s != null)
            gssS = (GssSocket)gssSocketFactory.createSocket(s, host, port, userCtx.getGSSContext());
        else
            gssS = (GssSocket)gssSocketFactory.createSocket(host, port, userCtx.getGSSContext());
        
        // The authorization (identity DN or host based) is attached before the socket is wrapped
        // in GSISocket and handed to the caller.
        gssS.setAuthorization(userCtx.getAuthorization());
        return new GSISocket(gssS);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        throw new AssertionError("method not allowed");
    }

    @Override
    public String[] getSupportedCipherSuites() {
        throw new AssertionError("method not allowed");
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        throw new AssertionError("method not allowed");
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        throw new AssertionError("method not allowed");
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // Treated as the layered form with no underlying socket.
        return createSocket(null, host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        throw new AssertionError("method not allowed");
    }

}

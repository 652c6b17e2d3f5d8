/*
 * Stand-in for a grid service host: a GSI server on loopback, with the host credential, that checks
 * clients' proxies against X509_CERT_DIR and hands each connection on to a plain-HTTP JAX-WS
 * Endpoint on another loopback port, serving the implementor it is given.
 */
package org.solneno.core.sdk.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.xml.ws.Endpoint;

import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.gsi.gssapi.GlobusGSSManagerImpl;
import org.globus.gsi.gssapi.auth.NoAuthorization;
import org.globus.gsi.gssapi.net.GssSocket;
import org.globus.gsi.gssapi.net.GssSocketFactory;
import org.ietf.jgss.GSSCredential;

import com.sun.net.httpserver.HttpServer;

public class GridServiceHost implements Runnable {

    protected GSSCredential hostCredential;
    protected HttpServer httpServer;
    protected ServerSocket serverSocket;

    public GridServiceHost(String hostCertFile, String hostKeyFile, Object implementor) throws Exception {
        hostCredential = new GlobusGSSCredentialImpl(new X509Credential(hostCertFile, hostKeyFile), GSSCredential.ACCEPT_ONLY);
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Endpoint.create(implementor).publish(httpServer.createContext("/"));
        httpServer.start();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** accepts connections until stopped */
    public void run() {
        try {
            while (true) {
                accept(serverSocket.accept());
            }
        } catch (IOException closed) {
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public URL getWsdlURL() throws IOException {
        return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), httpServer.getAddress().getPort(), "/?wsdl");
    }

    public void stop() throws IOException {
        serverSocket.close();
        httpServer.stop(0);
    }

    protected void accept(Socket client) throws IOException {
        try {
            GssSocket gssSocket = (GssSocket) GssSocketFactory.getDefault().createSocket(client, null, 0,
                    new GlobusGSSManagerImpl().createContext(hostCredential));
            gssSocket.setUseClientMode(false);
            gssSocket.setAuthorization(NoAuthorization.getInstance());
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), httpServer.getAddress().getPort());
            relay(gssSocket, backend);
            relay(backend, gssSocket);
        } catch (Exception ex) {
            client.close();
        }
    }

    /** copies from one socket to the other in a thread of its own */
    protected void relay(final Socket from, final Socket to) {
        Thread relay = new Thread(new Runnable() {
            public void run() {
                byte[] buff = new byte[4096];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int bytesRead;
                    while ((bytesRead = in.read(buff)) != -1) {
                        out.write(buff, 0, bytesRead);
                        out.flush();
                    }
                } catch (IOException ex) {
                } finally {
                    try {
                        from.close();
                        to.close();
                    } catch (IOException ex) {
                    }
                }
            }
        });
        relay.setDaemon(true);
        relay.start();
    }
}

/*
 * Transport-layer authentication module for HTTPS over GSI. Each constructor builds a
 * GSIUserContext from a proxy credential (a file path, a stream or none) and a trusted DN. init
 * makes the binding open its connections through the shared GSISocketFactory, and no SOAP handler
 * is added. The context is deregistered when this object is finalized.
 */
package org.solneno.core.sdk.security.gsi;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.solneno.core.sdk.security.AuthenticationModule;

public class GSIAuthentication extends AuthenticationModule {

	protected GSIUserContext userCtx;
	
	/**
	 * Without proxy data the context is built with a null credential.
	 */
	public GSIAuthentication(String trustedDN) throws IOException {
		userCtx = new GSIUserContext((InputStream)null, trustedDN);
	}
	
	public GSIAuthentication(String userProxy, String trustedDN) throws IOException {
		userCtx = new GSIUserContext(userProxy, trustedDN); 
	}
	
	public GSIAuthentication(InputStream userProxy, String trustedDN) throws IOException {
		userCtx = new GSIUserContext(userProxy, trustedDN);
	}

	@Override
	public String getProtocolName() {
		return "https";
	}
	
	@Override
	public SOAPHandler<SOAPMessageContext> getSOAPHandler() {
		return null;
	}

	@Override
	public void init(BindingProvider bindingProvider) {
		// JAX-WS runtime property: HTTPS sockets come from the singleton GSISocketFactory, which
		// picks the calling thread's GSIUserContext each time a socket is created.
		bindingProvider.getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", GSISocketFactory.getInstance());
		bindingProvider.getRequestContext().put("com.sun.xml.ws.transport.https.client.hostname.verifier", new HostnameVerifier() {
			// the GSS authorization has checked the server
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

    /**
     * Releases this module's registration in the per-thread context registry when the object is
     * collected.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            userCtx.destroy();
        }
        finally {
            super.finalize();
        }
    }

}

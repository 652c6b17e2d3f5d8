package org.solneno.core.sdk.security;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public abstract class AuthenticationModule {

	/** @return protocol of the service endpoint URL, e.g. "https" */
	public abstract String getProtocolName();

	/** @return message handler of this module, or null where it has none */
	public abstract SOAPHandler<SOAPMessageContext> getSOAPHandler();

	/** sets the service port up for this module */
	public abstract void init(BindingProvider bindingProvider);
}

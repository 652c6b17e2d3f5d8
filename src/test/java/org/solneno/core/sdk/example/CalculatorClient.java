/*
 * getService builds the service from the static wsdlLocation, getPort picks the Calculator port
 * with the given features, and sum calls through the stubs field cast to Calculator.
 */
package org.solneno.core.sdk.example;

import java.net.URL;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.handler.Handler;

import org.solneno.core.sdk.QCGCoreService;
import org.solneno.core.sdk.security.AuthenticationModule;

/**
 * Client of the example service. getService() runs inside the base constructor, so the WSDL location is static.
 */
public class CalculatorClient extends QCGCoreService {

	/**
	 * Must be set before construction; if it is still null, CalculatorService gets a null WSDL
	 * location.
	 */
	public static URL wsdlLocation;

	public CalculatorClient(String hostname, int port, AuthenticationModule am) throws JAXBException {
		super(hostname, port, am);
	}

	public int sum(Numbers numbers) {
		return ((Calculator) stubs).sum(numbers);
	}

	@Override
	protected Service getService() {
		return new CalculatorService(wsdlLocation);
	}

	@Override
	protected List<Handler> getHandlersChain() {
		// Returns null. The first service test overrides this to return a list with one handler.
		return null;
	}

	@Override
	protected Object getPort(Service service, WebServiceFeature... features) {
		return ((CalculatorService) service).getCalculatorPort(features);
	}
}

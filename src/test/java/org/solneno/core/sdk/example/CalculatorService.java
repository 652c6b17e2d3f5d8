/*
 * JAX-WS Service for the example. The service name and port name match the defaults JAX-WS derives
 * from CalculatorImpl, in Calculator.NAMESPACE.
 */
package org.solneno.core.sdk.example;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "CalculatorImplService", targetNamespace = Calculator.NAMESPACE)
public class CalculatorService extends Service {

	public CalculatorService(URL wsdlLocation) {
		super(wsdlLocation, new QName(Calculator.NAMESPACE, "CalculatorImplService"));
	}

	public Calculator getCalculatorPort(WebServiceFeature... features) {
		return super.getPort(new QName(Calculator.NAMESPACE, "CalculatorImplPort"), Calculator.class, features);
	}
}

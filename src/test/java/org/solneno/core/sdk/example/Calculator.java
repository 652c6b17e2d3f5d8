package org.solneno.core.sdk.example;

import javax.jws.WebService;

/**
 * Endpoint interface of the example service, of the kind a caller generates for its service.
 */
@WebService(targetNamespace = Calculator.NAMESPACE)
public interface Calculator {

	String NAMESPACE = "http://example.sdk.core.solneno.org/";

	int sum(Numbers numbers);
}

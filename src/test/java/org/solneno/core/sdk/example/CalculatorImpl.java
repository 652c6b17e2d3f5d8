/*
 * Host-side sum: adds every item with ordinary int overflow; an empty list gives 0.
 */
package org.solneno.core.sdk.example;

import javax.jws.WebService;

@WebService(endpointInterface = "org.solneno.core.sdk.example.Calculator", targetNamespace = Calculator.NAMESPACE)
public class CalculatorImpl implements Calculator {

	public int sum(Numbers numbers) {
		int sum = 0;
		for (Integer item : numbers.item) {
			sum += item;
		}
		return sum;
	}
}

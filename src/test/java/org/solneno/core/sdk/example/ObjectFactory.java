/*
 * Declares the root element numbers in Calculator.NAMESPACE for Numbers, so JAXB can unmarshal a
 * standalone numbers document such as the tests' XML.
 */
package org.solneno.core.sdk.example;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	@XmlElementDecl(namespace = Calculator.NAMESPACE, name = "numbers")
	public JAXBElement<Numbers> createNumbers(Numbers value) {
		return new JAXBElement<Numbers>(new QName(Calculator.NAMESPACE, "numbers"), Numbers.class, value);
	}
}

/*
 * JAXB type passed to sum; each list entry becomes an item element in Calculator.NAMESPACE, and
 * the list starts empty.
 */
package org.solneno.core.sdk.example;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = Calculator.NAMESPACE)
public class Numbers {

	@XmlElement(namespace = Calculator.NAMESPACE)
	public List<Integer> item = new ArrayList<Integer>();
}

/*
 * Runs the whole chain from the command line. It points X509_CERT_DIR at the credentials, makes a
 * 12-hour proxy from the user key and certificate, and starts a host with the host credential. It
 * then unmarshals the given XML file into Numbers and prints the sum computed by the host. The
 * service tests also use startHost; they make their own proxy.
 */
package org.solneno.core.sdk.example;

import java.io.File;
import java.io.FileReader;

import org.solneno.core.sdk.security.gsi.GSIAuthentication;
import org.solneno.core.sdk.security.gsi.GSIProxy;
import org.solneno.core.sdk.stubs.GridServiceHost;

/**
 * Sends the numbers of an XML document to the stand-in host over GSI.
 * Arguments: DIR (made by stubs/make-credentials.sh), the user key's passphrase, the document.
 */
public class CalculatorExample {

	/**
	 * The host DN the client accepts; the service test shows that a different DN gets the call
	 * refused.
	 */
	public static final String HOST_DN = "/O=Grid/OU=Test/CN=localhost";

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]).getAbsoluteFile();
		// Set before any GSI work, so certificate lookups use the generated certificates
		// directory.
		System.setProperty("X509_CERT_DIR", new File(dir, "certificates").getPath());
		String proxyFile = GSIProxy.generateProxy(new File(dir, "proxy.pem").getPath(), new File(dir, "userkey.pem").getPath(),
				new File(dir, "usercert.pem").getPath(), args[1], 12);

		GridServiceHost host = startHost(dir);
		// Must come before the client is built, because its constructor reads the WSDL location.
		CalculatorClient.wsdlLocation = host.getWsdlURL();
		CalculatorClient client = new CalculatorClient("localhost", host.getPort(), new GSIAuthentication(proxyFile, HOST_DN));
		Numbers numbers = (Numbers) client.unmarshal(new FileReader(args[2]));
		System.out.println("sum of " + numbers.item + " = " + client.sum(numbers));
		host.stop();
	}

	public static GridServiceHost startHost(File dir) throws Exception {
		return new GridServiceHost(new File(dir, "hostcert.pem").getPath(), new File(dir, "hostkey.pem").getPath(), new CalculatorImpl());
	}
}

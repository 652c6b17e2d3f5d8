/*
 * Runs the example calculator client against a GSI host started once for the class, and checks a
 * full call with handlers and timeouts, refusal of untrusted hosts, and XML unmarshalling.
 * startHost must run before any test: it makes the proxy, starts the host, and sets the static
 * WSDL location that each CalculatorClient reads while it is being constructed. The static block
 * sets the timeout properties before any client exists, and the first test reads the resulting
 * values back from the request context.
 */
package org.solneno.core.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

import org.globus.gsi.gssapi.auth.AuthorizationException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solneno.core.sdk.example.Calculator;
import org.solneno.core.sdk.example.CalculatorClient;
import org.solneno.core.sdk.example.CalculatorExample;
import org.solneno.core.sdk.example.CalculatorImpl;
import org.solneno.core.sdk.example.Numbers;
import org.solneno.core.sdk.security.gsi.GSIAuthentication;
import org.solneno.core.sdk.security.gsi.TestCredentials;
import org.solneno.core.sdk.stubs.GridServiceHost;

public class QCGCoreServiceTest {

	static {
		// The first test asserts a request timeout of 14000, double this 7000, so the two values
		// have to change together.
		System.setProperty("org.solneno.core.sdk.timeout.read", "7000");
		// Expected unchanged, as 3000, in the request context of the first test.
		System.setProperty("org.solneno.core.sdk.timeout.connect", "3000");
	}

	/**
	 * Incremented by the first test's handler and never reset, so the expected count of 4 assumes
	 * that test runs once per class.
	 */
	private static int messagesSeen;
	private static String proxyFile;
	private static GridServiceHost host;

	@BeforeClass
	public static void startHost() throws Exception {
		// Making the proxy also sets X509_CERT_DIR, before the host starts.
		proxyFile = TestCredentials.proxy();
		host = CalculatorExample.startHost(TestCredentials.DIR);
		// Must be set before any CalculatorClient is built, because the client reads it inside its
		// base constructor.
		CalculatorClient.wsdlLocation = host.getWsdlURL();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
	}

	private static CalculatorClient client(GridServiceHost host, String trustedDN) throws Exception {
		return new CalculatorClient("localhost", host.getPort(), new GSIAuthentication(proxyFile, trustedDN));
	}

	private static Numbers numbers(Integer... items) {
		Numbers numbers = new Numbers();
		numbers.item.addAll(Arrays.asList(items));
		return numbers;
	}

	@Test
	public void callsServiceOverGSIWithItsHandlersAndTimeouts() throws Exception {
		// Replaces the handler chain with a single logical handler that counts messages in both
		// directions.
		CalculatorClient client = new CalculatorClient("localhost", host.getPort(), new GSIAuthentication(proxyFile, CalculatorExample.HOST_DN)) {
			@Override
			protected List<Handler> getHandlersChain() {
				return Collections.<Handler>singletonList(new LogicalHandler<LogicalMessageContext>() {
					public boolean handleMessage(LogicalMessageContext context) {
						messagesSeen++;
						return true;
					}
					public boolean handleFault(LogicalMessageContext context) {
						return true;
					}
					public void close(MessageContext context) {
					}
				});
			}
		};

		// CalculatorImpl on the host adds the items: 2 + 3 = 5, and 4 + (-5) = -1.
		assertEquals(5, client.sum(numbers(2, 3)));
		assertEquals(-1, client.sum(numbers(4, -5)));
		// Two calls, each passing the handler once outbound and once inbound, give 4.
		assertEquals("request and answer of each call", 4, messagesSeen);
		Map<String, Object> requestContext = client.getStubs().getRequestContext();
		assertEquals(3000, requestContext.get("com.sun.xml.ws.connect.timeout"));
		// These keys are JAX-WS reference implementation properties.
		assertEquals(14000, requestContext.get("com.sun.xml.ws.request.timeout"));
	}

	@Test
	public void untrustedHostsAreRefused() throws Exception {
		// hosts of their own, so that no connection kept alive is reused
		assertRefused(CalculatorExample.startHost(TestCredentials.DIR), "/O=Grid/OU=Test/CN=other");
		// no trusted DN: a proxy's certificate does not name the host
		assertRefused(new GridServiceHost(proxyFile, proxyFile, new CalculatorImpl()), null);
	}

	/**
	 * Passes only if the call fails with a WebServiceException whose cause chain holds an
	 * AuthorizationException. Any other exception propagates and fails the test. The host is
	 * stopped in every case.
	 */
	private static void assertRefused(GridServiceHost otherHost, String trustedDN) throws Exception {
		try {
			client(otherHost, trustedDN).sum(numbers(1));
			fail("called a host that is not trusted");
		} catch (WebServiceException ex) {
			Throwable cause = ex;
			// Walks the causes until it finds an AuthorizationException or the chain ends in null.
			while (cause != null && !(cause instanceof AuthorizationException))
				cause = cause.getCause();
			assertTrue("not an authorization failure: " + ex, cause != null);
		} finally {
			otherHost.stop();
		}
	}

	@Test
	public void unmarshalReadsAllItems() throws Exception {
		// The root must be numbers in Calculator.NAMESPACE, the element that ObjectFactory
		// declares; the three item elements become the list 1, 2, 3.
		Numbers numbers = (Numbers) client(host, CalculatorExample.HOST_DN).unmarshal(new StringReader(
				"<numbers xmlns='" + Calculator.NAMESPACE + "'><item>1</item><item>2</item><item>3</item></numbers>"));
		assertEquals(Arrays.asList(1, 2, 3), numbers.item);
	}
}

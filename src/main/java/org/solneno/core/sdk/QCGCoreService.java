package org.solneno.core.sdk;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;
import javax.xml.ws.soap.AddressingFeature;

import org.solneno.core.sdk.security.AuthenticationModule;

public abstract class QCGCoreService {
    
    /**
     * Timeouts are in milliseconds and read once from system properties when the class is
     * initialized; a non-numeric value makes parseInt throw and the class fails to initialize.
     */
    private static final Integer READ_TIMEOUT = Integer.parseInt(System.getProperty("org.solneno.core.sdk.timeout.read", "10000"));
    private static final Integer CONNECT_TIMEOUT = Integer.parseInt(System.getProperty("org.solneno.core.sdk.timeout.connect", "5000"));
	/**
	 * dynamic service endpoint stubs
	 */
	protected BindingProvider stubs;
	/**
	 * dynamic stubs port
	 */
	protected Service service;
	/**
	 * service message handlers chain
	 */
	protected List<Handler> handlerChain;
	/**
	 * transport layer authentication module
	 */
	protected AuthenticationModule transportAuthnModule;
	/**
	 * message layer authentication module
	 */
	protected AuthenticationModule messageAuthnModule;
	
	protected String hostname;
	protected int port;
	protected JAXBContext jaxbContext;
	
	public JAXBContext getJaxbContext() {
		return jaxbContext;
	}
	/**
	 * Creates a new Unmarshaller from the shared context on each call, and expects the root to
	 * come back as a JAXBElement; a root bound directly to an annotated class would fail the cast
	 * with ClassCastException.
	 */
	public Object unmarshal(Reader reader) throws JAXBException {
		Unmarshaller um = jaxbContext.createUnmarshaller();
		@SuppressWarnings("unchecked")
		JAXBElement<Object> el = (JAXBElement<Object>) um.unmarshal(reader);
		return el.getValue();
	}
	public BindingProvider getStubs() {
		return stubs;
	}
	public List<Handler> getHandlerChain() {
		return handlerChain;
	}
	public AuthenticationModule getTransportAuthnModule() {
		return transportAuthnModule;
	}
	public AuthenticationModule getMessageAuthnModule() {
		return messageAuthnModule;
	}
	public String getHostname() {
		return hostname;
	}
	public int getPort() {
		return port;
	}
	
	public String getURL() {
		return transportAuthnModule.getProtocolName() + "://" + hostname + ":" + port + "/";
	}
	
	/**
	 * No message-layer module, and WS-Addressing is enabled.
	 */
	public QCGCoreService(String hostname, int port, AuthenticationModule am) throws JAXBException {
		this(hostname, port, am, null, true);
	}
	
	/**
	 * No message-layer module; useWSA decides whether the AddressingFeature passed to getPort is
	 * enabled.
	 */
	public QCGCoreService(String hostname, int port, AuthenticationModule am, boolean useWSA) throws JAXBException {
		this(hostname, port, am, null, useWSA);
	}
	
	/**
	 * WS-Addressing is enabled.
	 */
	public QCGCoreService(String hostname, int port, AuthenticationModule transportLayer, AuthenticationModule messageLayer) throws JAXBException {
		this(hostname, port, transportLayer, messageLayer, true);
	}
	
	public QCGCoreService(String hostname, int port, AuthenticationModule transportLayer, AuthenticationModule messageLayer, boolean useWSA) throws JAXBException {

		// store connection parameters
		this.hostname = hostname;
		this.port = port;
		this.transportAuthnModule = transportLayer;
		this.messageAuthnModule = messageLayer;

		// These abstract methods run inside the constructor, before subclass field initializers,
		// so subclass implementations may rely only on the fields stored above or on static state.
		this.service = getService();
		this.handlerChain = getHandlersChain();
		// The JAXB context covers the package of the concrete Service class, so the generated
		// bound types must be in that package.
		this.jaxbContext = JAXBContext.newInstance(service.getClass().getPackage().getName());
		
		// The resolver must be installed before getPort creates the port. It builds a new list on
		// each call, reading the handlerChain field at that moment, in this order: service
		// handlers, then the message-layer handler, then the transport-layer handler.
		service.setHandlerResolver(new HandlerResolver() {
			public List<Handler> getHandlerChain(PortInfo portInfo) {
				List<Handler> handlerChain = new ArrayList<Handler>();
				if (QCGCoreService.this.handlerChain != null) {
					handlerChain.addAll(QCGCoreService.this.handlerChain);
				}
				if (messageAuthnModule != null && messageAuthnModule.getSOAPHandler() != null) {
					handlerChain.add(messageAuthnModule.getSOAPHandler());
				}
				if (transportAuthnModule.getSOAPHandler() != null) {
					handlerChain.add(transportAuthnModule.getSOAPHandler());
				}
				return handlerChain;
			}
		});
				
		this.stubs = (BindingProvider) getPort(service, new AddressingFeature(useWSA));
		// Overrides whatever address the service description holds, so calls go to the host and
		// port given here.
		stubs.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, transportLayer.getProtocolName() + "://" + hostname + ":" + port + "/");
		stubs.getRequestContext().put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
		// The request timeout is twice the read timeout: with the defaults, 2 × 10000 = 20000 ms.
		stubs.getRequestContext().put("com.sun.xml.ws.request.timeout", 2*READ_TIMEOUT);

		// Modules are initialized after endpoint and timeouts are set; transportLayer is required,
		// while messageLayer is optional.
		transportLayer.init(stubs);
		if (messageLayer != null) {
		    messageLayer.init(stubs);
		}
	}

	/**
	 * service implementation dependent SDK modules
	 */
	
	/**
	 * @return service object specific for the service endpoint
	 */
	protected abstract Service getService();
	
	/**
	 * @return service specific message handlers chain
	 */
	protected abstract List<Handler> getHandlersChain();
	
	/**
	 * @param service Service object obtained from {@link #getService()}
	 * @param features web services features enabled for dynamic endpoint
	 * @return dynamic port implementing requested service
	 */
	protected abstract Object getPort(Service service, WebServiceFeature ... features);
}

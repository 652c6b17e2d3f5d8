/*
 * Holds a GSS client context and a server authorization built from a proxy credential, plus a
 * static registry of contexts keyed by the creating thread's id. The constructor reads the proxy
 * fully into bytes, builds Globus credentials from them and picks identity or host authorization
 * from trustedDN. It then creates the GSS context and registers itself, also becoming the global
 * fallback. getCurrentContext rebuilds a new context from the stored bytes and DN of the thread's
 * entry or the fallback. destroy undoes one registration, with alreadyPurged counting repeated
 * registrations per thread.
 */
package org.solneno.core.sdk.security.gsi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.globus.gsi.GlobusCredential;
import org.globus.gsi.GlobusCredentialException;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GSSConstants;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.gsi.gssapi.GlobusGSSManagerImpl;
import org.globus.gsi.gssapi.auth.Authorization;
import org.globus.gsi.gssapi.auth.HostAuthorization;
import org.globus.gsi.gssapi.auth.IdentityAuthorization;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

public class GSIUserContext {
    
    protected GSSContext context;
    protected Authorization authorization;
    /**
     * Id of the creating thread; used as the registry key.
     */
    protected long id;
    /**
     * Raw proxy bytes kept so copies can rebuild the credential; null when created without a
     * proxy.
     */
    protected byte[] userProxyData;
    protected String trustedDN;
    
    protected static Map<Long, GSIUserContext> contextMap = new HashMap<Long, GSIUserContext>(); 
    /**
     * Per thread id, the number of registrations made while an entry already existed.
     */
    protected static Map<Long, Integer> alreadyPurged = new HashMap<Long, Integer>();
    /**
     * Last registered context, used by threads that have no entry of their own.
     */
    protected static GSIUserContext globalUserCtx = null;

    public GSIUserContext(String userProxy, String trustedDN) throws IOException {
        this(userProxy == null ? null : new FileInputStream(userProxy), trustedDN);
        
    }
    public GSIUserContext(InputStream userProxy, String trustedDN) throws IOException {
        this.id = Thread.currentThread().getId();
        
        this.trustedDN = trustedDN;
        
        GSSCredential userCred;
        GSSManager manager = new GlobusGSSManagerImpl();
        
        // Reads the stream to its end; the caller's stream is not closed here, and an empty stream
        // later makes GlobusCredential fail with IOException.
        if (userProxy != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            byte buff[] = new byte[1024];
            int bytesRead = 0;
            
            while(true) {
                bytesRead = userProxy.read(buff, 0, buff.length);
                if (bytesRead == -1)
                    break;
                
                bos.write(buff, 0, bytesRead);
            }
            
            this.userProxyData = bos.toByteArray();
        }
            
        
        try {
            // Without a proxy both credentials stay null and createContext receives a null
            // credential.
            GlobusCredential proxyCred = (userProxy == null ? null : new GlobusCredential(new ByteArrayInputStream(userProxyData)));
            userCred = (userProxy == null ? null : new GlobusGSSCredentialImpl(new X509Credential(proxyCred.getPrivateKey(), proxyCred.getCertificateChain()), GSSCredential.INITIATE_AND_ACCEPT));
            
            // credential authorization - although we don't authenticate server we
            // still need to determine, whether the server can be trusted
            if (trustedDN == null) {
                this.authorization = HostAuthorization.getInstance();
            }
            else {
                this.authorization = new IdentityAuthorization(trustedDN);
            }

            // A null target name is passed; the server is checked through the authorization chosen
            // above.
            this.context = manager.createContext(null, GSSConstants.MECH_OID, userCred, GSSContext.DEFAULT_LIFETIME);
            
        } catch (GSSException gee) {
            throw new IOException("Unable to create GSISsocket: " + gee.getMessage());
        } catch (GlobusCredentialException gce) {
            throw new IOException("Unable to create GlobusCredential: " + gce.getMessage());
        }
        
        // Registration happens last, so a failed construction leaves the registry unchanged.
        addContext(id, this);
    }
    
    public static synchronized GSIUserContext getCurrentContext() {
        GSIUserContext userCtx = contextMap.get(new Long(Thread.currentThread().getId()));
        
        if (userCtx == null) {
            userCtx = globalUserCtx;
        }
        
        try {
            // Each call builds and registers another context, replacing the thread's entry and
            // globalUserCtx and raising its count; e.g. thread 7 holding A gets B, contextMap[7]=B
            // and alreadyPurged[7]=1. If neither entry nor fallback exists, userCtx.userProxyData
            // throws NullPointerException.
            return new GSIUserContext(userCtx.userProxyData == null ? null : new ByteArrayInputStream(userCtx.userProxyData), userCtx.trustedDN);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Undoes one registration: with alreadyPurged[7]=1 the first call drops the count and keeps
     * the entry, and a second call removes contextMap[7]. Removal is by id, so it drops whichever
     * context is current for that thread, and globalUserCtx is left as is.
     */
    protected synchronized static void removeContext(long id) {
        if (alreadyPurged.get(id) != null) {
            int refCount = alreadyPurged.get(id);
            if (refCount == 1)
                alreadyPurged.remove(id);
            else
                alreadyPurged.put(id, refCount - 1);
        }
        else
            contextMap.remove(new Long(id));
    }
    
    /**
     * A second registration for the same id bumps the count instead of leaving a separate entry;
     * the newest context always wins in both the map and the global fallback.
     */
    protected synchronized static void addContext(long id, GSIUserContext ctx) {
        if (contextMap.get(id) != null)  {
            Integer refCount = alreadyPurged.get(id);
            if (refCount == null)
                alreadyPurged.put(id, 1);
            else
                alreadyPurged.put(id, refCount + 1);
        }
        
        contextMap.put(id, ctx);
        globalUserCtx = ctx;
    }
    
    public void destroy() {
        removeContext(id);
    }

    public GSSContext getGSSContext() {
        return context;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

}

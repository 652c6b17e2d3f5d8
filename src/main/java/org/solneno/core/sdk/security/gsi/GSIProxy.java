/*
 * Creates a GSI proxy credential from a user certificate and key with a lifetime in hours, and
 * writes it to a proxy file. It uses the Globus proxy model and leaves the model's defaults in
 * place for any path passed as null. It returns the absolute path of the written file. The
 * overloads fall back to the default certificate and key files and a 12-hour lifetime.
 */
package org.solneno.core.sdk.security.gsi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.globus.gsi.GlobusCredential;
import org.globus.tools.proxy.DefaultGridProxyModel;
import org.globus.tools.proxy.GridProxyModel;

public class GSIProxy {
    
    static final int DEFAULT_PROXY_LIFETIME = 12;
    
    public static String generateProxy(String targetProxyFile, String userKeyFile, String userCertFile, String passphrase, int lifeTimeInHours) throws Exception {
        
        GridProxyModel model = new DefaultGridProxyModel();
        FileOutputStream out = null;
        GlobusCredential proxy = null;
        
        model.getProperties().setProxyLifeTime(lifeTimeInHours);

        if (userCertFile != null)
            model.getProperties().setUserCertFile(userCertFile);

        if (userKeyFile != null)
            model.getProperties().setUserKeyFile(userKeyFile);
        
        if (targetProxyFile != null)
            model.getProperties().setProxyFile(targetProxyFile);

        try {
            proxy = model.createProxy(passphrase);
        } catch(Exception ex) {
            // Any failure whose message contains "Wrong password" becomes
            // IllegalArgumentException; every other exception is rethrown unchanged.
            if (ex.getMessage() != null && ex.getMessage().matches(".*Wrong password.*")) {
                throw new IllegalArgumentException("Wrong password");
            }
            else {
                throw ex;
            }
        }
        
        // Path taken back from the model, so a null targetProxyFile yields the model's default
        // proxy location.
        File proxyFile = new File(model.getProperties().getProxyFile());

        // The file is created empty first so its permissions can be narrowed before the credential
        // is written; an existing file is kept and overwritten below.
        proxyFile.createNewFile();
        
        // Skipped whenever os.name contains "win" in any case. Otherwise read access is removed
        // for everyone and then granted to the owner only, and a failed step throws IOException.
        if (System.getProperty("os.name").toLowerCase().indexOf("win") < 0) {
            if (!proxyFile.setReadable(false, false)) {
                throw new IOException("Failed to set approporiate rigts to the proxy file: " + proxyFile);
            }
            if (!proxyFile.setReadable(true, true)) {
                throw new IOException("Failed to set approporiate rigts to the proxy file: " + proxyFile);
            }
        }
        
        try {
            // Opening truncates the file; the stream is closed in finally even if save fails.
            out = new FileOutputStream(proxyFile);
            proxy.save(out);
        } finally {
            if (out != null)
                out.close();
        }

        return proxyFile.getAbsolutePath();

    }
    
    public static String generateProxy(String targetProxyFile, String passphrase, int lifeTimeInHours) throws Exception {
        
        // Null key and certificate paths keep the model's defaults.
        return generateProxy(targetProxyFile, null, null, passphrase, lifeTimeInHours);
    }
    
    public static String generateProxy(String passphrase) throws Exception {
        
        return generateProxy(null, passphrase, DEFAULT_PROXY_LIFETIME);
    }

}

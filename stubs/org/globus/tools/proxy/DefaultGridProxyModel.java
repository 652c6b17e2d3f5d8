/*
 * Stand-in for the older JGlobus proxy tools (org.globus.tools.proxy), which no
 * registry serves: makes the proxy through JGlobus 2.1.0.
 */
package org.globus.tools.proxy;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.globus.common.CoGProperties;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.OpenSSLKey;
import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.gsi.util.CertificateLoadUtil;

public class DefaultGridProxyModel implements GridProxyModel {

    protected CoGProperties properties = new CoGProperties();

    public DefaultGridProxyModel() {
        // JDK 17 refuses RSA keys of under 1024 bits, such as CoGProperties' default proxy strength
        properties.setProxyStrength(2048);
    }

    public CoGProperties getProperties() {
        return properties;
    }

    public GlobusCredential createProxy(String passphrase) throws Exception {
        X509Certificate userCert = CertificateLoadUtil.loadCertificate(properties.getUserCertFile());
        OpenSSLKey userKey = new BouncyCastleOpenSSLKey(properties.getUserKeyFile());
        GeneralSecurityException failure = null;
        if (userKey.isEncrypted()) {
            try {
                userKey.decrypt(passphrase);
            } catch (GeneralSecurityException ex) {
                failure = ex;
            }
        }
        // a wrong passphrase may also leave the key undecoded without an exception
        if (userKey.getPrivateKey() == null) {
            throw new Exception("Wrong password", failure);
        }
        X509Credential proxy = BouncyCastleCertProcessingFactory.getDefault().createCredential(
                new X509Certificate[] { userCert }, userKey.getPrivateKey(), properties.getProxyStrength(),
                properties.getProxyLifeTime() * 3600, GSIConstants.CertificateType.GSI_4_IMPERSONATION_PROXY);
        return new GlobusCredential(proxy.getPrivateKey(), proxy.getCertificateChain());
    }
}

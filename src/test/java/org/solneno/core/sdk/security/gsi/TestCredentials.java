/*
 * Makes the test credentials at most once per JVM. The first proxy() call runs the shell script
 * into DIR, points X509_CERT_DIR at the certificates it made, and creates a proxy with PASSPHRASE;
 * later calls return the same file. generateProxy makes a fresh 12-hour proxy from DIR with any
 * passphrase.
 */
package org.solneno.core.sdk.security.gsi;

import static org.junit.Assert.assertEquals;

import java.io.File;

/** Credentials made once a run by stubs/make-credentials.sh, and a 12-hour proxy. */
public class TestCredentials {

    public static final String PASSPHRASE = "test-passphrase";
    public static final File DIR = new File("target/test-credentials").getAbsoluteFile();

    private static String proxyFile;

    /**
     * synchronized so that concurrent first calls run the script only once.
     */
    public static synchronized String proxy() throws Exception {
        if (proxyFile == null) {
            Process process = new ProcessBuilder("bash", "stubs/make-credentials.sh", DIR.getPath(), PASSPHRASE).inheritIO().start();
            // A nonzero exit from the script fails the calling test immediately.
            assertEquals(0, process.waitFor());
            System.setProperty("X509_CERT_DIR", new File(DIR, "certificates").getPath());
            proxyFile = generateProxy(PASSPHRASE);
        }
        return proxyFile;
    }

    public static String generateProxy(String passphrase) throws Exception {
        return GSIProxy.generateProxy(new File(DIR, "proxy.pem").getPath(), new File(DIR, "userkey.pem").getPath(),
                new File(DIR, "usercert.pem").getPath(), passphrase, 12);
    }
}

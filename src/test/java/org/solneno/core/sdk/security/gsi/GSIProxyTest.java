/*
 * Checks the proxy that TestCredentials makes. The file must be readable and writable only by its
 * owner, carry the test user's identity, and last about 12 hours, and a wrong passphrase must be
 * refused.
 */
package org.solneno.core.sdk.security.gsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

import org.globus.gsi.GlobusCredential;
import org.junit.Test;

public class GSIProxyTest {

    @Test
    public void proxyIsOwnersAloneAndCarriesUserAndLifetime() throws Exception {
        String proxyFile = TestCredentials.proxy();

        assertEquals(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(new File(proxyFile).toPath()));
        GlobusCredential proxy = new GlobusCredential(proxyFile);
        assertEquals("/O=Grid/OU=Test/CN=Test User", proxy.getIdentity());
        long timeLeft = proxy.getTimeLeft();
        // 12 * 3600 = 43200 seconds; the 600-second margin allows for time passing between
        // creating the proxy and this check.
        assertTrue("time left " + timeLeft, timeLeft > 12 * 3600 - 600 && timeLeft <= 12 * 3600);
    }

    @Test
    public void wrongPassphraseIsRefused() throws Exception {
        // Makes the credentials first, so that only the passphrase can cause the failure.
        TestCredentials.proxy();
        try {
            TestCredentials.generateProxy("not-the-passphrase");
            fail("proxy made with a wrong passphrase");
        } catch (IllegalArgumentException ex) {
            // GSIProxy must report a wrong passphrase as IllegalArgumentException with exactly
            // this message.
            assertEquals("Wrong password", ex.getMessage());
        }
    }
}

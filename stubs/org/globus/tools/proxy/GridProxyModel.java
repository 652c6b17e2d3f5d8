/*
 * Stand-in for the older JGlobus proxy tools (org.globus.tools.proxy), which no registry serves.
 */
package org.globus.tools.proxy;

import org.globus.common.CoGProperties;
import org.globus.gsi.GlobusCredential;

public interface GridProxyModel {

    /** @return proxy lifetime in hours, user certificate, user key and proxy file; unset files are the default ones */
    CoGProperties getProperties();

    /** @throws Exception "Wrong password" where the passphrase does not decrypt the user key */
    GlobusCredential createProxy(String passphrase) throws Exception;
}

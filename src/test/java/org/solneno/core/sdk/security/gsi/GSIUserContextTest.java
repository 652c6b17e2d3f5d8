/*
 * Tests how GSIUserContext picks the current context per thread. A thread that has made a context
 * gets its own. A thread that has made none gets the one made most recently in any thread. A
 * thread's entry in contextMap disappears only when every context that thread made has been
 * destroyed. Each check runs in a fresh single-thread executor, so the tests control which thread
 * does what.
 */
package org.solneno.core.sdk.security.gsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.globus.gsi.gssapi.auth.IdentityAuthorization;
import org.junit.BeforeClass;
import org.junit.Test;

public class GSIUserContextTest {

    private static String proxyFile;

    @BeforeClass
    public static void makeProxy() throws Exception {
        proxyFile = TestCredentials.proxy();
    }

    private static String inNewThread(Callable<String> task) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get waits for the task and rethrows any failure wrapped in ExecutionException, so an
            // assertion failing inside the task fails the test.
            return executor.submit(task).get();
        } finally {
            executor.shutdown();
        }
    }

    private static String currentTrustedDN() {
        // Reads the trusted DN back from the IdentityAuthorization of the current thread's
        // context.
        return ((IdentityAuthorization) GSIUserContext.getCurrentContext().getAuthorization()).getIdentity();
    }

    @Test
    public void eachThreadGetsItsOwnContextAndOthersTheLastOne() throws Exception {
        GSIUserContext mine = new GSIUserContext(proxyFile, "/O=Grid/OU=Test/CN=first");
        // A new thread makes the second context and sees it as its own.
        assertEquals("/O=Grid/OU=Test/CN=second", inNewThread(new Callable<String>() {
            public String call() throws Exception {
                new GSIUserContext(proxyFile, "/O=Grid/OU=Test/CN=second");
                return currentTrustedDN();
            }
        }));
        // Another new thread, with no context of its own, sees second, the last one made anywhere.
        assertEquals("/O=Grid/OU=Test/CN=second", inNewThread(new Callable<String>() {
            public String call() {
                return currentTrustedDN();
            }
        }));
        // This thread still sees its own first context, even though a later one exists.
        assertEquals("/O=Grid/OU=Test/CN=first", currentTrustedDN());
        // Destroyed so that this thread's entry does not outlive the test.
        mine.destroy();
    }

    @Test
    public void threadContextIsGoneWhenAllItsContextsAreDestroyed() throws Exception {
        inNewThread(new Callable<String>() {
            public String call() throws Exception {
                Long id = Thread.currentThread().getId();
                GSIUserContext older = new GSIUserContext(proxyFile, "/O=Grid/OU=Test/CN=first");
                GSIUserContext newer = new GSIUserContext(proxyFile, "/O=Grid/OU=Test/CN=first");
                older.destroy();
                // With one of its two contexts destroyed, the thread still has an entry, keyed by
                // its id.
                assertTrue(GSIUserContext.contextMap.containsKey(id));
                newer.destroy();
                assertFalse(GSIUserContext.contextMap.containsKey(id));
                return null;
            }
        });
    }
}

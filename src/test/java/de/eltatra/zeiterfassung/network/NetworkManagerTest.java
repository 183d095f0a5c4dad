/*
 * Checks that a request stopped by cancelAllRequests never reaches its Callable, while a later
 * request on the same NetworkManager is still answered.
 */
package de.eltatra.zeiterfassung.network;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.eltatra.zeiterfassung.AppTest;
import de.eltatra.zeiterfassung.callable.Callable;

import java.net.ServerSocket;

import org.junit.Test;

public class NetworkManagerTest extends AppTest {

    /**
     * Stores either the Boolean or the exception in answer[0], so null there means no answer of
     * either kind.
     */
    private static Callable<Boolean> into(final Object[] answer) {
        return new Callable<Boolean>() {
            @Override
            public void call(Boolean online) {
                answer[0] = online;
            }

            @Override
            public void error(Exception ex) {
                answer[0] = ex;
            }
        };
    }

    @Test
    public void cancelledRequestsAnswerNothing() throws Exception {
        NetworkManager network = new NetworkManager(context);
        Object[] cancelled = {null}, later = {null};
        // A bound socket that never replies, so the first ping stays pending until it is
        // cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            network.isServerOnline("http://127.0.0.1:" + silent.getLocalPort() + "/", into(cancelled));
            network.cancelAllRequests();
            network.isServerOnline(address(), into(later));
            await(() -> later[0] != null);
            // The sleep and the idle let any late callback for the cancelled call be posted and
            // run before the assertion.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(cancelled[0]);
        }
    }
}

/*
 * Checks Omni requests and the control codes that SAJvmMain acts on. It covers a request alone and
 * one between two calls, the cancel of a call left waiting, a worker whose connection is dropped,
 * and an idle worker that is checked and then stopped. Users are kept apart so each test works on
 * its own worker.
 */
package welredex.sa.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Omni requests and the start's control of the workers. */
public class ControlTest extends StandinTest {

    private static final String VALUE_OF = "java.lang.String.valueOf(C)Ljava/lang/String;";

    @BeforeClass
    public static void startServer () throws Exception {
        start(false);
    }

    @Test
    public void omniRequests () throws Exception {
        // Two requests in a row on one worker each get their own answer.
        assertEquals("OmniRequest 12 3\n", server.omni("u1", "12;3"));
        assertEquals("OmniRequest 13 4\n", server.omni("u1", "13;4"));
    }

    @Test
    public void omniBetweenTwoCallsOfOneMethod () throws Exception {
        assertEquals("ARG1=q RETURNVAL=q\n", server.call("omni", VALUE_OF, "q"));
        assertEquals("OmniRequest 1 2\n", server.omni("omni", "1;2"));
        assertEquals("ARG1=r RETURNVAL=r\n", server.call("omni", VALUE_OF, "r"));
    }

    @Test
    public void cancelAWaitingCall () throws Exception {
        server.call("u1", VALUE_OF, "a");
        server.notify("u1");
        // The cancel reports the interrupted statement as the call's error, and the next call for
        // the same user must still work.
        assertTrue(server.cancel("u1").endsWith("ERROR java.sql.SQLException: Statement interrupted by user\n"));
        assertEquals("ARG1=b RETURNVAL=b\n", server.call("u1", VALUE_OF, "b"));
    }

    @Test
    public void disconnectedWorkerShutsDown () throws Exception {
        server.call("gone", VALUE_OF, "a");
        server.disconnect("gone");
        // The worker notices the dropped connection by itself, so the log is polled until it says
        // so.
        eventually("the worker closes its connection", () -> log().contains("gone closes its connection"));
        assertEquals("ARG1=b RETURNVAL=b\n", server.call("gone", VALUE_OF, "b"));
        // Splitting on the phrase gives one piece more than the number of occurrences, so this
        // counts two opens for this user.
        assertEquals(2, log().split("gone opens its connection").length - 1);
    }

    @Test
    public void idleChecksThenStop () throws Exception {
        server.call("idle", VALUE_OF, "a");
        // (?s) lets . match newlines so the idle line can sit anywhere in the listing, and [1-9]
        // needs a count of at least one.
        eventually("swaps counted", () -> server.workers().matches("(?s).*idle open swaps=[1-9].*"));
        assertEquals("idle stopped\n", server.stop("idle"));
        assertTrue(server.workers().contains("idle closed"));
    }
}

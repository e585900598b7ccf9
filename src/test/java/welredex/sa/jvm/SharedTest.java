/*
 * Starts the process with "shared" and shows that two users' workers see one set of loaded
 * classes. It then checks that quitting stops every worker, with the log's dba entry also closing
 * its connection.
 */
package welredex.sa.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start given "shared": one class loader for every worker. */
public class SharedTest extends StandinTest {

    @Test
    public void twoUsersShareOneLoaderThenQuit () throws Exception {
        // start runs here rather than in a @BeforeClass because this test alone needs the shared
        // form.
        start(true);
        assertTrue(server.call("u1", "sample.Calls.talk()V").startsWith("Calls loaded\n"));
        // System.out is the stream of the worker that called last, so u2 calls before the listing.
        server.call("u2", "java.lang.Math.max(II)I", "1", "2");
        // u2 finds the class that u1 loaded: it is not loaded, nor initialized, again.
        assertEquals("sample.Calls\n", server.call("u2", "sa.jvm.SAJvm.LoadedClasses.list()V"));
        assertEquals("out 1\nerr 2\nout 3\n", server.call("u2", "sample.Calls.talk()V"));
        // After quit, the workers' closes are polled for, since each worker runs on its own
        // thread.
        server.quit();
        eventually("every worker stops", () -> log().contains("u1 closes its connection")
                                            && log().contains("u2 closes its connection"));
        assertTrue(log().contains("dba closes its connection"));
    }
}

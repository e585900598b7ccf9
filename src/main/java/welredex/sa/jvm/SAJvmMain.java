/*
 * Runs the control loop of the Java process. It connects with the given driver, then calls
 * dbo.sajvm_JavaMain over and over; each call returns a code and a worker cookie that select a
 * SAJvm thread from a table keyed by cookie. The codes start, wake, cancel or stop one worker, or
 * check all of them when idle. Any other code stops every worker, closes the main connection and
 * returns. The driver instance, the URL prefix and the optional shared loader are passed to every
 * worker.
 */
package welredex.sa.jvm;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The start of the Java process. The server runs
 * "java welredex.sa.jvm.SAJvmMain <driver class> <url prefix> <server> <cookie> [shared]", and
 * this class connects back and asks the server what to do with the workers, one SAJvm for each
 * database connection that calls Java.
 */
public class SAJvmMain {

    public static void main (String[] args) throws Exception {
        // The driver is used directly, not through DriverManager.
        Driver driver = (Driver) Class.forName(args[0]).newInstance();
        String prefix = args[1];
        String server = args[2];
        String cookie = args[3];
        // The user is the cookie up to its first ':' and the password is the whole cookie, so a
        // cookie u:7 makes the URL end UID=u;PWD=u:7;CON=EXTENV_MAIN. A cookie without ':' makes
        // substring throw, and main ends.
        String url = prefix + server + "UID=" + cookie.substring(0, cookie.indexOf(':')) + ";"
                   + "PWD=" + cookie + ";CON=EXTENV_MAIN";
        Connection con = driver.connect(url, null);

        // With "shared", every worker loads its classes through one loader on a connection of
        // its own.
        ClassLoader shared_loader = null;
        if (args.length > 4 && args[4].equals("shared")) {
            // This second connection belongs to the loader for the life of the process; without
            // "shared" the workers are given null.
            shared_loader = new SAClassLoader(driver.connect(url, null));
        }

        Hashtable workers = new Hashtable();
        // Prepared once and executed on every pass of the loop, with the same cookie each time.
        CallableStatement call = con.prepareCall("call dbo.sajvm_JavaMain( ?, ?, ? )");
        call.setString(1, cookie);
        call.registerOutParameter(2, Types.INTEGER);
        call.registerOutParameter(3, Types.VARCHAR);
        while (true) {
            call.execute();
            int code = call.getInt(2);
            String worker_cookie = call.getString(3);
            // A null cookie, or one not in the table, leaves worker null, and the cases below skip
            // it.
            SAJvm worker = worker_cookie == null ? null : (SAJvm) workers.get(worker_cookie);
            switch (code) {
                case 1001: // start a worker for a new connection
                    worker = new SAJvm(server, worker_cookie, shared_loader, driver, prefix);
                    worker.start();
                    // put replaces any worker already stored under this cookie without stopping
                    // it.
                    workers.put(worker_cookie, worker);
                    break;
                case 1002: // a request is waiting for the worker
                    if (worker != null) worker.doNotify();
                    break;
                case 1003: // cancel the worker's call
                    if (worker != null) worker.issueCancel();
                    break;
                case 1004: // stop the worker
                    if (worker != null) stopWorker(worker);
                    // The cookie is removed even when no worker was found.
                    workers.remove(worker_cookie);
                    break;
                case 1006: // nothing to do: check the idle workers
                    Enumeration keys = workers.keys();
                    while (keys.hasMoreElements()) {
                        Object key = keys.nextElement();
                        worker = (SAJvm) workers.get(key);
                        // Dead workers are removed here, so a worker that ended on its own leaves
                        // the table at the next idle pass.
                        if (worker.isAlive()) {
                            worker.checkConnection();
                        } else {
                            workers.remove(key);
                        }
                    }
                    break;
                default:   // 1005 and anything else: stop everything and end
                    Enumeration all = workers.elements();
                    while (all.hasMoreElements()) {
                        stopWorker((SAJvm) all.nextElement());
                    }
                    con.close();
                    return;
            }
        }
    }

    /**
     * The flag is set first, so the cancel and the wake-up both reach a worker that is already
     * marked to shut down.
     */
    private static void stopWorker (SAJvm worker) {
        worker.setMustShutDown();
        worker.issueCancel();
        worker.doNotify();
    }
}

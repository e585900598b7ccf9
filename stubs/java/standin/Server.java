/*
 * STAND-IN for the database server of the Java environment, which is not to be had here. On an
 * in-memory H2 database it plays the server's side of ../shared/DESIGN.md: sign-in by cookie,
 * the sajvm_ procedures, the queue of events for SAJvmMain and of requests for each worker, and
 * the installed classes. The Console and the tests drive it through its public methods.
 */
package standin;

import java.io.PrintStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import welredex.sa.jvm.SAJvmMain;

public class Server {

    static Server running = null;      // the server that standin.Driver signs in to
    private static int databases = 0;

    final PrintStream log;
    private final String h2_url;
    private final String main_cookie;
    private final Connection console;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>(); // {code, cookie}
    private final Map<String, Worker> workers = new ConcurrentHashMap<>();  // user -> newest worker
    private final Map<String, Worker> cookies = new ConcurrentHashMap<>();  // cookie -> worker
    private Thread jvm = null;
    private int next_id = 0;

    /** One worker of SAJvmMain as the server sees it. */
    static class Worker {
        final String user;
        final String cookie;
        final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
        volatile Request current = null;
        volatile Session session = null;
        volatile int swaps = 0;
        volatile boolean blocked = false;  // in sajvm_JavaWorker, waiting for a request

        Worker (String user, String cookie) {
            this.user = user;
            this.cookie = cookie;
        }

        boolean isOpen () {
            return session == null || !session.closed;
        }
    }

    /** A request for a worker; what comes back is written to answer. */
    static class Request {
        final int code;
        final int id;
        final String text;
        final List<String> values;
        final String mode;
        final StringBuilder answer;
        boolean result_set = false;
        final CountDownLatch done = new CountDownLatch(1);

        Request (int code, int id, String text, List<String> values, String mode, StringBuilder answer) {
            this.code = code;
            this.id = id;
            this.text = text;
            this.values = values;
            this.mode = mode;
            this.answer = answer;
        }
    }

    public Server (PrintStream log) throws SQLException {
        this.log = log;
        h2_url = "jdbc:h2:mem:standin" + (databases++) + ";DB_CLOSE_DELAY=-1";
        main_cookie = "dba:" + hex();
        console = new Session(this, "dba", h2()).connection();
        console.createStatement().execute(
            "CREATE TABLE dbo.sajvm_JavaClasses( name varchar(250) primary key, contents varbinary )");
        running = this;
    }

    private Connection h2 () throws SQLException {
        return new org.h2.Driver().connect(h2_url, new Properties());
    }

    private static String hex () {
        return Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    }

    /** Starts the Java process's main as the server would, in a thread of this process. */
    public void startJvm (boolean shared) {
        String[] args = { "standin.Driver", "jdbc:standin:", "ENG=standin;", main_cookie,
                          shared ? "shared" : "" };
        jvm = new Thread(() -> {
            try {
                SAJvmMain.main(args);
            } catch (Exception caught) {
                log.println("SAJvmMain ended: " + caught);
            }
        });
        jvm.start();
    }

    Connection connect (String user, String password, String name) throws SQLException {
        Worker worker = password == null ? null : cookies.get(password);
        if (!main_cookie.equals(password) && (worker == null || !worker.user.equals(user))) {
            throw new SQLException("Invalid user ID or password", "28000", -103);
        }
        Session session = new Session(this, user, h2());
        if (worker != null) {
            session.worker = worker;
            worker.session = session;
        }
        log.println(user + " opens its connection " + name);
        return session.connection();
    }

    /** The sajvm_ procedures, each run on the calling session; gives the values of its '?'s. */
    Object[] procedure (Session session, String name, String arg, List<Object> inputs)
            throws SQLException, InterruptedException {
        Worker worker = session.worker;
        Request request = worker == null || worker.current == null
                        ? new Request(0, 0, null, null, null, new StringBuilder()) : worker.current;
        switch (name) {
            case "JavaMain":
                Object[] event = events.poll(1, TimeUnit.SECONDS);
                if (event == null) event = new Object[] { 1006, null };
                return new Object[] { inputs.get(0), event[0], event[1] };
            case "JavaWorker":
                while (true) {
                    if (session.closed) throw Session.closedError();
                    if (session.cancelled) {
                        session.cancelled = false;
                        throw new SQLException("Statement interrupted by user", "57014");
                    }
                    worker.blocked = true;
                    Request next = worker.requests.poll(100, TimeUnit.MILLISECONDS);
                    worker.blocked = false;
                    if (next != null) {
                        worker.current = next;
                        return new Object[] { next.code, next.text };
                    }
                }
            case "JavaWorker_FillArgs":
                fillArgs(session, request, Integer.parseInt(arg.trim()));
                return null;
            case "JavaWorker_SetOutputAndReturn":
                Statement stmt = session.h2.createStatement();
                ResultSet row = stmt.executeQuery("SELECT * FROM ExtEnvMethodArgs");
                row.next();
                // The last of the n columns is parm_mode.
                for (int index = 1; index < Integer.parseInt(arg.trim()); index++) {
                    request.answer.append(index > 1 ? " " : "").append(row.getMetaData().getColumnName(index))
                                  .append('=').append(text(row, index));
                }
                request.answer.append('\n');
                stmt.close();
                return null;
            case "JavaWorker_SetException":
                request.answer.append("ERROR ").append(inputs.get(0)).append('\n');
                return null;
            case "JavaWorker_Output":
                request.answer.append(inputs.get(0)).append('\n');
                return null;
            case "JavaWorker_Complete":
                worker.current = null;
                if (request.code == 2002 || request.code == 2003) readResultSet(session, request);
                request.done.countDown();
                return null;
            case "JavaWorker_SwapStreams":
                worker.swaps++;
                return null;
            default:
                throw new SQLException("Procedure 'sajvm_" + name + "' not found", "42S02");
        }
    }

    /** Writes the caller's values, NULL for the rest of the count columns, and its parm_mode. */
    private void fillArgs (Session session, Request request, int count) throws SQLException {
        if (count == 0) return;
        String insert = "INSERT INTO ExtEnvMethodArgs VALUES( ?";
        for (int index = 0; index < count; index++) insert += ", ?";
        PreparedStatement pstmt = session.h2.prepareStatement(insert + " )");
        for (int index = 0; index < count; index++) {
            pstmt.setString(index + 1, index < request.values.size() ? request.values.get(index) : null);
        }
        pstmt.setString(count + 1, request.mode);
        pstmt.executeUpdate();
        pstmt.close();
    }

    /** Reads ExtEnvResultSet<id> for the caller and drops it, if the worker declared it. */
    private void readResultSet (Session session, Request request) throws SQLException {
        PreparedStatement exists = session.h2.prepareStatement(
            "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?");
        exists.setString(1, "EXTENVRESULTSET" + request.id);
        ResultSet count = exists.executeQuery();
        count.next();
        request.result_set = count.getInt(1) > 0;
        exists.close();
        if (!request.result_set) return;
        Statement stmt = session.h2.createStatement();
        request.answer.append(format(stmt.executeQuery("SELECT * FROM ExtEnvResultSet" + request.id)));
        stmt.execute("DROP TABLE ExtEnvResultSet" + request.id);
        stmt.close();
    }

    static String text (ResultSet rs, int index) throws SQLException {
        String value = rs.getString(index);
        return value == null ? "NULL" : value;
    }

    /** Column names, then a row a line, values apart by " | ". */
    static String format (ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        StringBuilder text = new StringBuilder();
        for (int index = 1; index <= meta.getColumnCount(); index++) {
            text.append(index > 1 ? " | " : "").append(meta.getColumnName(index));
        }
        text.append('\n');
        while (rs.next()) {
            for (int index = 1; index <= meta.getColumnCount(); index++) {
                text.append(index > 1 ? " | " : "").append(text(rs, index));
            }
            text.append('\n');
        }
        rs.close();
        return text.toString();
    }

    /** The user's worker, or a new one: a cookie is issued and SAJvmMain told to start it. */
    private Worker worker (String user) {
        Worker worker = workers.get(user);
        if (worker == null || !worker.isOpen()) {
            worker = new Worker(user, user + ":" + hex());
            cookies.put(worker.cookie, worker);
            workers.put(user, worker);
            events.add(new Object[] { 1001, worker.cookie });
        }
        return worker;
    }

    private Request send (String user, int code, String text, List<String> values, String mode,
                          StringBuilder answer) throws InterruptedException {
        Worker worker = worker(user);
        int id = ++next_id;
        if (code != 2005) text = String.format("%08X", id) + text;
        Request request = new Request(code, id, text, values, mode, answer);
        worker.requests.add(request);
        events.add(new Object[] { 1002, worker.cookie });
        if (!request.done.await(30, TimeUnit.SECONDS)) answer.append("ERROR no answer from the worker\n");
        return request;
    }

    /**
     * Calls a static method: words are its values ("null" is NULL) and "mode=<letters>". Gives the
     * output lines, then the error or the row, then each result set.
     */
    public String call (String user, String signature, String... words) throws InterruptedException {
        ArrayList<String> values = new ArrayList<>();
        String mode = null;
        for (String word : words) {
            if (word.startsWith("mode=")) {
                mode = word.substring("mode=".length());
            } else {
                values.add(word.equals("null") ? null : word);
            }
        }
        StringBuilder answer = new StringBuilder();
        Request request = send(user, 2002, signature, values, mode, answer);
        while (request.result_set) request = send(user, 2003, "", null, null, answer);
        send(user, 2004, "", null, null, answer);
        return answer.toString();
    }

    /** An Omni request, text "<id>;<count>". */
    public String omni (String user, String text) throws InterruptedException {
        StringBuilder answer = new StringBuilder();
        send(user, 2005, text, null, null, answer);
        return answer.toString();
    }

    /** Wakes the worker with no request waiting for it. */
    public String notify (String user) {
        events.add(new Object[] { 1002, worker(user).cookie });
        return "notified " + user + "\n";
    }

    /** Cancels the worker's waiting call and gives what it reported. */
    public String cancel (String user) throws InterruptedException {
        Worker worker = worker(user);
        // Only a call that is under way can be cancelled.
        for (int waited = 0; !worker.blocked && waited < 50; waited++) Thread.sleep(100);
        Request request = new Request(1003, 0, null, null, null, new StringBuilder());
        worker.current = request;
        events.add(new Object[] { 1003, worker.cookie });
        if (request.done.await(5, TimeUnit.SECONDS)) return request.answer.toString();
        worker.current = null;
        return "nothing to cancel for " + user + "\n";
    }

    public String stop (String user) throws InterruptedException {
        Worker worker = workers.get(user);
        if (worker == null) return "no worker for " + user + "\n";
        events.add(new Object[] { 1004, worker.cookie });
        for (int waited = 0; worker.isOpen() && waited < 50; waited++) Thread.sleep(100);
        return user + (worker.isOpen() ? " still open\n" : " stopped\n");
    }

    /** The server closes the worker's session. */
    public String disconnect (String user) throws SQLException {
        Worker worker = workers.get(user);
        if (worker == null || worker.session == null) return "no worker for " + user + "\n";
        worker.session.drop();
        return "disconnected " + user + "\n";
    }

    public String workers () {
        String text = "";
        for (Worker worker : workers.values()) {
            text += worker.user + " " + (worker.isOpen() ? "open" : "closed") + " swaps=" + worker.swaps + "\n";
        }
        return text;
    }

    /** A statement on the console's own session: its rows or its update count. */
    public String sql (String statement) throws SQLException {
        Statement stmt = console.createStatement();
        String text = stmt.execute(statement) ? format(stmt.getResultSet()) : stmt.getUpdateCount() + " rows\n";
        stmt.close();
        return text;
    }

    /** Stores each class of the jar in dbo.sajvm_JavaClasses. */
    public String install (String jar_name) throws Exception {
        String text = "";
        PreparedStatement pstmt = console.prepareStatement(
            "MERGE INTO dbo.sajvm_JavaClasses KEY( name ) VALUES( ?, ? )");
        try (JarFile jar = new JarFile(jar_name)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                String name = entry.getName().replace('/', '.').replace(".class", "");
                pstmt.setString(1, name);
                pstmt.setBytes(2, jar.getInputStream(entry).readAllBytes());
                pstmt.executeUpdate();
                text += "installed " + name + "\n";
            }
        }
        pstmt.close();
        return text;
    }

    /** Tells SAJvmMain to stop every worker and end, and waits for it. */
    public String quit () throws InterruptedException {
        events.add(new Object[] { 1005, null });
        if (jvm != null) jvm.join(10000);
        return "bye\n";
    }
}

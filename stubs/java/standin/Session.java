/*
 * STAND-IN: one connection to the stand-in database server, an H2 session with the server's
 * dialect applied. A batch runs a statement a line; BEGIN TRANSACTION does nothing and COMMIT
 * TRANSACTION commits; DECLARE LOCAL TEMPORARY TABLE becomes an H2 local temporary table (binary
 * of varying length); owner prefixes are dropped; "select current user" answers the UID; the
 * sajvm_ procedures run in the Server. Everything else goes to H2 as it is.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Session implements InvocationHandler {

    private static final Pattern PROCEDURE
        = Pattern.compile("(?i)(?:call\\s+|exec\\s+)?(?:dbo\\.)?sajvm_(\\w+)\\s*(.*)");
    private static final Pattern OWNER = Pattern.compile("(\"\\w+\"|\\b(?i:dbo))\\.(?=[\\w\"])");

    final Server server;
    final String user;
    final Connection h2;
    Server.Worker worker = null;       // the worker this session belongs to, if any
    volatile boolean closed = false;
    volatile boolean cancelled = false;

    Session (Server server, String user, Connection h2) {
        this.server = server;
        this.user = user;
        this.h2 = h2;
    }

    Connection connection () {
        return (Connection) Proxy.newProxyInstance(Session.class.getClassLoader(),
                                                   new Class[] { Connection.class }, this);
    }

    static SQLException closedError () {
        return new SQLException("Connection was terminated", "08003", -299);
    }

    /** The server closes this session: it reports closed and its statements fail with -299. */
    void drop () throws SQLException {
        closed = true;
        h2.close();
        server.log.println(user + " disconnected by the server");
    }

    public Object invoke (Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("isClosed")) return closed;
        if (name.equals("close")) {
            closed = true;
            h2.close();
            server.log.println(user + " closes its connection");
            return null;
        }
        if (closed) throw closedError();
        if (name.equals("createStatement") && args == null) {
            return statement(null, h2.createStatement());
        }
        if (name.equals("prepareStatement") || name.equals("prepareCall")) {
            String sql = ((String) args[0]).trim();
            if (sql.indexOf('\n') >= 0 || isDialect(sql)) return statement(sql, null);
            args[0] = translate(sql);
        }
        return forward(h2, method, args);
    }

    private Statement statement (String sql, Statement plain) {
        return (Statement) Proxy.newProxyInstance(Session.class.getClassLoader(),
                                                  new Class[] { CallableStatement.class },
                                                  new Batch(sql, plain));
    }

    static Object forward (Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException caught) {
            throw caught.getTargetException();
        }
    }

    private static boolean isDialect (String line) {
        String upper = line.toUpperCase();
        return PROCEDURE.matcher(line).matches() || upper.startsWith("BEGIN TRANSACTION")
            || upper.startsWith("COMMIT TRANSACTION") || upper.equals("SELECT CURRENT USER");
    }

    /** Owner prefixes dropped, and a declared temporary table made an H2 one. */
    private static String translate (String line) {
        String sql = OWNER.matcher(line).replaceAll("");
        if (sql.toUpperCase().startsWith("DECLARE LOCAL TEMPORARY TABLE")) {
            sql = "CREATE" + sql.substring("DECLARE".length())
                .replace(" IN SYSTEM NOT TRANSACTIONAL", "")
                .replace("long varchar", "varchar").replace("long binary", "varbinary").replace(" binary(", " varbinary(")
                .replace("datetime", "timestamp").replace("unsigned smallint", "int")
                .replace("unsigned int", "bigint").replace("unsigned bigint", "numeric(20)");
        }
        return sql;
    }

    private static int countMarks (String line) {
        int marks = 0;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '\'') quoted = !quoted;
            if (c == '?' && !quoted) marks++;
        }
        return marks;
    }

    /**
     * Runs a statement or a batch, one statement a line. A parameter set on the batch goes to the
     * line that holds its '?'. Gives the last line's result set or update count.
     */
    private Object run (String text, Map<Integer, Object[]> parameters, Map<Integer, Object> outs,
                        Statement plain) throws Throwable {
        Object result = 0;
        int offset = 0;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int marks = countMarks(line);
            String upper = line.toUpperCase();
            Matcher procedure = PROCEDURE.matcher(line);
            if (procedure.matches()) {
                ArrayList<Object> inputs = new ArrayList<>();
                for (int index = 1; index <= marks; index++) {
                    Object[] setter = parameters.get(offset + index);
                    inputs.add(setter == null ? null : ((Object[]) setter[1])[1]);
                }
                Object[] answer = server.procedure(this, procedure.group(1), procedure.group(2), inputs);
                for (int index = 0; answer != null && index < answer.length; index++) {
                    outs.put(offset + index + 1, answer[index]);
                }
                result = 0;
            } else if (upper.startsWith("BEGIN TRANSACTION")) {
                result = 0;
            } else if (upper.startsWith("COMMIT TRANSACTION")) {
                h2.commit();
                result = 0;
            } else if (upper.equals("SELECT CURRENT USER")) {
                PreparedStatement pstmt = h2.prepareStatement("SELECT CAST(? AS VARCHAR)");
                pstmt.setString(1, user);
                result = pstmt.executeQuery();
            } else if (marks == 0 && plain != null) {
                result = plain.execute(translate(line)) ? plain.getResultSet() : plain.getUpdateCount();
            } else {
                PreparedStatement pstmt = h2.prepareStatement(translate(line));
                for (Map.Entry<Integer, Object[]> entry : parameters.entrySet()) {
                    int index = entry.getKey() - offset;
                    if (index < 1 || index > marks) continue;
                    Object[] setter_args = ((Object[]) entry.getValue()[1]).clone();
                    setter_args[0] = index;
                    if (setter_args[1] instanceof Blob) {
                        // A Blob is read with getBytes, the one reader SAJvm's large values give.
                        Blob blob = (Blob) setter_args[1];
                        pstmt.setBytes(index, blob.getBytes(1, (int) blob.length()));
                    } else {
                        forward(pstmt, (Method) entry.getValue()[0], setter_args);
                    }
                }
                if (pstmt.execute()) {
                    result = pstmt.getResultSet();
                } else {
                    result = pstmt.getUpdateCount();
                    pstmt.close();
                }
            }
            offset += marks;
        }
        return result;
    }

    /** A statement of this session: a prepared batch (sql) or a plain H2 statement (plain). */
    private class Batch implements InvocationHandler {

        private final String sql;
        private final Statement plain;
        private final HashMap<Integer, Object[]> parameters = new HashMap<>(); // index -> {setter, its args}
        private final HashMap<Integer, Object> outs = new HashMap<>();

        Batch (String sql, Statement plain) {
            this.sql = sql;
            this.plain = plain;
        }

        public Object invoke (Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) return forward(this, method, args);
            // Closing a prepared batch releases nothing in this stub, so a result set it returned
            // stays open, unlike JDBC, where closing a statement also closes its current result
            // set.
            if (name.equals("close")) {
                if (plain != null) plain.close();
                return null;
            }
            if (name.equals("cancel") && plain == null) {
                cancelled = true;  // ends a procedure call that is blocked
                return null;
            }
            if (closed) throw closedError();
            if (name.startsWith("execute") && !name.endsWith("Batch")) {
                Object result = run(args == null ? sql : (String) args[0], parameters, outs, plain);
                if (name.equals("executeQuery")) return (ResultSet) result;
                // A line that gives rows makes executeUpdate return 0 in this stub, unlike JDBC,
                // whose executeUpdate throws SQLException for a statement that produces a result
                // set.
                if (name.equals("executeUpdate")) return result instanceof Integer ? result : 0;
                return result instanceof ResultSet;
            }
            if (plain != null) return forward(plain, method, args);
            if (name.startsWith("set") && args.length >= 2 && args[0] instanceof Integer) {
                parameters.put((Integer) args[0], new Object[] { method, args });
                return null;
            }
            // registerOutParameter is ignored in this stub. The out values are the values the
            // sajvm_ procedure returned, placed from the batch's mark offset on. An index the
            // procedure never filled makes getInt throw a NullPointerException, unlike JDBC, where
            // getInt gives 0 for SQL NULL.
            if (name.equals("registerOutParameter")) return null;
            if (name.equals("getInt")) return ((Number) outs.get(args[0])).intValue();
            if (name.equals("getString")) {
                Object value = outs.get(args[0]);
                return value == null ? null : value.toString();
            }
            // Any other method on a prepared batch throws SQLFeatureNotSupportedException in this
            // stub, unlike JDBC, where statements support them. This includes getResultSet,
            // getUpdateCount, addBatch, executeBatch and clearParameters.
            throw new SQLFeatureNotSupportedException(name);
        }
    }
}

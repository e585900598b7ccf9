/*
 * Runs as a worker thread bound to one database connection. It logs in with a cookie, routes
 * System.out and System.err through that connection, and loops on a server procedure that blocks
 * until it returns a request code. For a method request it loads a class from a JVM-style
 * signature, reads argument values from a temporary ExtEnvMethodArgs table owned by the calling
 * user, invokes a public static method inside a named transaction, writes array-held outputs and
 * the return value back through the same table, and copies a returned ResultSet into a temporary
 * ExtEnvResultSet table. Other threads drive the loop through doNotify, checkConnection,
 * issueCancel and setMustShutDown, which share the instance monitor with doWait. The parsed
 * signature, the loaded class and the prepared output statement are cached, so a repeat call with
 * the same signature and user skips parsing and re-declaring the table.
 */
package welredex.sa.jvm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Extending Thread makes run() the request loop. The constructor runs on the creating thread, so
 * the connection, the output redirection and the context class loader are all in place before the
 * thread is started.
 */
public class SAJvm extends Thread {

    /**
     * Context class loader this thread inherited at construction; shutDown puts it back after
     * cls_loader has served as the context loader.
     */
    private ClassLoader ctx_cls_loader = null;
    /**
     * Loader for user classes. It is either a fresh SAClassLoader over this connection or one
     * passed in and shared. is_shared_class_loader records which, and that decides whether
     * shutDown and the wrapper helpers may clean up through it.
     */
    private ClassLoader cls_loader = null;
    private Connection con = null;
    /**
     * The text before the first ':' is used as the user name and the whole cookie as the password
     * when connecting; run also embeds it as a literal in the worker call.
     */
    private String conn_cookie = null;
    /**
     * DECLARE statement for ExtEnvMethodArgs, built by parseSignatureArgs. It is null when the
     * signature has no parameter besides ResultSet[] and a void return, and then getMethodArgs and
     * setOutAndReturnValue skip the table.
     */
    private String declare_stmt = null;
    /**
     * Quoted name of the calling user. It is set by parseAndLoadClass and reset to null before
     * each worker call; while it is null, table names are written without an owner prefix.
     */
    private String current_user = null;
    /**
     * True when the return type is not void; this adds a returnval column to the argument table.
     */
    private boolean has_return = false;
    /**
     * True when the signature has a ResultSet[] parameter. That parameter gets no column, and
     * getMethodArgs places rsets in the last argument slot.
     */
    private boolean has_results = false;
    /**
     * The same array object is passed to the invoked method as its ResultSet[] argument. The
     * method fills slots from 0 upward, and setupNextResultSet hands them back one per request
     * through current_rset. initializeResultSets clears every slot.
     */
    private ResultSet rsets[] = new ResultSet[100];
    /**
     * Index of the rsets slot that setupNextResultSet hands back next; initializeResultSets resets
     * it to 0.
     */
    private int current_rset = 0;
    /**
     * Id parsed from the first eight characters of the worker parameter; it becomes the suffix of
     * the ExtEnvResultSet table name.
     */
    private int next_rset_id = 0;
    /**
     * Package-private stream over SAOutputStream. It is the target of System.out, System.err and
     * the stack traces printed by setUnhandledException.
     */
    PrintStream print_stream = null;
    /**
     * Statement the worker is currently blocked in, kept so that issueCancel on another thread can
     * cancel it; read and written only under the instance monitor.
     */
    private PreparedStatement stmt_to_cancel = null;

    /**
     * parseSignatureArgs appends arg1..argN, an optional returnval column and a parm_mode column
     * to this prefix, then closes it with IN SYSTEM NOT TRANSACTIONAL.
     */
    private final String DECLARE_START 
        = "DECLARE LOCAL TEMPORARY TABLE ExtEnvMethodArgs( ";
    
    // Cached attributes to optimize repeated calls of the 
    // same method signature (ie tight loops).
    private Class   previous_class = null;
    private String  previous_method_name = null;
    private String  previous_sig = null;
    private String  previous_declare_stmt = null;
    private Class[] previous_args = null;
    /**
     * User the cached signature was parsed for. A different user means a different table owner, so
     * the cache is not reused.
     */
    private String  previous_user = null;
    /**
     * Set by parseAndLoadClass and read by parseMethodName, parseSignatureArgs, getMethodArgs and
     * setOutAndReturnValue, so parseAndLoadClass has to run first in each request.
     */
    private boolean is_same_sig_as_before = false;
    /**
     * Prepared delete/insert/exec batch for the cached signature. It is reused while the signature
     * repeats and closed when a statement for a new signature is prepared.
     */
    private PreparedStatement previous_prepared_stmt = null;
    /**
     * Single Statement created lazily by getStatement and shared by all control commands on this
     * connection.
     */
    private Statement sajvm_statement = null;

    /**
     * Set through setMustShutDown. run reads it only after doWait returns, so it takes effect once
     * the worker is woken.
     */
    public boolean   must_shut_down = false;
    /**
     * Set when a request starts and cleared by signalComplete. If a request returns without
     * signalling, as executeOmni does, the next loop pass signals before waiting again.
     */
    private boolean  must_signal_complete = false;
    /**
     * Set only for error code -265 from the worker call. It lets that exception pass the inner
     * SQLException handler and reach the outer one, which shuts down.
     */
    private boolean  throw_to_outer = false;
    /**
     * True while the worker is blocked in doWait; doNotify and checkConnection read it under the
     * same monitor.
     */
    public boolean   is_waiting = false;
    /**
     * True while a named transaction batch is in progress on this connection; it is public so code
     * outside this class can read it.
     */
    public boolean   is_in_transaction = false;
    /**
     * Counts notifications that arrived while the worker was not waiting, so the next doWait
     * returns at once instead of losing them.
     */
    private int      notified = 0;
    /**
     * Set by checkConnection when swapping streams fails with -265 and it closes the connection;
     * run then shuts down on its next pass.
     */
    private boolean  forced_connection_close = false;
    /**
     * Number of prepares since the last forced collection; prepareStatement forces one on every
     * 40th.
     */
    private int      prepare_count = 0;
    /**
     * Reflective handle to the static OmniRequest(int,int). getOmniMethod resolves it once and
     * shutDown drops it.
     */
    private Method   OmniMethod = null;
    private boolean  is_shared_class_loader = false;  // true if the class loader was passed in and is shared, false if we created it.
    
    /**
     * Name of the ExtEnvResultSet table most recently declared by setupNextResultSet.
     */
    private String   currentResultSetTable = null; // used for batch processing

    // Cached objects and constants (overhead improvement) 
    private Class SAJvmConnectionWrapperClass = null;
    /**
     * Handles to the wrapper's static clearStatementArray and closeStatementArray. They are
     * resolved lazily through cls_loader and dropped by shutDown.
     */
    private Method SAJvmConnectionWrapperClearStatements = null;
    private Method SAJvmConnectionWrapperCloseStatements = null;

    /**
     * Connects with autocommit off and wraps any failure in an SQLException. A cookie without ':'
     * ends up here, and so does a connection that stays null after the retries, through the
     * NullPointerException from setAutoCommit. The constructor then redirects the JVM-wide
     * System.out and System.err to this connection and installs cls_loader as this thread's
     * context loader.
     */
    SAJvm (String server, String conn_cookie, ClassLoader cls_loader, Driver driver, String prefix) throws SQLException {
        try {
            this.con = connect(server, conn_cookie, driver, prefix);
            this.con.setAutoCommit(false);  // never want autocommit
        } catch (Exception e) {
            // Only the message is carried over; the original exception is not attached as a cause.
            throw new SQLException(e.getMessage());
        }
        this.conn_cookie = conn_cookie;        
        // Created after the connection exists because SAOutputStream writes through it.
        this.print_stream = new PrintStream(new SAOutputStream(this.con));
        // These calls replace the streams for the whole JVM. For that reason executeMethod and
        // executeOmni reinstall this instance's stream right before they invoke user code.
        System.setOut(print_stream);  
        System.setErr(print_stream);
        // A null loader means this instance owns a new SAClassLoader reading from its own
        // connection.
        if (null == cls_loader) {
            this.cls_loader = new SAClassLoader(con);
        } else {
            this.is_shared_class_loader = true;
            this.cls_loader = cls_loader;
        }
        // Called on the new thread object, which has inherited the creator's context loader; the
        // loader is saved so shutDown can restore it.
        ctx_cls_loader = getContextClassLoader();
        setContextClassLoader(this.cls_loader);
    }
    
    // If the class loader is shared, then we need to not cleanup
    // so other connections can use it. If the class loader is our own loader, 
    // we can clean it because we created it.
    public boolean getIsSharedClassLoader() {
        return is_shared_class_loader;
    }

    // get connection for use in shared modes.
    public Connection getThreadConnection() {
        return con;
    }
    
    /**
     * Resolves OmniMethod once. Any Throwable leaves it null, which executeOmni reports as
     * ClassNotFoundException; later calls try again while it is still null.
     */
    private void getOmniMethod() {
        if (OmniMethod == null) {
            try {
                // Load the Omni support class directly through our class loader.
                ((SAClassLoader)cls_loader).loadOmniResource();
                Class omni_class = cls_loader.loadClass("welredex.sa.omni.topjdbc");
                // Creating an instance runs the class's static initialization before the method is
                // looked up; the instance itself is discarded.
                omni_class.newInstance();
                
                String method_sig = "welredex.sa.omni.topjdbc.OmniRequest(II)V";
                
                // parseSignatureArgs also rewrites declare_stmt, has_results, has_return and the
                // cached previous_args as a side effect, so the cached signature is dropped first:
                // this one is parsed, and the next call parses its own again.
                is_same_sig_as_before = false;
                previous_sig = null;
                // For "(II)V", parseSignatureArgs returns {int.class, int.class} and sets
                // has_return and has_results to false. It leaves declare_stmt as DECLARE_START
                // plus "arg1 int null, arg2 int null, parm_mode long varchar null" and the closing
                // clause.
                OmniMethod = omni_class.getMethod("OmniRequest", parseSignatureArgs(method_sig));
            } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Creates the shared Statement on first use and returns that same object on every later call.
     */
    private Statement getStatement() throws SQLException {
        if (null == sajvm_statement) {
            sajvm_statement = con.createStatement();
        }
        return sajvm_statement;
    }

    /**
     * Prepares through the connection with two memory measures. It forces a collection and
     * finalization on every 40th prepare, and it retries once after a collection when the first
     * attempt fails with SQLState WP009. Any other SQLException, or a failure of the retry,
     * reaches the caller.
     */
    private PreparedStatement prepareStatement(String stmt) throws SQLException {         
        // Every now and then try to clean out the memory.
        PreparedStatement pstmt = null;
       
        prepare_count++;
        // Example: calls 1 to 39 only count; the 40th collects and resets the counter to 0, so the
        // next collection comes on call 80.
        if (prepare_count >= 40) {
            System.gc();
            System.runFinalization();
            prepare_count = 0;
        }
       
        try {
            pstmt = this.con.prepareStatement(stmt);
        } catch (SQLException caught) {
            // Cause a garbage collection then try again and let it throw an exception
            // beyond this point.
            if (caught.getSQLState().equals("WP009")) {
                System.gc();
                System.runFinalization();
                pstmt = this.con.prepareStatement(stmt);    
            } else {
                throw caught;
            }
        }
        return pstmt;
    }

    /**
     * Prepares the worker call once and reuses it for every request. An SQLException from
     * preparing, or one flagged by throw_to_outer, ends the thread through shutDown. Other
     * exceptions are reported per request and the loop continues.
     */
    public void run() {
        String stmt = null;
        try {
            // The two placeholders are OUT parameters: an integer request code and a long varchar
            // carrying the request text.
            stmt = "call dbo.sajvm_JavaWorker( '" + this.conn_cookie + "', ?, ? )";
            CallableStatement call = this.con.prepareCall(stmt);
            call.registerOutParameter(1, Types.INTEGER);
            call.registerOutParameter(2, Types.LONGVARCHAR);
            // Each pass signals any pending completion, blocks in doWait until notified, and
            // checks for shutdown. It then runs the worker call, which blocks on the server until
            // a request is ready.
            while(true) {
                try {
                    // Covers a request that returned without calling signalComplete, so the server
                    // learns that it finished before the worker waits again.
                    if (this.getMustSignalComplete()) this.signalComplete();
                    this.doWait();
                    // A closed connection is caught here, before the worker call would fail on it.
                    if (this.must_shut_down || forced_connection_close || this.con.isClosed()) {
                        this.shutDown();
                        return;
                    }
                    // Published before execute so issueCancel on another thread can interrupt the
                    // blocking call; it is cleared again on both exit paths below.
                    this.setStmtToCancel(call);
                    int rc = 2006; // Default to "nothing to do" so a closed connection just
                                   // loops back and shuts down.
                    try { 
                        // Reset so that requests which don't pass through parseAndLoadClass build
                        // table names without a stale owner prefix.
                        this.current_user = null;
                        call.execute();
                        this.setStmtToCancel(null);
                        rc = call.getInt(1);
                    } catch (SQLException caught) {
                        this.setStmtToCancel(null);
                        // rc keeps 2006 in this case, so the switch does nothing and the next pass
                        // finds the connection closed.
                        if (caught.getErrorCode() == -299) {
                            // Connection closed by the engine. The next pass of the loop
                            // notices the closed connection and shuts down.
                        } else if (caught.getErrorCode() == -265) {
                            // Fatal error: let the outer handler shut down.
                            this.throw_to_outer = true;
                            throw caught;
                        } else {
                            throw caught;
                        }
                    }
                    // The handlers for 2002 to 2005 set must_signal_complete before doing any
                    // work. A failure inside them is then still signalled, by
                    // setUnhandledException or by the next pass.
                    switch (rc) {
                        case 2002: // execute a method
                            this.setMustSignalComplete(true);
                            // The parameter is eight hex characters of result set id followed by
                            // the signature. For "0000000Apkg.C.m(I)V", next_rset_id becomes 10
                            // and executeMethod receives "pkg.C.m(I)V".
                            this.executeMethod(extractResultSetID(call.getString(2)));
                            break;
                        case 2003: // pass back the next result set
                            this.setMustSignalComplete(true);
                            // Only the id is needed here; the remaining text is discarded.
                            this.extractResultSetID(call.getString(2));
                            this.setupNextResultSet();
                            this.signalComplete();
                            break;
                        case 2004: // reset the result sets
                            // All slots are cleared and current_rset is 0 before
                            // setupNextResultSet runs, so that call finds slot 0 empty and returns
                            // at once; this request only resets and signals.
                            this.initializeResultSets();
                            this.setMustSignalComplete(true);
                            this.extractResultSetID(call.getString(2));
                            this.setupNextResultSet();
                            this.signalComplete();
                            break;
                        case 2005: // Omni request
                            this.setMustSignalComplete(true);
                            this.executeOmni(call.getString(2));
                            break;
                        case 2006: // nothing to do
                            break;
                        // An unknown code ends the thread instead of waiting again.
                        default:   // Everything else is unsupported 
                            this.shutDown();
                            return;
                    }
                } catch (IOException caught) {
                    // Each handler below prints the exception, sends it to the server and signals
                    // completion; the loop then waits for the next request.
                    this.setUnhandledException(caught);
                } catch (ClassNotFoundException caught) {
                    this.setUnhandledException(caught);
                } catch (InstantiationException caught) {
                    this.setUnhandledException(caught);
                } catch (NoSuchMethodException caught) {
                    this.setUnhandledException(caught);
                } catch (IllegalAccessException caught) {
                    this.setUnhandledException(caught);
                } catch (InvocationTargetException caught) {
                    // The exception thrown by the invoked method itself is reported, not the
                    // reflection wrapper.
                    this.setUnhandledException(caught.getTargetException());
                } catch (SQLException caught) {
                    // -265 from the worker call is rethrown to end the loop; any other
                    // SQLException is reported like the other failures.
                    if (this.throw_to_outer) {
                        throw caught; // throw to outer
                    } else {
                        this.setUnhandledException(caught);
                    }
                } catch (Throwable caught) {
                    // we should not have any uncaught errors, unhandled, loader errors, etc...
                    // but if we use something external, let's catch them anyway
                    this.setUnhandledException(caught);
                }
            }
        } catch (SQLException caught) {
            // Preparing or running the worker call failed; shut down.
            this.shutDown();
            return;
        } 
    }

    /**
     * Synchronized on the instance monitor, the same one that doWait and the cross-thread callers
     * use.
     */
    protected synchronized void setMustSignalComplete (boolean b) {
        this.must_signal_complete = b;
    }

    protected synchronized boolean getMustSignalComplete() {
        return this.must_signal_complete;
    }

    /**
     * Called with the blocking statement before it runs, and with null after it returns or fails.
     */
    protected synchronized void setStmtToCancel (PreparedStatement stmt) {
        this.stmt_to_cancel = stmt;
    }

    /**
     * Called from another thread. It cancels the statement the worker is blocked in, if there is
     * one, and ignores any failure of the cancel.
     */
    public synchronized void issueCancel () {
        if (this.stmt_to_cancel != null) {
            try {
                this.stmt_to_cancel.cancel(); // try and cancel the statement. The worker
                this.stmt_to_cancel = null;   // thread will eventually set it to null.
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Consumes one pending notification without blocking; otherwise it waits on the monitor until
     * doNotify or checkConnection calls notify. Example: a doNotify while the worker is busy makes
     * notified 1, and the next doWait drops it to 0 and returns immediately.
     */
    protected synchronized void doWait() {
        if (this.notified > 0) { // this should never get above 1
            this.notified--; // but just in case, let it go.
        } else {
            try {
                this.is_waiting = true;
                this.wait();
                this.is_waiting = false;
            } catch (InterruptedException ignore) {}
        }
    }

    /**
     * If the worker is not blocked yet, the request is recorded in notified so it is not lost;
     * otherwise the waiting worker is woken.
     */
    public synchronized void doNotify() {
        if (! this.is_waiting) {
            this.notified++;
        } else {
            this.notify();
        }
    }
    
    /**
     * Runs on a caller's thread while the worker is inside wait(), which has released the monitor.
     * It acts only when the worker is waiting, and it calls isClosed and swapStreams on the
     * worker's connection from the caller's thread.
     */
    public synchronized void checkConnection() {
        try {
            if (! this.is_waiting) return; // can't do anything if it's not waiting
            if (this.con.isClosed()) { // if it's closed, just return
                this.notify();         // unblock it so it'll shut down
            } else {
                try {
                    this.swapStreams();                 // get a thread, try and swap to the client
                } catch (SQLException e) {              // if the database is busy, this will fail
                    if (e.getErrorCode() == -265) {     // with an exception, if there is some sort
                        this.forced_connection_close
                                = true;                 // of really bad problem, -265 will be
                        this.con.close();               // returned. A connection that goes away
                        this.notify();                  // normally will throw -299 from the previous
                    }                                   // access of con.isClosed();
                }
            }
        } catch (SQLException ignore) {}
    }

    /**
     * The flag is read only after doWait returns, so a waiting worker also needs doNotify before
     * it shuts down.
     */
    public synchronized void setMustShutDown () {
        this.must_shut_down = true;
    }

    /**
     * Closes the connection and drops the wrapper handles. Only when this instance created its
     * loader does it run the driver class's static cleanUp and the loader's CleanUp. It then
     * restores the old context loader, clears the request state and closes the print stream. Every
     * path in run returns right after calling this, so the loop does not read the cleared fields
     * again.
     */
    public void shutDown () {
        if (this.con != null) {
            try { this.con.close(); } catch (SQLException ignore) {}
            this.con = null;
        }
        
        // Let go of references to wrapper
        SAJvmConnectionWrapperClearStatements = null;
        SAJvmConnectionWrapperCloseStatements = null;
        SAJvmConnectionWrapperClass = null;
        
        this.con = null;
        
        // Clean up the class loader if we were not sharing.
        // Calls cleanup method in the static driver.
        if (!is_shared_class_loader && cls_loader != null) {
            try {
                // Resolved through cls_loader, so the static cleanUp invoked is the one of the
                // class as that loader resolves it. Creating an instance first runs its static
                // initialization. Errors are ignored so that the loader cleanup below still runs.
                Class driverClass = cls_loader.loadClass("welredex.sa.jvm.SAJvmDriver");
                driverClass.newInstance();
                Method cleanUpMethod = driverClass.getMethod("cleanUp", null);  
                // A null target is used because the method is static, and a null argument array
                // stands for an empty argument list.
                cleanUpMethod.invoke(null, null);
            } catch (Throwable ignore) {} 

            // Clean up the class loader and set to null. 
            ((SAClassLoader)cls_loader).CleanUp();
            cls_loader = null;
        }

        // Restore the old context loader.
        setContextClassLoader(ctx_cls_loader);

        this.conn_cookie = null;
        this.declare_stmt = null;
        this.rsets = null;
        this.stmt_to_cancel = null;
        
        if (this.print_stream != null ) {
            this.print_stream.close();
            this.print_stream = null;
        }
        
        this.OmniMethod = null;
    }
    
    /**
     * Calls the wrapper's static clearStatementArray right before each user method is invoked. The
     * class and the method are resolved once; if resolution fails, the handle stays null, the call
     * is skipped and resolution is tried again next time. Nothing happens when the loader is
     * shared.
     */
    private void clearSAJvmConnectionWrapperStatements() {
        if (is_shared_class_loader) { // If the class loader is shared, don't do this. One connection
                                      // clearing the JDBC statements of all of the shared connections would not work!
            return;
        }
        
        // Attempt to clear the array of statements created by the wrapper.
        if (SAJvmConnectionWrapperClearStatements == null) {
            try {
                if (SAJvmConnectionWrapperClass == null) {
                    SAJvmConnectionWrapperClass
                        = cls_loader.loadClass("welredex.sa.jvm.SAJvmConnectionWrapper");
                    // Creating an instance runs the wrapper class's static initialization; the
                    // instance is discarded.
                    SAJvmConnectionWrapperClass.newInstance();
                }
                SAJvmConnectionWrapperClearStatements
                    = SAJvmConnectionWrapperClass.getMethod("clearStatementArray", null);
            } catch (Throwable ignore) {}
        }
        
        if (SAJvmConnectionWrapperClearStatements != null) {
            try {
                SAJvmConnectionWrapperClearStatements.invoke(null, null);
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Calls the wrapper's static closeStatementArray; executeMethod uses it as the last resort
     * when committing after a failed invocation. It relies on SAJvmConnectionWrapperClass having
     * been loaded by clearSAJvmConnectionWrapperStatements. If that load never succeeded, the
     * lookup throws, the error is ignored and nothing is closed.
     */
    private void closeSAJvmConnectionWrapperStatements() {
        if (is_shared_class_loader) { // If the class loader is shared, don't do this. One connection
                                      // closing the JDBC statements of all of the shared connections would not work!
            return;
        }
        
        // Attempt to close the array of statements created by the wrapper.
        if (SAJvmConnectionWrapperCloseStatements == null) {
            try {
                SAJvmConnectionWrapperCloseStatements
                    = SAJvmConnectionWrapperClass.getMethod("closeStatementArray", null);
            } catch (Throwable ignore) {}
        }
        
        if (SAJvmConnectionWrapperCloseStatements != null) {
            try {
                SAJvmConnectionWrapperCloseStatements.invoke(null, null);
            } catch (Throwable ignore) {}
        }
    }    
    
    
    /**
     * Builds the connection string from prefix, server, a UID/PWD/CON part and the cookie, and
     * asks the driver directly. Example: cookie "u:k" gives user "u" and the part
     * "UID=u;PWD=u:k;CON=EXTENV_WORKER". A cookie without ':' makes substring throw.
     */
    private Connection connect (String server, String conn_cookie, Driver driver, String prefix) throws Exception {
        Connection connection = null;
        
        // use the connect cookie as the password and get the user from the cookie.

        String user = conn_cookie.substring(0,conn_cookie.indexOf(':'));

        String path = "UID=" + user + ";";
        path = path + "PWD=" + conn_cookie + ";";
        // connection name
        path = path + "CON=EXTENV_WORKER";
        String url = prefix + server + path + conn_cookie;
        // A JDBC driver returns null when it does not accept the URL, so null is retried below
        // instead of being treated as an error.
        connection = driver.connect(url, null);
        if (connection == null) {
            // Retry for about 5 seconds if no connection could be made.
            for (int inx=0; inx <= 5000; inx+=100) {
                try {Thread.sleep(100);} catch (InterruptedException ignore) {}
                connection = driver.connect(url, null);
                if (connection != null) return connection;
            }
        }
        return connection;
    }
    
    /**
     * Prints the stack trace to print_stream, stores the exception text through the SetException
     * procedure and signals completion. If either SQL step fails, the signal is skipped and
     * must_signal_complete keeps its value, so a request that had set it is signalled on the next
     * pass of run.
     */
    private void setUnhandledException (Throwable caught) {
        try {
            caught.printStackTrace(this.print_stream);
            PreparedStatement pstmt = this.prepareStatement("dbo.sajvm_JavaWorker_SetException ?");
            pstmt.setString(1, caught.toString());
            pstmt.execute();
            this.signalComplete();
        } catch (SQLException ignore) {}
    }

    /**
     * Maps a descriptor letter, a wrapper class name or a Java keyword to the primitive's
     * descriptor letter; "integer" is also accepted for int. Anything else, such as
     * "java.lang.String", gives 'U'. Example: "java.lang.Long" and "long" both give 'J'.
     */
    private char getPrimitiveName (String name) {
        if (name.equals("Z") || name.equals("java.lang.Boolean") || name.equals("boolean")) {
            return 'Z';
        } else if (name.equals("B") || name.equals("java.lang.Byte") || name.equals("byte")) {
            return 'B';
        } else if (name.equals("C") || name.equals("java.lang.Character") || name.equals("char")) {
            return 'C';
        } else if (name.equals("D") || name.equals("java.lang.Double") || name.equals("double")) {
            return 'D';
        } else if (name.equals("F") || name.equals("java.lang.Float") || name.equals("float")) {
            return 'F';
        } else if (name.equals("I") || name.equals("java.lang.Integer") || name.equals("int") || name.equals("integer")) {
            return 'I';
        } else if (name.equals("J") || name.equals("java.lang.Long") || name.equals("long")) {
            return 'J';
        } else if (name.equals("S") || name.equals("java.lang.Short") || name.equals("short")) {
            return 'S';
        } 
        return 'U';
    }
    
    /**
     * Fetches the argument values for the method. The server fills ExtEnvMethodArgs through
     * FillArgs, then one row is read back and each column is converted to its parameter's class.
     * Array parameters get one-element arrays, and setOutAndReturnValue later reads element 0 from
     * them. When has_results is set, the rsets array goes into the last slot. The result is null
     * when there is nothing to pass.
     */
    private Object[] getMethodArgs(Class[] args) throws SQLException{
        
        Object[] ret = null;
        int count = args.length;
        
        if (declare_stmt == null) {
            Statement stmt = getStatement();
            is_in_transaction = true;
            // Even without an argument table, the server is told to fill zero arguments, inside
            // its own named transaction.
            stmt.execute("BEGIN TRANSACTION SAJVM_FILL_TRANSACTION\nexec dbo.sajvm_JavaWorker_FillArgs 0\nCOMMIT TRANSACTION SAJVM_FILL_TRANSACTION");
            is_in_transaction = false;
            if (has_results) {
                ret = new Object[1];
                ret[0] = rsets;
            }
            return ret;
        } else {
            // count now covers only the parameters that have an argN column; the ResultSet[] slot
            // is added at the end.
            if (has_results) count--;
            Statement stmt = getStatement();
	        // The table from the previous call has the same columns, so only its rows are removed.
	        if (is_same_sig_as_before == true) {
		        // We won't create a new table if the previous was the same signature.
                String cmd = "BEGIN TRANSACTION SAJVM_DELETE_TRANSACTION\n";
                cmd += "DELETE FROM ";
                if (current_user == null) {
                    cmd += "";
                } else {
                    cmd += current_user + ".";
                }
                cmd += "ExtEnvMethodArgs";
                cmd += "\nCOMMIT TRANSACTION SAJVM_DELETE_TRANSACTION";
		        stmt.executeUpdate(cmd);
            } else {
                // Always try and drop the table
                try {
                    String cmd = "DROP TABLE ";
                    if (current_user == null) {
                        cmd += "";
                    } else {
                        cmd += current_user + ".";
                    }
                    cmd += "ExtEnvMethodArgs";
                    // Any failure, such as no table existing yet, is ignored; the declare below
                    // then creates the table with this signature's columns.
                    stmt.execute(cmd);
                } catch (SQLException ignore) {}
                
                stmt.execute(declare_stmt);                    
            }
            
            if (count > 0) {
                int index;
                int num = count;
                // num counts the argument columns plus returnval. Example:
                // "(I[Ljava/lang/String;)I" gives count 2 and num 3.
                if (has_return) num += 1;
                is_in_transaction = true;
                stmt.execute("BEGIN TRANSACTION SAJVM_FILL_TRANSACTION\nexec dbo.sajvm_JavaWorker_FillArgs " + num + "\nCOMMIT TRANSACTION SAJVM_FILL_TRANSACTION");
                is_in_transaction = false;
                String select = "SELECT ";
                // Selects arg1..argcount in parameter order, so column index + 1 matches the
                // parameter index; returnval and parm_mode are not read here.
                for (index = 1; index <= count; index++) {
                    if (index > 1) select += ",";
                    select += "arg" + index;
                }
                String tmp = "";
                if (current_user == null) {
                    tmp = "";
                } else {
                    tmp = current_user + ".";
                }
                select += " FROM " + tmp + "ExtEnvMethodArgs";
                ResultSet trs = stmt.executeQuery(select);
                // If there is no row, ret stays null at this point.
                boolean stat = trs.next();
                if (stat) {
 
                    if (has_results) ret = new Object[count + 1];
                    else ret = new Object[count];
                    for (index = 0; index < count; index++) {
                        
                        String name = args[index].getName();
                        
                        // Array parameters act as holders: element 0 carries the input in and the
                        // output back.
                        if (name.charAt(0) == '[' ) {
                            if (name.equals("[Ljava.lang.String;")) {
                                String[] tmp_val = new String[1];
                                tmp_val[0] = trs.getString(index + 1);
                                ret[index] = tmp_val;
                            } else if (name.equals("[Ljava.math.BigDecimal;")) {
                                // BigDecimal values are passed as strings.
                                BigDecimal[] tmp_val = new BigDecimal[1];
                                String tmp_str = trs.getString(index + 1);
                                if (tmp_str != null) {
                                    // An empty string is read as zero; a SQL NULL stays null.
                                    if (tmp_str.length() == 0) tmp_str = "0.0";
                                    tmp_val[0] = new BigDecimal(tmp_str);
                                } else {
                                    tmp_val[0] = null;
                                }
                                ret[index] = tmp_val;
                            } else if (name.equals("[Ljava.sql.Time;")) {   
                                Time[] tmp_val = new Time[1];
                                tmp_val[0] = trs.getTime(index + 1);
                                ret[index] = tmp_val;
                            } else if (name.equals("[Ljava.sql.Date;")) {
                                Date[] tmp_val = new Date[1];
                                tmp_val[0] = trs.getDate(index + 1);
                                ret[index] = tmp_val;
                            } else if (name.equals("[Ljava.sql.Timestamp;")) {
                                Timestamp[] tmp_val = new Timestamp[1];
                                tmp_val[0] = trs.getTimestamp(index + 1);
                                ret[index] = tmp_val;
                            } else if (name.equals("[Ljava.lang.Double;")) {
                                Double[] tmp_val = new Double[1];
                                // For wrapper arrays a SQL NULL becomes 0, because getDouble and
                                // the similar getters return 0 for NULL.
                                tmp_val[0] = new Double(trs.getDouble(index + 1));
                                ret[index] = tmp_val;
                            } else if (name.equals("[Ljava.lang.Float;")) {
                                Float[] tmp_val = new Float[1];
                                tmp_val[0] = new Float(trs.getFloat(index + 1));
                                ret[index] = tmp_val;
                            } else if (name.equals("[Ljava.lang.Integer;")) {
                                Integer[] tmp_val = new Integer[1];
                                tmp_val[0] = new Integer(trs.getInt(index + 1));
                                ret[index] = tmp_val;
                            } else if (name.equals("[Ljava.lang.Long;")) {
                                Long[] tmp_val = new Long[1];
                                tmp_val[0] = new Long(trs.getLong(index + 1));
                                ret[index] = tmp_val;
                            } else if (name.equals("[[B")) {
                                byte[][] tmp_val = new byte[1][];
                                tmp_val[0] = trs.getBytes(index + 1);
                                ret[index] = tmp_val;
                            } else {
                                // For primitive arrays, name.substring(1) is the element letter;
                                // for example "[I" gives "I". byte[] is the exception: the column
                                // value itself is the argument, with no one-element wrapping.
                                switch (getPrimitiveName(name.substring(1))) {
                                    case 'Z':
                                        boolean[] z_val = new boolean[1];
                                        z_val[0] = trs.getBoolean(index + 1);
                                        ret[index] = z_val;
                                        break;
                                    case 'B':
                                        ret[index] = trs.getBytes(index + 1);
                                        break;
                                    case 'C':
                                        char[] c_val = new char[1];
                                        String s_val = trs.getString(index + 1);
                                        // SQL NULL is carried as the zero char, and
                                        // setOutAndReturnValue sends a zero char back as NULL.
                                        if (s_val == null) {
                                            c_val[0] = (char) 0;
                                        } else {
                                            c_val[0] = s_val.charAt(0);
                                        }
                                        ret[index] = c_val;
                                        break;
                                    case 'D':
                                        double[] dd_val = new double[1];
                                        dd_val[0] = trs.getDouble(index + 1);
                                        ret[index] = dd_val;
                                        break;
                                    case 'F':
                                        float[] f_val = new float[1];
                                        f_val[0] = trs.getFloat(index + 1);
                                        ret[index] = f_val;
                                        break;
                                    case 'I':
                                        int[] i_val = new int[1];
                                        i_val[0] = trs.getInt(index + 1);
                                        ret[index] = i_val;
                                        break;
                                    case 'S':
                                        short[] sh_val = new short[1];
                                        sh_val[0] = trs.getShort(index + 1);
                                        ret[index] = sh_val;
                                        break;
                                    case 'J':
                                        long[] j_val = new long[1];
                                        j_val[0] = trs.getLong(index + 1);
                                        ret[index] = j_val;
                                        break;
                                    default:
                                        // No other primitive types can be used
                                        // in arrays.
                                        break;
                                }
                            }
                        } else if (name.equals("java.math.BigDecimal")) {
                            // BigDecimal values are passed as strings.
                            String tmp_str = trs.getString(index + 1);
                            BigDecimal tmp_val = null;
                            if (tmp_str != null) {
                                if (tmp_str.length() == 0) tmp_str = "0.0";
                                tmp_val = new BigDecimal(tmp_str);
                            }
                            ret[index] = tmp_val;
                        } else if (name.equals("java.sql.Time")) {   
                            ret[index] = trs.getTime(index + 1);
                        } else if (name.equals("java.sql.Date")) {
                            ret[index] = trs.getDate(index + 1);
                        } else if (name.equals("java.sql.Timestamp")) {
                            ret[index] = trs.getTimestamp(index + 1);
                        } else {
                            // Scalar parameters use the name directly. Wrapper classes such as
                            // java.lang.Integer map to primitive letters, so they are built from
                            // getInt and the like, and a SQL NULL becomes 0 instead of null. Other
                            // classes, such as String, fall through to getObject.
                            switch (getPrimitiveName(name)) {
                                case 'Z':
                                    ret[index] = new Boolean(trs.getBoolean(index + 1));
                                    break;
                                case 'B':
                                    byte[] val = trs.getBytes(index + 1);
                                    // A scalar byte takes the first byte of the binary value; NULL
                                    // gives 0.
                                    if (trs.wasNull()) {
                                        ret[index] = new Byte((byte) 0);
                                    } else {
                                        ret[index] = new Byte(val[0]);
                                    }
                                    break;
                                case 'C':
                                    String str = trs.getString(index + 1);
                                    // NULL or a missing value gives the zero char.
                                    if (str == null || trs.wasNull()) {
                                        ret[index] = new Character((char) 0);
                                    } else {
                                        ret[index] = new Character(str.charAt(0));
                                    }
                                    break;
                                case 'D':
                                    ret[index] = new Double(trs.getDouble(index + 1));
                                    break;
                                case 'F':
                                    ret[index] = new Float(trs.getFloat(index + 1));
                                    break;
                                case 'I':
                                    ret[index] = new Integer(trs.getInt(index + 1));
                                    break;
                                case 'S':
                                    ret[index] = new Short(trs.getShort(index + 1));
                                    break;
                                case 'J':
                                    ret[index] = new Long(trs.getLong(index + 1));
                                    break;
                                default:
                                    ret[index] = trs.getObject(index + 1);
                                    break;
                            }
                        }
                    }
                }
                trs.close();
            }   
            // The method receives the same rsets array that setupNextResultSet later reads from.
            // ret is still null here when there were no value columns or no row to read.
            if (has_results) {
                if (ret == null) ret = new Object[count + 1];
                ret[count] = this.rsets;
            }
            return ret;
        }
    }
    
    /**
     * Runs the SwapStreams procedure on the shared statement; checkConnection calls it from
     * another thread while the worker waits.
     */
    private void swapStreams () throws SQLException {
        Statement stmt = getStatement();
        stmt.execute("dbo.sajvm_JavaWorker_SwapStreams");
    }
     
    /**
     * The flag is cleared before the procedure runs, so if the call throws, the loop does not
     * signal this request again.
     */
    private void signalComplete () throws SQLException {
        this.setMustSignalComplete(false);
        Statement stmt = getStatement();
        stmt.execute("dbo.sajvm_JavaWorker_Complete");
    }
        
    
    /**
     * Read-only Blob over a byte array, used to pass large binary values. Only length and getBytes
     * return data. getBytes reads the stream sequentially and ignores pos, so callers receive
     * consecutive chunks in order.
     */
    private class SAJvmBlob implements Blob
    {
        private ByteArrayInputStream stream;
        /**
         * Length of the whole value, fixed at construction and not changed by reads.
         */
        private long length;
        // One buffer for the entire life of the Blob
        private byte[] buffer;
        
        public SAJvmBlob( byte[] value ) {
            this.stream = new ByteArrayInputStream( value );
            this.length = value.length;
        }
        
        /**
         * Closes the stream and drops the buffer; getBytes calls this itself once it reaches the
         * end of the data.
         */
        public void free() {
            
            // Close IO resources on Blob free
            try {
                stream.close();
            } catch ( IOException e ) {
                // Ignore these exceptions
            }
            
            stream = null;
            buffer = null;
        }
        
        public InputStream getBinaryStream() {
            return null;
        }
        
        public InputStream getBinaryStream( long pos, long length ) {
            return null;
        }
        
        /**
         * Returns the next numBytes bytes. A full chunk comes back in the reused buffer, so the
         * array from one call is overwritten by the next call of the same size. Example: a
         * 614400-byte value read in 262144-byte chunks gives two full buffers, then a copied
         * 90112-byte array, after which the Blob is freed. A read that starts exactly at the end
         * returns null instead.
         */
        public byte[] getBytes( long pos, int numBytes ) {
            
            if( (buffer != null) && (buffer.length != numBytes) ) {
                // Current buffer is not the correct size, get a new buffer
                buffer = null;
            }
            
            if( buffer == null ) {
                // Need a new buffer
                buffer = new byte[numBytes];
            }
            
            int bytesRead = stream.read( buffer, 0, numBytes );
            
            if( bytesRead != numBytes ) {
                if( bytesRead == -1 ) {
                    // End of stream
                    free();
                    return null;
                } else {
                    // Did not read in enough bytes, remove extra bytes from buffer
                    byte[] tempBuffer = new byte[bytesRead];
                    System.arraycopy( buffer, 0, tempBuffer, 0, bytesRead );
                    free();
                    return tempBuffer;
                }
            }
            
            return buffer;
        }
        
        public long length() {
            return length;
        }
        
        public long position( Blob pattern, long start ) {
            return -1L;
        }
        
        public long position( byte[] pattern, long start ) {
            return -1L;
        }
        
        public OutputStream setBinaryStream( long pos ) {
            return null;
        }
        
        public int setBytes( long pos, byte[] value ) {
            return -1;
        }
        
        public int setBytes( long pos, byte[] value, int offset, int len ) {
            return -1;
        }
        
        public void truncate( long length ) {
        }
    }
    
    // Values larger than 256K are passed as Blobs instead of byte arrays.
    private void setBytes( PreparedStatement ps, int index, byte[] buffer )
        throws SQLException
    {
        // MAX_BYTES is 262144: a 262144-byte value goes through setBytes and a 262145-byte one
        // goes as an SAJvmBlob. A null buffer goes through setBytes.
        final int MAX_BYTES = 256 * 1024;
        
        if ((buffer != null) && (buffer.length > MAX_BYTES)) {
            ps.setBlob(index, new SAJvmBlob(buffer));
        } else {
            ps.setBytes(index, buffer);
        }
    }
    
    /**
     * Writes the output values back to the server. It first reads parm_mode, then in one prepared
     * batch deletes the rows of ExtEnvMethodArgs, inserts one row of argument values, return value
     * and parm_mode, and runs SetOutputAndReturn with the column count. The batch is prepared once
     * per signature and reused from previous_prepared_stmt while the signature repeats.
     */
    private void setOutAndReturnValue(Class[] args, Object[] vals, Object ret) throws SQLException {
        
        int count = args.length;
        if (has_results) count--;
        String parm_mode = null;
        boolean first = true;

        // A null declare_stmt means there are no argument columns and the return is void, so there
        // is nothing to send back.
        if (declare_stmt == null) return;

        if (count > 0) {
            // Failures here, including an empty table, are ignored and leave parm_mode null; every
            // parameter is then written from its value.
            try {
                Statement stmt = getStatement();
                String cmd = "select parm_mode from ";
                if (current_user == null) {
                    cmd += "";
                } else {
                    cmd += current_user + ".";
                }
                cmd += "ExtEnvMethodArgs";
                ResultSet trs = stmt.executeQuery(cmd);
                trs.next();
                parm_mode = trs.getString(1);
                trs.close();
            } catch (SQLException ignore) {}
        }   

	    is_in_transaction = true;

        int index;
        int num = count;
        PreparedStatement pstmt = null;

        if (is_same_sig_as_before == true && previous_prepared_stmt != null) {
	    // If this signature was the same as before then we will use the cached prepared stmt.
            pstmt = previous_prepared_stmt;
        } else {
            // if there is a previous prepared stmt for the previous signature, close it
            // and prepare a new one.
            String stmt = "BEGIN TRANSACTION SAJVM_DELETE_TRANSACTION\n";
            stmt += "DELETE FROM ";
            if (current_user == null) {
                stmt += "";
            } else {
                stmt += current_user + ".";
            }
            stmt += "ExtEnvMethodArgs";
            stmt += "\nCOMMIT TRANSACTION SAJVM_DELETE_TRANSACTION\n";
            stmt += "BEGIN TRANSACTION SAJVM_INSERT_TRANSACTION\n";
            stmt += "INSERT INTO ";
            if (current_user == null) {
                stmt += "";
            } else {
                stmt += current_user + ".";
            }
            stmt += "ExtEnvMethodArgs";
            stmt += " VALUES(";
            for (index=0; index < count;index++) {
                if (first == false) {
                    stmt += ",?";
                } else {
                    stmt += "?";
                    first = false;
                }
            }
            if (has_return) {
                if (first == false) {
                    stmt += ",?";
                } else {
                    stmt += "?";
                    first = false;
                }
                num++;
            }
            // The last placeholder is for parm_mode. Example: two arguments and a return value
            // give "VALUES(?,?,?,? )" and "exec dbo.sajvm_JavaWorker_SetOutputAndReturn 4". Unlike
            // the FillArgs count in getMethodArgs, num here includes the parm_mode column.
            if (first == false) {
                stmt += ",?";
            } else {
                stmt += "?";
                first = false;
            }
            num++;
            stmt += " )\n";
            stmt += "COMMIT TRANSACTION SAJVM_INSERT_TRANSACTION\n";
        
            stmt += "exec dbo.sajvm_JavaWorker_SetOutputAndReturn " + num;
            // delete the prev one and close it.
            if (previous_prepared_stmt != null) {
                PreparedStatement tmp_prepared_stmt = previous_prepared_stmt;
                previous_prepared_stmt = null;  // set it null, in case the close fails (ie
                                                // a cancel), we don't want to try again to
                                                // close it later 
                try {
                    tmp_prepared_stmt.close();
                } catch (SQLException caught) {}
            }
        
            // The new statement becomes the cached one for the next call with this signature.
            pstmt = this.prepareStatement(stmt); // can throw SQLException
            previous_prepared_stmt = pstmt;
        }

        for (index=0; index < count ;index++) {
            // A character 'N' at the parameter's position in parm_mode sends NULL regardless of
            // the value. A shorter or null parm_mode leaves the parameter as it is. Example: with
            // parm_mode "xN", the second parameter is written as NULL.
            if ((parm_mode != null ? parm_mode.length() : -1) > index && parm_mode.charAt(index) == 'N') {
                pstmt.setNull(index+1, Types.VARCHAR);
            } else {
                String name = args[index].getName();
                // Array parameters carry the method's output in element 0, which is written with
                // the setter that matches the element type.
                if (name.charAt(0) == '[') {
                    if (name.equals("[Ljava.lang.String;")) {
                        String[] tmp = (String[]) vals[index];
                        pstmt.setString(index+1, tmp[0]);
                    } else if (name.equals("[Ljava.math.BigDecimal;")) {
                        BigDecimal[] tmp = (BigDecimal[]) vals[index];
                        if (tmp[0] != null) pstmt.setString(index+1, tmp[0].toString());
                        else pstmt.setNull(index+1, Types.VARCHAR);
                    } else if (name.equals("[Ljava.sql.Time;")) {
                        Time[] tmp = (Time[]) vals[index];
                        pstmt.setTime(index+1, tmp[0]);
                    } else if (name.equals("[Ljava.sql.Date;")) {
                        Date[] tmp = (Date[]) vals[index];
                        pstmt.setDate(index+1, tmp[0]);
                    } else if (name.equals("[Ljava.sql.Timestamp;")) {
                        Timestamp[] tmp = (Timestamp[]) vals[index];
                        pstmt.setTimestamp(index+1, tmp[0]);
                    } else if (name.equals("[Ljava.lang.Double;")) {
                        Double[] tmp = (Double[]) vals[index];
                        pstmt.setDouble(index+1, tmp[0].doubleValue());
                    } else if (name.equals("[Ljava.lang.Float;")) {
                        Float[] tmp = (Float[]) vals[index];
                        pstmt.setFloat(index+1, tmp[0].floatValue());
                    } else if (name.equals("[Ljava.lang.Long;")) {
                        Long[] tmp = (Long[]) vals[index];
                        pstmt.setLong(index+1, tmp[0].longValue());
                    } else if (name.equals("[Ljava.lang.Integer;")) {
                        Integer[] tmp = (Integer[]) vals[index];
                        pstmt.setInt(index+1, tmp[0].intValue());
                    } else if (name.equals("[[B")) {
                        byte[][] tmp = (byte[][]) vals[index];
                        this.setBytes( pstmt, index + 1, tmp[0] );
                    } else {
                        switch (getPrimitiveName(name.substring(1))) {
                            case 'Z':
                                boolean[] z_tmp = (boolean[]) vals[index];
                                pstmt.setBoolean(index+1, z_tmp[0]);
                                break;
                            case 'B':
                                if( vals[index] == null ) {
                                    pstmt.setNull( index + 1, Types.LONGVARBINARY );
                                    break;
                                }
                                byte[] b_tmp = (byte[]) vals[index];
                                this.setBytes( pstmt, index + 1, b_tmp );
                                break;
                            case 'C':
                                char[] c_tmp = (char[]) vals[index];
                                // The zero char that stood for SQL NULL on the way in is sent back
                                // as NULL.
                                if( c_tmp[0] == (char) 0 ) {
                                    pstmt.setNull( index + 1, Types.VARCHAR );
                                    break;
                                }
                                pstmt.setString(index+1, String.valueOf(c_tmp[0]));
                                break;
                            case 'D':
                                double[] dd_tmp = (double[]) vals[index];
                                pstmt.setDouble(index+1, dd_tmp[0]);
                                break;
                            case 'F':
                                float[] f_tmp = (float[]) vals[index];
                                pstmt.setFloat(index+1, f_tmp[0]);
                                break;
                            case 'I':
                                int[] i_tmp = (int[]) vals[index];
                                pstmt.setInt(index+1, i_tmp[0]);
                                break;
                            case 'J':
                                long[] j_tmp = (long[]) vals[index];
                                pstmt.setLong(index+1, j_tmp[0]);
                                break;
                            case 'S':
                                short[] s_tmp = (short[]) vals[index];
                                pstmt.setShort(index+1, s_tmp[0]);
                                break;
                            default:
                                // No other primitive types can be used
                                // in arrays.
                                break;
                        }
                    }
                } else {
                    // Non-array parameters are written back from the values that were passed in; a
                    // null value becomes a VARCHAR NULL.
                    if (vals[index] != null) {
                        pstmt.setObject(index+1, vals[index]);
                    } else {
                        pstmt.setNull(index+1, Types.VARCHAR);
                    }
                }
            }
        }
        // After the loop, index equals count; the increment makes it the 1-based position right
        // after the argument columns. Example: count 2 gives 3 for returnval and 4 for parm_mode,
        // or 3 for parm_mode when there is no return value.
        index++;
        if (has_return) {
            if (ret != null) {
                pstmt.setObject(index, ret);
            } else {
                pstmt.setNull(index, Types.VARCHAR);
            }
            pstmt.setNull(index+1, Types.LONGVARCHAR); // parm_mode
        } else {
           // In both branches parm_mode goes out as NULL.
           pstmt.setNull(index, Types.LONGVARCHAR); 
        }
        
        // One execution performs the delete, the insert and the procedure call.
        pstmt.executeUpdate();
        is_in_transaction = false;
        
        return;
    }
    
    /**
     * Returns the column type text for the copy table. It also stores in types[index] the JDBC
     * type that getObject reads with and setNull writes with. Unsigned integers are widened so
     * that their values fit.
     */
    private String mapColumnType(int index, ResultSetMetaData metaData, int[] types) throws SQLException {
        
        int type = metaData.getColumnType(index);
        
        // save the type to the types array
        types[index] = type;
        
        // Types that map directly to an AnyWhere type name.
        switch (type) {
            // Fixed-size types return their name directly and keep the JDBC type as stored.
            case Types.BIT: 
                return "bit";
            case Types.TINYINT:
                return "tinyint";
            case Types.LONGVARBINARY:
                return "long binary";
            case Types.LONGVARCHAR:
                return "long varchar";
            case Types.FLOAT:
                return "float";
            case Types.REAL:
                return "real";
            case Types.DOUBLE:
                return "double";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "timestamp";
            default:
                break;
        }
        
        String name = null;
        
        switch (type) {
            case Types.CHAR:
                name = "char";
                break;
            case Types.VARCHAR:
                name = "varchar";
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                name = "binary";
                break;
        }
        
        if (name != null) {
            // Sized types use the display size: a VARCHAR with display size 30 becomes
            // "varchar(30)", and BINARY or VARBINARY become "binary(n)".
            return name + "(" + metaData.getColumnDisplaySize(index) + ")";
        }
        
        name = null;
        
        switch (metaData.getColumnType(index)) {
            case Types.INTEGER:
                name = "int";
                break;
            case Types.SMALLINT:
                name = "smallint";
                break;
            case Types.BIGINT:
                name = "bigint";
                break;
        }
        
        if (name != null) {
            // Signed columns keep the type already stored. For unsigned ones the stored type moves
            // up, SMALLINT to INTEGER, INTEGER to BIGINT and BIGINT to NUMERIC, so getObject reads
            // them with getInt, getLong and getBigDecimal.
            if (metaData.isSigned(index) == true) return name;
            // unsigned values need the next larger type
            if (type == Types.SMALLINT) {
                types[index] = Types.INTEGER;
            } else if (type == Types.INTEGER) {
                types[index] = Types.BIGINT;
            } else {
                types[index] = Types.NUMERIC;
            }
            return "unsigned " + name;
        }
        
        if (metaData.getColumnType(index) == Types.DECIMAL
         || metaData.getColumnType(index) == Types.NUMERIC) {
            // DECIMAL and NUMERIC keep their precision and scale; for example precision 10 and
            // scale 2 give "numeric(10,2)". types[index] keeps the column's own type.
            return "numeric(" + metaData.getPrecision(index) + "," + metaData.getScale(index) + ")";
        }
        
        // Any other type is stored as long varchar and read back with getString.
        types[index] = Types.LONGVARCHAR;
        return "long varchar";
    }
    
    /**
     * Reads the column with the getter chosen by types[index]. For primitive-valued types a SQL
     * NULL, detected with wasNull, is returned as null, so setupNextResultSet can call setNull.
     */
    private Object getObject(ResultSet resultSet, int index, int[] types) throws SQLException {
        
        Object obj;
        
        // Every type that mapColumnType stores has a case here; the default covers types arrays
        // filled some other way.
        switch (types[index]) {
            case Types.BIT:
                boolean boolbit = resultSet.getBoolean(index);
                if (resultSet.wasNull()) {
                    return null;
                }
                obj = new Boolean(boolbit);
                break;
            case Types.TIMESTAMP:
                obj = resultSet.getTimestamp(index);
                break;
            case Types.TINYINT:
                byte bytebit = resultSet.getByte(index);
                if (resultSet.wasNull()) {
                    return null;
                }
                obj = new Byte(bytebit);
                break;
            case Types.BIGINT:
                long longbit = resultSet.getLong(index);
                if (resultSet.wasNull()) {
                    return null;
                }
                obj = new Long(longbit);
                break;
            case Types.LONGVARBINARY:
                // Long binary values are read as a Blob and passed to setObject as such.
                obj = resultSet.getBlob(index);
                break;
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.CHAR:
                obj = resultSet.getString(index);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                obj = resultSet.getBigDecimal(index);
                break;
            case Types.INTEGER:
                int intbit = resultSet.getInt(index);
                if (resultSet.wasNull()) {
                    return null;
                }
                obj = new Integer(intbit);
                break;
            case Types.SMALLINT:
                short shortbit = resultSet.getShort(index);
                if (resultSet.wasNull()) {
                    return null;
                }
                obj = new Short(shortbit);
                break;
            case Types.FLOAT:
            case Types.REAL:
                float floatbit = resultSet.getFloat(index);
                if (resultSet.wasNull()) {
                    return null;
                }
                obj = new Float(floatbit);
                break;
            case Types.DOUBLE:
                double doublebit = resultSet.getDouble(index);
                if (resultSet.wasNull()) {
                    return null;
                }
                obj = new Double(doublebit);
                break;
            case Types.TIME:
                obj = resultSet.getTime(index);
                break;
            case Types.DATE:
                obj = resultSet.getDate(index);
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                obj = resultSet.getBytes(index);  // if we make a blob, it's a long binary which will never match this type
                break;
            default:
                obj = resultSet.getObject(index);
                break;
        }
        
        return obj;
    }
    
    /**
     * Splits the request parameter: the first eight characters, trimmed, are a hexadecimal id
     * stored in next_rset_id, and the rest is returned. Example: "0000001Fpkg.C.m()V" gives id 31
     * and "pkg.C.m()V". Non-hex text throws NumberFormatException, and text shorter than eight
     * characters throws StringIndexOutOfBoundsException; run reports either one.
     */
    private String extractResultSetID (String parm_str) throws NumberFormatException {
        // The first 8 characters hold the result set id in hex.
        String id_str = parm_str.substring(0,8).trim();

        this.next_rset_id = Integer.parseInt(id_str,16);

        parm_str = parm_str.substring(8);
        return parm_str;
    }
  
    /**
     * Copies the ResultSet in slot current_rset into a temporary table ExtEnvResultSet<id>. It
     * declares the table from the metadata, inserts the rows in batches and closes the ResultSet.
     * It does nothing when the method has no ResultSet[] parameter or the slot is empty. It is
     * called once after a method runs and again for each 2003 request.
     */
    private void setupNextResultSet () throws SQLException {
        ResultSet rset = this.rsets[this.current_rset];
        if (this.has_results == false || rset == null) {
            return;
        }

        // release this slot and move on to the next result set
        this.rsets[this.current_rset] = null;
        this.current_rset++;
    
        Statement stmt = getStatement();
        
        // Table name format is ExtEnvResultSet followed by an ID number
        // passed back into the close phase.
        this.currentResultSetTable = "ExtEnvResultSet" + this.next_rset_id;
        String table = "DECLARE LOCAL TEMPORARY TABLE ";
        table += this.currentResultSetTable + "( ";
        ResultSetMetaData metaData = rset.getMetaData();
        
        // Indexed from 1 like JDBC columns; mapColumnType fills each entry.
        int[] columnTypes = new int[metaData.getColumnCount()+1];

            
        // Table format is:  
        //   DECLARE LOCAL TEMPORARY TABLE ExtEnvResultSetX( "column1" <type> [not] null, 
        //                                                   "column2" <type> [not] null, ...) 
        //                   IN SYSTEM NOT TRANSACTIONAL
        //
        //   where X is the result set id.
        //         <type> is the metadata data type 
        //         [not] null is the metadata column nullable

        for (int i=1; i<=metaData.getColumnCount();i++) {
            if (i > 1) {
                table += ", ";
            }
            
            // Column names are double-quoted so that names with spaces or reserved words still
            // work.
            table += "\"" + metaData.getColumnName(i) + "\" ";

            table += mapColumnType(i, metaData, columnTypes);
            
            // Columns with unknown nullability are declared not null, the same as non-nullable
            // ones.
            if (metaData.isNullable(i) == ResultSetMetaData.columnNullable) {
                table += " null";
            } else {
                table += " not null";
            }
        }
        
        table += " ) IN SYSTEM NOT TRANSACTIONAL";

        stmt.execute(table);
        
        // The insert names the same table as currentResultSetTable, built from the same id.
        table = "INSERT INTO ExtEnvResultSet";
        table += this.next_rset_id;
        table += " VALUES(";
        for (int i=0; i<metaData.getColumnCount();i++) {
            if (i > 0) table += ",";
            table += "?";
        }
        table += ")";
        // Goes through prepareStatement, so it counts toward the periodic collection; the finally
        // block closes it.
        PreparedStatement pstmt = prepareStatement(table);
        try {
            int batchCnt = 0;
        
            // The table was declared, now insert its rows in batches of 500.
            while (rset.next()) {

                for (int i=1; i<=metaData.getColumnCount();i++) {
                    Object obj = getObject(rset, i, columnTypes);
                    // wasNull refers to the column that getObject has just read.
                    if (rset.wasNull() || obj == null) {
                        // NULL is sent with the recorded type; for example an unsigned INTEGER
                        // column uses BIGINT.
                        pstmt.setNull(i, columnTypes[i]);
                    } else {
                        pstmt.setObject(i, obj);
                    }
                }
            
                pstmt.addBatch();
           
                batchCnt++;
            
                // A batch is sent when it reaches 500 rows, each in its own named transaction.
                // 1201 rows go as 500 and 500 here, and the final 201 after the loop.
                if (batchCnt >= 500) {
                    is_in_transaction = true;
                    stmt.execute("BEGIN TRANSACTION SAJVM_INSERT");
                    pstmt.executeBatch();
                    stmt.execute("COMMIT TRANSACTION SAJVM_INSERT");
                    is_in_transaction = false;

                    batchCnt = 0; // close this batch group and start another
                }

            }
            // Execute any remaining rows in the last batch.
            if (batchCnt > 0) {
                is_in_transaction = true;
                stmt.execute("BEGIN TRANSACTION SAJVM_INSERT");
                pstmt.executeBatch();
                stmt.execute("COMMIT TRANSACTION SAJVM_INSERT");
                is_in_transaction = false;
                batchCnt = 0; 
            }
    
        } finally {
            // Close the result set and the prepared statement used to insert the rows, also when
            // a column read or the insert fails.
            rset.close();
            pstmt.close();
        }
    }    

    /**
     * Empties every slot and restarts hand-back at slot 0; called before each method and on
     * request 2004.
     */
    private void initializeResultSets() {
        for (int index=0; index < this.rsets.length; index++) {
            this.rsets[index] = null;
        }
        this.current_rset = 0;
    }

    /**
     * Handles request 2005. The parameter has the form "id;count", both decimal, and is passed as
     * two Integers to the static OmniRequest; "12;3" invokes OmniRequest(12, 3). This method does
     * not signal completion itself; run signals on its next pass. Text without ';' makes substring
     * throw.
     */
    private void executeOmni(String signature) throws IOException, ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, SQLException {
        getOmniMethod();
        if (OmniMethod == null) 
            throw new ClassNotFoundException ("welredex.sa.omni.topjdbc");
        int index = signature.indexOf(';');
        String id_str = signature.substring(0, index);
        String cnt_str = signature.substring(index + 1);
        Object[] theParms = new Object[2];
        theParms[0] = new Integer(id_str);
        theParms[1] = new Integer(cnt_str);
        
        // Reinstalled right before invoking, because another instance may have replaced the
        // JVM-wide streams.
        System.setOut(print_stream);
	    System.setErr(print_stream);
        
        OmniMethod.invoke(null, theParms);
    }

    /**
     * Handles request 2002, and the order of steps matters. parseAndLoadClass decides
     * is_same_sig_as_before, which parseMethodName, parseSignatureArgs, getMethodArgs and
     * setOutAndReturnValue then rely on. Once the arguments are fetched, the method runs between
     * BEGIN and COMMIT of SAJVM_EXECUTE. After that the outputs are written, the first result set
     * is copied and completion is signalled.
     */
    private void executeMethod(String signature) throws IOException, ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, SQLException, Throwable {
        Class theClass = null;
        String theMethodName = null;
        Class[] theArgs = null;
        Object[] theParms = null;
        Method theMethod = null;
        
        // Flip it back to false before anything is loaded. If it is true afterwards,
        // then we know that a class was loaded by the server and we can attempt
        // to instantiate it.
        ((SAClassLoader)cls_loader).didServerLoad = false;  

        // Make sure all of the resultsets are cleaned up.
        initializeResultSets();
        
        // Load the desired class using our specific class loader.
        theClass = this.parseAndLoadClass(signature);

        // If "sa.jvm.SAJvm.LoadedClasses" is called, then null will be returned so
        // we don't need to invoke the method. In this case, we just notify the client.
        // It is used for JVM regression purposes only.
        if (theClass == null) {
            this.signalComplete();
            return;
        }

        // If the server loaded a class, then attempt to instantiate it.
        if (((SAClassLoader)cls_loader).didServerLoad == true) {
            try {
                // Creating an instance runs the static initialization of a class the server just
                // supplied. The instance is discarded; failures other than the two caught below
                // propagate.
                theClass.newInstance();
                
                ((SAClassLoader)cls_loader).didServerLoad = false; // Flip it back to false. If there
                                                                   // is a class load for the actual method, it'll get set
                                                                   // to true again properly
            } catch (InstantiationException e) {
                // The loaded class cannot be instantiated (ie an interface); ignore it.
            } catch (IllegalAccessException e) {
                // The default constructor is not accessible; ignore it.
            }
        }

        // Construct the method name from the original signature.
        theMethodName = this.parseMethodName(signature);
        
        // Extract the arguments from the original signature
        theArgs = this.parseSignatureArgs(signature);
        
        // try and find the method on the loaded class
        theMethod = theClass.getMethod(theMethodName, theArgs);
        
        // get the method arguments
        theParms = getMethodArgs(theArgs);
        
        // Make sure the real stdout and stderr are set
        System.setOut(print_stream);
        System.setErr(print_stream);

        // Only static methods may be called.
        if (!Modifier.isStatic(theMethod.getModifiers())) {
            throw new IllegalAccessException("Method " + theMethod.getName() 
                                           + " is not static.");
        }

        Statement stmt = this.getStatement();
        
        // Wrap the method invocation in a named transaction.
        stmt.execute("BEGIN TRANSACTION SAJVM_EXECUTE");
        Object tmp_ret = null;

        // Invoke the method.
        try {
            clearSAJvmConnectionWrapperStatements();
            tmp_ret = theMethod.invoke(null, theParms); 
        } catch (Throwable t) {
            // Close the transaction before letting the Throwable go.
            try {
                // The commit is tried up to three times: directly, after a forced collection, and
                // after closing the wrapper's statements. If the third attempt fails, its
                // SQLException propagates in place of t.
                stmt.execute("COMMIT TRANSACTION SAJVM_EXECUTE");
            } catch (SQLException e) {
                // clean up statements in case that is why commit failed.
                System.gc();
                System.runFinalization();
                try {
                    stmt.execute("COMMIT TRANSACTION SAJVM_EXECUTE");
                } catch (SQLException e1) {
                    closeSAJvmConnectionWrapperStatements();
                    stmt.execute("COMMIT TRANSACTION SAJVM_EXECUTE");
                }
            }
            // An InvocationTargetException goes on to run, which reports the method's own
            // exception.
            throw t;
        }

        stmt.execute("COMMIT TRANSACTION SAJVM_EXECUTE");

        // pass back the output parameters and return value
        this.setOutAndReturnValue(theArgs, theParms, tmp_ret);
        // Only the first filled slot is copied here; further result sets are sent when the server
        // asks with request 2003.
        this.setupNextResultSet();
        this.signalComplete();

        return;
    }
    
    /**
     * Reads the calling user, then returns the cached class when the signature matches the cached
     * one for the same user. Otherwise it clears the cache and loads the class named by the text
     * before the last '.' that precedes '('. It caches the signature and class only when the load
     * succeeds. Example: "pkg.C.m(II)V" loads "pkg.C".
     */
    private Class parseAndLoadClass(String signature) throws ClassNotFoundException, SQLException {
        // Determine the username that is making the calling connection
        // and save it locally. It is prepended to "ExtEnvMethodArgs"
        // to build the table name string.
        ResultSet theUserRes = this.getStatement().executeQuery("select current user");
        theUserRes.next();
        // The name is double-quoted before it is used as the owner; user dba gives
        // "dba".ExtEnvMethodArgs.
        this.current_user = "\"" + theUserRes.getString(1) + "\"";
        theUserRes.close();
        theUserRes = null;
                
        //  Reuse the cached class if the signature and user are the same as before.
        if (
                previous_sig != null &&
                (previous_user == null || previous_user.equals(current_user)) &&
                previous_sig.equals(signature) == true) {
            // A hit leaves previous_method_name, previous_args and previous_declare_stmt from the
            // last parse in force.
            this.is_same_sig_as_before = true;
            return this.previous_class;
        } else {
            this.previous_sig = null;
            this.previous_class = null;
            // The user is recorded now, while previous_sig stays null until the load succeeds, so
            // a failed load leaves no cached signature behind.
            this.previous_user = this.current_user;
            this.is_same_sig_as_before = false; // Set it to false, so consequent calls set it correctly, regardless
                                          // of call order.
        }
        
        String full_signature = signature;
        
        // The class name is everything before the "(" up to the last ".".
        // For example "pkg.class_name.method_name(II)V" gives "pkg.class_name".

        // First trim off all characters after the left paren "(" if present.
        int idx = signature.indexOf('(');
        if (idx != -1) {
            // drop the parens and all subsequent chars (ie the arg list)
            signature = signature.substring(0, idx);
        }
        // Next, trim off all characters after the last "."
        idx = signature.lastIndexOf('.');
        // Example: once the argument list is gone, "pkg.C.m" becomes "pkg.C"; a name without '.'
        // is kept whole.
        if (idx != -1) {
            signature = signature.substring(0, idx);
        }
        
        signature = signature.trim();
        
        // The null checks below cover a loader that returns null instead of throwing.
        Class theClass = cls_loader.loadClass(signature);
        
        if (theClass == null && signature.equals("sa.jvm.SAJvm.LoadedClasses")) {
            // Used by JVM regression tests only.
            return null;
        }
        
        if (theClass == null) {
            throw new ClassNotFoundException(signature);
        }
        
        // Cache the method signatures and the class.
        this.previous_sig = full_signature;
        this.previous_class = theClass;
        return theClass;
    }
    
    /**
     * Returns the trimmed text between the last '.' and '('. On a cache hit the stored name is
     * returned without parsing. Example: "pkg.C.m(II)V" gives "m"; text without '.' is returned
     * whole.
     */
    private String parseMethodName(String signature) {
        if (this.is_same_sig_as_before == true) {
            return this.previous_method_name;
        }
        
        this.previous_method_name = null;
        
        // The method name is everything before the "(" after the last ".".
        // For example "pkg.class_name.method_name(II)V" gives "method_name".

        // First trim off all characters after the left paren "(" if present.
        int idx = signature.indexOf('(');
        if (idx != -1) {
            // drop the parens and all subsequent chars (ie the arg list)
            signature = signature.substring(0, idx).trim();
        }
        // Next, trim off all characters before and including the last "."
        idx = signature.lastIndexOf('.');
        int beginIdx = 0;
        if (idx != -1) {
            beginIdx = idx + 1;
            signature = signature.substring(beginIdx, signature.length());
        }

        this.previous_method_name = signature.trim();
        return this.previous_method_name;
    }

    /**
     * Parses the descriptor between '(' and ')' into parameter classes and sets declare_stmt,
     * has_results and has_return; the return descriptor after ')' adds a returnval column. Classes
     * are resolved through cls_loader without being initialized. Example:
     * "(I[Ljava/lang/String;[Ljava/sql/ResultSet;)I" gives int, String[] and ResultSet[], with
     * columns "arg1 int null, arg2 long varchar null, returnval int null, parm_mode long varchar
     * null", and sets both flags.
     */
    private Class[] parseSignatureArgs(String signature) throws ClassNotFoundException, NoSuchMethodException {
        // Parse the JVM style signature to get the argument classes and build
        // the declaration of the argument table.
        
        if (this.is_same_sig_as_before == true) {
            // On a hit, has_results and has_return keep the values from the last parse; any call
            // that parsed a different signature in between also cleared previous_sig, so a hit
            // always follows a parse of this same signature.
            this.declare_stmt = this.previous_declare_stmt;
            return this.previous_args;
        }
        
        // if we got here, we need to parse this out again
        this.previous_declare_stmt = null;
        this.previous_args = null;
        
	    // The args array will grow/allocate more Class objects as it is needed,
	    // starting off with an array size of 250.
	    int sz_inc = 250;
        int arr_size = 250;
        Class[] args = new Class[arr_size];
        int index = 0;
        int count = 0;
        int tmp_index = 0;
        boolean first = true;
        boolean was_array = false;
        
        this.declare_stmt = null;
        this.has_results = false;
        this.has_return = false;
        
        // capture everything within the parens
        index = signature.indexOf('(');
        
        // No argument list
        if (index == -1) {
            // A signature without '(' or ')' is rejected with NoSuchMethodException, which run
            // reports.
            throw new NoSuchMethodException(signature);
        }
        
        index++;
        tmp_index = signature.indexOf(')');
        
        // No closing argument list paren
        if (tmp_index == -1) {
            throw new NoSuchMethodException(signature);
        }
        
        int in_index = index;
        int max_index = tmp_index;
        
        // Walks the descriptor one type at a time; each branch leaves in_index just past what it
        // consumed.
        while (in_index < max_index) {
            
            // A type still null at the end of the pass means the parameter gets no column.
            String type = null;
            Class clazz = null;
            char name = signature.charAt(in_index);
            
            if (name == ' ') {
                // signature is delimited by spaces. Jump over them
                in_index++;
                continue;
            }
            
            // Object types are limited to String, BigDecimal, the three java.sql date types and
            // the Double, Float, Integer and Long wrappers; any other class raises
            // NoSuchMethodException. Slashes become dots first, so "Ljava/lang/String;" resolves
            // String.
            if (name == 'L') {
                tmp_index = in_index + 1;
                in_index = signature.indexOf(';', tmp_index);
                if (in_index == -1) {
                    throw new NoSuchMethodException(signature);
                }
                String in_name = signature.substring(tmp_index, in_index);
                in_index++;
                clazz = Class.forName(in_name.replace('/','.'), false, cls_loader);
                String class_name = clazz.getName();
                if (class_name.equals("java.lang.String")) {
                    type = "long varchar";
                } else if (class_name.equals("java.math.BigDecimal")) {
                    type = "long varchar";
                } else if (class_name.equals("java.sql.Date")) {
                    type = "date";
                } else if (class_name.equals("java.sql.Time")) {
                    type = "time";
                } else if (class_name.equals("java.sql.Timestamp")) {
                    // Timestamp values are declared as datetime columns.
                    type = "datetime";
                } else if (class_name.equals("java.lang.Double")) {
                    type = "double";
                } else if (class_name.equals("java.lang.Float")) {
                    type = "real";
                } else if (class_name.equals("java.lang.Integer")) {
                    type = "int";
                } else if (class_name.equals("java.lang.Long")) {
                    type = "bigint";
                } else {
                    throw new NoSuchMethodException(signature);
                }
            } else if (name == '[') {
                in_index++;
                char elem = signature.charAt(in_index);
                if (elem == 'B') {
                    clazz = Class.forName("[B");
                    type = "long binary";
                    in_index++;
                } else if (elem == '[' && signature.charAt(in_index + 1) == 'B') {
                    clazz = Class.forName("[[B");
                    type = "long binary";
                    in_index += 2;
                    was_array = true;
                } else if (elem == 'L') {
                    tmp_index = in_index + 1;
                    in_index = signature.indexOf(';', tmp_index);
                    if (in_index == -1) {
                        throw new NoSuchMethodException(signature);
                    }
                    String in_name = signature.substring(tmp_index, in_index);
                    in_index++;
                    String class_name = Class.forName(in_name.replace('/','.'), false, cls_loader).getName();
                    // A ResultSet[] is marked with a sentinel type string and handled after the
                    // branches.
                    if (class_name.equals("java.sql.ResultSet")) {
                        type = "[Ljava.sql.ResultSet;";
                        clazz = Class.forName(type, false, cls_loader);
                        this.has_results = true;
                        was_array = true;
                    } else if (class_name.equals("java.lang.String")) {
                        type = "long varchar";
                        clazz = Class.forName("[Ljava.lang.String;", false, cls_loader);
                        was_array = true;
                    } else if (class_name.equals("java.math.BigDecimal")) {
                        type = "long varchar";
                        clazz = Class.forName("[Ljava.math.BigDecimal;", false, cls_loader);
                        was_array = true;
                    } else if (class_name.equals("java.sql.Date")) {
                        type = "date";
                        clazz = Class.forName("[Ljava.sql.Date;", false, cls_loader);
                        was_array = true;
                    } else if (class_name.equals("java.sql.Time")) {
                        type = "time";
                        clazz = Class.forName("[Ljava.sql.Time;", false, cls_loader);
                        was_array = true;
                    } else if (class_name.equals("java.sql.Timestamp")) {
                        type = "datetime";
                        clazz = Class.forName("[Ljava.sql.Timestamp;", false, cls_loader);
                        was_array = true;
                    } else if (class_name.equals("java.lang.Double")) {
                        type = "double";
                        clazz = Class.forName("[Ljava.lang.Double;", false, cls_loader);
                        was_array = true;
                    } else if (class_name.equals("java.lang.Float")) {
                        type = "real";
                        clazz = Class.forName("[Ljava.lang.Float;", false, cls_loader);
                        was_array = true;
                    } else if (class_name.equals("java.lang.Integer")) {
                        type = "int";
                        clazz = Class.forName("[Ljava.lang.Integer;", false, cls_loader);
                        was_array = true;
                    } else if (class_name.equals("java.lang.Long")) {
                        type = "bigint";
                        clazz = Class.forName("[Ljava.lang.Long;", false, cls_loader);
                        was_array = true;
                    } else {
                        throw new NoSuchMethodException(signature);
                    }
                } else {
                    // A primitive array: the element type is handled on the next pass.
                    was_array = true;
                }
            } else {
                // A primitive letter gives the primitive class, or its array class when the
                // previous '[' set was_array; "[I" yields int[] with column type int. A 'V' in the
                // argument list adds no column.
                switch (name) { 
                    case 'B': 
                        if (was_array) {
                            clazz = Class.forName("[B", false, cls_loader);
                        } else {
                            clazz = byte.class;
                        }
                        type = "binary(1)";
                        break;
                    case 'C': 
                        if (was_array) {
                            clazz = Class.forName("[C", false, cls_loader);
                        } else {
                            clazz = char.class;
                        }
                        type = "char(1)";
                        break;
                    case 'D': 
                        if (was_array) {
                            clazz = Class.forName("[D", false, cls_loader);
                        } else {
                            clazz = double.class;
                        }
                        type = "double";
                        break;
                    case 'F': 
                        if (was_array) {
                            clazz = Class.forName("[F", false, cls_loader);
                        } else {
                            clazz = float.class;
                        }
                        type = "float";
                        break;
                    case 'I': 
                        if (was_array) {
                            clazz = Class.forName("[I", false, cls_loader);
                        } else {
                            clazz = int.class;
                        }
                        type = "int";
                        break;
                    case 'J': 
                        if (was_array) {
                            clazz = Class.forName("[J", false, cls_loader);
                        } else {
                            clazz = long.class;
                        }
                        type = "bigint";
                        break;
                    case 'S': 
                        if (was_array) {
                            clazz = Class.forName("[S", false, cls_loader);
                        } else {
                            clazz = short.class;
                        }
                        type = "smallint";
                        break;
                    case 'V': 
                        // void is special, it has no column
                        clazz = void.class;
                        type = null;
                        break;
                    case 'Z': 
                        if (was_array) {
                            clazz = Class.forName("[Z", false, cls_loader);
                        } else {
                            clazz = boolean.class;
                        }
                        type = "bit";
                        break;
                    default: 
                        throw new NoSuchMethodException(signature);
                }
                in_index++;
            }
            
            // Result sets are passed as arguments but get no column.
            if (type != null && type.equals("[Ljava.sql.ResultSet;")) {
                // The ResultSet[] takes a parameter slot but adds no column.
                args[count++] = clazz;
                type = null;
                was_array = false;
            }
            
            if (type != null) {
                args[count] = clazz;
                count++;
                // args grows by 250 whenever it fills, copying the entries collected so far.
                if (count >= arr_size) {
                    arr_size += sz_inc;
                    Class[] tmp_ca = new Class[arr_size];
                    System.arraycopy(args, 0, tmp_ca, 0, count);
                    args = tmp_ca;
                    tmp_ca = null;
                }
            
                if (first == true) {
                    this.declare_stmt = DECLARE_START;
                    first = false;
                } else {
                    this.declare_stmt += ", ";
                }
            
                // Column names follow count, so the column for the parameter just added is named
                // from its 1-based position in args.
                this.declare_stmt += "arg" + count + " " + type + " null";
            
                was_array = false;
            }
        }
        
        // Trimmed to the exact number of parameters, as getMethod needs.
        Class[] work_args = new Class[count];
        
        System.arraycopy(args, 0, work_args , 0, count);
        
        args = null;
        
        String retVal = null;
        
        // The ')' was found earlier, so this always holds; a descriptor that ends at ')' gives an
        // empty retVal, which becomes null below.
        if (max_index < signature.length()) {
            retVal = signature.substring(max_index + 1);
        }
        
        if (retVal != null) {
            retVal = retVal.trim();
            String tmp_str = retVal;
            int ret_length = tmp_str.length();
            
            if (ret_length > 0) {
                char first_char = tmp_str.charAt(0);
            
                // Return types accept the same object classes as parameters, "[B" as long binary
                // and single primitive letters, with 'V' meaning no return column; anything else
                // raises NoSuchMethodException.
                if (first_char == 'L') {
                    tmp_str = tmp_str.replace('/', '.');
                    if (tmp_str.equals("Ljava.lang.String;")) {
                        retVal = "long varchar";
                    } else if (tmp_str.equals("Ljava.math.BigDecimal;")) {
                        retVal = "long varchar";
                    } else if (tmp_str.equals("Ljava.sql.Date;")) {
                        retVal = "date";
                    } else if (tmp_str.equals("Ljava.sql.Time;")) {
                        retVal = "time";
                    } else if (tmp_str.equals("Ljava.sql.Timestamp;")) {
                        retVal = "datetime";
                    } else if (tmp_str.equals("Ljava.lang.Double;")) {
                        retVal = "double";
                    } else if (tmp_str.equals("Ljava.lang.Float;")) {
                        retVal = "real";
                    } else if (tmp_str.equals("Ljava.lang.Integer;")) {
                        retVal = "int";
                    } else if (tmp_str.equals("Ljava.lang.Long;")) {
                        retVal = "bigint";
                    } else {
                        throw new NoSuchMethodException(signature);
                    }
                } else if (first_char == '[' && ret_length == 2) {
                    if (tmp_str.charAt(1) == 'B') {
                        retVal = "long binary";
                    } else {
                        throw new NoSuchMethodException(signature);
                    }
                } else if (ret_length == 1) {
                    switch (first_char) { 
                        case 'V': 
                            retVal = null;
                            break;
                        case 'B': 
                            retVal = "binary(1)";
                            break;
                        case 'C': 
                            retVal = "char(1)";
                            break;
                        case 'D': 
                            retVal = "double";
                            break;
                        case 'F': 
                            retVal = "float";
                            break;
                        case 'I': 
                            retVal = "int";
                            break;
                        case 'J':
                            retVal = "bigint";
                            break;
                        case 'S':
                            retVal = "smallint";
                            break;
                        case 'Z':
                            retVal = "bit";
                            break;
                        default:
                            throw new NoSuchMethodException(signature);
                    }
                } else {
                    throw new NoSuchMethodException(signature);
                }
            } else {
                retVal = null;
            }
        }
        
        // A non-void return adds the returnval column after the argument columns and sets
        // has_return.
        if (retVal != null) {
            this.has_return = true;
            if (first == true) {
                this.declare_stmt = DECLARE_START;
                first = false;
            } else {
                this.declare_stmt += ", ";
            }
            
            this.declare_stmt += "returnval " + retVal + " null";
        }

        // If we have a valid declare, we need to append the column holding
        // the parameter modes.
        if (this.declare_stmt != null) {           
            // parm_mode is added only when some column exists, so a method with no value
            // parameters and a void return keeps declare_stmt null.
            this.declare_stmt += ", parm_mode long varchar null";       
            this.declare_stmt += " ) IN SYSTEM NOT TRANSACTIONAL";
        }
        
        // Cached for the next request with the same signature and user.
        this.previous_declare_stmt = this.declare_stmt;
        this.previous_args = work_args;
        return work_args;
    }
    
}

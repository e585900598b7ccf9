/*
 * Hands Java methods a dynamic proxy of the worker's connection: every call goes through invoke to
 * that connection, except close, which is dropped. Each statement the proxy creates is added to
 * one static list. Because each SAClassLoader defines its own copy of this class, there is one
 * list per loader, and it is emptied or closed through the two static methods.
 */
package welredex.sa.jvm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * What a Java method gets from "jdbc:default:connection". Every call goes to the worker's
 * connection except close, which leaves it open. The statements it creates are kept so the
 * worker can let go of them, or close them, around each method.
 */
public class SAJvmConnectionWrapper implements InvocationHandler {

    /**
     * Holds the Statement, PreparedStatement and CallableStatement objects the proxies created;
     * every access is under the class lock.
     */
    private static Vector statement_array = new Vector();
    private Connection con = null;

    public SAJvmConnectionWrapper () {
    }

    static Connection wrap (Connection con) {
        SAJvmConnectionWrapper wrapper = new SAJvmConnectionWrapper();
        wrapper.con = con;
        // The proxy implements Connection only, and it is made with this copy's own loader.
        return (Connection) Proxy.newProxyInstance(SAJvmConnectionWrapper.class.getClassLoader(),
                                                   new Class[] { Connection.class }, wrapper);
    }

    /** Called by SAJvm before each method: forgets the statements of the last one. */
    public static synchronized void clearStatementArray () {
        // Forgets the statements without closing them, so their result sets are not closed by this
        // call.
        statement_array.clear();
    }

    /** Called by SAJvm when the commit after a failed method fails. */
    public static synchronized void closeStatementArray () {
        // A close failure is ignored so one bad statement does not keep the rest open.
        for (int index = 0; index < statement_array.size(); index++) {
            try {
                ((Statement) statement_array.get(index)).close();
            } catch (SQLException ignore) {}
        }
        statement_array.clear();
    }

    public Object invoke (Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("close")) return null;  // the worker's connection stays open
        Object result = null;
        try {
            result = method.invoke(con, args);
        } catch (InvocationTargetException caught) {
            // Unwrapping gives the caller the method's own SQLException, not the
            // UndeclaredThrowableException a proxy would otherwise raise.
            throw caught.getTargetException();
        }
        // Every overload matches by name, and a statement is recorded only when its creation did
        // not throw.
        if (name.equals("createStatement") || name.equals("prepareStatement")
         || name.equals("prepareCall")) {
            synchronized (SAJvmConnectionWrapper.class) {
                statement_array.add(result);
            }
        }
        return result;
    }
}

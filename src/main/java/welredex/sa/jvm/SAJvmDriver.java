/*
 * A JDBC driver that answers only jdbc:default:connection, and only on a SAJvm thread, returning a
 * fresh proxy of that thread's connection each time. Loading the class registers an instance with
 * DriverManager, and cleanUp removes it. DriverManager gives a caller only drivers whose class its
 * own loader resolves to the same Class, so a method sees the copy defined by its loader.
 */
package welredex.sa.jvm;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands a Java method its default connection: "jdbc:default:connection" on a worker thread is
 * that worker's connection, wrapped so the method cannot close it. Each SAClassLoader defines
 * its own copy, which registers itself when it is initialized.
 */
public class SAJvmDriver implements Driver {

    private static final String DEFAULT_URL = "jdbc:default:connection";
    /**
     * The instance the static block registered, kept so cleanUp can deregister exactly it.
     */
    private static SAJvmDriver driver = null;

    static {
        try {
            driver = new SAJvmDriver();
            DriverManager.registerDriver(driver);
        } catch (SQLException ignore) {}
    }

    public SAJvmDriver () {
    }

    /** Called by SAJvm.shutDown through the worker's own loader. */
    public static void cleanUp () {
        try {
            DriverManager.deregisterDriver(driver);
        } catch (SQLException ignore) {}
    }

    public Connection connect (String url, Properties info) throws SQLException {
        Thread thread = Thread.currentThread();
        // Returning null, as JDBC expects, lets DriverManager try other drivers for other URLs or
        // for threads that are not workers.
        if (!acceptsURL(url) || !(thread instanceof SAJvm)) return null;
        // Each call wraps anew, but all the proxies reach the same worker connection and the same
        // statement list.
        return SAJvmConnectionWrapper.wrap(((SAJvm) thread).getThreadConnection());
    }

    public boolean acceptsURL (String url) {
        return DEFAULT_URL.equals(url);
    }

    public DriverPropertyInfo[] getPropertyInfo (String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion () {
        return 1;
    }

    public int getMinorVersion () {
        return 0;
    }

    public boolean jdbcCompliant () {
        return false;
    }

    public Logger getParentLogger () throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

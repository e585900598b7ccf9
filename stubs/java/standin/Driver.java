/*
 * STAND-IN for the database server's JDBC driver. URLs are "jdbc:standin:" followed by
 * KEY=value; pairs; UID and PWD sign in to the running stand-in Server, which refuses any PWD
 * but the main cookie or a cookie it issued for that UID.
 */
package standin;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:standin:";

    public Driver () {
    }

    /**
     * The Properties argument is ignored in this stub: UID, PWD and CON are read only from the
     * URL, whereas JDBC lets a driver take the user and password from info.
     */
    public Connection connect (String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        HashMap<String, String> keys = new HashMap<>();
        for (String pair : url.substring(PREFIX.length()).split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) keys.put(pair.substring(0, equals).toUpperCase(), pair.substring(equals + 1));
        }
        return Server.running.connect(keys.get("UID"), keys.get("PWD"), keys.get("CON"));
    }

    public boolean acceptsURL (String url) {
        return url != null && url.startsWith(PREFIX);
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

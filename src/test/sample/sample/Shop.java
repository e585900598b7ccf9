/*
 * Methods that reach the table items through jdbc:default:connection, which SAJvmDriver answers
 * with the worker's connection. Result sets go back in the caller's ResultSet[] and their
 * statements are left open, so the rows can still be read after the method returns. count closes
 * the connection to show that the close is ignored.
 */
package sample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Methods that use the default connection; the table items is made with SQL first. */
public class Shop {

    public static void items (ResultSet[] rsets) throws SQLException {
        Connection con = DriverManager.getConnection("jdbc:default:connection");
        // rsets needs at least two slots, and the statement stays open because closing it would
        // close its result set.
        rsets[0] = con.createStatement().executeQuery("select id, name from items order by id");
        rsets[1] = con.prepareStatement("select price, at from items order by id").executeQuery();
    }

    public static int priced (ResultSet[] rsets) throws SQLException {
        Connection con = DriverManager.getConnection("jdbc:default:connection");
        rsets[0] = con.createStatement().executeQuery("select name from items where price is not null order by id");
        // The returned 1 shows up as RETURNVAL, ahead of the result set.
        return 1;
    }

    public static void add (int id, String name) throws SQLException {
        Connection con = DriverManager.getConnection("jdbc:default:connection");
        // No commit is made here; the test reads the row through the server afterwards.
        PreparedStatement pstmt = con.prepareStatement("insert into items(id, name) values(?, ?)");
        pstmt.setInt(1, id);
        pstmt.setString(2, name);
        pstmt.executeUpdate();
    }

    public static int count () throws SQLException {
        Connection con = DriverManager.getConnection("jdbc:default:connection");
        ResultSet rs = con.createStatement().executeQuery("select count(*) from items");
        rs.next();
        int count = rs.getInt(1);
        // The count is read before close, and the proxy drops the close, so the worker's
        // connection stays usable.
        con.close();
        return count;
    }

    public static void table (String table, ResultSet[] rsets) throws SQLException {
        Connection con = DriverManager.getConnection("jdbc:default:connection");
        // The table name is joined into the SQL text as given.
        rsets[0] = con.createStatement().executeQuery("select * from " + table);
    }
}

/*
 * Runs installed Shop methods that use the default connection against an items table made in
 * startServer. The tests cover result sets handed back through a ResultSet[] parameter, an insert
 * seen from the server's own SQL, a close that must not end the worker, and a view with many
 * column types and 1234 rows. Result sets come back as a header line of column names and one line
 * per row, with fields joined by " | " and NULL for nulls.
 */
package welredex.sa.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Result sets and the default connection of an installed class. */
public class ResultSetTest extends StandinTest {

    private static final String ITEMS = "sample.Shop.items([Ljava/sql/ResultSet;)V";
    private static final String TABLE = "sample.Shop.table(Ljava/lang/String;[Ljava/sql/ResultSet;)V";

    @BeforeClass
    public static void startServer () throws Exception {
        start(false);
        // Three rows with a null in name, price and at between them, so NULL is checked for text,
        // decimal and timestamp columns.
        server.sql("create table items(id int, name varchar(20), price numeric(10,2), at timestamp)");
        server.sql("insert into items values (1, 'apple', 1.50, '2024-01-02 10:00:00'), "
                   + "(2, 'pear', null, '2024-01-03 11:00:00'), (3, null, 2.25, null)");
    }

    @Test
    public void twoResultSetsFromTheDefaultConnection () throws Exception {
        // The two result sets, one from a plain statement and one from a prepared one, come back
        // in array order.
        assertEquals("ID | NAME\n1 | apple\n2 | pear\n3 | NULL\n"
                     + "PRICE | AT\n1.50 | 2024-01-02 10:00:00\nNULL | 2024-01-03 11:00:00\n2.25 | NULL\n",
                     server.call("u1", ITEMS));
    }

    @Test
    public void resultSetsAsTheOnlyArgumentWithAReturnValue () throws Exception {
        // The return value is listed before the result set's rows.
        assertEquals("RETURNVAL=1\nNAME\napple\nNULL\n", server.call("u1", "sample.Shop.priced([Ljava/sql/ResultSet;)I"));
    }

    @Test
    public void insertThroughTheDefaultConnection () throws Exception {
        server.call("u1", "sample.Shop.add(ILjava/lang/String;)V", "10", "plum");
        // The row the method added is visible when read back through the server's own SQL.
        assertEquals("NAME\nplum\n", server.sql("select name from items where id = 10"));
    }

    @Test
    public void closingTheDefaultConnectionLeavesTheWorkersOpen () throws Exception {
        // count closes its connection, so the second call works only because the proxy ignores
        // that close.
        assertTrue(server.call("u1", "sample.Shop.count()I").startsWith("RETURNVAL="));
        assertTrue(server.call("u1", "sample.Shop.count()I").startsWith("RETURNVAL="));
    }

    @Test
    public void noStaleResultSetAfterResultSets () throws Exception {
        server.call("u1", ITEMS);
        // After a method that left result sets open, the next call's text holds no rows from them.
        assertEquals("ARG1=1 ARG2=2 RETURNVAL=2\n", server.call("u1", "java.lang.Math.max(II)I", "1", "2"));
    }

    @Test
    public void columnTypesAndBatchesOf500Rows () throws Exception {
        server.sql("create view types as select cast(1 as tinyint) t, cast(2 as smallint) s, cast(3 as bigint) b,"
                   + " cast(1.5 as real) r, cast(2.5 as double) d, date '2024-01-02' dt, time '10:11:12' tm,"
                   + " timestamp '2024-01-02 10:11:12' ts, cast('ab' as char(3)) c, cast('abc' as varchar(5)) v,"
                   + " cast(X'4142' as varbinary(3)) vb, true bo, cast(12.34 as numeric(6,2)) n, cast(null as int) nu");
        // char(3) pads ab with a space, which shows before the separator.
        assertEquals("ARG1=types\nT | S | B | R | D | DT | TM | TS | C | V | VB | BO | N | NU\n"
                     + "1 | 2 | 3 | 1.5 | 2.5 | 2024-01-02 | 10:11:12 | 2024-01-02 10:11:12 | ab  | abc | AB | TRUE"
                     + " | 12.34 | NULL\n", server.call("u1", TABLE, "types"));
        server.sql("create view many as select x from system_range(1, 1234)");
        String rows = server.call("u1", TABLE, "many");
        // The total is one ARG1 line, one header line and 1234 rows; 1234 makes two full batches
        // of 500 and one of 234, so the joins between batches are crossed.
        assertEquals(1234 + 2, rows.split("\n").length);
        // The last two rows show that the final short batch arrived.
        assertTrue(rows.endsWith("\n1233\n1234\n"));
    }
}

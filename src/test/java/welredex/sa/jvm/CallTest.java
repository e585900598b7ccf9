/*
 * Drives the server's call API against static methods in the JDK and in the installed sample
 * classes. Each call names a method by class, name and JVM descriptor, and gets back text with one
 * ARGn= entry per argument and RETURNVAL= for a returned value. The tests cover argument and
 * return conversion, out values passed in one-element arrays, errors that leave the worker usable,
 * output order, loading from the database, and two users.
 */
package welredex.sa.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Calling static methods from SQL: arguments, return values, output and errors. */
public class CallTest extends StandinTest {

    /**
     * In the descriptor, Z, B, C, D, F, I, J and S are boolean, byte, char, double, float, int,
     * long and short in that order; L...; names a class, [B is a byte[], and the return type
     * follows the parentheses.
     */
    private static final String ALL = "sample.Calls.all(ZBCDFIJSLjava/lang/Double;Ljava/lang/Float;"
        + "Ljava/lang/Integer;Ljava/lang/Long;Ljava/lang/String;Ljava/math/BigDecimal;Ljava/sql/Date;"
        + "Ljava/sql/Time;Ljava/sql/Timestamp;[B)Ljava/lang/String;";
    /**
     * Every parameter is an array so the method can hand values back; each [ adds one dimension,
     * so [[B is byte[][].
     */
    private static final String TWICE
        = "sample.Calls.twice([I[Ljava/lang/String;[Ljava/math/BigDecimal;[Ljava/sql/Timestamp;[[B)V";

    @BeforeClass
    public static void startServer () throws Exception {
        start(false);
    }

    @Test
    public void inArgumentsAndReturnValues () throws Exception {
        // Only the tail is compared here; the loop below checks whole lines.
        assertTrue(server.call("u1", "java.lang.Math.max(II)I", "3", "9").endsWith("RETURNVAL=9\n"));
        // Eighteen arguments, one per parameter of all, come back joined by spaces, and the
        // timestamp gains .0 from Timestamp.toString.
        assertTrue(server.call("u1", ALL, "true", "7", "x", "1.5", "2.5", "3", "4", "5", "6.5", "7.5", "8",
                               "9", "word", "10.25", "2024-02-29", "10:11:12", "2024-02-29 10:11:12", "hi")
            .endsWith("RETURNVAL=true 55 x 1.5 2.5 3 4 5 6.5 7.5 8 9 word 10.25 2024-02-29 10:11:12 "
                      + "2024-02-29 10:11:12.0 hi\n"));
        // Each row is a descriptor, its one argument and the expected return text; a Boolean true,
        // for instance, comes back as TRUE.
        String[][] returns = {
            { "java.lang.Boolean.parseBoolean(Ljava/lang/String;)Z", "true", "TRUE" },
            { "java.lang.Byte.parseByte(Ljava/lang/String;)B", "65", "A" },
            { "java.lang.Character.toUpperCase(C)C", "a", "A" },
            { "java.lang.Math.sqrt(D)D", "2.25", "1.5" },
            { "java.lang.Math.abs(F)F", "-1.5", "1.5" },
            { "java.lang.Math.abs(J)J", "-12345678901", "12345678901" },
            { "java.lang.Short.parseShort(Ljava/lang/String;)S", "12", "12" },
            { "java.lang.Double.valueOf(D)Ljava/lang/Double;", "1.25", "1.25" },
            { "java.lang.Float.valueOf(F)Ljava/lang/Float;", "1.25", "1.25" },
            { "java.lang.Integer.valueOf(I)Ljava/lang/Integer;", "5", "5" },
            { "java.lang.Long.valueOf(J)Ljava/lang/Long;", "5", "5" },
            { "java.math.BigDecimal.valueOf(J)Ljava/math/BigDecimal;", "5", "5" },
            { "java.sql.Date.valueOf(Ljava/lang/String;)Ljava/sql/Date;", "2024-02-29", "2024-02-29" },
            { "java.sql.Time.valueOf(Ljava/lang/String;)Ljava/sql/Time;", "10:11:12", "10:11:12" },
            { "java.sql.Timestamp.valueOf(Ljava/lang/String;)Ljava/sql/Timestamp;", "2024-02-29 10:11:12",
              "2024-02-29 10:11:12" },
            { "java.lang.String.valueOf(J)Ljava/lang/String;", "7", "7" },
            { "sample.Calls.bytes(Ljava/lang/String;)[B", "hi", "hi" },
        };
        for (String[] call : returns) {
            // The descriptor is the assertion message, so a failure names the method.
            assertEquals(call[0], "ARG1=" + call[1] + " RETURNVAL=" + call[2] + "\n", server.call("u1", call[0], call[1]));
        }
    }

    @Test
    public void outAndInoutArguments () throws Exception {
        // twice doubles the int, the string and the decimal, moves the timestamp one second on and
        // upper-cases the bytes: 21 gives 42, ab gives abab, and 1.5 gives 3.0.
        assertEquals("ARG1=42 ARG2=abab ARG3=3.0 ARG4=2024-02-29 10:11:13 ARG5=ABC\n",
                     server.call("u1", TWICE, "21", "ab", "1.5", "2024-02-29 10:11:12", "abc"));
        // The N letters in the mode sit in the second and fifth places, matching the two arguments
        // that come back NULL.
        assertEquals("ARG1=42 ARG2=NULL ARG3=3.0 ARG4=2024-02-29 10:11:13 ARG5=NULL\n",
                     server.call("u1", TWICE, "21", "ab", "1.5", "2024-02-29 10:11:12", "abc", "mode=xNxxN"));
        // Over 256K, a byte[] goes back as a Blob.
        assertTrue(server.call("u1", TWICE, "1", "a", "1", "2024-02-29 10:11:12", "b".repeat(300000))
                         .endsWith("ARG5=" + "B".repeat(300000) + "\n"));
    }

    @Test
    public void errorsReachTheCallerAndTheWorkerGoesOn () throws Exception {
        // Each row pairs a call with a fragment of its error; the last asks for a fail with an
        // Object parameter, which Calls does not have.
        String[][] errors = {
            { "sample.Calls.fail()V", "ERROR java.lang.IllegalStateException: failed on purpose" },
            { "sample.Nothing.fail()V", "ERROR java.lang.ClassNotFoundException: sample.Nothing" },
            { "sample.Calls.nothing()V", "ERROR java.lang.NoSuchMethodException: sample.Calls.nothing()" },
            { "sample.Calls.notStatic()V", "ERROR java.lang.IllegalAccessException: Method notStatic is not static." },
            { "sample.Calls.fail(Ljava/lang/Object;)V", "ERROR java.lang.NoSuchMethodException: sample.Calls.fail(" },
        };
        for (String[] error : errors) {
            assertTrue(error[0], server.call("u1", error[0]).contains(error[1]));
            // Run after every error, so an error that broke the worker shows up at once.
            assertEquals("ARG1=1 ARG2=2 RETURNVAL=2\n", server.call("u1", "java.lang.Math.max(II)I", "1", "2"));
        }
    }

    @Test
    public void outputLinesInOrder () throws Exception {
        // talk writes to both streams and ends with a print plus flush, and the three lines must
        // arrive in the order they were written.
        assertTrue(server.call("u1", "sample.Calls.talk()V").endsWith("out 1\nerr 2\nout 3\n"));
    }

    @Test
    public void installedClassIsLoadedFromTheDatabase () throws Exception {
        // A new worker, whose stream System.out is while the class loads.
        assertEquals("Calls loaded\nout 1\nerr 2\nout 3\n", server.call("loader", "sample.Calls.talk()V"));
        // A second call in the same worker finds the class already defined, so the static block's
        // line does not appear again.
        assertEquals("out 1\nerr 2\nout 3\n", server.call("loader", "sample.Calls.talk()V"));
        // The class part of this descriptor is the name SAClassLoader answers with its list, which
        // here holds the one class this worker read from the database.
        assertEquals("sample.Calls\n", server.call("loader", "sa.jvm.SAJvm.LoadedClasses.list()V"));
    }

    @Test
    public void sameSignatureTwiceAndTwoUsers () throws Exception {
        String max = "java.lang.Math.max(II)I";
        assertEquals("ARG1=3 ARG2=9 RETURNVAL=9\n", server.call("u1", max, "3", "9"));
        assertEquals("ARG1=4 ARG2=2 RETURNVAL=4\n", server.call("u1", max, "4", "2"));
        assertEquals("ARG1=5 ARG2=6 RETURNVAL=6\n", server.call("u2", max, "5", "6"));
        // Each user has a worker of its own, and both are still open after their calls.
        assertTrue(server.workers().contains("u1 open"));
        assertTrue(server.workers().contains("u2 open"));
    }
}

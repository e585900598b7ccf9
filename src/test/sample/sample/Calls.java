/*
 * Static methods for the tests to install and call: argument round trips, out values through
 * one-element arrays, output on both streams, a thrown exception and an instance method. The
 * static block prints one line each time a loader defines the class.
 */
package sample;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/** Static methods to install and call from SQL; not on the class path. */
public class Calls {

    static {
        System.out.println("Calls loaded");
    }

    public static String all (boolean z, byte b, char c, double d, float f, int i, long j, short s,
                              Double dw, Float fw, Integer iw, Long jw, String str, BigDecimal n,
                              Date date, Time time, Timestamp ts, byte[] bytes) {
        // Every value goes through string concatenation, so the result shows each one's toString,
        // and the bytes are decoded with the default charset.
        return z + " " + b + " " + c + " " + d + " " + f + " " + i + " " + j + " " + s + " " + dw + " "
             + fw + " " + iw + " " + jw + " " + str + " " + n + " " + date + " " + time + " " + ts
             + " " + new String(bytes);
    }

    public static byte[] bytes (String text) {
        return text.getBytes();
    }

    public static void twice (int[] i, String[] s, BigDecimal[] n, Timestamp[] ts, byte[][] bytes) {
        // Only element 0 of each array is read and replaced, and the caller sees the new values
        // there.
        i[0] *= 2;
        s[0] = s[0] + s[0];
        n[0] = n[0].add(n[0]);
        ts[0] = new Timestamp(ts[0].getTime() + 1000);
        bytes[0] = new String(bytes[0]).toUpperCase().getBytes();
    }

    public static void talk () {
        System.out.println("out 1");
        System.err.println("err 2");
        // No newline here; the flush below is what sends this text.
        System.out.print("out 3");
        System.out.flush();
    }

    public static void fail () {
        throw new IllegalStateException("failed on purpose");
    }

    public void notStatic () {
    }
}

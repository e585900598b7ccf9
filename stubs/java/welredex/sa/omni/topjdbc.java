/*
 * STAND-IN for the server's remote-data (Omni) class, which is not rebuilt here. It only shows
 * that the worker reached it: OmniRequest prints its id and count.
 */
package welredex.sa.omni;

public class topjdbc {

    public topjdbc () {
    }

    public static void OmniRequest (int id, int count) {
        System.out.println("OmniRequest " + id + " " + count);
    }
}

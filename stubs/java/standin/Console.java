/*
 * STAND-IN console of the stand-in database server: starts the Server and SAJvmMain as the
 * server would start the Java process, then reads commands from standard input and prints each
 * answer. Run with "shared" to give every worker one class loader.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;

public class Console {

    public static void main (String[] args) throws Exception {
        // The workers replace System.out with their own streams, so the real one is kept.
        PrintStream out = System.out;
        Server server = new Server(out);
        server.startJvm(args.length > 0 && args[0].equals("shared"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            String rest = line.trim().substring(words[0].length()).trim();
            try {
                switch (words[0]) {
                    case "sql":        out.print(server.sql(rest)); break;
                    case "install":    out.print(server.install(rest)); break;
                    case "call":       out.print(server.call(words[1], words[2],
                                                             Arrays.copyOfRange(words, 3, words.length))); break;
                    case "omni":       out.print(server.omni(words[1], words[2])); break;
                    case "notify":     out.print(server.notify(words[1])); break;
                    case "cancel":     out.print(server.cancel(words[1])); break;
                    case "stop":       out.print(server.stop(words[1])); break;
                    case "disconnect": out.print(server.disconnect(words[1])); break;
                    case "workers":    out.print(server.workers()); break;
                    case "quit":       out.print(server.quit()); System.exit(0);
                    case "":           break;
                    default:
                        out.println("commands: sql, install, call, omni, notify, cancel, stop, disconnect, workers, quit");
                }
            } catch (Exception caught) {
                out.println("ERROR " + caught);
            }
        }
        out.print(server.quit());
        System.exit(0);
    }
}

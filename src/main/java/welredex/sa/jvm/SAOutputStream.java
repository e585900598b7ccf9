/*
 * Buffers the bytes written to the worker's output streams and sends each complete line to the
 * server as one call of dbo.sajvm_JavaWorker_Output. That statement is prepared on first use and
 * reused after. Because flush sends a partial line, text printed without a newline still arrives.
 */
package welredex.sa.jvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The stream behind the worker's System.out and System.err. Bytes are collected until a newline,
 * and each line is sent to the server without its newline. Text still pending is sent on flush
 * and close. Closing the stream leaves the connection open.
 */
public class SAOutputStream extends OutputStream {

    private Connection con = null;
    private PreparedStatement output_stmt = null;
    private ByteArrayOutputStream line = new ByteArrayOutputStream();

    public SAOutputStream (Connection con) {
        this.con = con;
    }

    public synchronized void write (int b) throws IOException {
        // Only '\n' ends a line; a '\r' before it stays in the text that is sent.
        if (b == '\n') {
            sendLine();
        } else {
            line.write(b);
        }
    }

    public synchronized void flush () throws IOException {
        // An empty buffer sends nothing here, whereas a bare newline in write sends an empty line.
        if (line.size() > 0) sendLine();
    }

    public void close () throws IOException {
        flush();
    }

    private void sendLine () throws IOException {
        try {
            if (output_stmt == null) {
                output_stmt = con.prepareStatement("dbo.sajvm_JavaWorker_Output ?");
            }
            // Decoding a whole line at once with the platform default charset keeps multi-byte
            // characters intact even when they were written byte by byte.
            output_stmt.setString(1, line.toString());
            output_stmt.execute();
        } catch (SQLException caught) {
            throw new IOException(caught.getMessage());
        } finally {
            // The line is dropped even when it could not be sent.
            line.reset();
        }
    }
}

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the billing server that ActivationCanvas.activate asks through its proxy setting
 * (F09_proxy). It listens on loopback and answers every request with "status=<code>\r", the form
 * activate parses. It answers unpaid (115: the service is not ordered); only a caller's own
 * answer(int) can change the code, as a test does.
 *
 * Beside the game: java -cp target/test-classes BillingServer [port]   (port 8082 by default)
 */
public final class BillingServer implements Runnable {

    private final ServerSocket socket;
    private final Thread thread;
    private volatile int status = 115;

    public BillingServer(int port) throws IOException {
        socket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this, "billing stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The status code every later request gets. */
    public void answer(int code) {
        status = code;
    }

    /** Stops answering: once this returns, requests are refused. */
    public void close() throws IOException, InterruptedException {
        socket.close();
        thread.join();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    readRequest(client.getInputStream());
                    byte[] body = ("status=" + status + "\r\n").getBytes("US-ASCII");
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                            + "\r\n\r\n").getBytes("US-ASCII"));
                    out.write(body);
                    out.flush();
                } finally {
                    client.close();
                }
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    // Reads up to the blank line that ends the request's head; a GET has no body.
    private static void readRequest(InputStream in) throws IOException {
        int matched = 0;
        int c;
        while (matched < 4 && (c = in.read()) != -1) {
            matched = (c == '\r' || c == '\n') ? matched + 1 : 0;
        }
    }

    public static void main(String[] args) throws Exception {
        new BillingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("billing stand-in on 127.0.0.1, answering unpaid");
        Thread.sleep(Long.MAX_VALUE);
    }
}

/*
 * Stand-in for the desktop authoring tool ("the builder"), which is not part of this project. It
 * serves one book folder at http://127.0.0.1:6347/book/<Target>/ -- resources.list, one
 * "relative/path,<sha1 hex>" line for each file of the folder, and the files themselves -- and sends
 * request datagrams to 127.0.0.1:6346, where the app listens. Loopback only.
 *
 * By hand, with the app listening on this machine:
 *   java -cp target/test-classes builder.BuilderStandIn <book folder> <Target> [Type [Token [Id [MaxBookCount]]]]
 */
package builder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * The constructor starts the server at once, so a request sent afterwards finds the folder already
 * served; each incoming path is added to served before the handler waits on the gate, so a held
 * request shows up there while it blocks. After hold(), each later request waits on a semaphore
 * with no permits until release() or close() hands permits out; a path that is not a file under
 * the folder gets a 404 with no body, and resources.list walks folders in sorted name order,
 * recursing into subfolders.
 */
public class BuilderStandIn implements AutoCloseable {
    public static final int VIEWER_PORT = 6346;
    public static final int HTTP_PORT = 6347;

    private final File folder;
    private final String target;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The paths asked for, in order, resources.list included. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    private volatile Semaphore gate = null;

    public BuilderStandIn(File folder, String target) throws IOException {
        this.folder = folder;
        this.target = target;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
        server.createContext("/book/" + target + "/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Requests wait from now until release(). */
    public void hold() {
        gate = new Semaphore(0);
    }

    public void release() {
        gate.release(Integer.MAX_VALUE / 2);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(("/book/" + target + "/").length());
        served.add(path);
        if (gate != null) {
            gate.acquireUninterruptibly();
        }
        byte[] body;
        if (path.equals("resources.list")) {
            body = resourcesList().getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String resourcesList() throws IOException {
        StringBuilder list = new StringBuilder();
        listFiles(folder, "", list);
        return list.toString();
    }

    private static void listFiles(File dir, String prefix, StringBuilder list) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                listFiles(f, prefix + f.getName() + "/", list);
            } else {
                list.append(prefix).append(f.getName()).append(',').append(sha1(f)).append('\n');
            }
        }
    }

    static String sha1(File f) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** A request of the given Type for this builder's book, every value a string. */
    public String request(String type, String token, String id, String maxBookCount) {
        return "{\"Type\":\"" + type + "\",\"Token\":\"" + token + "\",\"Id\":\"" + id + "\",\"Name\":\"Desk\","
                + "\"Ver\":\"2.7.03\",\"OS\":\"10.9\",\"Platform\":\"builder_mac\",\"Target\":\"" + target + "\","
                + "\"MaxBookCount\":\"" + maxBookCount + "\",\"Title\":\"Book " + target + "\",\"Author\":\"Ann\","
                + "\"Description\":\"\",\"Thumbnail\":\"thumb.png\"}";
    }

    /** Sends one datagram to the app's port on this machine. */
    public static void send(String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), VIEWER_PORT));
        socket.close();
    }

    @Override
    public void close() {
        if (gate != null) {
            release();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BuilderStandIn builder = new BuilderStandIn(new File(args[0]), args[1]);
        send(builder.request(args.length > 2 ? args[2] : "RequestPreview", args.length > 3 ? args[3] : "token1",
                args.length > 4 ? args[4] : "ann@example.org", args.length > 5 ? args[5] : "10"));
        System.out.println("Sent; serving " + args[0] + " until Enter.");
        System.in.read();
        builder.close();
    }
}

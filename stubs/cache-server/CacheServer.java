/*
 * Stand-in for the game's cache server, a host the client reaches (not part of the client). It
 * serves the files of one folder, as they are, over the client's cache socket protocol and over
 * plain HTTP under /data/, and makes no answers up:
 *   socket: request 0x01, u8 path length, UTF-8 path; response 0x01, u8 path length, u32
 *           little-endian body length, path, body; a missing file is the one-byte body 0x00.
 *   HTTP:   GET /data/<path> returns the file <folder>/<path>, or 404.
 * Paths are cache/<archive>/<file>, game/10/<id>, game/20/<name> and the like.
 * Usage: java stubs/cache-server/CacheServer.java <folder> [socketPort 43592] [httpPort 43593]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class CacheServer {

    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 43592;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 43593;
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/data/", exchange -> {
            byte[] body = read(root, exchange.getRequestURI().getPath().substring("/data/".length()));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();

        ServerSocket server = new ServerSocket(socketPort, 50, loopback);
        System.out.println("cache stand-in serving " + root + " on socket " + socketPort + ", http " + httpPort);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(root, socket)).start();
        }
    }

    /** The file's bytes, or null when it is missing or lies outside the folder. */
    static byte[] read(Path root, String path) {
        Path file = root.resolve(path).normalize();
        try {
            return file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static void serve(Path root, Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                if (in.readUnsignedByte() != 0x01) {
                    return;
                }
                byte[] path = new byte[in.readUnsignedByte()];
                in.readFully(path);
                byte[] body = read(root, new String(path, StandardCharsets.UTF_8));
                if (body == null) {
                    body = new byte[] { 0 };
                }
                out.write(0x01);
                out.write(path.length);
                for (int shift = 0; shift < 32; shift += 8) {
                    out.write(body.length >>> shift);
                }
                out.write(path);
                out.write(body);
                if (in.available() == 0) {
                    out.flush();
                }
            }
        } catch (IOException closed) {
            // The client went away.
        }
    }
}

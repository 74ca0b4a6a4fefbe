/*
 * Stand-in for the crash-report server that AndroidCameraSingle posts to (not to be had here):
 * on loopback, at the port given, it takes each POST to /sendmsg, prints the report, and answers
 * with the AppName, the Version and the length of the CrashLog it took from the body.
 * Start: java stubs/server/CrashReceiver.java PORT; point a run at it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class CrashReceiver {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out::println);
    }

    public static HttpServer start(int port, Consumer<String> reports) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sendmsg", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reports.accept(body);
            int version = body.indexOf("&Version=");
            int crashLog = body.indexOf("&CrashLog=");
            String answer = version < 0 || crashLog < version ? "no report\n"
                    : body.substring(0, version) + "\nVersion=" + body.substring(version + 9, crashLog)
                    + "\nCrashLog: " + (body.length() - crashLog - 10) + " characters\n";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}

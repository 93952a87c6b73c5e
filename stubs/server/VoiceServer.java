/*
 * Stand-in for the auction room's voice server and the site that serves its config, which can't
 * be had here; it listens on loopback only. GET /auction.json answers the voice config naming this
 * server; the voice port takes clients that send "PASS <password>\n", answers "OK <listeners
 * online>\n" (or "ERR <text>\n" and closes), then streams the WAV file's 16-bit PCM samples, looping.
 * Usage: java stubs/server/VoiceServer.java WAV PASSWORD [HTTP_PORT [VOICE_PORT]]
 * It prints the config URL once it listens.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceServer {

    public static void main(String[] args) throws IOException {
        byte[] pcm = pcmOf(Files.readAllBytes(Path.of(args[0])));
        String password = args[1];
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket voice = new ServerSocket(args.length > 3 ? Integer.parseInt(args[3]) : 0, 50, loopback);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, args.length > 2 ? Integer.parseInt(args[2]) : 0), 0);
        byte[] config = String.format("{\"ip\":\"%s\",\"port\":%d,\"macpwd\":\"%s\"}",
                loopback.getHostAddress(), voice.getLocalPort(), password).getBytes(StandardCharsets.UTF_8);
        http.createContext("/auction.json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, config.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(config);
            }
        });
        http.start();
        System.out.println("http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/auction.json");
        AtomicInteger online = new AtomicInteger();
        while (true) {
            Socket client = voice.accept();
            new Thread(() -> serve(client, pcm, password, online)).start();
        }
    }

    static void serve(Socket client, byte[] pcm, String password, AtomicInteger online) {
        boolean listening = false;
        try (client) {
            OutputStream out = client.getOutputStream();
            String hello = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (!("PASS " + password).equals(hello)) {
                out.write("ERR wrong password\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listening = true;
            out.write(("OK " + online.incrementAndGet() + "\n").getBytes(StandardCharsets.UTF_8));
            while (true) {
                out.write(pcm);
            }
        } catch (IOException e) {
            // the listener left
        } finally {
            if (listening) {
                online.decrementAndGet();
            }
        }
    }

    // The data chunk of a 16-bit PCM WAV file.
    static byte[] pcmOf(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        in.position(12);
        while (in.remaining() >= 8) {
            String id = new String(wav, in.position(), 4, StandardCharsets.US_ASCII);
            in.position(in.position() + 4);
            int size = in.getInt();
            if (id.equals("fmt ") && (in.getShort(in.position()) != 1 || in.getShort(in.position() + 14) != 16)) {
                throw new IllegalArgumentException("not a 16-bit PCM WAV file");
            }
            if (id.equals("data")) {
                return Arrays.copyOfRange(wav, in.position(), in.position() + size);
            }
            in.position(in.position() + size + (size & 1));
        }
        throw new IllegalArgumentException("no data chunk in the WAV file");
    }
}

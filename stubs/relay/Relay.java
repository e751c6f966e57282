/*
 * Stand-in for the relay server that the app's remote speech (FeatureWS) connects to; the real
 * one is not the app's and can't be had here. Members join a channel with "join <channel> <id>";
 * any other text that a member sends goes to the other members of its channel as "<id>: <text>"
 * and is printed at the console; a line typed at the console goes to the console's channel as
 * from "console".
 *   mvn -q test-compile exec:java -Dexec.mainClass=relay.Relay -Dexec.classpathScope=test -Dexec.args="8880 tts"
 */
package relay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Relay extends WebSocketServer {

    private final String channel;
    private final PrintStream console;
    /** Each member's channel and id. */
    private final Map<WebSocket, String[]> members = new ConcurrentHashMap<>();

    public Relay(InetSocketAddress address, String channel, PrintStream console) {
        super(address);
        this.channel = channel;
        this.console = console;
        setReuseAddr(true);
    }

    /** A line typed at the console. */
    public void say(String line) {
        send(channel, "console", line);
    }

    private void send(String toChannel, String from, String text) {
        members.forEach((ws, m) -> {
            if (m[0].equals(toChannel) && !m[1].equals(from)) ws.send(from + ": " + text);
        });
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {}

    @Override
    public void onMessage(WebSocket ws, String text) {
        String[] words = text.trim().split("\\s+");
        if (words.length == 3 && words[0].equals("join")) {
            members.put(ws, new String[] {words[1], words[2]});
            console.println(words[2] + " joined " + words[1]);
            return;
        }
        String[] m = members.get(ws);
        if (m == null) return;
        if (m[0].equals(channel)) console.println(m[1] + ": " + text);
        send(m[0], m[1], text);
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        String[] m = members.remove(ws);
        if (m != null) console.println(m[1] + " left " + m[0]);
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        console.println("error: " + e);
    }

    @Override
    public void onStart() {
        console.println("relay on port " + getPort() + ", channel " + channel);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8880;
        Relay relay = new Relay(new InetSocketAddress(port), args.length > 1 ? args[1] : "tts", System.out);
        relay.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) relay.say(line);
        relay.stop();
    }
}

/*
 * Tests CliWebsocket by playing the server side of a loopback connection. connect() accepts the
 * client's socket, checks its upgrade request and answers the handshake; each test then writes and
 * reads raw frames on that socket. The client runs its read loop on its own thread and reports
 * through the listener into got, which the test thread polls with waitFor. serverForm turns the
 * client's masked frames into the unmasked layout a server sends, so one genMsg output both checks
 * the client's encoding and serves as server input.
 */
package calrotor.network;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** CliWebsocket against a server end written here, frame by frame. */
public class CliWebsocketTest {
    /**
     * Synchronized because the client's reader thread adds to it while the test thread reads its
     * size and items. Entry 0 is always "connected".
     */
    final List<String> got = Collections.synchronizedList(new ArrayList<>());
    ServerSocket server;
    Socket peer;
    InputStream in;
    OutputStream out;
    CliWebsocket ws;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ws = new CliWebsocket(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()),
                new CliWebsocket.FrameListener() {
                    public void onWebsocketConnected(CliWebsocket w) { got.add("connected"); }
                    public void onWebsocketString(CliWebsocket w, String s) { got.add(s); }
                    public void onWebsocketBytes(CliWebsocket w, byte[] b, int off, int len) {}
                });
        // run() blocks reading the socket, so it gets its own thread. The client's connect has
        // already completed into the backlog, so accept below returns at once.
        new Thread(ws::run).start();
        peer = server.accept();
        // Reads that would otherwise block forever fail after two seconds.
        peer.setSoTimeout(2000);
        in = peer.getInputStream();
        out = peer.getOutputStream();
        // The request is read one byte at a time, so nothing past the blank line is consumed.
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
        Matcher key = Pattern.compile("Sec-WebSocket-Key: (\\S+)").matcher(head);
        assertTrue(key.find());
        assertTrue(head.toString(), head.toString().contains("\r\nHost: localhost:" + server.getLocalPort() + "\r\n"));
        // The accept value is the SHA-1 of the client key joined with the fixed WebSocket GUID,
        // then Base64-encoded, as the handshake requires.
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes());
        // Waits for the "connected" callback, so every test starts after the handshake.
        waitFor(1);
    }

    @After
    public void close() throws Exception {
        peer.close();
        server.close();
    }

    void waitFor(int n) throws InterruptedException {
        // Polls up to 100 × 20 ms, about two seconds. The exact-count assert also fails if more
        // messages arrived than expected.
        for (int i = 0; i < 100 && got.size() < n; i++) Thread.sleep(20);
        assertEquals(n, got.size());
    }

    static String text(int n) { return "x".repeat(n); }

    /** A frame from genMsg, masked as a client sends it, in the unmasked form that a server sends. */
    static byte[] serverForm(byte[] f) {
        // The header length comes from the 7-bit length code: 2 bytes, or 4 with a 16-bit extended
        // length (126), or 10 with a 64-bit one (127).
        int hl = (f[1] & 0x7F) == 126 ? 4 : (f[1] & 0x7F) == 127 ? 10 : 2;
        // Drops the 4 mask-key bytes, so a 125-byte text frame of 131 bytes becomes 127.
        byte[] s = new byte[f.length - 4];
        System.arraycopy(f, 0, s, 0, hl);
        s[1] &= 0x7F;
        // The mask key sits at f[hl..hl+3] and the payload starts 4 bytes later. Payload byte j is
        // unmasked with key byte j mod 4.
        for (int i = hl; i < s.length; i++) s[i] = (byte) (f[i + 4] ^ f[hl + (i - hl) % 4]);
        return s;
    }

    @Test
    public void lengthFormsMaskedFramesAndSplitReads() throws Exception {
        // 125 is the largest inline length. 126 switches to the 16-bit form (0,126), and 65536
        // (0x10000) no longer fits 16 bits, so it takes the 8-byte form.
        byte[] f125 = CliWebsocket.genMsg(text(125)), f126 = CliWebsocket.genMsg(text(126)), f65536 = CliWebsocket.genMsg(text(65536));
        assertEquals((byte) (0x80 | 125), f125[1]);
        assertEquals(2 + 4 + 125, f125.length);
        assertEquals((byte) (0x80 | 126), f126[1]);
        assertArrayEquals(new byte[] {0, 126}, new byte[] {f126[2], f126[3]});
        assertEquals((byte) (0x80 | 127), f65536[1]);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 1, 0, 0}, Arrays.copyOfRange(f65536, 2, 10));
        out.write(serverForm(f125));
        out.write(serverForm(f126));
        out.write(serverForm(f65536));
        // Four entries: "connected" plus the three texts.
        waitFor(4);
        assertEquals(Arrays.asList(text(125), text(126), text(65536)), got.subList(1, 4));

        byte[] mask = {0x11, 0x22, 0x33, 0x44};
        // 0x81 is a final text frame, and 0x85 sets the mask bit with length 5. The client must
        // unmask a masked frame even when it comes from the server.
        byte[] masked = {(byte) 0x81, (byte) 0x85, mask[0], mask[1], mask[2], mask[3], 0, 0, 0, 0, 0};
        for (int i = 0; i < 5; i++) masked[6 + i] = (byte) ("hello".charAt(i) ^ mask[i % 4]);
        out.write(masked);
        waitFor(5);
        assertEquals("hello", got.get(4));

        byte[] split = serverForm(CliWebsocket.genMsg("split across two reads"));
        // The first 8 bytes hold the 2-byte header and 6 payload bytes. Flushing and sleeping make
        // the client see them as a separate read, which it must keep until the rest arrives.
        out.write(split, 0, 8);
        out.flush();
        Thread.sleep(100);
        out.write(split, 8, split.length - 8);
        waitFor(6);
        assertEquals("split across two reads", got.get(5));
        // a read that ends inside the next frame's header
        byte[] head = serverForm(f126);
        // A 126-byte frame has a 4-byte header, so 3 bytes stop in the middle of the 16-bit
        // length.
        out.write(head, 0, 3);
        out.flush();
        Thread.sleep(100);
        out.write(head, 3, head.length - 3);
        waitFor(7);
        assertEquals(text(126), got.get(6));
    }

    @Test
    public void clientFramesAreMaskedAndPingIsAnsweredByPong() throws Exception {
        ws.sendMsg("join tts android ");
        // 17 payload bytes plus the 2-byte header and the 4-byte mask key.
        byte[] join = in.readNBytes(2 + 4 + 17);
        assertEquals((byte) (0x80 | 17), join[1]);
        assertEquals("join tts android ", new String(serverForm(join), 2, 17));
        // An unmasked ping (final bit set, opcode 9) carrying two bytes.
        out.write(new byte[] {(byte) 0x89, 2, 'h', 'i'});
        byte[] pong = in.readNBytes(2 + 4 + 2);
        // 0x82 is the mask bit with length 2.
        assertEquals((byte) 0x82, pong[1]);
        // The pong is a final frame with opcode 10 that echoes the ping's payload, masked like any
        // client frame.
        assertArrayEquals(new byte[] {(byte) 0x8A, 2, 'h', 'i'}, serverForm(pong));
    }
}

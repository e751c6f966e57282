/*
 * Runs the client side of a WebSocket connection over an already open socket, plain or TLS. The
 * constructor stores the socket and a FrameListener. run() then sends the HTTP upgrade request,
 * waits for a reply carrying the expected accept value, and loops reading frames until a close
 * frame, end of stream, an error or terminate() sets sockend. Text and binary payloads go to the
 * listener, and pings are answered with pongs. Outgoing frames are built by the static genMsg
 * overloads and written through writeFrame on the same output stream. run() blocks its caller, so
 * listener callbacks execute on that thread; test1 and test2 start it on a new thread.
 */
package calrotor.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class CliWebsocket {

    /**
     * Callbacks made from run(): once after a successful handshake, then once per received text or
     * binary frame.
     */
    public interface FrameListener {
        public void onWebsocketConnected(CliWebsocket ws);
        public void onWebsocketString(CliWebsocket ws, String str);
        public void onWebsocketBytes(CliWebsocket ws, byte[] buf, int offset, int len);
    }

    static public String ENCODING="utf-8";
    /**
     * Upper bound for growing the receive buffer; a frame whose header plus payload would need
     * more is treated as a close.
     */
    static final int MAX_BUFSIZE=0x3FFFFFFF;

    private static final char[] ALPHABET= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static int[] toInt=new int[128];

    /**
     * When true, outgoing frames set the mask bit and carry a random four-byte mask key, which is
     * how clients send frames to servers.
     */
    static boolean sendmasked=true;

    public String id="noid";
    public String ws_url="/websocket";
    /**
     * Both streams are filled in by run() from the socket; sendMsg and writeFrame need run() to
     * have reached that point first.
     */
    public InputStream is=null;
    public OutputStream output = null;
    public String cliname="";
    Socket sock=null;
    FrameListener listener=null;
    /**
     * Set by terminate(), end of stream or a read error; the receive loop checks it before each
     * frame and while reading, then closes the streams and the socket.
     */
    boolean sockend=false;

    /**
     * Packs each group of up to three bytes into a 24-bit value and emits four six-bit alphabet
     * characters; a short final group still yields four characters, and the ones past the real
     * data are replaced by '=' signs.
     */
    public static String encodeBase64(byte[] input) {
        StringBuilder out = new StringBuilder();
        // Example: 16 bytes leave 16%3=1, so 2 padding characters, and the 24 characters built end
        // in "=="; a 20-byte SHA-1 digest gives 1 padding character and 28 characters.
        int paddingCount = (3 - (input.length % 3)) % 3;

        for(int i=0; i<input.length; i+=3) {
            int j = (input[i] & 0xFF) << 16; // le 1er octet à encoder
            if(i + 1 < input.length)
                j = j | (input[i+1] & 0xFF) << 8;  // 2ème octet
            if(i + 2 < input.length)
                j = j | (input[i+2] & 0xFF); // 3ème octet

            out.append(ALPHABET[(j >> 18) & 0x3f]).append(ALPHABET[(j >> 12) & 0x3f]).append(ALPHABET[(j >> 6) & 0x3f]).append(ALPHABET[j & 0x3f]);
        }

        return out.substring(0, out.length() - paddingCount) + "==".substring(0, paddingCount);
    }

    /**
     * Hashes the string's bytes with SHA-1 and Base64-encodes the 20-byte digest; returns null if
     * the digest cannot be computed. run() uses it to derive the accept value the server must
     * echo.
     */
    public static String sha1Base64(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(str.getBytes());
            byte []buf=md.digest();
            return  encodeBase64(buf);
        } catch (Exception e) {
        }
        return null;
    }


    static {
        // Fills the reverse table from each alphabet character to its six-bit index; every
        // alphabet character is ASCII, so each fits among the 128 entries.
        for (int i = 0; i < ALPHABET.length; i++) {
            toInt[ALPHABET[i] ]=  i;
        }
    }

    /**
     * True only while a socket was given and it is connected and not yet closed.
     */
    public boolean isConnected() {
        if (sock==null) return false;
        return sock.isConnected() && !sock.isClosed();
    }

    public String getName() {
        return cliname;
    }


    /**
     * Writes one request line in the configured encoding, followed by CR LF; an empty string
     * therefore writes the blank line that ends the header block. Write errors are ignored.
     */
    private void writeStr(String str){
        try {
            output.write(str.getBytes(ENCODING));
            output.write(0x0D); output.write(0x0A);
        } catch (Exception e) {
        }
    }


    /**
     * Builds one complete final frame. The first byte is FIN plus the opcode, and the second is
     * the mask bit plus either a 7-bit length or the marker 126 or 127. A 2- or 8-byte big-endian
     * length follows the marker, then the mask key when masking, then the payload. Returns null
     * for a null buffer or a range outside it.
     */
    public static byte[] genMsg(int opcode,byte[] msg,int start, int len) {
        if (msg==null) return null;
        if ((start<0)||(len<0)||(start+len>msg.length)) return null;
        int maskbit=0;
        if (sendmasked) maskbit=0x80;
        int maxh=0;
        if (sendmasked) maxh=4;
        // offset of the mask key (end of the length fields)
        int hl=2;
        byte hbuf[]=null;

        if (len>=65536) {
            hl=10;
            hbuf=new byte[hl+maxh+len];
            hbuf[0]=(byte)(opcode|0x80);
            hbuf[1]=(byte)(maskbit+127);
            int xlen=len;
            // Writes the length big-endian into bytes 9 down to 2; a non-negative int fills the
            // low four bytes, and the upper four become zero after the shifts.
            for (int a=9;a>=2;a--){
                hbuf[a]=(byte)(xlen&0xFF);
                xlen>>=8;
            }
        } else if (len>=126) {
            // Example: len=300 gives hl=4, hbuf[1]=0x80+126, hbuf[2]=1 and hbuf[3]=44, since
            // 300=1*256+44.
            hl=4;
            hbuf=new byte[hl+maxh+len];
            hbuf[0]=(byte)(opcode|0x80);
            hbuf[1]=(byte)(maskbit+126);
            hbuf[2]=(byte)(len/256);
            hbuf[3]=(byte)(len%256);
        } else {
            hbuf=new byte[hl+maxh+len];
            hbuf[0]=(byte)(opcode|0x80);
            hbuf[1]=(byte)(maskbit+len);
        }
        if (sendmasked) {
            // The random key goes right after the length fields; each copied payload byte is then
            // XORed with key byte m%4, so payload byte 5 uses key byte 1.
            for (int a=0;a<4;a++){ hbuf[hl+a]=(byte)Math.floor(Math.random()*256);}
            System.arraycopy(msg, start, hbuf, hl+4, len);
            for (int m=0;m<len;m++) {
                hbuf[hl+4+m]^=hbuf[hl + (m%4)];
            }
        } else {
            for (int a=0;a<maxh;a++){ hbuf[hl+a]=0;}
            System.arraycopy(msg, start, hbuf, hl+maxh, len);
        }

        return hbuf;
    }


    /**
     * Text frame (opcode 1) from the string's bytes in the platform default charset.
     */
    public static byte[] genMsg(String str) {
        if (str==null) return null;
        byte[] buf=str.getBytes();
        return genMsg(1,buf,0,buf.length);
    }

    /**
     * Binary frame (opcode 2) over buf[start, start+len).
     */
    public static byte[] genMsg(byte[] buf,int start,int len) {

        return genMsg(2,buf,start,len);
    }

    public void sendMsg(String str) {
        byte[] buf= genMsg(str);
        System.out.println("sending msg "+(buf!=null));
        // A null string yields no frame, so nothing is written.
        writeFrame(buf);
    }


    /**
     * Writes already framed bytes unchanged; output must have been set by run().
     */
    public void writeFrame(byte[] buf) {
        if (buf==null) return;
        try {
            output.write(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns the index just past the first blank line in buf[start, stop), accepting LF LF, LF CR
     * LF CR or CR LF CR LF, or -1 if none is complete yet. Example: "\r\n\r\n" starting at a
     * returns a+4, the offset where frame data begins.
     */
    int searchEndHeader(byte buf[],int start, int stop) {
        int a=start;int endh=-1;
        while(a<(stop-1)) {
            if ((buf[a]=='\n')&&(buf[a+1]=='\n'))
                return a+2;
            if ((buf[a]=='\n')&&(buf[a+1]=='\r')&&(a<(stop-3))&&(buf[a+2]=='\n')&&(buf[a+3]=='\r'))
                return a+4;
            if ((buf[a]=='\r')&&(buf[a+1]=='\n')&&(a<(stop-3))&&(buf[a+2]=='\r')&&(buf[a+3]=='\n'))
                return a+4;
            a++;
        }
        return endh;
    }

    /**
     * Sixteen random bytes encoded in Base64, giving 24 characters, sent as Sec-WebSocket-Key.
     */
    public String genHSkey() {
        byte buf[]=new byte[16];
        for(int i=0;i<buf.length;i++) buf[i]=(byte)(Math.random()*256);
        return encodeBase64(buf);
    }


    /**
     * Sets sockend and closes the socket on a separate thread; closing makes a read blocked inside
     * run() fail, so the loop sees sockend and exits. Does nothing if no socket was given.
     */
    public void terminate() {
        if (sock==null) return;
        try {
            sockend=true;
            new Thread(new Runnable(){
                public void run() {
                    try {
                        sock.close();
                    } catch (Exception e) {e.printStackTrace();}
                }
            }).start();

        } catch (Exception e) {}
    }

    /**
     * Blocks the caller for the whole session: the handshake, then the frame loop, then closing
     * the streams and the socket.
     */
    public void run() {
        try {
            String cliadr=sock.getInetAddress().getHostAddress();
            int cliport=sock.getPort();
            System.out.println(" >>> "+cliadr+":"+cliport+" "+cliname);

            byte[] bbuf=new byte[0x1000];
            int blen=0;
            is= sock.getInputStream();
            output = sock.getOutputStream();
            sockend=false;

            //Handshake
            String hkey=genHSkey();
            // Expected Sec-WebSocket-Accept value: the SHA-1 of the key plus the fixed WebSocket
            // GUID, Base64-encoded.
            String rhkey=sha1Base64(hkey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11");
            writeStr("GET " + ws_url + " HTTP/1.1");
            writeStr("Host: " + sock.getInetAddress().getHostName() + ":" + cliport);
            writeStr("Upgrade: websocket");
            writeStr("Connection: Upgrade");
            writeStr("Pragma: no-cache");
            writeStr("Cache-Control: no-cache");
            writeStr("Sec-WebSocket-Key: " + hkey);
            writeStr("Sec-WebSocket-Version: 13");
            writeStr("");

            int ln=is.read(bbuf, 0, bbuf.length);
            blen=ln;
            int endh=-1;
            // Keeps reading until searchEndHeader finds the end of the response headers; end of
            // stream ends run.
            while (true) {
                endh=searchEndHeader(bbuf,0,blen);
                if (endh>=0) break;
                ln=is.read(bbuf,blen,bbuf.length-blen);
                if (ln<0) {
                    System.err.println("error reading headers");
                    return;
                }
                blen+=ln;
            }
            String headers=new String(bbuf,0,endh);

            // The handshake counts as accepted if the expected accept value appears anywhere in
            // the headers; otherwise the headers are printed and run ends without calling the
            // listener.
            if (headers.indexOf(rhkey)<0) {
                System.out.println("headers:\n"+headers);
                return;
            }
            // Bytes read past the headers already belong to the first frame, so they are moved to
            // the start of the buffer.
            blen=blen-endh;
            for(int i=0;i<blen;i++) bbuf[i]=bbuf[i+endh];

            listener.onWebsocketConnected(this);
            while (true) {
                if (sockend) { System.out.println(" <<< "+cliadr+":"+cliport+" "+cliname); break;}

                // read until the frame header (lengths and mask key) is whole
                int hlen=2;
                while (!sockend) {
                    // Header size comes from the second byte: 2, plus 2 or 8 extended length bytes
                    // for marker 126 or 127, plus 4 if masked. Example: byte 0xFE is masked with
                    // marker 126, so hlen=2+2+4=8.
                    if (blen>=2) hlen=2+((bbuf[1]&0x7F)==126?2:0)+((bbuf[1]&0x7F)==127?8:0)+((bbuf[1]&0x80)!=0?4:0);
                    if (blen>=hlen) break;
                    try {
                        ln=is.read(bbuf, blen, bbuf.length-blen);
                        if (ln<0) sockend=true;
                        else blen+=ln;
                    } catch (Exception e) {
                        System.out.println("EX - "+e.getMessage());
                        sockend=true;
                    }
                }
                // Returning to the top of the loop lets the sockend check there end the session.
                if (sockend) continue;

                int opcode=0;
                long payload_length=0;
                int maskkey[]=new int[] { 0 , 0 , 0 , 0 };
                int masked=0;
                try {
                    opcode=bbuf[0]&0xF;
                    payload_length=bbuf[1]&0xFF;
                    int idx=2;
                    // Strips the mask bit, so payload_length holds the 7-bit length or the marker.
                    if ((payload_length&0x80) >0) {
                        masked=1;
                        payload_length-=0x80;
                    }
                    if (payload_length==126) {
                        payload_length=(bbuf[2]&0xFF)*256+(bbuf[3]&0xFF);
                        idx=4;
                    } else if (payload_length==127) {
                        idx=10;
                        payload_length=0;
                        for(int b=0;b<8;b++){
                            payload_length=payload_length*256+(bbuf[2+b]&0xFF);
                        }
                        System.out.println("lg:"+payload_length);
                    }
                    if (masked>0) {
                        for(int b=0;b<4;b++) maskkey[b]=bbuf[idx+b];
                        idx+=4;
                    }
                    // pl is the full frame size in bytes. When it exceeds the buffer, the buffer
                    // grows to pl rounded up to the next multiple of 256: pl=5000 gives
                    // (5000>>8)+1=20, and 20*256=5120.
                    long pl=idx+payload_length;
                    if ((pl)>bbuf.length) {
                        long np=(pl>>8)+1;
                        np=np<<8;
                        if (np<=MAX_BUFSIZE) {
                            System.out.println("buf "+bbuf.length+" >> "+np);
                            bbuf= Arrays.copyOf(bbuf,(int)np);
                        }

                    }
                    // If blen already exceeds pl, the extra bytes start the next frame and no read
                    // is needed; if the frame still does not fit the buffer, the session is
                    // closed.
                    if (blen!=pl) {
                        if ((pl)>bbuf.length) {
                            //fatal
                            opcode=8;
                            sockend=true;
                        } else {
                            // Reads until the whole frame is buffered; end of stream or a
                            // zero-byte read turns the frame into a close.
                            while((opcode!=8)&&(blen<(pl))){
                                ln=is.read(bbuf, blen, bbuf.length-blen);
                                if (ln>0){
                                    blen+=ln;
                                    System.out.println(" lp:"+ln);
                                } else {
                                    sockend=true;
                                    opcode=8;
                                }
                            }
                        }
                    }

                    if (opcode==8) {
                        System.out.println(" 0x8 close ");
                        sockend=true;
                    } else if (opcode==9) {
                        System.out.println(" 0x9 ping ");
                        if (masked>0) {
                            // Unmasks in place with key byte m%4, then echoes the payload in a
                            // pong (opcode 0xA).
                            for(int m=0;m<payload_length;m++) bbuf[idx+m]^=maskkey[m%4];
                        }
                        writeFrame(genMsg(0xA, bbuf, idx, (int)payload_length));
                    } else if (opcode==2) {

                        if (masked>0) {
                            for(int m=0;m<payload_length;m++) bbuf[idx+m]^=maskkey[m%4];
                        }
                        // The listener gets the shared receive buffer, which is shifted or
                        // overwritten after the callback returns, so the bytes must be copied to
                        // be kept.
                        listener.onWebsocketBytes(this,bbuf,idx,(int)payload_length);
                    } else if (opcode==1) {
                        if (masked>0) {
                            for(int m=0;m<payload_length;m++) bbuf[idx+m]^=maskkey[m%4];
                        }
                        String str=new String(bbuf,idx,(int)payload_length);
                        listener.onWebsocketString(this,str);
                    }
                    // idx now points past this frame; the remaining blen bytes start the next
                    // frame and are moved to offset 0, so the next header sits at bbuf[0].
                    idx+=payload_length;
                    blen=blen-idx;
                    // move the start of the next frame to the beginning of the buffer
                    if (!sockend) {
                        for(int i=0;i<blen;i++) bbuf[i]=bbuf[i+idx];
                    }
                } catch (Exception e) {
                    // Any error while parsing or reading a frame, such as an index past the
                    // buffer, ends the session.
                    System.out.println("EX - "+e.getMessage());
                    sockend=true;
                }

            }
            // Reached after the loop ends on sockend; closes the output, the input and the socket
            // in that order.
            output.flush();
            output.close();
            is.close();
            sock.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Stores the socket and the listener; no I/O happens until run().
     */
    public CliWebsocket(Socket sock,FrameListener listener) {
        this.sock=sock;
        this.listener=listener;
    }


    /**
     * Opens a plain socket and runs the client on a new thread, sending a join text once connected
     * and logging each text frame; binary frames are ignored.
     */
    public static void test1() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d("test1","start");
                    Socket sock=new Socket("ws-server.example",9143);
                    Log.d("test1","sock "+sock.isConnected());

                    CliWebsocket.FrameListener fl=new CliWebsocket.FrameListener() {
                        public void onWebsocketConnected(CliWebsocket ws) {
                            ws.sendMsg("join gnrl test1 ");
                            Log.d("test1","ws connected");
                        }
                        public void onWebsocketString(CliWebsocket ws, String str) {
                            Log.d("test1","ws msg "+str);
                            System.out.println(">> "+str);
                        }
                        public void onWebsocketBytes(CliWebsocket ws, byte[] buf, int offset, int len) {}
                    };
                    CliWebsocket wsc=new CliWebsocket(sock,fl);
                    wsc.id="test1";
                    Log.d("test1","ws run");
                    wsc.run();
                    sock.close();
                    Log.d("test1","ws end");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Same as test1 over TLS. After the TLS handshake the session is checked against the host name
     * with the default verifier, and the socket is closed with an exception if it does not match.
     */
    public static void test2() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d("test2","start");
                    HostnameVerifier hv=HttpsURLConnection.getDefaultHostnameVerifier();

                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());

                    SSLSocket sock=(SSLSocket) sc.getSocketFactory().createSocket("ws-server.example",9143);
                    sock.startHandshake();
                    if (!hv.verify("ws-server.example", sock.getSession())) {
                        sock.close();
                        throw new SSLPeerUnverifiedException("hostname mismatch");
                    }
                    Log.d("test2","sock "+sock.isConnected());

                    CliWebsocket.FrameListener fl=new CliWebsocket.FrameListener() {
                        public void onWebsocketConnected(CliWebsocket ws) {
                            ws.sendMsg("join gnrl test2 ");
                            Log.d("test2","ws connected");
                        }
                        public void onWebsocketString(CliWebsocket ws, String str) {
                            Log.d("test2","ws msg "+str);
                            System.out.println(">> "+str);
                        }
                        public void onWebsocketBytes(CliWebsocket ws, byte[] buf, int offset, int len) {}
                    };
                    CliWebsocket wsc=new CliWebsocket(sock,fl);
                    wsc.id="test2";
                    Log.d("test2","ws run");
                    wsc.run();
                    sock.close();
                    Log.d("test2","ws end");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

}

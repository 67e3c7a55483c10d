// Stand-in for libadb-android's AbsAdbConnectionManager (not served here): the adb message protocol over
// plain TCP with RSA token auth, and a pairing exchange of its own (HMAC keyed with the code) for SPAKE2/TLS.
package io.github.muntashirakon.adb;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbsAdbConnectionManager {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, MAX_DATA = 1024 * 1024;
    /** adb signs its 20-byte token as a SHA-1 digest: PKCS#1 v1.5 over this DigestInfo prefix and the token. */
    static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private String hostAddress = "127.0.0.1";
    private int timeoutMs = 15000;
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile boolean connected;
    private int nextId = 1;
    int maxData = MAX_DATA;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();

    protected abstract PrivateKey getPrivateKey();
    protected abstract Certificate getCertificate();
    protected abstract String getDeviceName();

    /** The protocol spoken here is the same for every API level. */
    public void setApi(int api) { }
    public void setHostAddress(String host) { hostAddress = host; }
    public void setTimeout(long timeout, TimeUnit unit) { timeoutMs = (int) unit.toMillis(timeout); }
    public boolean isConnected() { return connected; }

    /**
     * The library pairs through Android's wireless-debugging exchange, which is SPAKE2 inside TLS;
     * here the code only keys an HMAC over the device's nonce, the certificate and the name, so
     * this method can pair only with a peer that speaks the same exchange, not with a phone's
     * pairing port.
     */
    public boolean pair(String host, int port, String code) throws Exception {
        try (Socket s = open(host, port)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream output = new DataOutputStream(s.getOutputStream());
            byte[] nonce = new byte[16];
            in.readFully(nonce);
            byte[] cert = getCertificate().getEncoded();
            String name = getDeviceName();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(nonce);
            mac.update(cert);
            output.writeInt(cert.length);
            output.write(cert);
            output.writeUTF(name);
            output.write(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)));
            output.flush();
            int answer = in.read();
            if (answer == 0) throw new AdbPairingException("wrong pairing code");
            if (answer != 1) throw new IOException("pairing ended early");
            return true;
        }
    }

    public synchronized boolean connect(String host, int port) throws Exception {
        disconnect();
        Socket s = open(host == null ? hostAddress : host, port);
        socket = s;
        out = s.getOutputStream();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            send(CNXN, 0x01000001, MAX_DATA, "host::\0".getBytes(StandardCharsets.UTF_8));
            Message m = Message.read(in);
            boolean signed = false;
            while (m.command == AUTH) {
                // When its first signature is refused, adb offers the RSA public key in a third
                // AUTH message so the user can accept it on the device; this loop throws on the
                // second token instead.
                if (signed) throw new AdbAuthenticationFailedException("this key is not paired with the device");
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(getPrivateKey());
                signature.update(SHA1_PREFIX);
                signature.update(m.data);
                send(AUTH, 2, 0, signature.sign());
                signed = true;
                m = Message.read(in);
            }
            // A device that answers CNXN with STLS, as Android's TLS-based wireless debugging
            // does, ends here with an IOException, whereas the library switches the connection to
            // TLS for newer API levels.
            if (m.command != CNXN) throw new IOException("unexpected adb handshake reply");
            maxData = Math.min(MAX_DATA, m.arg1);
            s.setSoTimeout(0);
            connected = true;
            Thread reader = new Thread(() -> readLoop(s, in), "adb-reader");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (Exception error) {
            drop(s);
            throw error;
        }
    }

    /** Closes the connection; every open stream ends and blocked readers fail. */
    public void disconnect() {
        Socket s = socket;
        if (s != null) drop(s);
    }

    public AdbStream openStream(String destination) throws IOException {
        if (!connected) throw new IOException("adb is not connected");
        AdbStream stream;
        synchronized (this) { stream = new AdbStream(this, nextId++); }
        streams.put(stream.localId, stream);
        send(OPEN, stream.localId, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));
        stream.awaitOpen(timeoutMs, destination);
        return stream;
    }

    void forget(int localId) { streams.remove(localId); }

    void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        OutputStream o = out;
        if (o == null) throw new IOException("adb is not connected");
        if (data == null) data = new byte[0];
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        byte[] packet = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(command)
                .putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data).array();
        synchronized (o) {
            o.write(packet);
            o.flush();
        }
    }

    private Socket open(String host, int port) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            s.setTcpNoDelay(true);
            return s;
        } catch (IOException error) {
            s.close();
            throw error;
        }
    }

    private void readLoop(Socket s, DataInputStream in) {
        try {
            while (true) {
                Message m = Message.read(in);
                AdbStream stream = streams.get(m.arg1);
                if (stream == null) continue;
                if (m.command == OKAY) {
                    stream.okay(m.arg0);
                } else if (m.command == WRTE) {
                    stream.received(m.data);
                    send(OKAY, m.arg1, m.arg0, null);
                } else if (m.command == CLSE) {
                    streams.remove(m.arg1);
                    stream.ended(false);
                }
            }
        } catch (IOException ignored) {
            // The connection ended: drop() below ends every stream.
        } finally {
            drop(s);
        }
    }

    private void drop(Socket s) {
        synchronized (streams) {
            if (socket != s) return;
            connected = false;
            socket = null;
            out = null;
        }
        try { s.close(); } catch (IOException ignored) { }
        for (AdbStream stream : streams.values()) stream.ended(true);
        streams.clear();
    }

    private static final class Message {
        int command, arg0, arg1;
        byte[] data;

        static Message read(DataInputStream in) throws IOException {
            byte[] header = new byte[24];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            Message m = new Message();
            m.command = h.getInt();
            m.arg0 = h.getInt();
            m.arg1 = h.getInt();
            int length = h.getInt();
            if (length < 0 || length > MAX_DATA || h.getInt(20) != ~m.command) throw new IOException("bad adb message");
            m.data = new byte[length];
            in.readFully(m.data);
            return m;
        }
    }
}

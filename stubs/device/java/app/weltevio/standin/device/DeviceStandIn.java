// Stand-in for the phone's adb daemon with wireless-debugging pairing: adb protocol over plain TCP on 127.0.0.1,
// shell commands run against a device root folder, sync SEND, and the pairing exchange of stubs/java's adb library.
package app.weltevio.standin.device;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceStandIn implements Closeable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, MAX_DATA = 1024 * 1024;
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final Pattern DEVICE_PATHS = Pattern.compile("/system/bin/app_process|/data/local/tmp/|/sdcard/");

    private final File root, keys, bin;
    private final String code;
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket pairServer, adbServer;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Thread[] acceptors;

    public static void main(String[] args) throws Exception {
        String root = null;
        int pairPort = 0, adbPort = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--root")) root = args[i + 1];
            else if (args[i].equals("--pair-port")) pairPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--adb-port")) adbPort = Integer.parseInt(args[i + 1]);
        }
        if (root == null) {
            System.err.println("usage: DeviceStandIn --root DIR [--pair-port N] [--adb-port N]");
            System.exit(2);
        }
        DeviceStandIn device = start(new File(root), pairPort, adbPort);
        System.out.println("pairing code: " + device.pairingCode());
        System.out.println("pairing port: " + device.pairPort());
        System.out.println("adb port: " + device.adbPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts listening on 127.0.0.1 (port 0 = any free port) after laying out the stand-in game installs. */
    public static DeviceStandIn start(File root, int pairPort, int adbPort) throws IOException {
        return new DeviceStandIn(root, pairPort, adbPort);
    }

    private DeviceStandIn(File root, int pairPort, int adbPort) throws IOException {
        this.root = root.getAbsoluteFile();
        GameInstallFixture.create(this.root);
        keys = new File(this.root, "device/adb_keys");
        keys.mkdirs();
        new File(this.root, "data/local/tmp").mkdirs();
        bin = new File(System.getProperty("weltevio.device.bin", "stubs/device/bin")).getAbsoluteFile();
        code = String.format("%06d", random.nextInt(1_000_000));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        pairServer = new ServerSocket(pairPort, 50, loopback);
        adbServer = new ServerSocket(adbPort, 50, loopback);
        acceptors = new Thread[]{accept(pairServer, this::pair), accept(adbServer, socket -> new Session(socket).run())};
    }

    public int pairPort() { return pairServer.getLocalPort(); }
    public int adbPort() { return adbServer.getLocalPort(); }
    public String pairingCode() { return code; }

    /** Stops listening (the ports are closed when this returns) and ends every connection. */
    @Override public void close() {
        for (Closeable c : new Closeable[]{pairServer, adbServer}) quietly(c);
        try {
            for (Thread acceptor : acceptors) acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket s : clients) quietly(s);
    }

    private interface Handler { void handle(Socket socket) throws Exception; }

    private Thread accept(ServerSocket server, Handler handler) {
        return background(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    if (server.isClosed()) {
                        quietly(socket);
                        break;
                    }
                    clients.add(socket);
                    background(() -> {
                        try {
                            handler.handle(socket);
                        } catch (Exception ignored) {
                            // The peer went away or spoke out of turn: the connection just ends.
                        } finally {
                            clients.remove(socket);
                            quietly(socket);
                        }
                    });
                } catch (IOException closed) {
                    // close() closed the server socket.
                }
            }
        });
    }

    /** Pairing: nonce out; certificate, device name and HMAC-SHA256(code; nonce, cert, name) in; 1 = paired, 0 = wrong code. */
    private void pair(Socket socket) throws Exception {
        // Real adb wireless-debugging pairing runs SPAKE2 over TLS. This stub instead sends a
        // plain nonce and checks an HMAC-SHA256 keyed with the six-digit code, and on success
        // stores the certificate's public key as a file in device/adb_keys.
        socket.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        out.write(nonce);
        out.flush();
        int length = in.readInt();
        if (length <= 0 || length > 65536) return;
        byte[] cert = new byte[length];
        in.readFully(cert);
        String name = in.readUTF();
        byte[] mac = new byte[32];
        in.readFully(mac);
        Mac expected = Mac.getInstance("HmacSHA256");
        expected.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        expected.update(nonce);
        expected.update(cert);
        boolean ok = MessageDigest.isEqual(mac, expected.doFinal(name.getBytes(StandardCharsets.UTF_8)));
        if (ok) {
            byte[] key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))
                    .getPublicKey().getEncoded();
            Files.write(new File(keys, String.format("%08x.pub", Arrays.hashCode(key))).toPath(),
                    (Base64.getEncoder().encodeToString(key) + " " + name + "\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(ok ? 1 : 0);
        out.flush();
    }

    /** adb token auth: the signature must verify with one of the paired keys. */
    private boolean paired(byte[] token, byte[] signature) {
        File[] files = keys.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                String encoded = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split(" ")[0];
                Signature verifier = Signature.getInstance("NONEwithRSA");
                verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(encoded))));
                verifier.update(SHA1_PREFIX);
                verifier.update(token);
                if (verifier.verify(signature)) return true;
            } catch (Exception ignored) {
                // Not this key.
            }
        }
        return false;
    }

    private static Thread background(Runnable task) {
        Thread thread = new Thread(task, "device-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void quietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private static int le(byte[] b, int offset) { return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); }

    private static byte[] syncStatus(String id, String message) {
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(text.length).put(text).array();
    }

    /** One adb connection: handshake, then streams by local id. */
    private final class Session {
        final Socket socket;
        final OutputStream out;
        final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
        int maxData = 4096, nextId = 1;
        int command, arg0, arg1;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        void run() throws Exception {
            socket.setSoTimeout(30000);
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            try {
                if (read(in) == null || command != CNXN) return;
                maxData = Math.min(MAX_DATA, arg1);
                byte[] token = token();
                send(AUTH, 1, 0, token);
                while (true) {
                    byte[] signature = read(in);
                    if (command != AUTH || arg0 != 2) return; // a public key offer: no one is there to accept it
                    if (paired(token, signature)) break;
                    send(AUTH, 1, 0, token = token());
                }
                send(CNXN, 0x01000001, MAX_DATA, "device::ro.product.name=weltevio_standin;ro.product.model=StandIn;\0"
                        .getBytes(StandardCharsets.UTF_8));
                socket.setSoTimeout(0);
                while (true) {
                    byte[] data = read(in);
                    Channel channel = channels.get(arg1);
                    if (command == OPEN) open(arg0, new String(data, StandardCharsets.UTF_8).replace("\0", ""));
                    else if (channel == null) continue;
                    else if (command == OKAY) channel.okay();
                    else if (command == WRTE) {
                        channel.received(data);
                        send(OKAY, channel.local, channel.remote, null);
                    } else if (command == CLSE) channel.end(false);
                }
            } finally {
                for (Channel channel : channels.values()) channel.end(false);
            }
        }

        byte[] token() {
            byte[] token = new byte[20];
            random.nextBytes(token);
            return token;
        }

        byte[] read(DataInputStream in) throws IOException {
            byte[] header = new byte[24];
            in.readFully(header);
            command = le(header, 0);
            arg0 = le(header, 4);
            arg1 = le(header, 8);
            int length = le(header, 12);
            if (length < 0 || length > MAX_DATA) throw new IOException("bad adb message");
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }

        void send(int cmd, int a0, int a1, byte[] data) throws IOException {
            if (data == null) data = new byte[0];
            int sum = 0;
            for (byte b : data) sum += b & 0xff;
            byte[] packet = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd)
                    .putInt(a0).putInt(a1).putInt(data.length).putInt(sum).putInt(~cmd).put(data).array();
            synchronized (out) {
                out.write(packet);
                out.flush();
            }
        }

        /**
         * Real adbd also serves destinations such as exec: and tcpip:, but this stub accepts only
         * shell: and sync: and answers any other with CLSE.
         */
        void open(int remote, String destination) throws IOException {
            Channel channel = new Channel(nextId++, remote);
            if (destination.startsWith("shell:")) {
                channels.put(channel.local, channel);
                send(OKAY, channel.local, remote, null);
                background(() -> channel.serve(() -> shell(channel, destination.substring("shell:".length()))));
            } else if (destination.equals("sync:")) {
                channel.pipe = new PipedOutputStream();
                PipedInputStream input = new PipedInputStream(channel.pipe, 2 * MAX_DATA);
                channels.put(channel.local, channel);
                send(OKAY, channel.local, remote, null);
                background(() -> channel.serve(() -> sync(channel, new DataInputStream(input))));
            } else {
                send(CLSE, 0, remote, null);
            }
        }

        /**
         * Unlike adbd, the command runs in the host's /bin/sh with the root folder as working
         * directory. Only /system/bin/app_process, /data/local/tmp/ and /sdcard/ are rewritten, to
         * bin/app_process and to paths under the root, so any other absolute path refers to the
         * host.
         */
        void shell(Channel channel, String command) throws Exception {
            Matcher paths = DEVICE_PATHS.matcher(command);
            String rewritten = paths.replaceAll(m -> Matcher.quoteReplacement(m.group().startsWith("/system/")
                    ? new File(bin, "app_process").getPath() : root + m.group()));
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", rewritten).redirectErrorStream(true).directory(root);
            Map<String, String> env = builder.environment();
            env.put("PATH", bin + File.pathSeparator + System.getProperty("java.home") + "/bin" + File.pathSeparator
                    + env.getOrDefault("PATH", "/usr/bin:/bin"));
            env.put("WELTEVIO_DEVICE_ROOT", root.getPath());
            env.put("WELTEVIO_DEVICE_CLASSPATH", System.getProperty("weltevio.device.classpath", System.getProperty("java.class.path")));
            Process process = channel.process = builder.start();
            // Stdin is closed at once, and received() writes only to sync pipes, so data the
            // client sends on a shell stream is dropped, where adbd passes it to the process.
            process.getOutputStream().close();
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[65536];
            int count;
            while ((count = output.read(buffer)) > 0) channel.write(Arrays.copyOf(buffer, count));
            process.waitFor();
        }

        /** adb sync: SEND "path,mode", DATA chunks, DONE mtime → OKAY or FAIL message; writes under the root. */
        void sync(Channel channel, DataInputStream in) throws IOException {
            byte[] header = new byte[8];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException end) {
                    return;
                }
                String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
                int length = le(header, 4);
                if (id.equals("QUIT")) return;
                // Only SEND and QUIT are handled; STAT, LIST and RECV, which adbd answers, get
                // FAIL here and end the sync service.
                if (!id.equals("SEND") || length <= 0 || length > 4096) {
                    channel.write(syncStatus("FAIL", "unsupported sync request " + id));
                    return;
                }
                byte[] spec = new byte[length];
                in.readFully(spec);
                String path = new String(spec, StandardCharsets.UTF_8);
                // The mode after the last comma is discarded, so the file keeps the host's default
                // permissions, whereas adbd applies the sent mode.
                if (path.lastIndexOf(',') > 0) path = path.substring(0, path.lastIndexOf(','));
                File file = new File(root, path);
                OutputStream target = null;
                String error = null;
                try {
                    file.getParentFile().mkdirs();
                    target = new FileOutputStream(file);
                } catch (IOException e) {
                    error = "cannot write " + path + ": " + e.getMessage();
                }
                try {
                    while (true) {
                        in.readFully(header);
                        id = new String(header, 0, 4, StandardCharsets.US_ASCII);
                        length = le(header, 4);
                        if (id.equals("DONE")) break;
                        if (!id.equals("DATA") || length < 0 || length > 65536) {
                            channel.write(syncStatus("FAIL", "bad sync packet " + id));
                            return;
                        }
                        byte[] data = new byte[length];
                        in.readFully(data);
                        if (target != null) target.write(data);
                    }
                } finally {
                    quietly(target);
                }
                if (error == null) file.setLastModified(length * 1000L);
                channel.write(error == null ? syncStatus("OKAY", "") : syncStatus("FAIL", error));
            }
        }

        private interface Service { void run() throws Exception; }

        /** One stream: writes wait for the client's OKAY; CLSE either way ends it. */
        final class Channel {
            final int local, remote;
            boolean canWrite = true, closed;
            Process process;
            PipedOutputStream pipe;

            Channel(int local, int remote) {
                this.local = local;
                this.remote = remote;
            }

            void serve(Service service) {
                try {
                    service.run();
                } catch (Exception ignored) {
                    // The stream or the connection ended early.
                } finally {
                    end(true);
                }
            }

            synchronized void okay() {
                canWrite = true;
                notifyAll();
            }

            void received(byte[] data) {
                try {
                    if (pipe != null) {
                        pipe.write(data);
                        pipe.flush();
                    }
                } catch (IOException ignored) {
                    // The sync service already finished.
                }
            }

            void write(byte[] data) throws IOException {
                for (int off = 0; off < data.length; off += maxData) {
                    synchronized (this) {
                        try {
                            while (!canWrite && !closed) wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        if (closed) throw new IOException("stream closed");
                        canWrite = false;
                    }
                    send(WRTE, local, remote, Arrays.copyOfRange(data, off, Math.min(data.length, off + maxData)));
                }
            }

            void end(boolean tellClient) {
                synchronized (this) {
                    if (closed) return;
                    closed = true;
                    notifyAll();
                }
                channels.remove(local);
                quietly(pipe);
                if (process != null) {
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
                if (tellClient) {
                    try {
                        send(CLSE, local, remote, null);
                    } catch (IOException ignored) {
                        // The connection is gone.
                    }
                }
            }
        }
    }
}

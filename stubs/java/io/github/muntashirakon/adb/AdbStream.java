// Stand-in for libadb-android's AdbStream (not served here): one adb stream (OPEN/WRTE/OKAY/CLSE) of a connection.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public class AdbStream implements Closeable {
    private final AbsAdbConnectionManager manager;
    final int localId;
    private int remoteId;
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private int position;
    private boolean closed, lost, canWrite = true;

    AdbStream(AbsAdbConnectionManager manager, int localId) {
        this.manager = manager;
        this.localId = localId;
    }

    public InputStream openInputStream() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException { return take(b, off, len); }
        };
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            @Override public void write(int b) throws IOException { write(new byte[]{(byte) b}, 0, 1); }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    int n = Math.min(len, manager.maxData);
                    awaitWritable();
                    manager.send(AbsAdbConnectionManager.WRTE, localId, remoteId, Arrays.copyOfRange(b, off, off + n));
                    off += n;
                    len -= n;
                }
            }
        };
    }

    @Override public void close() throws IOException {
        boolean tell;
        synchronized (this) {
            tell = !closed && remoteId != 0;
            closed = true;
            notifyAll();
        }
        manager.forget(localId);
        if (tell) manager.send(AbsAdbConnectionManager.CLSE, localId, remoteId, null);
    }

    synchronized void okay(int remote) {
        if (remoteId == 0) remoteId = remote;
        else canWrite = true;
        notifyAll();
    }

    synchronized void received(byte[] data) {
        if (data.length > 0) chunks.add(data);
        notifyAll();
    }

    synchronized void ended(boolean connectionLost) {
        closed = true;
        lost |= connectionLost;
        notifyAll();
    }

    void awaitOpen(long timeoutMs, String destination) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (remoteId == 0 && !closed && System.currentTimeMillis() < end) pause(Math.max(1, end - System.currentTimeMillis()));
            if (remoteId != 0) return;
        }
        close();
        throw new IOException("adb stream refused: " + destination);
    }

    private synchronized int take(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (chunks.isEmpty()) {
            if (lost) throw new IOException("adb connection closed");
            if (closed) return -1;
            pause(0);
        }
        byte[] head = chunks.peek();
        int n = Math.min(len, head.length - position);
        System.arraycopy(head, position, b, off, n);
        position += n;
        if (position == head.length) {
            chunks.poll();
            position = 0;
        }
        return n;
    }

    private synchronized void awaitWritable() throws IOException {
        while (!canWrite && !closed) pause(0);
        if (closed) throw new IOException("adb stream closed");
        canWrite = false;
    }

    private void pause(long ms) throws InterruptedIOException {
        try {
            wait(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }
}

/*
 * bind registers a name, connect queues the server's half of a new pipe pair under it, and accept
 * hands that half to the accepted socket.
 */
package com.teldavik.rw.stubs;

import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the platform's local (Unix domain) stream sockets, which Robolectric 4.18.1 lacks
 * (its LocalSocketImpl natives are no-ops, so bind/connect throw "socket not created"). This
 * shadow of the package-private android.net.LocalSocketImpl joins sockets by name through
 * in-memory byte pipes, so the real LocalServerSocket and LocalSocket classes work between
 * threads of one process (stream sockets only). Listed in robolectric.properties.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class InMemoryLocalSocketShadow {
  private static final Map<String, BlockingQueue<InMemoryLocalSocketShadow>> SERVERS = new ConcurrentHashMap<>();

  private String boundName;
  private volatile Pipe in;   // what we read
  private volatile Pipe out;  // what we write
  private volatile int soTimeoutMs;
  private volatile boolean closed;

  @Resetter public static void reset() { SERVERS.clear(); }

  /**
   * The socket type is ignored, so every socket acts as a stream socket, unlike the platform,
   * which creates a socket of the given type.
   */
  @Implementation protected void create(int sockType) {}

  @Implementation protected void bind(LocalSocketAddress endpoint) throws IOException {
    if (SERVERS.putIfAbsent(endpoint.getName(), new LinkedBlockingQueue<>()) != null)
      throw new IOException("Address already in use: " + endpoint.getName());
    boundName = endpoint.getName();
  }

  @Implementation protected void listen(int backlog) {}

  @Implementation protected void connect(LocalSocketAddress address, int timeout) throws IOException {
    BlockingQueue<InMemoryLocalSocketShadow> q = SERVERS.get(address.getName());
    if (q == null) throw new IOException("Connection refused: " + address.getName());
    Pipe c2s = new Pipe(), s2c = new Pipe();
    InMemoryLocalSocketShadow peer = new InMemoryLocalSocketShadow();
    peer.in = c2s; peer.out = s2c;
    in = s2c; out = c2s;
    q.add(peer);
  }

  @Implementation protected void accept(@ClassName("android.net.LocalSocketImpl") Object acceptedImpl) throws IOException {
    BlockingQueue<InMemoryLocalSocketShadow> q = SERVERS.get(boundName);
    if (q == null) throw new IOException("not bound");
    InMemoryLocalSocketShadow peer;
    try {
      while ((peer = q.poll(100, TimeUnit.MILLISECONDS)) == null) {
        if (closed) throw new IOException("socket closed");
      }
    } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new java.io.InterruptedIOException(); }
    InMemoryLocalSocketShadow target = Shadow.extract(acceptedImpl);
    target.in = peer.in; target.out = peer.out;
  }

  @Implementation protected InputStream getInputStream() throws IOException {
    if (in == null) throw new IOException("not connected");
    return new InputStream() {
      @Override public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : (b[0] & 0xff);
      }
      @Override public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len, soTimeoutMs); }
      @Override public int available() { return in.available(); }
    };
  }

  @Implementation protected OutputStream getOutputStream() throws IOException {
    if (out == null) throw new IOException("not connected");
    return new OutputStream() {
      @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
      @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
    };
  }

  @Implementation protected int available() { return in == null ? 0 : in.available(); }

  @Implementation protected void close() {
    closed = true;
    if (boundName != null) SERVERS.remove(boundName);
    if (in != null) in.close();
    if (out != null) out.close();
  }

  /**
   * Only SO_TIMEOUT is kept; other options are ignored, unlike the platform, which applies them to
   * the socket.
   */
  @Implementation protected void setOption(int optID, Object value) {
    if (optID == 0x1006 /* SocketOptions.SO_TIMEOUT */) soTimeoutMs = (Integer) value;
  }

  /** Unbounded single-direction byte pipe; EOF after close(). */
  static final class Pipe {
    private final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    private byte[] data = new byte[0];
    private int pos;
    private boolean closed;

    /**
     * Writes never block, as the buffer grows without limit, unlike a platform socket, whose
     * writes block once its buffer is full.
     */
    synchronized void write(byte[] b, int off, int len) throws IOException {
      if (closed) throw new IOException("Broken pipe");
      byte[] n = new byte[data.length - pos + len];
      System.arraycopy(data, pos, n, 0, data.length - pos);
      System.arraycopy(b, off, n, data.length - pos, len);
      data = n; pos = 0;
      notifyAll();
    }

    synchronized int read(byte[] b, int off, int len, int timeoutMs) throws IOException {
      long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
      while (pos == data.length && !closed) {
        long wait = deadline - System.currentTimeMillis();
        if (wait <= 0) throw new SocketTimeoutException("Read timed out");
        try { wait(Math.min(wait, 1000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new java.io.InterruptedIOException(); }
      }
      if (pos == data.length) return -1;
      int n = Math.min(len, data.length - pos);
      System.arraycopy(data, pos, b, off, n);
      pos += n;
      return n;
    }

    synchronized int available() { return data.length - pos; }
    synchronized void close() { closed = true; notifyAll(); }
  }
}

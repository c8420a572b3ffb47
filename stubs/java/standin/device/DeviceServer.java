/*
 * Stand-in for the Wi-Fi module and the device it sits in (an air checker, a purifier or a
 * fresh-air unit, as started). It is not that device: a small
 * loopback-only responder that lets the app's network setup run on this machine. It answers the
 * discovery query (UDP), the soft-AP module link (TCP frames: config read, config write with the home
 * SSID and key, Wi-Fi reset) and the EasyLink packets (it decodes SSID, key and mark, then sends the
 * result reply), and takes the one-step setup that the backend stand-in hands on from a helper
 * checker. Once it holds the home network's credentials it comes online at the backend
 * stand-in under its serial (and the mark), as the device would. Its addresses are the app's
 * settings (elvovel.discovery.host, elvovel.module.host, elvovel.easylink.sync/.data); unset ones are
 * set to loopback values here, and non-loopback ones are refused.
 */
package standin.device;

import com.mx.elvovel.logic.ConnectManager;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;

public final class DeviceServer {
    /** The discovery port is a literal in ConnectManager.findDev. */
    public static final int DISCOVERY_PORT = 80;
    /** EasyLink addresses bound at a time while looking for the data packets (see easyLink). */
    private static final int WINDOW = 1024;
    private static final int WINDOWS_PER_SWEEP = 65536 / WINDOW;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static DeviceServer running;

    private final String serial;
    private final String productType;
    private final int resultCode;
    private final String mac;
    private final List<Closeable> open = new CopyOnWriteArrayList<Closeable>();
    private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
    private volatile boolean alive = true;
    private volatile Selector selector;
    private volatile String ssid;
    private volatile String key;
    private volatile String mark;
    // EasyLink state, used by its thread only: pair i (bytes 2i, 2i+1) in d once got[i]; sync
    // packets since the window opened, when the last came, windows opened since a pair was new.
    private final byte[] d = new byte[1024];
    private final boolean[] got = new boolean[512];
    private final ByteBuffer buf = ByteBuffer.allocate(2048);
    private int syncs;
    private long lastSync;
    private int stale;
    /** The module's AP-station config block; the SSID sits at 96..127 and the key at 128..191. */
    private byte[] cfg = new byte[256];

    private DeviceServer(String serial, String productType, int resultCode) {
        this.serial = serial;
        this.productType = productType;
        this.resultCode = resultCode;
        int h = serial.hashCode();
        // The MAC is built from the serial's hash code under the locally administered 02:00
        // prefix, so it stays the same for a given serial. A real module reports its own hardware
        // address instead.
        mac = String.format("02:00:%02X:%02X:%02X:%02X", h >>> 24, (h >>> 16) & 0xff, (h >>> 8) & 0xff, h & 0xff);
    }

    // ---------------------------------------------------------------- static API (tests, start)

    /** Starts the device with this serial; it reports productType ("checker", "purifier", "new_air"). */
    public static void start(String serial, String productType) {
        start(serial, productType, 0);
    }

    /**
     * As start(serial, productType), but the EasyLink result reply carries resultCode; a non-zero
     * code means the device failed to reach the cloud, so it then does not come online.
     * A running device is stopped first.
     */
    public static synchronized void start(String serial, String productType, int resultCode) {
        stop();
        DeviceServer d = new DeviceServer(serial, productType, resultCode);
        try {
            d.listen();
        } catch (IOException e) {
            d.close();
            throw new IllegalStateException("device stand-in cannot listen", e);
        }
        running = d;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /**
     * One-step setup: the helper checker passes its home SSID and the mark on over the air. The running
     * device, if it is still waiting for its setup, joins that network and comes online under the
     * mark. Returns false when no device is waiting.
     */
    public static synchronized boolean oneStep(String ssid, String mark) {
        final DeviceServer d = running;
        if (d == null || d.ssid != null) {
            return false;
        }
        d.ssid = ssid;
        d.mark = mark;
        d.run("one-step", new Runnable() {
            public void run() {
                d.online();
            }
        });
        return true;
    }

    /** The home SSID the running device was given (soft-AP write, EasyLink or one-step), or null. */
    public static synchronized String getSsid() {
        return running == null ? null : running.ssid;
    }

    /** The home network's key the running device was given, or null. */
    public static synchronized String getKey() {
        return running == null ? null : running.key;
    }

    /** The mark decoded from EasyLink, or null. */
    public static synchronized String getMark() {
        return running == null ? null : running.mark;
    }

    // ---------------------------------------------------------------- life cycle

    private void listen() throws IOException {
        final DatagramSocket disc = new DatagramSocket(null);
        open.add(disc);
        disc.setReuseAddress(true);
        disc.bind(new InetSocketAddress(setting("elvovel.discovery.host", "127.0.0.1", ""), DISCOVERY_PORT));
        final ServerSocket module = new ServerSocket();
        open.add(module);
        module.setReuseAddress(true);
        module.bind(new InetSocketAddress(setting("elvovel.module.host", "127.0.0.1", ""), ConnectManager.PORT_MODULE));
        final String syncPrefix = setting("elvovel.easylink.sync", "127.118", ".0.0");
        final String dataPrefix = setting("elvovel.easylink.data", "127.126", ".0.0");
        selector = Selector.open();
        open.add(selector);
        final DatagramChannel sync = bindEl(syncPrefix + ".0.0");
        if (sync == null) {
            throw new IOException("cannot bind " + syncPrefix + ".0.0:" + ConnectManager.EL_PORT);
        }
        open.add(sync);
        sync.register(selector, SelectionKey.OP_READ, -1);
        run("discovery", new Runnable() {
            public void run() {
                discovery(disc);
            }
        });
        run("module", new Runnable() {
            public void run() {
                accept(module);
            }
        });
        run("easylink", new Runnable() {
            public void run() {
                easyLink(sync, dataPrefix);
            }
        });
    }

    private void close() {
        alive = false;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
        long end = System.currentTimeMillis() + 3000;
        for (Thread t : threads) {
            try {
                t.join(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void run(String name, Runnable r) {
        Thread t = new Thread(r, "device-standin-" + name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    /**
     * The app's setting name (an address, or with suffix ".0.0" a two-octet prefix), set to def
     * when unset; only loopback values are taken.
     */
    private static String setting(String name, String def, String suffix) throws IOException {
        String v = System.getProperty(name);
        if (v == null) {
            System.setProperty(name, v = def);
        }
        if (!InetAddress.getByName(v + suffix).isLoopbackAddress()) {
            throw new IOException(name + "=" + v + " is not on loopback");
        }
        return v;
    }

    /** Comes online at the backend stand-in, as the device does once it has joined the home network. */
    private void online() {
        System.out.println("[device stand-in] " + serial + " joins \"" + ssid + "\"" + (mark != null ? " with mark " + mark : ""));
        try {
            BackendServer.deviceOnline(serial, productType, ssid, mark);
        } catch (RuntimeException e) {
            System.out.println("[device stand-in] cannot come online: " + e);
        }
    }

    // ---------------------------------------------------------------- discovery (UDP)

    /** Answers each query (BB 00 .. 51 01 ..) with 126 bytes: MAC at 10..27, serial at 94..125. */
    private void discovery(DatagramSocket s) {
        byte[] buf = new byte[256];
        while (alive) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
                if (p.getLength() < 8 || buf[0] != (byte) 0xBB || buf[1] != 0 || buf[6] != 0x51) {
                    continue;
                }
                byte[] data = new byte[116];
                put(data, 0, 18, mac);
                put(data, 84, 32, serial);
                byte[] r = frame(buf[5], buf[6], data);
                s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- module link (TCP)

    private void accept(ServerSocket ss) {
        while (alive) {
            try {
                final Socket s = ss.accept();
                open.add(s);
                run("link", new Runnable() {
                    public void run() {
                        link(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reads whole frames (4 + frame length bytes) and answers each with one write: a config read
     * gets the config block, a config write gets the 11-byte ack, a Wi-Fi reset restarts the module,
     * which then joins the home network it was given.
     */
    private void link(Socket s) {
        try {
            s.setSoTimeout(120000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (alive) {
                byte[] f = new byte[4];
                in.readFully(f);
                int n = ((f[2] & 0xff) << 8) | (f[3] & 0xff);
                byte[] all = new byte[4 + n];
                System.arraycopy(f, 0, all, 0, 4);
                in.readFully(all, 4, n);
                if (f[0] != (byte) 0xBB || n < 4) {
                    continue;
                }
                byte op = all[5];
                byte type = all[6];
                if (type == 0x41 && op == 0x02) {
                    out.write(frame((byte) 0x02, (byte) 0x41, cfg));
                } else if (type == 0x41 && op == 0x04 && n >= 6) {
                    int len = Math.min(((all[8] & 0xff) << 8) | (all[9] & 0xff), n - 6);
                    if (len >= 192) {
                        byte[] c = new byte[len];
                        System.arraycopy(all, 10, c, 0, len);
                        cfg = c;
                        ssid = text(c, 96, 32, Charset.defaultCharset());
                        key = text(c, 128, 64, Charset.defaultCharset());
                    }
                    out.write(frame((byte) 0x04, (byte) 0x41, new byte[1]));
                } else if (type == 0x43 && op == 0x01) {
                    s.close();
                    if (ssid != null && !ssid.isEmpty()) {
                        online();
                    }
                    return;
                }
                out.flush();
            }
        } catch (IOException e) {
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
            open.remove(s);
        }
    }

    // ---------------------------------------------------------------- EasyLink (UDP to 127.x)

    /**
     * The app's EasyLink data rides in the destination address (prefix.a.b, pair index = payload
     * length - 20), which a Java socket bound to a wildcard address cannot see. So the device binds
     * specific loopback addresses instead (all of 127.0.0.0/8 is local on Linux): the sync address, and
     * the data addresses in windows of WINDOW at a time, a packet on a channel telling its pair by
     * the channel's address. The app repeats its round every ~50 ms, so a window is kept until six
     * sync packets (one whole round) have come in; windows where both octets are below 128 (ASCII)
     * come first. A sweep that brings nothing new ends an announced but missing tail.
     */
    private void easyLink(DatagramChannel sync, String dataPrefix) {
        List<DatagramChannel> window = new ArrayList<DatagramChannel>();
        int next = 0;
        boolean done = false;
        try {
            while (alive) {
                selector.select(500);
                for (SelectionKey k : selector.selectedKeys()) {
                    read(k);
                }
                selector.selectedKeys().clear();
                if (System.currentTimeMillis() - lastSync > 2000) {
                    // The app stopped sending: the next packets start a new setup.
                    done = false;
                    stale = 0;
                    Arrays.fill(got, false);
                    closeAll(window);
                    continue;
                }
                if (done || syncs < 6 && !window.isEmpty()) {
                    continue;
                }
                for (SelectionKey k : selector.keys()) {
                    read(k);
                }
                closeAll(window);
                if (decode(stale >= WINDOWS_PER_SWEEP)) {
                    done = true;
                    result();
                    continue;
                }
                for (int j = 0; j < WINDOW; j++, next = (next + 1) % 65536) {
                    int q = next / 16384;
                    int r = next % 16384;
                    int a = (r / 128) | ((q & 2) << 6);
                    int b = (r % 128) | ((q & 1) << 7);
                    DatagramChannel ch = bindEl(dataPrefix + "." + a + "." + b);
                    if (ch != null) {
                        window.add(ch);
                        ch.register(selector, SelectionKey.OP_READ, (a << 8) | b);
                    }
                }
                stale++;
                read(sync.keyFor(selector));
                syncs = 0;
            }
        } catch (Exception e) {
            // closed by stop()
        } finally {
            closeAll(window);
        }
    }

    /** Takes every packet waiting on one channel: a sync packet, or a pair at the channel's address. */
    private void read(SelectionKey k) throws IOException {
        int a = (Integer) k.attachment();
        DatagramChannel ch = (DatagramChannel) k.channel();
        buf.clear();
        while (k.isValid() && ch.receive(buf) != null) {
            int i = buf.position() - 20;
            if (a < 0) {
                syncs++;
                lastSync = System.currentTimeMillis();
            } else if (i >= 0 && i < got.length) {
                if (!got[i] || d[2 * i] != (byte) (a >> 8) || d[2 * i + 1] != (byte) a) {
                    stale = 0;
                }
                got[i] = true;
                d[2 * i] = (byte) (a >> 8);
                d[2 * i + 1] = (byte) a;
            }
            buf.clear();
        }
    }

    /** Binds one EasyLink address (non-blocking), or null when it is taken. */
    private DatagramChannel bindEl(String host) throws IOException {
        DatagramChannel ch = DatagramChannel.open(StandardProtocolFamily.INET);
        try {
            ch.bind(new InetSocketAddress(InetAddress.getByName(host), ConnectManager.EL_PORT));
            ch.configureBlocking(false);
            return ch;
        } catch (IOException e) {
            ch.close();
            return null;
        }
    }

    private void closeAll(List<DatagramChannel> window) {
        if (window.isEmpty()) {
            return;
        }
        for (DatagramChannel ch : window) {
            try {
                ch.close();
            } catch (IOException e) {
            }
        }
        window.clear();
        try {
            selector.selectNow();
            selector.selectedKeys().clear();
        } catch (Exception e) {
            // closed by stop()
        }
    }

    /**
     * Decodes [ssid length, key length, ssid, key, padding with the mark's length, mark] as
     * ConnectManager.elConfig lays it out. With capped, bytes missing from the announced mark end it.
     */
    private boolean decode(boolean capped) {
        if (!got[0]) {
            return false;
        }
        int sl = d[0] & 0xff;
        int kl = d[1] & 0xff;
        int p = 2 + sl + kl;
        int ulAt = p % 2 == 0 ? p : p + 1;
        int start = p % 2 == 0 ? p + 2 : p + 3;
        if (!got[ulAt / 2]) {
            return false;
        }
        int end = start + (d[ulAt] & 0xff);
        for (int i = 0; i < end; i += 2) {
            if (!got[i / 2]) {
                if (capped && i >= start) {
                    end = i;
                    break;
                }
                return false;
            }
        }
        ssid = new String(d, 2, sl, UTF8);
        key = new String(d, 2 + sl, kl, Charset.defaultCharset());
        mark = text(d, start, Math.max(0, end - start), Charset.defaultCharset());
        return true;
    }

    /** After joining the home network: come online (code 0), then send the result to the app. */
    private void result() throws IOException {
        if (resultCode == 0) {
            online();
        }
        byte[] r = ("{\"code\":" + resultCode + ",\"product_type\":\"" + productType + "\"}").getBytes(UTF8);
        DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        try {
            s.send(new DatagramPacket(r, r.length, InetAddress.getLoopbackAddress(), ConnectManager.EL_FIND_PORT));
        } finally {
            s.close();
        }
    }

    // ---------------------------------------------------------------- frames

    /** BB 00, frame length (bytes after offset 3), 00 op type 01, data length, data. */
    private static byte[] frame(byte op, byte type, byte[] data) {
        byte[] f = new byte[10 + data.length];
        f[0] = (byte) 0xBB;
        f[2] = (byte) ((6 + data.length) >> 8);
        f[3] = (byte) (6 + data.length);
        f[5] = op;
        f[6] = type;
        f[7] = 0x01;
        f[8] = (byte) (data.length >> 8);
        f[9] = (byte) data.length;
        System.arraycopy(data, 0, f, 10, data.length);
        return f;
    }

    private static void put(byte[] to, int at, int max, String s) {
        byte[] b = s.getBytes(UTF8);
        System.arraycopy(b, 0, to, at, Math.min(b.length, max - 1));
    }

    /** The text up to the first NUL. */
    private static String text(byte[] b, int at, int len, Charset cs) {
        int n = 0;
        while (n < len && b[at + n] != 0) {
            n++;
        }
        return new String(b, at, n, cs);
    }
}

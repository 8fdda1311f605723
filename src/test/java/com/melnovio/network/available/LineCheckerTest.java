/*
 * Exercises line probing and the check after connecting against the local backend server. It
 * covers TCP and WebSocket probes through LineChecker, pings through PingManager, the availability
 * check routed through a SOCKS proxy, BaseSocketClient on its own, and NetworkBinder's callback
 * registration. setUp changes the connect check URL, starts the app and waits until LineManager
 * has regions, so every test begins with the server's lines loaded. The socks helper plays a
 * minimal SOCKS5 proxy so the check can be answered without a real tunnel.
 */
package com.melnovio.network.available;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.LineManager;
import com.melnovio.network.available.entity.NetworkBinder;
import com.melnovio.network.available.ping.PingManager;
import com.melnovio.network.available.socket.BaseSocketClient;
import com.melnovio.network.available.socket.SocketListenerAdapter;
import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.network.functions.CompositeDisposable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.proxy.LocalProxyManager;

public class LineCheckerTest extends BackendTestSupport {

    @Before
    public void setUp() throws Exception {
        // the check after connecting asks a plain HTTP address, reachable only through the tunnel
        server.data().getAsJsonObject("app_info").addProperty("connect_check_url", "http://127.0.0.1:9/check");
        startApp();
        LineManager.getInstance().refreshRegions();
        idleUntil(LineManager.getInstance()::hasRegions);
    }

    @Test
    public void tcpAndWebSocketProbesReportEachLineToItsQualityAndTheCaller() throws Exception {
        server.setLineUp(201, false);
        List<LineInfo> lines = LineManager.getInstance().getAllLines();
        AtomicBoolean done = new AtomicBoolean();
        // The callback runs once the whole group has been probed; idleUntil waits for it.
        LineChecker.getInstance().startTestGroup("all", lines, () -> done.set(true));
        idleUntil(done::get);
        Map<Integer, Integer> delays = new HashMap<>();
        for (LineInfo line : lines) {
            delays.put(line.id, line.getQuality().getAvailable());
        }
        // 102 is probed by WebSocket (it has a domain and an sswURL), the others by TCP
        assertEquals(Map.of(101, 1, 102, 1, 201, 0, 301, 0), delays);
        // The same outcome is also readable by line id from LineChecker, apart from the LineInfo's
        // quality.
        assertEquals(1, LineChecker.getInstance().getLineResult(101).available);

        // pings (no ping program here) complete their group too, so it can run again
        for (int i = 0; i < 2; i++) {
            AtomicBoolean pinged = new AtomicBoolean();
            PingManager.getInstance().startPingGroup("ping", lines, () -> pinged.set(true));
            idleUntil(pinged::get);
        }
    }

    @Test
    public void theCheckAfterConnectingGoesThroughTheLocalProxy() throws Exception {
        // The server socket is bound to loopback on a free port. The app's local proxy port is
        // pointed at it so the check's traffic reaches the socks helper.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            LocalProxyManager.setLocalPort(proxy.getLocalPort());
            new Thread(() -> socks(proxy)).start();
            AtomicReference<Object[]> result = new AtomicReference<>();
            // The callback receives a result code, an error, a latency and a length; only code,
            // error and length are kept for the assertions.
            LineChecker.getInstance().checkAvailableDelayed(new CompositeDisposable(),
                    (code, error, latency, length) -> result.set(new Object[]{code, error, length}));
            idleUntil(() -> result.get() != null);
            assertEquals(1, result.get()[0]);
            assertNull(result.get()[1]);
            // A length of "2" matches the Content-Length of the canned "ok" reply from the socks
            // helper.
            assertEquals("2", result.get()[2]);

            // a cancelled check never calls back
            CompositeDisposable cancelled = new CompositeDisposable();
            AtomicBoolean called = new AtomicBoolean();
            LineChecker.getInstance().checkAvailableDelayed(cancelled, (code, error, latency, length) -> called.set(true));
            // Cancelled right after scheduling. The 2.5 s sleep gives the delayed check time to
            // run had it not been cancelled.
            cancelled.cancel();
            Thread.sleep(2500);
            assertEquals(false, called.get());
        }
    }

    @Test
    public void aFullPingOfMoreLinesThanThePoolHoldsCompletes() throws Exception {
        List<LineInfo> many = new ArrayList<>();
        // Each pass adds every line again. With the four lines asserted above, 150 passes give 600
        // entries, enough to queue pings beyond the pool.
        for (int i = 0; i < 150; i++) {
            many.addAll(LineManager.getInstance().getAllLines());
        }
        AtomicBoolean pinged = new AtomicBoolean();
        PingManager.getInstance().startPingAll(many, () -> pinged.set(true));
        idleUntil(pinged::get);
    }

    @Test
    public void aSocketClientSendsEveryWriteAndClosesWhenThePeerDoes() throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool();
        try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // without a listener, every queued write is still sent
            BaseSocketClient quiet = new BaseSocketClient("127.0.0.1", peer.getLocalPort(), 2000);
            quiet.setExecutor(executor);
            quiet.write(new byte[]{1});
            quiet.write(new byte[]{2});
            quiet.connect(null);
            try (Socket s = peer.accept()) {
                // The 5 s read timeout turns a missing byte into a failure instead of a hang.
                s.setSoTimeout(5000);
                assertArrayEquals(new byte[]{1, 2}, s.getInputStream().readNBytes(2));
            }

            CountDownLatch closed = new CountDownLatch(1);
            BaseSocketClient client = new BaseSocketClient("127.0.0.1", peer.getLocalPort(), 2000, new SocketListenerAdapter("test") {
                @Override
                public void onClose() {
                    closed.countDown();
                }
            });
            client.setExecutor(executor);
            client.connect(null);
            // Accepting and at once closing the peer side ends the client's stream, which must
            // lead to onClose.
            peer.accept().close();
            // await returns false after 5 s if onClose never ran.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts the client threads so they do not outlive the test.
            executor.shutdownNow();
        }
    }

    @Test
    public void theNetworkCallbackIsReplacedAndGoesWithTheBinding() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // After two calls exactly one callback is registered, so the second call replaced the
        // first instead of adding another.
        NetworkBinder.getInstance().bypassProcessNetwork();
        NetworkBinder.getInstance().bypassProcessNetwork();
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Clearing the binding must unregister that callback as well.
        NetworkBinder.getInstance().clearBindNetwork();
        assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    /** A SOCKS5 tunnel end that answers every HTTP request itself. */
    private static void socks(ServerSocket proxy) {
        // Serves a single connection, which is all one check makes.
        try (Socket s = proxy.accept()) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            // The greeting is a version byte followed by a method count. Reads that many method
            // bytes; for example, [5, 1] is followed by one method byte.
            in.readNBytes(in.readNBytes(2)[1]);
            // Replies with version 5 and method 0, meaning no authentication.
            out.write(new byte[]{5, 0});
            byte[] head = in.readNBytes(4);
            // Byte 3 of the connect request is the address type. Type 1 is IPv4 (4 bytes) and type
            // 4 is IPv6 (16 bytes); anything else is a domain whose length byte comes next.
            int addr = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.read();
            // Skips the address plus the two port bytes.
            in.readNBytes(addr + 2);
            // A success reply with an all-zero IPv4 bind address and port.
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            StringBuilder request = new StringBuilder();
            // Reads the HTTP request byte by byte up to the blank line that ends the headers; any
            // body is left unread.
            while (!request.toString().endsWith("\r\n\r\n")) {
                request.append((char) in.read());
            }
            // Connection: close tells the client not to expect more on this socket.
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

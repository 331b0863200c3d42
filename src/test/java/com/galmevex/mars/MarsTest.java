/*
 * Tests the library's socket server and client, file streaming, GlobalBus events, utilities,
 * toasts and dialog fragments under Robolectric. The server and client listeners run on their own
 * threads and only push what they get into blocking queues. The test thread polls those queues
 * with timeouts, so every wait is bounded and arrival order can be checked. stop() runs after each
 * test and ends the client loops and the server's handler loops; the server itself is left
 * running. toast() is also used by MarsDbTest to wait for toasts posted from background work.
 */
package com.galmevex.mars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galmevex_electronics.JMT_Transporter;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The library: sockets, file streaming, events, utilities, messages and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MarsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds, in arrival order, connected handlers, received objects and the string "socket error";
     * each test casts or compares what it expects to come next.
     */
    private final BlockingQueue<Object> atServer = new LinkedBlockingQueue<>();
    /**
     * Holds "connected", received objects, client exceptions and, from onEvent, GlobalBus events.
     */
    private final BlockingQueue<Object> atClient = new LinkedBlockingQueue<>();
    /**
     * Holds "started" and the handlers that lost their connection, apart from atServer so checks
     * on a client leaving don't interleave with received data.
     */
    private final BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>();
    /**
     * Every client made through connect(), so stop() can end it even when a test fails early.
     */
    private final List<JMT_Com_Client> clients = new ArrayList<>();
    private JMT_Comm_Server server;
    /**
     * Kept so a test can register the same listener again.
     */
    private JMT_CommServerListener listener;

    /** A server whose listener queues what it gets; socket errors are queued as "socket error", its start and lost clients in serverEvents. */
    private int startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new JMT_Comm_Server(port, context);
        server.addListener(listener = new JMT_CommServerListener() {
            public void onClientConnected(JMT_Comm_Server.ClientHandler handler) {
                atServer.add(handler);
            }

            public void onRecieve(JMT_Comm_Server.ClientHandler handler, Object object) {
                atServer.add(object);
            }

            public void onServerStarted() {
                serverEvents.add("started");
            }

            public void onSocketException(JMT_Comm_Server.ClientHandler handler, boolean continueLoop) {
                // Ends the failing handler's loop and records the error as a plain string, which
                // next() rejects, so an error can't pass for a transporter.
                handler.setLoopFlag(false);
                atServer.add("socket error");
            }

            public void onConnectionLost(JMT_Comm_Server.ClientHandler handler) {
                serverEvents.add(handler);
            }
        });
        server.start();
        while (server.getSocket() == null) Thread.sleep(10);
        return port;
    }

    /**
     * Creating the client is enough to connect: "connected", or a ConnectException, reaches
     * atClient without startReceiving, which only starts reading.
     */
    private JMT_Com_Client connect(int port) {
        JMT_Com_Client client = new JMT_Com_Client("localhost", port, new JMT_Com_Client_Listener[]{new JMT_Com_Client_Listener() {
            public void onClientConnected(JMT_Com_Client client) {
                atClient.add("connected");
            }

            public void onClientRecieved(Object object, JMT_Com_Client client) {
                atClient.add(object);
            }

            public void onException(JMT_Com_Client client, Exception ex) {
                atClient.add(ex);
            }
        }}, context);
        clients.add(client);
        return client;
    }

    /**
     * Waits up to 10 s. A timeout gives null, and a non-transporter such as "socket error" fails
     * the assertion with that value as its message.
     */
    private static JMT_Transporter next(BlockingQueue<Object> queue) throws InterruptedException {
        Object got = queue.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(got), got instanceof JMT_Transporter);
        return (JMT_Transporter) got;
    }

    @After
    public void stop() throws Exception {
        for (JMT_Com_Client client : clients) {
            client.setLoopFlag(false);
            // getSocket is null for a client whose connection was refused.
            if (client.getSocket() != null) client.getSocket().close();
        }
        if (server != null) {
            // the server has no stop: its accept loop stays; closing its socket would make it report errors without end
            for (JMT_Comm_Server.ClientHandler handler : server.getClients()) handler.setLoopFlag(false);
        }
    }

    @Test
    public void serverAndClientExchangeTransportersBothWays() throws Exception {
        JMT_Com_Client client = connect(startServer());
        assertEquals("connected", atClient.poll(10, TimeUnit.SECONDS));
        // Started only after "connected" has been taken, so atClient afterwards holds only data
        // from the server.
        client.startReceiving();
        JMT_Comm_Server.ClientHandler handler = (JMT_Comm_Server.ClientHandler) atServer.poll(10, TimeUnit.SECONDS);

        JMT_Utilities.sendTransporterInfo("GREETING", "hello server", client);
        JMT_Utilities.sendTransporterObject("ORDER", Arrays.asList("Tecno Spark 20", 420000), client);
        // Transporters come out in the order they were sent: the greeting, then the order.
        JMT_Transporter greeting = next(atServer);
        assertEquals("GREETING", greeting.action);
        assertEquals("hello server", greeting.info);
        // The list is compared by content, so its string and the boxed 420000 must both arrive
        // intact.
        assertEquals(Arrays.asList("Tecno Spark 20", 420000), next(atServer).object);

        JMT_Utilities.sendTransporterInfo("WELCOME", "hello client", handler);
        assertEquals("hello client", next(atClient).info);

        // A File object is sent; the test expects the server to reject it through
        // onSocketException, with nothing reaching onRecieve first.
        JMT_Utilities.sendTransporterObject("FILE", new File("stock.bin"), client);
        assertEquals("refused before it is read", "socket error", atServer.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void streamFileSendsTheWholeFileInChunksOfAtMost1024BytesUntilReadClosed() throws Exception {
        JMT_Com_Client client = connect(startServer());
        assertEquals("connected", atClient.poll(10, TimeUnit.SECONDS));
        client.startReceiving();
        JMT_Comm_Server.ClientHandler handler = (JMT_Comm_Server.ClientHandler) atServer.poll(10, TimeUnit.SECONDS);
        // The listener is now registered twice. The exact byte comparison below still requires
        // each chunk to reach the client once and in order.
        server.addListener(listener);

        // 3500 bytes need at least four chunks of at most 1024 bytes; 37 fits in one. Both files
        // go back to back over the same handler.
        for (int size : new int[]{3500, 37}) {
            byte[] content = new byte[size];
            // (byte) i wraps every 256, giving a pattern that depends on position, so a dropped,
            // repeated or reordered chunk changes the result.
            for (int i = 0; i < size; i++) content[i] = (byte) i;
            File file = new File(context.getFilesDir(), "stock" + size + ".bin");
            Files.write(file.toPath(), content);
            handler.streamFile(file);
            JMT_Transporter chunk = next(atClient);
            assertEquals("FILE_DATA_READ_START", chunk.action);
            assertEquals(file.getName(), chunk.info);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // The closing FILE_READ_CLOSED transporter ends the loop, and its bytes are not added.
            while (!chunk.action.equals("FILE_READ_CLOSED")) {
                assertTrue(chunk.binaryArrayInfo.length <= 1024);
                received.write(chunk.binaryArrayInfo);
                // Each chunk is acknowledged before the next is awaited, as the streaming exchange
                // uses.
                JMT_Utilities.sendTransporterInfo("FILE_DATA_WRITTEN", file.getName(), client);
                chunk = next(atClient);
            }
            assertArrayEquals(content, received.toByteArray());
        }
    }

    @Test
    public void theListenerHearsTheServerStartAndAClientLeave() throws Exception {
        JMT_Com_Client client = connect(startServer());
        assertEquals("started", serverEvents.poll(10, TimeUnit.SECONDS));
        JMT_Comm_Server.ClientHandler handler = (JMT_Comm_Server.ClientHandler) atServer.poll(10, TimeUnit.SECONDS);
        // This client never started receiving, so closing its socket is the only way the server
        // learns that it left.
        client.getSocket().close();
        // The lost handler is the same object that onClientConnected gave.
        assertTrue(serverEvents.poll(10, TimeUnit.SECONDS) == handler);
        // The handler thread must end on its own within 10 s and close its socket.
        handler.join(10000);
        assertFalse(handler.isAlive());
        assertTrue(handler.getSocket().isClosed());
        // No second event arrives within 200 ms, so the loss is reported once.
        assertNull(serverEvents.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aClientStopsReadingWhenTheServerClosesItsConnection() throws Exception {
        JMT_Com_Client client = connect(startServer());
        client.startReceiving();
        ((JMT_Comm_Server.ClientHandler) atServer.poll(10, TimeUnit.SECONDS)).getSocket().close();
        client.join(10000);
        assertFalse(client.isAlive());
    }

    @Test
    public void aRefusedConnectionReachesOnException() throws Exception {
        int closed;
        // The port is bound and freed at once, so nothing listens on it when the client connects.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        connect(closed);
        assertTrue(atClient.poll(10, TimeUnit.SECONDS) instanceof java.net.ConnectException);
    }

    @Test
    public void aCorruptStreamIsReportedAsASocketError() throws Exception {
        // A raw socket goes around JMT_Com_Client so the test can write arbitrary bytes.
        try (Socket raw = new Socket(InetAddress.getLoopbackAddress(), startServer())) {
            // Writes only the stream header, which an ObjectInputStream reads when it is created.
            ObjectOutputStream out = new ObjectOutputStream(raw.getOutputStream());
            out.flush();
            assertTrue(atServer.poll(10, TimeUnit.SECONDS) instanceof JMT_Comm_Server.ClientHandler);
            // Eight bytes that are no valid serialized object follow the header; the test expects
            // a socket error rather than a received object.
            raw.getOutputStream().write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
            assertEquals("socket error", atServer.poll(10, TimeUnit.SECONDS));
        }
    }

    /**
     * A GlobalBus subscriber that puts each event's transporter on atClient for the event test.
     */
    @Subscribe
    public void onEvent(Events.ServiceActivityMessage message) {
        atClient.add(message.getData());
    }

    @Test
    public void eventsSendPostsTheTransporterToGlobalBusSubscribers() throws Exception {
        JMT_Transporter news = new JMT_Transporter();
        news.action = "NEW_STOCK";
        // The bus is shared by the whole process, so the finally unregisters this object even if
        // send throws, keeping it out of later tests.
        GlobalBus.getsBus().register(this);
        try {
            Events.send(news);
        } finally {
            GlobalBus.getsBus().unregister(this);
        }
        // == shows that the very transporter posted is the one delivered, not a copy.
        assertTrue(atClient.poll(1, TimeUnit.SECONDS) == news);
    }

    @Test
    public void networkInfoIsThisMachinesFirstNonLoopbackAddressAndItsHardwareAddress() throws Exception {
        JMT_Utilities.JMT_NetworkInfo info = JMT_Utilities.getNetworkInfo();
        assertNotNull(info);
        InetAddress address = InetAddress.getByName(info.ip);
        assertFalse(address.isLoopbackAddress());
        byte[] mac = NetworkInterface.getByInetAddress(address).getHardwareAddress();
        // Each MAC byte takes two hex digits with one separator between bytes, so 6 bytes give 6 *
        // 3 - 1 = 17 characters; an interface without a hardware address must give an empty
        // string.
        assertEquals(mac == null ? 0 : mac.length * 3 - 1, info.mac.length());
    }

    /**
     * A bare service that exists only as the class to start; it is never bound.
     */
    public static class SyncService extends Service {
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void startServiceStartsTheForegroundServiceWithTitleTextAndId() {
        JMT_Utilities.startService(context, SyncService.class, context, "Sync", "Loading items", 7);
        // Robolectric records started services instead of running them, so the intent is read back
        // from the shadow application.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals("Sync", started.getStringExtra("title"));
        assertEquals("Loading items", started.getStringExtra("text"));
        // The default 0 differs from 7, so a missing id_no extra fails.
        assertEquals(7, started.getIntExtra("id_no", 0));
    }

    @Test
    public void externalFilePathIsTheFolderUnderDocuments() {
        String path = JMT_Utilities.getExternalFilePath("logs", "a.txt");
        assertTrue(path, path.endsWith("/Documents/logs/a.txt"));
        // The parent folder under Documents must already exist after the call.
        assertTrue(new File(path).getParentFile().isDirectory());
    }

    /** The text of toast number count, once its background task has posted it. */
    public static String toast(int count) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, idling the main looper each time so toasts
        // posted there are shown. On timeout it still returns the latest text, and the caller's
        // equals then fails.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void infoAndInfo2ShowToasts() throws Exception {
        new Info("saved", new IllegalStateException("disk full"), context);
        // Info puts a space between the exception and the message; Info2 below adds none, so its
        // text carries the leading space itself.
        assertEquals("java.lang.IllegalStateException: disk full saved", toast(1));
        new Info2(context).show(new IllegalStateException("offline"), " retry");
        assertEquals("java.lang.IllegalStateException: offline retry", toast(2));
        Info2 twice = new Info2(context);
        twice.show("first");
        twice.show("second");
        // Both shows of the same Info2 appear, bringing the total to 4; the latest is second, and
        // first is still on record.
        assertEquals("second", toast(4));
        assertTrue(ShadowToast.showedToast("first"));
    }

    @Test
    public void dialogShowsTitleViewAndTwoButtonsThatReachTheAction() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        TextView view = new TextView(activity);
        view.setText("Turn off the VPN");
        new JMT_Dailog("Info", view, "Ok", "Cancel", new JMT_Dailog.Action() {
            public void onPostiveClick() {
                clicked.add("ok");
            }

            public void onNegativeClick() {
                clicked.add("cancel");
            }
        }).show(activity.getSupportFragmentManager(), "");
        // Lets the fragment transaction commit and the dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first argument becomes the dialog's message rather than its title.
        assertEquals("Info", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).getView() == view);

        // The negative button reaches only onNegativeClick, so clicked holds nothing but "cancel".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancel"), clicked);
    }

    @Test
    public void aShownDialogClosesWhenItsActivityIsRecreated() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // A null view is accepted.
        new JMT_Dailog("Info", null, "Ok", "Cancel", new JMT_Dailog.Action() {
            public void onPostiveClick() {
            }

            public void onNegativeClick() {
            }
        }).show(controller.get().getSupportFragmentManager(), "info");
        shadowOf(Looper.getMainLooper()).idle();
        // After the activity is rebuilt, no fragment is found under the tag, so the dialog is not
        // restored.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("info"));
    }
}

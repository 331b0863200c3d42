/*
 * Runs the library end to end and makes no assertions, so a slow or failed step only shortens the
 * printout. It writes a 2500-byte file and starts a server on a free port. A client then connects
 * and trades transporters with the server, and the server streams the file while the client
 * answers each chunk. Last it posts an event through GlobalBus. Two latches order the steps: the
 * event waits for the stream to close, and the test returns only after the server has seen the
 * client leave.
 */
package com.galmevex.mars;

import android.content.Context;

import com.galmevex_electronics.JMT_Transporter;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, as a caller uses it: a socket server and a client exchange transporters
 * both ways, the server streams a file to the client, and an event reaches a GlobalBus
 * subscriber; it prints what arrived. Run it (in Robolectric, for the Context) with
 * mvn -q test -Dtest=MarsExample
 */
@RunWith(RobolectricTestRunner.class)
public class MarsExample {

    /**
     * EventBus delivers on the posting thread by default, so this prints before Events.send
     * returns.
     */
    @Subscribe
    public void onEvent(Events.ServiceActivityMessage message) {
        System.out.println("event: " + message.getData().action + " " + message.getData().info);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "catalogue.txt");
        // 2500 bytes take at least three chunks of at most 1024 bytes each.
        byte[] content = new byte[2500];
        Arrays.fill(content, (byte) 'x');
        Files.write(file.toPath(), content);
        int port;
        // Port 0 makes the OS choose a free port; closing the socket leaves the port for the
        // server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }

        // Counted down by onConnectionLost, so the end of run can wait until the server has seen
        // the client go.
        CountDownLatch left = new CountDownLatch(1);
        JMT_Comm_Server server = new JMT_Comm_Server(port, context);
        server.addListener(new JMT_CommServerListener() {
            public void onClientConnected(JMT_Comm_Server.ClientHandler handler) {
                System.out.println("server: a client connected");
                JMT_Utilities.sendTransporterInfo("WELCOME", "hello client", handler);
                // The stream begins as soon as a client connects, so the client listener must be
                // able to answer chunks before the greeting exchange is over.
                handler.streamFile(file);
            }

            public void onRecieve(JMT_Comm_Server.ClientHandler handler, Object object) {
                JMT_Transporter transporter = (JMT_Transporter) object;
                System.out.println("server received: " + transporter.action + " " + transporter.info + " " + transporter.object);
            }

            public void onServerStarted() {
                System.out.println("server: started");
            }

            public void onSocketException(JMT_Comm_Server.ClientHandler handler, boolean continueLoop) {
                // Ends this handler's read loop on the first socket error; the continueLoop
                // argument is ignored.
                handler.setLoopFlag(false);
            }

            public void onConnectionLost(JMT_Comm_Server.ClientHandler handler) {
                System.out.println("server: the client left");
                left.countDown();
            }
        });
        // start returns before the socket is bound, so the next line polls every 10 ms until
        // getSocket is non-null; only then can the client connect.
        server.start();
        while (server.getSocket() == null) Thread.sleep(10);

        CountDownLatch streamed = new CountDownLatch(1);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        JMT_Com_Client client = new JMT_Com_Client("localhost", port, new JMT_Com_Client_Listener[]{new JMT_Com_Client_Listener() {
            public void onClientConnected(JMT_Com_Client client) {
                System.out.println("client: connected");
            }

            public void onClientRecieved(Object object, JMT_Com_Client client) {
                JMT_Transporter transporter = (JMT_Transporter) object;
                System.out.println("client received: " + transporter.action + " " + (transporter.info != null ? transporter.info : ""));
                // The first chunk arrives as FILE_DATA_READ_START and already carries bytes, so
                // both actions are written to received. Each is acknowledged with
                // FILE_DATA_WRITTEN naming the file.
                if (transporter.action.equals("FILE_DATA_READ_START") || transporter.action.equals("FILE_DATA")) {
                    received.write(transporter.binaryArrayInfo, 0, transporter.binaryArrayInfo.length);
                    JMT_Utilities.sendTransporterInfo("FILE_DATA_WRITTEN", file.getName(), client);
                } else if (transporter.action.equals("FILE_READ_CLOSED")) {
                    // FILE_READ_CLOSED carries no data to keep; it only releases the wait below.
                    streamed.countDown();
                }
            }

            public void onException(JMT_Com_Client client, Exception ex) {
                System.out.println("client: " + ex);
            }
        }}, context);
        // Reading starts only here, so anything the server sends is handled from now on.
        client.startReceiving();
        JMT_Utilities.sendTransporterInfo("GREETING", "hello server", client);
        JMT_Utilities.sendTransporterObject("ORDER", Arrays.asList("Samsung Galaxy A15", 650000), client);

        // The await result is ignored: after 20 s without FILE_READ_CLOSED the run goes on and
        // prints the partial size.
        streamed.await(20, TimeUnit.SECONDS);
        System.out.println("client: the file arrived, " + received.size() + " of its " + content.length + " bytes, in chunks of at most 1024");

        // Registering just around the post suffices because delivery is synchronous; the print has
        // happened before unregister.
        GlobalBus.getsBus().register(this);
        JMT_Transporter news = new JMT_Transporter();
        news.action = "NEW_STOCK";
        news.info = "5 phones";
        Events.send(news);
        GlobalBus.getsBus().unregister(this);

        // The loop flag is cleared before the socket closes, so the client thread can stop. The
        // server then reports the lost connection and releases left, which bounds the wait at 10
        // s.
        client.setLoopFlag(false);
        client.getSocket().close();
        left.await(10, TimeUnit.SECONDS);
    }
}

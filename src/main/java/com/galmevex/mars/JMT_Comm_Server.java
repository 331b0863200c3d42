/*
 * Runs a TCP server on its own thread that accepts clients and gives each one a ClientHandler,
 * which reads serialized objects on its own thread and writes queued objects from a second sender
 * thread. Every received object goes to each registered JMT_CommServerListener, and listeners also
 * hear of server start, new clients, lost connections and socket errors. A handler can stream a
 * file to its client in 1024-byte JMT_Transporter chunks, sending the next chunk only after the
 * client answers with a FILE_DATA_WRITTEN transporter. Listeners added after start() miss
 * onServerStarted, which fires once, right after the port is bound.
 */
package com.galmevex.mars;

import android.content.Context;

import com.galmevex_electronics.JMT_Transporter;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedDeque;

public class JMT_Comm_Server extends  Thread{
    private  ServerSocket serverSocket;
    /**
     * Each accepted client's handler is appended here; the server itself never removes one.
     */
    private ArrayList<ClientHandler> handlers;
    private  ArrayList<JMT_CommServerListener> listeners;
    int serverPort;
    Context context;
    public JMT_Comm_Server(int port,Context context){
       this.context=context;
        this.serverPort=port;
        handlers=new ArrayList<>();
        listeners=new ArrayList<>();
    }

    /**
     * A bind failure is handed to Info and ends the thread without notifying listeners; otherwise
     * it loops forever, taking one client per accept() and pausing 100 ms between accepts.
     */
    public void run() {

        try {

            serverSocket = new ServerSocket(serverPort);

        } catch (Exception ex) {

            new Info("",ex,context);
            return;
        }
        for (JMT_CommServerListener listener:listeners) {
            listener.onServerStarted();
        }
        while (true) {
            try {

                Socket s = serverSocket.accept();

                // The handler's constructor opens its object streams, so both its reader thread
                // (start) and sender thread (send) are already running when listeners get
                // onClientConnected; anything a listener queues there is sent at once.
                ClientHandler handler = new ClientHandler(s);
                handlers.add(handler);
                handler.start();
                handler.send();

                for (JMT_CommServerListener listener:listeners) {
                    listener.onClientConnected(handler);
                }

                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                }
            } catch (Exception ex) {
                new Info("",ex,context);
            }

        }

    }



    /**
     * Returns the live list, not a copy, so callers see clients as the accept loop adds them.
     */
    public ArrayList<ClientHandler> getClients(){
        return handlers;
    }

    public  void addListener(JMT_CommServerListener listener){
        listeners.add(listener);
          }

    public  void removeListener(JMT_CommServerListener listener){
        listeners.remove(listener);
    }

    /**
     * Closes the listening socket when this object is garbage-collected; until then the port stays
     * bound.
     */
    protected void finalize()  {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ex) {
            new Info("",ex,context);
        }
    }


    public ServerSocket getSocket(){
        return serverSocket;
    }

   /**
    * Reader thread for one client socket; send() starts a second, writer thread, and the two share
    * the transfers queue, LoopFlag and the open file stream.
    */
   public class ClientHandler extends Thread {

    private InputStream is;
    private OutputStream os;
    private BufferedReader br;
    private  ObjectInputStream oi;
    private  ObjectOutputStream ou;
    private ClientHandler ch;
    private Socket sk;
    /**
     * Checked by both the reader and the writer loop, so clearing it through setLoopFlag or on end
     * of stream stops both at their next check.
     */
    volatile boolean LoopFlag=true;
    FileInputStream fis;
    byte []fileBuffer;
    ClientHandler handler;
    String name;
    /**
     * addToTransfers pushes at the front and the writer polls from the back, so objects leave in
     * the order they were added.
     */
    private ConcurrentLinkedDeque<Object> transfers;

    public ClientHandler(Socket sk) {
        this.sk=sk;
        transfers=new ConcurrentLinkedDeque<>();
        try
        {

            is=sk.getInputStream();
            os=sk.getOutputStream();
            oi= new JMT_ObjectInputStream(is);
            ou=new ObjectOutputStream(os);
            handler=this;

        }
        catch(Exception e)
        {
           new Info("",e,context);
           // With the streams not set up, clearing the flag makes run() and the writer thread skip
           // their loops.
           LoopFlag=false;
        }
    }

    public void setLoopFlag(boolean setting){
        LoopFlag=setting;
    }
    /**
     * Each received object is offered to every listener first; then a FILE_DATA_WRITTEN
     * transporter advances the file being streamed. Only EOFException or a cleared LoopFlag ends
     * the loop; other exceptions are reported through onSocketException and reading continues.
     */
    public void run() {
        while (LoopFlag) {
            try {
                Object ob= oi.readObject();
                if(ob!=null) {
                    for (JMT_CommServerListener listener:listeners) {
                        listener.onRecieve(this, ob);
                    }
                    if(ob instanceof JMT_Transporter) {
                        if (((JMT_Transporter) ob).action.equals("FILE_DATA_WRITTEN")){
                            fileBuffer=new byte[1024];
                            // Example: a 2500-byte file goes out as FILE_DATA_READ_START with 1024
                            // bytes, then one FILE_DATA of 1024 and one of 452 bytes as
                            // acknowledgements arrive; the next acknowledgement reads -1 and sends
                            // FILE_READ_CLOSED.
                            int read=fis.read(fileBuffer);
                            if( read!=-1){
                                JMT_Transporter tran=new JMT_Transporter();
                                tran.action="FILE_DATA";
                                // copyOf trims the chunk to the bytes actually read and gives each
                                // queued chunk its own array, independent of fileBuffer.
                                tran.binaryArrayInfo=Arrays.copyOf(fileBuffer,read);
                                addToTransfers(tran);
                            }
                            else{
                                JMT_Transporter tran=new JMT_Transporter();
                                tran.action="FILE_READ_CLOSED";
                                tran.binaryArrayInfo=fileBuffer;
                                addToTransfers(tran);
                                fis.close();
                                // Nulling fis marks that no file is open, so streamFile has
                                // nothing to close.
                                fis=null;
                            }
                        }
                    }
                }

            } catch (EOFException e) {
                // End of stream means the client closed its side; the socket is closed before
                // listeners get onConnectionLost.
                LoopFlag=false;
                try {
                    sk.close();
                } catch (IOException ex) {
                }
                for (JMT_CommServerListener listener:listeners) {
                    listener.onConnectionLost(this);
                }
            } catch (Exception ex) {
                System.out.println("excetion");
                  for (JMT_CommServerListener listener:listeners) {

                      listener.onSocketException(handler,LoopFlag);

                }
            }

            try {
                sleep(50);
            } catch (InterruptedException ex) {
            }
        }

    }


    public Socket getSocket(){
        return sk;
    }

    /**
     * Starts the writer thread: every 50 ms it writes and flushes at most one queued object, so
     * output is paced at one object per pause. Write failures go to onSocketException and the loop
     * keeps running while LoopFlag holds.
     */
    private void send() {


        new Thread() {
            public void run() {
                while (LoopFlag) {

                    try {
                        sleep(50);
                        if(transfers.size()>0) {

                            Object data = transfers.pollLast();

                            if(data!=null){
                                ou.writeObject(data);
                                ou.flush();
                            }
                            // When more than 10000 objects are still waiting after a write, the
                            // whole queue is discarded.
                            if(transfers.size()>10000){
                                transfers.removeAll(transfers);
                            }
                        }

                    } catch (Exception e) {
                        for (JMT_CommServerListener listener:listeners) {

                            listener.onSocketException(handler,LoopFlag);
                        }
                    }

                }
            }
        }.start();


    }

        public void addToTransfers(Object obj){
            transfers.addFirst(obj);
        }
       /**
        * Closes any file already being streamed, opens the new one and queues its first chunk with
        * the file name in info; later chunks go out only as the client acknowledges in run(). An
        * empty file reads -1 at once, so nothing is queued.
        */
       public void streamFile(File fileName){
        try {
            if(fis!=null) fis.close();
            fis=new FileInputStream(fileName);
            fileBuffer=new byte[1024];
            try {
                int read=fis.read(fileBuffer);
                if(read!=-1){

                    JMT_Transporter tran=new JMT_Transporter();
                    tran.action="FILE_DATA_READ_START";
                    tran.binaryArrayInfo=Arrays.copyOf(fileBuffer,read);
                    tran.info=fileName.getName();
                    addToTransfers(tran);
                }
            } catch (IOException e) {
                new Info("",e,context);
            }
        } catch (IOException e) {
            new Info("",e,context);
        }


    }



}


}

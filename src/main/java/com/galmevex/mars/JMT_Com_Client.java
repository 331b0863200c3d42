/*
 * Connects a socket and exchanges Java-serialized objects over it. The constructor connects,
 * builds the object streams, tells the listeners about the connection and starts a sender thread
 * that drains the transfers deque. run, started by startReceiving, reads objects and passes each
 * non-null one to every listener. Both loops stop when loopFlag becomes false, through
 * setLoopFlag, end of stream or an IOException while reading. Failures in the constructor go to
 * the listeners' onException instead of being thrown.
 */
package com.galmevex.mars;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

public class JMT_Com_Client extends Thread
{
    /**
     * Volatile so that a stop requested on one thread is seen by both the reader and sender loops.
     */
    volatile boolean loopFlag = true;
    Context context;
    private Socket socket;
    private InputStream is;
    private OutputStream os;
    private ObjectOutputStream oos;
    private ObjectInputStream ois;
    private ArrayList<JMT_Com_Client_Listener> listerners;
    /**
     * addToTransfers adds at the front and the sender polls from the back, so objects leave in the
     * order they were queued.
     */
    ConcurrentLinkedDeque<Object> transfers;
    /**
     * Self-reference passed to listeners when the reader and sender threads report exceptions.
     */
    private JMT_Com_Client client;

    public JMT_Com_Client(String HOST, int PORT,JMT_Com_Client_Listener[] listeners,Context context)
    {

        try
        {
            this.context = context;

            listerners = new ArrayList<JMT_Com_Client_Listener>();
            if(listeners != null) {
                for (JMT_Com_Client_Listener listener:listeners) { listerners.add(listener); }
            }

            transfers = new ConcurrentLinkedDeque<>();

            socket = new Socket(HOST, PORT);

            is = socket.getInputStream();
            os = socket.getOutputStream();

            // The output stream is built first because an ObjectOutputStream writes its header on
            // creation, while an ObjectInputStream constructor blocks until it reads the peer's
            // header.
            oos = new ObjectOutputStream(os);
            ois = new JMT_ObjectInputStream(is);

            for(JMT_Com_Client_Listener lis : listerners) { lis.onClientConnected(this); }


            // The sender starts here, so queued objects are sent even before startReceiving is
            // called.
            send();

            client = this;

        }
        catch (UnknownHostException e)
        {for(JMT_Com_Client_Listener lis : listerners) { lis.onException(this,e); }}
        catch (ConnectException e)
        {for(JMT_Com_Client_Listener lis : listerners) { lis.onException(this,e); }}
        catch (Exception e)
        {for(JMT_Com_Client_Listener lis : listerners) { lis.onException(this,e); }}

    }

    @Override
    public void run()
    {

        // is stays null when the connection failed, so run returns at once.
        if(is != null)
        {

            while (loopFlag)
            {
                try
                {
                    Object object = ois.readObject();

                    if (object != null) {
                        for(JMT_Com_Client_Listener lis : listerners) { lis.onClientRecieved(object,this); }

                    }

                }
                catch (EOFException e)
                {
                    //the server closed the connection: stop reading and sending
                    loopFlag = false;
                }

                catch (Exception e)
                {
                    for(JMT_Com_Client_Listener lis : listerners) { lis.onException(client,e); }
                    //a broken stream stays broken
                    if(e instanceof IOException) { loopFlag = false; }
                }

            }
        }

    }

    private void send()
    {
         new Thread()
         {
             @Override
             public void run()
             {
                 while (loopFlag)
                 {
                     try
                     {
                         int size = transfers.size();
                         if(size > 0)
                         {

                             Object object = transfers.pollLast();
                             if(object != null)
                             {
                                 oos.writeObject(object);
                                 oos.flush();
                             }


                             // After each send, if more than 9000 objects are still queued, the
                             // whole backlog is dropped. With 9001 waiting, all 9001 are
                             // discarded.
                             if(transfers.size() > 9000 )
                             {
                                 transfers.removeAll(transfers);
                                 System.out.println("removed excess items");

                             }
                         }
                     }
                     catch (Exception e)
                     {
                         // Unlike the reader, the sender keeps looping after an exception,
                         // including a write failure.
                         for(JMT_Com_Client_Listener lis : listerners) { lis.onException(client,e); }
                     }
                 }
             }
         }.start();

    }

    public void addListener(JMT_Com_Client_Listener listener)
    {
        this.listerners.add(listener);
    }

    public void  addToTransfers(Object object)
    {
        this.transfers.addFirst(object);
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Closes the socket, if one was opened, when the object is finalized. A close failure goes to
     * the listeners.
     */
    @Override
    protected void finalize()
    {
        if(socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                for(JMT_Com_Client_Listener lis : listerners) { lis.onException(this,e); }
            }
        }
    }

    public void setLoopFlag(boolean loopFlag) {
        this.loopFlag = loopFlag;
    }

    /**
     * Starts run on this thread. Thread.start throws IllegalThreadStateException if called a
     * second time.
     */
    public void startReceiving()
    {
        this.start();
    }
}

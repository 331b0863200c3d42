/*
 * Receives events from JMT_Comm_Server, each one except server start tied to the ClientHandler of
 * a single connected client.
 */
package com.galmevex.mars;

public interface JMT_CommServerListener
{
    public void onClientConnected(JMT_Comm_Server.ClientHandler handler);
    public void onRecieve(JMT_Comm_Server.ClientHandler handler,Object object);
    public void onServerStarted();
    void onSocketException(JMT_Comm_Server.ClientHandler clientHandler,boolean continueLoop);
    void onConnectionLost(JMT_Comm_Server.ClientHandler clientHandler);
}

/*
 * Receives events from a JMT_Com_Client, each call passing the client that raised it.
 */
package com.galmevex.mars;

public interface JMT_Com_Client_Listener
{
    public void onClientConnected(JMT_Com_Client client);
    public void onClientRecieved(Object object, JMT_Com_Client client);
    void onException(JMT_Com_Client client,Exception ex);
}

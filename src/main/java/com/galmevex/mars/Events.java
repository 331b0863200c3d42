/*
 * Wraps a JMT_Transporter in a ServiceActivityMessage and posts it on the shared bus from
 * GlobalBus.getsBus. Receivers get the transporter back through getData.
 */
package com.galmevex.mars;

import com.galmevex_electronics.JMT_Transporter;

public class Events {


    public static void send(JMT_Transporter transporter) {
        ServiceActivityMessage serviceActivityMessage = new ServiceActivityMessage(transporter);
        GlobalBus.getsBus().post(serviceActivityMessage);
    }

    public static class ServiceActivityMessage {

        private JMT_Transporter data;

        public ServiceActivityMessage(JMT_Transporter data) {
            this.data = data;
        }

        public JMT_Transporter getData() {
            return data;
        }
    }


}

/*
 * Exposes the process-wide default EventBus so every caller posts to and registers on one bus.
 */
package com.galmevex.mars;

import org.greenrobot.eventbus.EventBus;

public class GlobalBus {
    private static final EventBus sBus = EventBus.getDefault();

    public static EventBus getsBus() {
        return sBus;
    }
}

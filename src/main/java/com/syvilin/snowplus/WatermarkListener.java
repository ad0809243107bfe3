/*
 * Registered as an event listener at enable; it declares no event handlers.
 */
package com.syvilin.snowplus;

import org.bukkit.event.Listener;

public class WatermarkListener implements Listener {
    public WatermarkListener(SnowPlusPlugin plugin) {
    }
}

/*
 * Opens a new guidebook screen on the client, replacing whatever screen is currently shown.
 */
package com.jz.jeremistensura.client;

import net.minecraft.client.Minecraft;

public final class GuidebookClient {
    private GuidebookClient() {}

    public static void open() {
        Minecraft.getInstance().setScreen(new GuidebookScreen());
    }
}

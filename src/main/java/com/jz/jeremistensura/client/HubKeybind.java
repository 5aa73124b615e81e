/*
 * Defines two client key mappings, one bound to J by default and one left unbound (-1), and turns
 * their presses into player-hub and admin-hub requests sent through HubNetwork; register must
 * receive the key-mapping registration event for either key to work.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.HubNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

public final class HubKeybind {
    private HubKeybind() {}
    private static final KeyMapping OPEN = new KeyMapping("key.jeremis_tensura.player_hub", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.jeremis_tensura");
    private static final KeyMapping OPEN_ADMIN = new KeyMapping("key.jeremis_tensura.admin_hub", InputConstants.Type.KEYSYM, -1, "key.categories.jeremis_tensura");
    public static void register(RegisterKeyMappingsEvent event) { event.register(OPEN); event.register(OPEN_ADMIN); }
    /**
     * Every queued click is drained each tick, and a request is sent only while connected with no
     * screen open, so presses made in menus are dropped rather than replayed later.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) { Minecraft minecraft = Minecraft.getInstance(); while (OPEN.consumeClick()) { if (minecraft.getConnection() != null && minecraft.screen == null) HubNetwork.requestPlayerHub(); } while (OPEN_ADMIN.consumeClick()) { if (minecraft.getConnection() != null && minecraft.screen == null) HubNetwork.requestAdminHub(); } }
}

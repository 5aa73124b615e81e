// Stand-in for Minecraft's Minecraft (not served): the single-player client. Its player IS the local ServerPlayer;
// screens are drawn once when they open, through a GuiGraphics that shows the text drawn to that player.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable public Player player;
    @Nullable public Level level;
    @Nullable public Screen screen;
    @Nullable public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Options options = new Options();
    private final Window window = new Window(1L, 1920, 1080, 3);
    @Nullable private ClientPacketListener connection;
    @Nullable private UUID localId;

    private Minecraft() {}

    public static Minecraft getInstance() { return INSTANCE; }

    @Nullable public ClientPacketListener getConnection() { return connection; }

    public Window getWindow() { return window; }

    /**
     * Unlike Minecraft, the screen being replaced gets no removed() call before the new one is
     * set.
     */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen == null) return;
        screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        drawScreen();
    }

    /** Stand-in internal: draws the open screen once. */
    public void drawScreen() {
        GuiGraphics graphics = new GuiGraphics(this);
        graphics.show("[screen] " + screen.getTitle().getString());
        screen.render(graphics, -1, -1, 0.0F);
    }

    /** Stand-in internal: the local player joins; packets sent to it (by UUID, so also after a respawn) reach this client. */
    public void join(ServerPlayer player) {
        localId = player.getUUID();
        this.player = player;
        level = player.level();
        connection = new ClientPacketListener();
        gameMode = new MultiPlayerGameMode(this, connection);
        ServerGamePacketListenerImpl.CLIENT = (target, packet) -> { if (target.getUUID().equals(localId)) handle(packet); };
    }

    /** Stand-in internal: one client tick; key clicks and held keys last until its end. */
    public void tick() {
        sync();
        walk();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        KeyMapping.releaseAll();
        InputConstants.releaseAll();
    }

    /**
     * The local player's movement input: the movement keys held this tick push it along its look direction by its movement
     * speed (x1.3 sprinting) on the ground, as on the game's ordinary blocks, and 0.02 in the air; it moves on the next tick.
     */
    private void walk() {
        if (!(player instanceof ServerPlayer mover)) return;
        double forward = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0), strafe = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        double length = Math.sqrt(forward * forward + strafe * strafe);
        if (length == 0) return;
        double speed = mover.onGround() ? mover.getAttributeValue(Attributes.MOVEMENT_SPEED) * (mover.isSprinting() ? 1.3 : 1.0) : 0.02;
        double yaw = Math.toRadians(mover.getYRot()), f = forward * speed / length, s = strafe * speed / length;
        mover.setDeltaMovement(mover.getDeltaMovement().add(s * Math.cos(yaw) - f * Math.sin(yaw), 0, f * Math.cos(yaw) + s * Math.sin(yaw)));
    }

    /** Stand-in internal: draws the in-game overlays once. */
    public void renderHud() {
        sync();
        GuiGraphics graphics = new GuiGraphics(this);
        graphics.show("[hud]");
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    private void handle(Object packet) {
        sync();
        if (packet instanceof ClientboundOpenScreenPacket open) MenuScreens.create(open.getType(), this, open.getContainerId(), open.getTitle(), open.getExtra());
    }

    /**
     * Follows the local player to its current ServerPlayer object (respawn makes a new one) and its level, and closes
     * a menu's screen once the server has closed that menu (what the game's close-container packet does).
     */
    private void sync() {
        if (!(player instanceof ServerPlayer current)) return;
        ServerPlayer listed = current.getServer().getPlayerList().getPlayer(localId);
        if (listed != null) player = current = listed;
        level = current.level();
        if (screen instanceof AbstractContainerScreen<?> open && open.getMenu().containerId != current.containerMenu.containerId) screen = null;
    }
}

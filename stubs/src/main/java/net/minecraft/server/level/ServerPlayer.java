// Stand-in for Minecraft's ServerPlayer (not served): a connected player; what it is shown goes to its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private Entity camera;
    private int containerCounter;

    /** Stand-in internal: a player joined to the given server, standing at the level's spawn. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
        this.camera = this;
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public void sendSystemMessage(Component message) { connection.show(message.getString()); }

    public void displayClientMessage(Component message, boolean actionBar) {
        connection.show(actionBar ? "[action bar] " + message.getString() : message.getString());
    }

    /** Sets the game mode and the abilities that come with it. */
    public boolean setGameMode(GameType gameType) {
        // No PlayerChangeGameModeEvent is posted in this stub, unlike NeoForge, where a listener
        // may cancel or change the mode.
        if (!gameMode.changeGameModeForPlayer(gameType)) return false;
        Abilities abilities = getAbilities();
        boolean creative = gameType == GameType.CREATIVE, spectator = gameType == GameType.SPECTATOR;
        abilities.mayfly = creative || spectator;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        if (!spectator) setCamera(this);
        onUpdateAbilities();
        return true;
    }

    /** The sound is played to this player alone; it is shown as titles are. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { connection.show("[sound] " + sound.getLocation()); }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }

    /** Spectates an entity (null or itself: back to its own view); the player's position follows the camera. */
    public void setCamera(Entity entity) {
        camera = entity == null ? this : entity;
        if (camera != this) moveTo(camera.getX(), camera.getY(), camera.getZ());
    }

    /** Opens a menu: the old one closes, the new one gets the next id, and the client is sent the screen with the extra data. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        // No PlayerContainerEvent.Open is posted in this stub, unlike NeoForge.
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extra = new RegistryFriendlyByteBuf();
        extraDataWriter.accept(extra);
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), extra));
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        // No close packet and no PlayerContainerEvent.Close are sent in this stub, unlike
        // Minecraft with NeoForge.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        super.tick();
        if (camera != this) {
            if (camera.isAlive() && camera.level() == level()) moveTo(camera.getX(), camera.getY(), camera.getZ());
            else setCamera(this);
        }
        if (!containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }

    /** Death: the death message goes to chat and, without keepInventory, the inventory drops; respawning is PlayerList's. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (wasDead || !dead) return;
        GameRules rules = level().getGameRules();
        if (rules.getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) server.getPlayerList().broadcastSystemMessage(getCombatTracker().getDeathMessage(), false);
        if (rules.getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        if (NeoForge.EVENT_BUS.post(new LivingDropsEvent(this)).isCanceled()) getInventory().clearContent(); else getInventory().dropAll();
    }
}

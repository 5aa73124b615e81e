// Stand-in for Minecraft's ServerBossEvent (not served): a boss bar shown to the players added to it.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Unlike Minecraft's packets, this shows each added player one text line (name, rounded percent),
 * and again whenever the name or progress changes; removing players sends nothing.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    @Override public void setName(Component name) {
        boolean changed = !name.getString().equals(this.name.getString());
        super.setName(name);
        if (changed) showAll();
    }

    @Override public void setProgress(float progress) {
        boolean changed = progress != this.progress;
        super.setProgress(progress);
        if (changed) showAll();
    }

    public void addPlayer(ServerPlayer player) { if (players.add(player)) show(player); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }
    public void removeAllPlayers() { players.clear(); }

    private void showAll() { for (ServerPlayer player : players) show(player); }
    private void show(ServerPlayer player) { player.connection.show("[boss bar] " + name.getString() + " " + Math.round(progress * 100) + "%"); }
}

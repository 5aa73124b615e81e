// Stand-in for Minecraft's ServerScoreboard (not served): the server's one scoreboard (syncing to clients is not rebuilt).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
    public ServerScoreboard(MinecraftServer server) {}
}

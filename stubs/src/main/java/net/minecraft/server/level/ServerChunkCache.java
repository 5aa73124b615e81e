// Stand-in for Minecraft's ServerChunkCache (not served): every chunk counts as loaded here (no chunk loading is rebuilt), so tickets change nothing.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}
}

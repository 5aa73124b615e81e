/*
 * Keeps a server-wide record, stored with the overworld's saved data, that gives each player UUID
 * a permanent cell index, a seed and an optional camp point. allocate hands out indices in
 * increasing order from nextCell. Each index becomes a center by walking a square spiral outward
 * from the origin and multiplying by the configured spacing, which is floored at 2500. Changes
 * call setDirty so the game writes them out through save, and load rebuilds the maps from that
 * same tag layout.
 */
package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.ReturnerConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable overworld allocator for the deterministic spiral of player cells. */
public final class ReturnerWorldData extends SavedData {
    public record Cell(int index, int centerX, int centerZ, long seed) {
    }

    public record LocatedCell(UUID owner, Cell cell) {
    }

    public record LocatedPoint(UUID owner, int x, int z) {
    }

    private static final String FILE = "jeremis_tensura_returner_cells";
    private static final Factory<ReturnerWorldData> FACTORY =
            new Factory<>(ReturnerWorldData::new, ReturnerWorldData::load);
    /**
     * Insertion-ordered maps keyed by player; cells drives iteration in save and nearestCell, and
     * on equal distances the earlier-inserted entry wins because only a strictly smaller distance
     * replaces it.
     */
    private final Map<UUID, Integer> cells = new LinkedHashMap<>();
    private final Map<UUID, Long> seeds = new LinkedHashMap<>();
    private final Map<UUID, Integer> campXs = new LinkedHashMap<>();
    private final Map<UUID, Integer> campZs = new LinkedHashMap<>();
    /**
     * Next index to hand out; allocate only increments it.
     */
    private int nextCell;

    /**
     * Loads the file on first use or creates an empty instance, then returns the shared instance
     * held by the overworld's data storage.
     */
    public static ReturnerWorldData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /**
     * A second call for the same player returns the stored index. Example: the second new player
     * gets index 1, spiral point (1, 0), and with spacing 2500 the center (2500, 0).
     */
    public Cell allocate(UUID player) {
        Integer existing = this.cells.get(player);
        if (existing == null) {
            existing = this.nextCell++;
            this.cells.put(player, existing);
            this.seeds.put(player, cellSeed(player, existing));
            setDirty();
        }
        int index = existing;
        int[] point = spiral(index);
        int spacing = Math.max(2500, ReturnerConfig.cellSpacing());
        return new Cell(index, point[0] * spacing, point[1] * spacing, seedFor(player, index));
    }

    /**
     * Same center math as allocate but never assigns; returns null for a player without a cell.
     */
    public Cell find(UUID player) {
        Integer stored = this.cells.get(player);
        if (stored == null) {
            return null;
        }
        int[] point = spiral(stored);
        int spacing = Math.max(2500, ReturnerConfig.cellSpacing());
        return new Cell(stored, point[0] * spacing, point[1] * spacing, seedFor(player, stored));
    }

    /**
     * Compares squared distances, which rank the same as true distances without a square root;
     * returns null when no cell exists.
     */
    public LocatedCell nearestCell(double x, double z) {
        LocatedCell nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (UUID id : this.cells.keySet()) {
            Cell cell = find(id);
            if (cell == null) {
                continue;
            }
            double dx = cell.centerX() - x;
            double dz = cell.centerZ() - z;
            double distance = dx * dx + dz * dz;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = new LocatedCell(id, cell);
            }
        }
        return nearest;
    }

    /** Remember the single camp position of the player. */
    public void setCamp(UUID player, int x, int z) {
        if (player == null) {
            return;
        }
        boolean changed = !Integer.valueOf(x).equals(this.campXs.get(player))
                || !Integer.valueOf(z).equals(this.campZs.get(player));
        if (changed) {
            this.campXs.put(player, x);
            this.campZs.put(player, z);
            setDirty();
        }
    }

    /** Nearest known camp of any Returner. */
    public LocatedPoint nearestCamp(double x, double z) {
        LocatedPoint nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Pairs each stored X with its Z and, like nearestCell, ranks by squared distance,
        // returning null when no camp is known.
        for (var entry : this.campXs.entrySet()) {
            Integer campZ = this.campZs.get(entry.getKey());
            if (campZ == null) {
                continue; // an X without a matching Z is incomplete data, never guessed zero
            }
            double dx = entry.getValue() - x;
            double dz = campZ - z;
            double distance = dx * dx + dz * dz;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = new LocatedPoint(entry.getKey(), entry.getValue(), campZ);
            }
        }
        return nearest;
    }

    /**
     * Prefers the stored seed; otherwise it computes one, stores it and marks dirty, so even find
     * can dirty the data.
     */
    private long seedFor(UUID player, int index) {
        Long stored = this.seeds.get(player);
        if (stored != null) {
            return stored;
        }
        long seed = cellSeed(player, index);
        this.seeds.put(player, seed);
        setDirty();
        return seed;
    }

    /**
     * Mixes both UUID halves with the index through xor-shift and multiply rounds into a 64-bit
     * seed; it depends only on its inputs, so the same player and index always give the same
     * value.
     */
    private static long cellSeed(UUID player, int index) {
        long value = player.getMostSignificantBits()
                ^ Long.rotateLeft(player.getLeastSignificantBits(), 23)
                ^ 0x9E3779B97F4A7C15L * (index + 1L);
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }

    /**
     * Maps an index to grid coordinates on a square ring around the origin: layer is the ring
     * number, max the last index on that ring, and offset counts back from it along four legs of
     * length 2*layer. Example: index 1 gives layer 1, max 8, offset 7, the fourth leg, so (1, 0);
     * index 3 gives offset 5, the third leg, so (0, 1); index 8 gives offset 0, so (1, -1).
     */
    private static int[] spiral(int index) {
        // Index 0 and any negative index sit at the origin.
        if (index <= 0) {
            return new int[] {0, 0};
        }
        int layer = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        int leg = layer * 2;
        int max = (2 * layer + 1) * (2 * layer + 1) - 1;
        int offset = max - index;
        if (offset < leg) {
            return new int[] {layer - offset, -layer};
        }
        if (offset < leg * 2) {
            return new int[] {-layer, -layer + (offset - leg)};
        }
        if (offset < leg * 3) {
            return new int[] {-layer + (offset - leg * 2), layer};
        }
        return new int[] {layer, layer - (offset - leg * 3)};
    }

    private static ReturnerWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        ReturnerWorldData data = new ReturnerWorldData();
        // A missing or negative NextCell starts allocation at 0.
        data.nextCell = Math.max(0, tag.getInt("NextCell"));
        var list = tag.getList("Cells", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without a player UUID are dropped.
            if (!entry.hasUUID("Player")) {
                continue;
            }
            UUID player = entry.getUUID("Player");
            int index = entry.getInt("Index");
            data.cells.put(player, index);
            // Entries without Seed get it recomputed from the player and index, matching what
            // allocate stores.
            data.seeds.put(player, entry.contains("Seed") ? entry.getLong("Seed") : cellSeed(player, index));
            // A camp is restored only when both coordinates are present.
            if (entry.contains("CampX") && entry.contains("CampZ")) {
                data.campXs.put(player, entry.getInt("CampX"));
                data.campZs.put(player, entry.getInt("CampZ"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("NextCell", this.nextCell);
        var list = new ListTag();
        for (var entry : this.cells.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Player", entry.getKey());
            value.putInt("Index", entry.getValue());
            value.putLong("Seed", this.seeds.getOrDefault(entry.getKey(), cellSeed(entry.getKey(), entry.getValue())));
            if (this.campXs.containsKey(entry.getKey()) && this.campZs.containsKey(entry.getKey())) {
                value.putInt("CampX", this.campXs.get(entry.getKey()));
                value.putInt("CampZ", this.campZs.get(entry.getKey()));
            }
            list.add(value);
        }
        tag.put("Cells", list);
        return tag;
    }
}

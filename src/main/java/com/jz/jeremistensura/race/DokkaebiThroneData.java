/*
 * Stores at most one player UUID as the holder of the Dokkaebi throne for the whole server, kept
 * in the overworld's saved-data storage. claim takes an empty throne or confirms the current
 * holder, release frees it only for that holder, and force sets any value, including null. Each
 * real change calls setDirty so the game writes the file.
 */
package com.jz.jeremistensura.race;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class DokkaebiThroneData extends SavedData {
    private static final String FILE = "jeremis_tensura_dokkaebi_throne";
    /**
     * A new empty instance is built when no file exists; otherwise load reads the saved tag.
     */
    private static final Factory<DokkaebiThroneData> FACTORY = new Factory<>(DokkaebiThroneData::new, DokkaebiThroneData::load);

    private UUID king;

    public static DokkaebiThroneData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public UUID owner() {
        return king;
    }

    /**
     * Returns true when the throne was empty and is now taken, or when the caller already holds
     * it; another player's claim returns false and changes nothing.
     */
    public boolean claim(UUID player) {
        if (player == null) {
            return false;
        }
        if (king == null) {
            king = player;
            setDirty();
            return true;
        }
        return king.equals(player);
    }

    /**
     * Only the current holder can release; a null caller, an empty throne or a different player
     * leaves the holder unchanged and returns false.
     */
    public boolean release(UUID player) {
        if (player == null || king == null || !king.equals(player)) {
            return false;
        }
        king = null;
        setDirty();
        return true;
    }

    /**
     * Skips setDirty when the value is unchanged; passing null empties the throne.
     */
    public void force(UUID player) {
        if (Objects.equals(king, player)) {
            return;
        }
        king = player;
        setDirty();
    }

    /**
     * A tag without a King entry loads as an empty throne, matching save, which omits the key when
     * nobody holds it.
     */
    private static DokkaebiThroneData load(CompoundTag tag, HolderLookup.Provider registries) {
        DokkaebiThroneData data = new DokkaebiThroneData();
        if (tag.hasUUID("King")) {
            data.king = tag.getUUID("King");
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (king != null) {
            tag.putUUID("King", king);
        }
        return tag;
    }
}

// Stand-in for Minecraft's SavedData (not served): world data kept in a level's DimensionDataStorage, written to its file when changed.
package net.minecraft.world.level.saveddata;

import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    /** Marks the data changed: the next save writes it. */
    public void setDirty() { dirty = true; }

    /** Writes the data to its file as {data: ...} when it changed since the last save. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        // Writes no DataVersion beside the data, unlike Minecraft, which adds the current one.
        root.put("data", save(new CompoundTag(), registries));
        NbtIo.writeCompressed(root, file);
        dirty = false;
    }

    /** NeoForge's form (without a data fixer type); the deserializer reads the saved data. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {}
}

// Stand-in for Minecraft's SavedData (not served): world data kept in a level's DimensionDataStorage for the server's life (nothing is written to disk).
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    /** Marks the data changed for the next save: there is no save here. */
    public void setDirty() {}

    /** NeoForge's form (without a data fixer type); the deserializer reads saved data (none is saved here). */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {}
}

// Stand-in for Minecraft's DimensionDataStorage (not served): a level's SavedData by name, read from <name>.dat in its data folder on first use and written back by save().
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    /** Stand-in internal: made by its level, over the level's data folder. */
    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) set(name, data = factory.constructor().get());
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag saved = NbtIo.readCompressed(dataFolder.resolve(name + ".dat"));
            // Reads with RegistryAccess.BUILTIN, unlike Minecraft, which passes the level's own
            // registries.
            if (saved.contains("data")) set(name, data = factory.deserializer().apply(saved.getCompound("data"), RegistryAccess.BUILTIN));
        }
        return (T) data;
    }

    public void set(String name, SavedData savedData) { cache.put(name, savedData); }

    public void save() { cache.forEach((name, data) -> data.save(dataFolder.resolve(name + ".dat"), RegistryAccess.BUILTIN)); }
}

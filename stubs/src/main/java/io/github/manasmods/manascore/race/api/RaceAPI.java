// Stand-in for ManasCore's RaceAPI (not served): the race registry key and each living entity's race storage.
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final ResourceKey<Registry<ManasRace>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final Map<LivingEntity, RaceStorage> STORAGES = new WeakHashMap<>();
    private static final Registrar<ManasRace> REGISTRAR = new Registrar<>() {
        @Override public ManasRace get(ResourceLocation id) { return BuiltInRegistries.registry(KEY).get(id); }
        @Override public Set<ResourceLocation> getIds() { return BuiltInRegistries.registry(KEY).keySet(); }
    };

    static { RaceStorage.registerListeners(); }

    private RaceAPI() {}

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() { return KEY; }
    public static Registrar<ManasRace> getRaceRegistry() { return REGISTRAR; }

    /** The entity's race storage, made on first use and kept for the entity's life (players carry it over on respawn). */
    public static RaceStorage getRaceFrom(LivingEntity entity) { return STORAGES.computeIfAbsent(entity, RaceStorage::new); }

    /** Stand-in internal: the storage if the entity has one already. */
    public static RaceStorage existing(LivingEntity entity) { return STORAGES.get(entity); }

    /** Stand-in internal (the entity's save): its race, if it has a storage. */
    public static void save(LivingEntity entity, CompoundTag tag) {
        if (STORAGES.containsKey(entity)) tag.put("manascore:race", STORAGES.get(entity).save());
    }

    /** Stand-in internal (the entity's load): the saved race. */
    public static void load(LivingEntity entity, CompoundTag tag) {
        if (tag.contains("manascore:race")) getRaceFrom(entity).load(tag.getCompound("manascore:race"));
    }

    /** Stand-in internal: hands a storage to the entity that replaces its owner (player respawn). */
    public static void transfer(LivingEntity from, LivingEntity to) {
        RaceStorage storage = STORAGES.remove(from);
        if (storage == null) return;
        storage.setOwner(to);
        STORAGES.put(to, storage);
    }
}

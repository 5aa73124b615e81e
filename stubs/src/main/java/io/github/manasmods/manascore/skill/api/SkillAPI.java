// Stand-in for ManasCore's SkillAPI (not served): the skill registry and each living entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final Map<LivingEntity, SkillStorage> STORAGES = new WeakHashMap<>();
    private static final Registrar<ManasSkill> REGISTRAR = new Registrar<>() {
        @Override public ManasSkill get(ResourceLocation id) { return BuiltInRegistries.registry(KEY).get(id); }
        @Override public Set<ResourceLocation> getIds() { return BuiltInRegistries.registry(KEY).keySet(); }
    };

    static { SkillStorage.registerListeners(); }

    private SkillAPI() {}

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return KEY; }
    public static Registrar<ManasSkill> getSkillRegistry() { return REGISTRAR; }

    /** The entity's storage, made on first use and kept for the entity's life (players carry it over on respawn). */
    public static SkillStorage getSkillsFrom(LivingEntity entity) { return STORAGES.computeIfAbsent(entity, SkillStorage::new); }

    /** Stand-in internal: the storage if the entity has one already. */
    public static SkillStorage existing(LivingEntity entity) { return STORAGES.get(entity); }

    /** Stand-in internal (the entity's save): its learned skills, if it has a storage. */
    public static void save(LivingEntity entity, CompoundTag tag) {
        if (STORAGES.containsKey(entity)) tag.put("manascore:skills", STORAGES.get(entity).save());
    }

    /** Stand-in internal (the entity's load): the saved skills. */
    public static void load(LivingEntity entity, CompoundTag tag) {
        if (tag.contains("manascore:skills")) getSkillsFrom(entity).load(tag.getList("manascore:skills", Tag.TAG_COMPOUND));
    }

    /** Stand-in internal: hands a storage to the entity that replaces its owner (player respawn). */
    public static void transfer(LivingEntity from, LivingEntity to) {
        SkillStorage storage = STORAGES.remove(from);
        if (storage == null) return;
        storage.setOwner(to);
        STORAGES.put(to, storage);
    }
}

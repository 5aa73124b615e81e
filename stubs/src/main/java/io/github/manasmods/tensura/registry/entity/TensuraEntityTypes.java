// Stand-in for Tensura's entity types (not served): the clone type, registered as tensura:clone when the class loads.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class TensuraEntityTypes {
    public static final EntityType<CloneEntity> CLONE = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "clone"),
            EntityType.Builder.<CloneEntity>of(CloneEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("clone"));

    private TensuraEntityTypes() {}
}

// Stand-in for Tensura's TensuraDamageTypes (not served): Tensura's damage type keys and sources of them.
package io.github.manasmods.tensura.damage;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraDamageTypes {
    public static final ResourceKey<DamageType> SOUL_SCATTER = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "soul_scatter"));

    private TensuraDamageTypes() {}

    /** A source of the type caused (directly) by the entity. */
    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, @Nullable Entity entity) {
        return new DamageSource(DamageSources.holder(type), entity, entity);
    }
}

// Stand-in for Minecraft's DamageSource (not served): a damage type with the entities that caused it, and the state Tensura gives it (resistance bypass, spiritual).
package net.minecraft.world.damagesource;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource implements TensuraDamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    private boolean spiritual;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    @Nullable public Entity getDirectEntity() { return directEntity; }
    @Nullable public Entity getEntity() { return causingEntity; }
    public String getMsgId() { return type.value().msgId(); }
    public boolean is(ResourceKey<DamageType> key) { return type.value() == DamageSources.holder(key).value(); }
    /** Tensura's resistances are not rebuilt, so nothing is bypassed. */
    @Override public void tensura$setResistanceBypassLevel(float level) {}
    @Override public void tensura$setSpiritual() { this.spiritual = true; }
    /** Stand-in internal: Tensura's spiritual damage also harms spiritual health. */
    public boolean tensura$isSpiritual() { return spiritual; }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}

/*
 * Defines an iron-golem-based entity whose constellation id selects its identity and special
 * attacks. The id is synced to clients and saved to NBT. Every write goes through a setter that
 * falls back to a default id. On the server, manifestations flagged as creative-summoned pick the
 * nearest survival player, walk toward them, and hit them every 16 ticks with a stored damage
 * value. They also hand each tick to `ConstellationBossCombat` for specials.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.util.ConstellationDamageHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;

public final class ConstellationManifestationEntity extends IronGolem {
    /**
     * Synced string carrying the constellation id, so clients see the same identity the server
     * uses.
     */
    private static final EntityDataAccessor<String> CONSTELLATION_ID =
            SynchedEntityData.defineId(ConstellationManifestationEntity.class, EntityDataSerializers.STRING);

    public ConstellationManifestationEntity(EntityType<? extends ConstellationManifestationEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CONSTELLATION_ID, "mass_production_maker");
    }

    public void setConstellationId(String constellationId) {
        // Accepts an id or a name and stores the canonical id. Unknown values and HISTORICAL-grade
        // constellations both become "mass_production_maker", so "foo" is stored as that default.
        String safeId = NpcConstellation.byIdOrName(constellationId)
                .filter(constellation -> constellation.grade() != NpcConstellation.Grade.HISTORICAL)
                .map(NpcConstellation::id)
                .orElse("mass_production_maker");
        this.entityData.set(CONSTELLATION_ID, safeId);
    }

    public String getConstellationId() {
        return this.entityData.get(CONSTELLATION_ID);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Creative-summoned manifestations chase and strike the nearest non-creative player here.
        if (this.level().isClientSide() || !this.getPersistentData().getBoolean("JeremisCreativeConstellation")
                || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Presentation runs before any targeting, so it happens even when no player is nearby.
        ManifestationManager.tickExternalConstellationPresentation(this, this.getConstellationId());
        LivingEntity target = this.getTarget();
        // A new target is sought only when the current one is gone, dead or spectating, within 96
        // blocks.
        if (target == null || !target.isAlive() || target.isSpectator()) {
            target = level.getNearestPlayer(this.getX(), this.getY(), this.getZ(), 96.0D,
                    EntitySelector.NO_CREATIVE_OR_SPECTATOR);
            // A second guard so a creative player is never kept as target.
            if (target instanceof ServerPlayer serverPlayer && serverPlayer.isCreative()) {
                target = null;
            }
            this.setTarget(target);
        }
        if (target == null) {
            return;
        }
        // 20.25 is 4.5 squared, so the entity walks toward targets farther than 4.5 blocks.
        if (this.distanceToSqr(target) > 20.25D) {
            this.getNavigation().moveTo(target, 1.25D);
        }
        long now = this.level().getGameTime();
        // Melee every 16 ticks within 5 blocks (25 = 5²). The stored damage is clamped to at least
        // 1, so an absent key, which reads as 0, still deals 1.
        if (this.tickCount % 16 == 0 && this.distanceToSqr(target) <= 25.0D) {
            float damage = (float) Math.max(1.0D,
                    this.getPersistentData().getDouble("JeremisCreativeConstellationDamage"));
            ConstellationDamageHelper.deal(this, target, damage, true);
        }
        if (target instanceof ServerPlayer player) {
            NpcConstellation.byIdOrName(this.getConstellationId()).ifPresent(c -> {
                // This value is five-folded by the plotter strike, giving at least 2500 for MYTH
                // grade and 1000 otherwise.
                float ordinary = c.grade() == NpcConstellation.Grade.MYTH ? 500.0F : 200.0F;
                ConstellationBossCombat.tick(this, player, now, ordinary);
            });
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compoundTag) {
        super.addAdditionalSaveData(compoundTag);
        compoundTag.putString("JeremisConstellationSkin", this.getConstellationId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compoundTag) {
        super.readAdditionalSaveData(compoundTag);
        if (compoundTag.contains("JeremisConstellationSkin")) {
            // Reloading through the setter re-applies the fallback; a tag without the key keeps
            // the synced default.
            this.setConstellationId(compoundTag.getString("JeremisConstellationSkin"));
        }
    }
}

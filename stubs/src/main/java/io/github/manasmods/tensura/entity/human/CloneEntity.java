// Stand-in for Tensura's CloneEntity (not served): an owned copy of a person (skin profile, equipment); may be static, an illusion, or live a limited time.
package io.github.manasmods.tensura.entity.human;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

public class CloneEntity extends PathfinderMob implements OwnableEntity {
    @Nullable private UUID ownerUUID;
    @Nullable private ResolvableProfile profile;
    private boolean illusion;
    private int life = -1;

    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) { super(type, level); }

    public void tame(Player player) { setOwnerUUID(player.getUUID()); }
    public void setOwnerUUID(@Nullable UUID ownerUUID) { this.ownerUUID = ownerUUID; }
    @Override @Nullable public UUID getOwnerUUID() { return ownerUUID; }

    /** The person the clone copies: it bears their name (their skin is not drawn here). */
    public void setProfile(@Nullable ResolvableProfile profile) { this.profile = profile; }
    @Override public Component getName() { return profile == null || hasCustomName() ? super.getName() : Component.literal(profile.gameProfile().getName()); }
    /** A static clone stands still (the stand-in runs no AI anyway). */
    public void setStatic(boolean isStatic) {}
    /** An illusion deals no damage. */
    public void setIllusion(boolean illusion) { this.illusion = illusion; }
    /** Whether the clone keeps its chunk loaded (the stand-in loads no chunks). */
    public void setChunkLoader(boolean chunkLoader) {}
    /** Ticks left to live; -1 = no limit. */
    public void setLife(int life) { this.life = life; }

    public void copyEquipments(LivingEntity source) {
        for (EquipmentSlot slot : EquipmentSlot.values()) setItemSlot(slot, source.getItemBySlot(slot).copy());
    }

    public boolean doHurtTarget(Entity target, float baseDamage) {
        return !illusion && target.hurt(damageSources().mobAttack(this), baseDamage);
    }

    @Override
    public void tick() {
        super.tick();
        if (life > 0 && --life == 0 && !level().isClientSide()) discard();
    }
}

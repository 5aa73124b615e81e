/*
 * Builds an ultimate beast-taming skill on BeastTamerSkill, sending each of four press modes to
 * its own handler on the server. Every server tick it runs the parent's nearby and owned-beast
 * routines. Once a second it claims weak unowned beasts within 24 blocks and moves near-dead owned
 * beasts within 64 blocks into the player's "JeremisBeastStorage" NBT list. The Flood mode empties
 * that list, rebuilding each saved beast around the player at one of three gate positions and
 * tagging it with an expiry time. Ownership passes through the "JeremisBeastOwner" UUID in each
 * entity's persistent data, and incoming damage to the holder is scaled down.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class DisasterOfFloodsSkill extends BeastTamerSkill {
    public static final int MODE_POLYMERISATION = 1;
    public static final int MODE_FLOOD_MANAGEMENT = 2;
    public static final int MODE_FLOOD = 3;
    /**
     * Game-time deadline that openFlood writes onto each released beast, 6000 ticks after the
     * gates open.
     */
    private static final String FLOOD_UNTIL = "JeremisFloodUntil";

    public DisasterOfFloodsSkill() { super(Skill.SkillType.ULTIMATE, 3.0, 1024); }

    @Override public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/disaster_of_floods.png");
    }

    @Override public double getDefaultAcquiringMagiculeCost() { return 2_000_000; }
    @Override public int getMaxMastery() { return 2000; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TAMING -> "disaster_of_floods.taming";
            case MODE_POLYMERISATION -> "disaster_of_floods.beast_polymerisation";
            case MODE_FLOOD_MANAGEMENT -> "disaster_of_floods.flood_management";
            case MODE_FLOOD -> "disaster_of_floods.flood";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // The damage message id is lowercased with Locale.ROOT so that the substring checks do not
        // depend on the server locale.
        String kind = source.getMsgId().toLowerCase(Locale.ROOT);
        boolean magical = kind.contains("magic") || kind.contains("indirect") || kind.contains("fireball");
        // A message id such as "indirectMagic" counts as magical, so 10 damage becomes 7.5; any
        // other id halves it to 5.
        amount.set(amount.get() * (magical ? 0.75F : 0.5F));
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Non-player holders and client-side calls do nothing.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        if (mode == MODE_TAMING) tame(instance, player);
        else if (mode == MODE_POLYMERISATION) fuse(instance, player);
        else if (mode == MODE_FLOOD_MANAGEMENT) storage(instance, player);
        else if (mode == MODE_FLOOD) openFlood(instance, player);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        neutralizeNearby(player);
        tickOwnedBeasts(player);
        // The claim scan and the rescue run once every 20 ticks, not every tick.
        if (player.tickCount % 20 == 0) {
            for (LivingEntity beast : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(24),
                    BeastTamerSkill::isBeast)) {
                // A beast is claimed only if it has no owner yet, its max EP is under 1% of the
                // player's (a player with 1,000,000 max EP claims beasts under 10,000), and it is
                // not a boss.
                if (!beast.getPersistentData().hasUUID("JeremisBeastOwner")
                        && EnergyHelper.getMaxEP(beast) < EnergyHelper.getMaxEP(player) * 0.01
                        && !isBoss(beast)) {
                    beast.getPersistentData().putUUID("JeremisBeastOwner", player.getUUID());
                    beast.getPersistentData().putBoolean("JeremisTamedBeast", true);
                    // Clearing the target and setting persistence stop a claimed mob from keeping
                    // its attack and from despawning.
                    if (beast instanceof Mob mob) { mob.setTarget(null); mob.setPersistenceRequired(); }
                }
            }
            rescueCriticalBeasts(player);
        }
    }

    private void rescueCriticalBeasts(ServerPlayer player) {
        // getList yields a new empty list when the key is missing, so the put at the end is needed
        // to store the first entries.
        ListTag stored = player.getPersistentData().getList("JeremisBeastStorage", Tag.TAG_COMPOUND);
        for (LivingEntity beast : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(64), e -> ownedBy(e, player))) {
            // Only beasts at or below 5% health are stored, and only while the list is below
            // storageLimit; a beast with 40 max health qualifies at 2 health or less.
            if (beast.getHealth() > beast.getMaxHealth() * 0.05F || stored.size() >= storageLimit) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Type", EntityType.getKey(beast.getType()).toString());
            CompoundTag entityTag = new CompoundTag();
            beast.saveWithoutId(entityTag);
            // The saved health is replaced with 10% of max health, but at least 1, so a rescued
            // beast with 40 max health comes back with 4.
            entityTag.putFloat("Health", Math.max(1, beast.getMaxHealth() * 0.1F));
            entry.put("Entity", entityTag);
            // Group later chooses which of the three gates the beast appears at in openFlood.
            entry.putInt("Group", beast.getPersistentData().getInt("JeremisFloodGroup"));
            entry.putBoolean("General", beast.getPersistentData().getBoolean("JeremisFloodGeneral"));
            stored.add(entry);
            // The live entity is removed after its state is saved, so from then on it exists only
            // as the stored entry.
            beast.discard();
        }
        player.getPersistentData().put("JeremisBeastStorage", stored);
    }

    private void openFlood(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(MODE_FLOOD)) return;
        ListTag stored = player.getPersistentData().getList("JeremisBeastStorage", Tag.TAG_COMPOUND);
        // An empty store sends a message and sets no cooldown.
        if (stored.isEmpty()) { NewSkillSupport.send(player, "The Flood contains no stored beasts.", ChatFormatting.RED); return; }
        if (!(player.level() instanceof ServerLevel level)) return;
        // The count is captured first because the loop shrinks the list; entries are popped from
        // the end, so the most recently stored beasts come out first.
        int summon = stored.size();
        for (int i = 0; i < summon; i++) {
            CompoundTag entry = stored.getCompound(stored.size() - 1);
            stored.remove(stored.size() - 1);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Type"));
            // An entry with an unparsable Type has already been removed from the list, so it is
            // dropped for good; the same happens when the created entity is not living.
            if (id == null) continue;
            EntityType.byString(id.toString()).ifPresent(type -> {
                Entity created = type.create(level);
                if (!(created instanceof LivingEntity living)) return;
                living.load(entry.getCompound("Entity"));
                // floorMod keeps even negative groups in 0 to 2, giving angles 0, 120 and 240
                // degrees at 6 blocks; group 1 lands about 3 blocks back on x and 5.2 blocks
                // forward on z.
                int group = Math.floorMod(entry.getInt("Group"), 3);
                double angle = group * Math.PI * 2 / 3;
                // moveTo runs after load, so the position saved at rescue time is replaced by the
                // gate position.
                living.moveTo(player.getX() + Math.cos(angle) * 6, player.getY(), player.getZ() + Math.sin(angle) * 6, player.getYRot(), 0);
                living.getPersistentData().putUUID("JeremisBeastOwner", player.getUUID());
                // 6000 ticks at 20 per second is the five minutes named in the message.
                living.getPersistentData().putLong(FLOOD_UNTIL, level.getGameTime() + 6000);
                level.addFreshEntity(living);
            });
        }
        // Writes back the list, which is now empty.
        player.getPersistentData().put("JeremisBeastStorage", stored);
        instance.setCoolDown(600, MODE_FLOOD);
        instance.addMasteryPoint(player);
        NewSkillSupport.send(player, "The three Flood Gates opened for five minutes. " + summon + " beasts entered in waves.", ChatFormatting.DARK_AQUA);
    }
}

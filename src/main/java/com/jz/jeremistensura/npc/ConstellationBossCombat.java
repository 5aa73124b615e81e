/*
 * Runs the special attacks of constellation manifestations against a single player. `prepare`
 * delegates setup to `ManifestationManager` and arms the plotter with its weapon. `tick` is
 * expected every server tick with the current game time. It reads a next-allowed tick from the
 * entity's persistent data and, once that time is reached, dispatches to the witch's random
 * three-way spell or the plotter's teleport strike. It then writes a fresh randomized cooldown
 * back to the same key. Constellations other than these two never use a special here.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.util.ConstellationDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Signature abilities for constellation bosses. The cooldown until the next special is kept
 * in the manifestation's persistent data.
 */
public final class ConstellationBossCombat {
    /**
     * Persistent-data key holding the game tick at which the next special may fire; an absent key
     * reads as 0, so a new manifestation can cast on its first eligible tick.
     */
    private static final String NEXT_SPECIAL = "JeremisConstellationNextSpecial";

    private ConstellationBossCombat() {
    }

    /**
     * Prepares the manifestation for its constellation and equips the plotter with the
     * "Dead End Rainbow".
     */
    public static void prepare(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        ManifestationManager.prepareExternalConstellation(entity, constellation);
        if (constellation == NpcConstellation.SECRETIVE_PLOTTER) {
            equipDeadEndRainbow(entity);
        }
    }

    /**
     * @return {@code true} when a special ability was used this tick.
     */
    public static boolean tick(ConstellationManifestationEntity entity, ServerPlayer target,
                               long now, float ordinaryMythicalDamage) {
        // The constellation is resolved from the synced id on every call; an id that matches
        // nothing yields null and no special.
        NpcConstellation constellation = NpcConstellation.byIdOrName(entity.getConstellationId()).orElse(null);
        if (constellation == null || target == null || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        long next = entity.getPersistentData().getLong(NEXT_SPECIAL);
        // Cooldown gate: nothing is cast, and the stored value is left unchanged, until the game
        // time reaches the stored tick.
        if (now < next) {
            return false;
        }
        if (constellation == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD) {
            castWitchAbility(level, entity, target);
            // 55 to 100 ticks until the next cast.
            entity.getPersistentData().putLong(NEXT_SPECIAL, now + 55L + entity.getRandom().nextInt(46));
            return true;
        }
        if (constellation == NpcConstellation.SECRETIVE_PLOTTER) {
            plotterStrike(level, entity, target, ordinaryMythicalDamage);
            // The plotter recasts far faster than the witch: 24 plus 0 to 16, so 24 to 40 ticks.
            entity.getPersistentData().putLong(NEXT_SPECIAL, now + 24L + entity.getRandom().nextInt(17));
            return true;
        }
        // Constellations without a signature ability report no special and leave the cooldown
        // untouched.
        return false;
    }

    private static void castWitchAbility(ServerLevel level, ConstellationManifestationEntity witch,
                                         ServerPlayer target) {
        // Each of the three spells is equally likely; `nextInt(3)` yields 0, 1 or 2, and 2 falls
        // to the default branch.
        switch (witch.getRandom().nextInt(3)) {
            case 0 -> {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + 1.0,
                        target.getZ(), 90, 1.2, 1.5, 1.2, 0.035);
                level.sendParticles(ParticleTypes.WITCH, witch.getX(), witch.getY() + 1.5, witch.getZ(), 35,
                        0.6, 0.8, 0.6, 0.04);
                // Damage scales with the target's size: at 400 max health, 22% gives 88, which
                // beats the 70 floor; at 20 max health the floor of 70 applies.
                ConstellationDamageHelper.deal(witch, target, Math.max(70.0F, target.getMaxHealth() * 0.22F), true);
                target.igniteForSeconds(8.0F);
                // Wither at amplifier 1 (level II) for 100 ticks, 5 seconds at 20 ticks per
                // second.
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
                level.playSound(null, target.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE,
                        1.5F, 0.55F);
            }
            case 1 -> {
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + 1.0,
                        target.getZ(), 45, 0.45, 0.8, 0.45, 0.02);
                level.playSound(null, target.blockPosition(),
                        ModSounds.HEART_STOPPER_SUCCESS.get(),
                        SoundSource.HOSTILE, 1.0F, 0.82F);
                target.displayClientMessage(Component.literal(
                        "Your heart is caught by an unseen hand."), true);
                // The heaviest witch spell: max(110, 30% of max health), so 600 max health gives
                // 180.
                ConstellationDamageHelper.deal(witch, target, Math.max(110.0F, target.getMaxHealth() * 0.30F), true);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 4));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 2));
            }
            default -> {
                Vec3 direction = target.position().subtract(witch.position()).normalize();
                // `direction` points from the witch to the target, and vanilla knockback pushes
                // opposite to the vector it is given, so negating it drives the target away from
                // the witch.
                target.knockback(2.4, -direction.x, -direction.z);
                // The only witch spell that passes `false` as the last argument to `deal`; the
                // other two pass `true`.
                ConstellationDamageHelper.deal(witch, target, Math.max(85.0F, target.getMaxHealth() * 0.20F), false);
                target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 30, 1));
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, target.getX(), target.getY() + 1.0,
                        target.getZ(), 70, 0.8, 1.1, 0.8, 0.08);
                level.playSound(null, target.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                        SoundSource.HOSTILE, 1.2F, 0.45F);
            }
        }
    }

    private static void plotterStrike(ServerLevel level, ConstellationManifestationEntity plotter,
                                      ServerPlayer target, float ordinaryMythicalDamage) {
        // Re-equips the weapon whenever the main hand doesn't hold it.
        equipDeadEndRainbow(plotter);
        // The look vector is normalized in 3D but only its x and z parts are used. Facing level
        // along +x, look is (1,0,0) and the plotter lands 2.2 blocks behind the target. Looking
        // steeply up or down shrinks the offset, to 1.32 blocks when look is (0.6,0.8,0).
        Vec3 look = target.getLookAngle().normalize();
        double x = target.getX() - look.x * 2.2;
        double z = target.getZ() - look.z * 2.2;
        // The plotter keeps the target's y, so it arrives level with the player's feet.
        plotter.teleportTo(x, target.getY(), z);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 1.0, target.getZ(),
                12, 1.1, 0.8, 1.1, 0.0);
        level.sendParticles(ParticleTypes.PORTAL, plotter.getX(), plotter.getY() + 1.0, plotter.getZ(),
                45, 0.45, 0.8, 0.45, 0.08);
        // At least five times the ordinary hit, with a floor of 65% of the target's max health.
        float fivefold = Math.max(ordinaryMythicalDamage * 5.0F, target.getMaxHealth() * 0.65F);
        ConstellationDamageHelper.deal(plotter, target, fivefold, false);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 3));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 45, 3));
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE,
                1.8F, 0.65F);
    }

    /**
     * Puts Tensura's "Dead End Rainbow" in the main hand unless it is already held. Does nothing
     * when the item isn't registered.
     */
    private static void equipDeadEndRainbow(Mob plotter) {
        // Looks the weapon up by id at each call, so the code works whether or not the "tensura"
        // items are registered.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", "dead_end_rainbow");
        Item item = BuiltInRegistries.ITEM.get(id);
        // A missing id resolves to the registry's default entry, air, so both checks mean the item
        // is absent.
        if (item == null || item == Items.AIR) {
            return;
        }
        ItemStack held = plotter.getItemBySlot(EquipmentSlot.MAINHAND);
        // The stack is replaced only when a different item is held, so a held Dead End Rainbow
        // keeps its existing stack.
        if (!held.is(item)) {
            plotter.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
    }
}

/*
 * Defines an ultimate skill built on DivineBlessingSkill that cycles through four pressed modes
 * and also adds passive effects. On the server, each tick grants strength, haste and speed while a
 * sword is in the main hand. Taking damage may grant a blessing chosen by
 * classifyBlessingFromDamage before the parent's damage handling runs. A press dispatches on the
 * mode: refilling an empty blessing archive from BLESSING_POOL, a full heal with buffs, the
 * parent's divine inspiration, or marking one active blessing in the instance tag for 1,200 game
 * ticks. Active blessings are read from the DivineBlessingsActive list in the instance tag.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public class OdLagunaLordOfDivineProtectionSkill extends DivineBlessingSkill {
    /**
     * Mode indices double as the cooldown keys passed to onCoolDown and setCoolDown, so each mode
     * keeps its own cooldown.
     */
    public static final int MODE_BLESSING_ARCHIVE = 0;
    public static final int MODE_MIRACLE = 1;
    public static final int MODE_DIVINE_INSPIRATION = 2;
    public static final int MODE_DIVINE_PROTECTION = 3;

    public OdLagunaLordOfDivineProtectionSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/od_laguna_lord_of_divine_protection.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1_500_000D;
    }

    @Override
    public int getMaxMastery() {
        return 5000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Steps forward one mode whatever the reverse flag, wrapping so that mode 3 becomes 0.
        return (currentMode + 1) % 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BLESSING_ARCHIVE -> "od_laguna.divine_blessing_archive";
            case MODE_MIRACLE -> "od_laguna.miracle";
            case MODE_DIVINE_INSPIRATION -> "od_laguna.divine_inspiration";
            case MODE_DIVINE_PROTECTION -> "od_laguna.divine_protection";
            // Indices outside 0..3 fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BLESSING_ARCHIVE -> 5000D;
            case MODE_MIRACLE -> 150000D;
            case MODE_DIVINE_INSPIRATION -> 200000D;
            case MODE_DIVINE_PROTECTION -> 100000D;
            // Unknown modes cost nothing.
            default -> 0D;
        };
    }

    /**
     * These overrides tune the parent's blessing logic: ten slots here, and below four skills for
     * inspiration lasting 60 seconds.
     */
    @Override
    protected int maxBlessingSlots() {
        return 10;
    }

    @Override
    protected long blessingDuration() {
        return -1L;
    }

    @Override
    protected int inspirationSkillCount() {
        return 4;
    }

    @Override
    protected int inspirationDurationSeconds() {
        return 60;
    }

    @Override
    public void onTick(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        super.onTick(instance, entity);
        // The parent's tick logic runs on both sides, but the sword buffs are only applied on the
        // server.
        if (entity.level().isClientSide()) {
            return;
        }

        ItemStack held = entity.getMainHandItem();
        // Each buff lasts 40 ticks at amplifier 1 and is reapplied on every server tick the sword
        // stays held, so it runs out about two seconds after the sword leaves the main hand.
        if (held.getItem() instanceof SwordItem) {
            applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 40, 1);
            applyShortEffect(entity, MobEffects.DIG_SPEED, 40, 1);
            applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 40, 1);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Modes other than 0..3 do nothing.
        switch (mode) {
            case MODE_BLESSING_ARCHIVE -> useBlessingArchive(instance, entity);
            case MODE_MIRACLE -> useUltimateMiracle(instance, entity);
            case MODE_DIVINE_INSPIRATION -> useDivineInspiration(instance, entity);
            case MODE_DIVINE_PROTECTION -> useDivineProtection(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity,
                                 net.minecraft.world.damagesource.DamageSource source,
                                 io.github.manasmods.manascore.network.api.util.Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            // On the client this returns true without classifying the damage or consulting the
            // parent.
            return true;
        }

        // A null classification means the source matches no blessing; any grant happens before the
        // parent decides the return value.
        String blessing = classifyBlessingFromDamage(source);
        if (blessing != null) {
            tryGrantBlessing(instance, entity, blessing, true);
        }
        return super.onTakenDamage(instance, entity, source, amount);
    }

    @Override
    protected List<ManasSkill> uniqueSkillPool() {
        // Removes the Divine Blessing skill itself from the inherited pool; Stream.toList returns
        // an unmodifiable list.
        return super.uniqueSkillPool().stream()
                .filter(candidate -> candidate != ModSkills.DIVINE_BLESSING.get())
                .toList();
    }

    private void useBlessingArchive(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        if (instance.onCoolDown(MODE_BLESSING_ARCHIVE)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, "DivineBlessingsActive");
        // Only an empty archive is refilled, granting blessings in BLESSING_POOL order; a
        // non-empty archive is left unchanged and the player only gets a message.
        if (active.isEmpty()) {
            for (String blessing : BLESSING_POOL) {
                if (active.size() >= maxBlessingSlots()) {
                    break;
                }
                tryGrantBlessing(instance, entity, blessing, true);
            }
        } else {
            send(entity, "Divine Blessing Archive keeps your current Blessings active.", ChatFormatting.AQUA);
        }

        // Mastery and the cooldown of 15 apply on both branches.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(15, MODE_BLESSING_ARCHIVE);
    }

    private void useUltimateMiracle(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        if (instance.onCoolDown(MODE_MIRACLE)) {
            return;
        }

        // Effects are cleared before the four 600-tick buffs go on, so negative effects are wiped
        // without removing the new buffs.
        entity.setHealth(entity.getMaxHealth());
        entity.removeAllEffects();
        applyShortEffect(entity, MobEffects.REGENERATION, 600, 2);
        applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 600, 1);
        applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 600, 1);
        applyShortEffect(entity, MobEffects.DAMAGE_RESISTANCE, 600, 1);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(300, MODE_MIRACLE);
        send(entity, "Od Laguna answered with a Miracle.", ChatFormatting.GOLD);
    }

    private void useDivineProtection(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        if (instance.onCoolDown(MODE_DIVINE_PROTECTION)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, "DivineBlessingsActive");
        // This mode never adds mastery; when nothing can be elevated it sets the shorter cooldown
        // of 20 instead of 180.
        if (active.isEmpty()) {
            send(entity, "No Blessing is available to elevate.", ChatFormatting.YELLOW);
            instance.setCoolDown(20, MODE_DIVINE_PROTECTION);
            return;
        }

        // Picks one active blessing uniformly at random; with three active, nextInt(3) returns 0,
        // 1 or 2.
        String chosen = active.get(entity.getRandom().nextInt(active.size()));
        tag.putString("OdLagunaNullification", chosen);
        // The expiry is stored as an absolute game time: at time 5,000 it becomes 6,200, which is
        // 1,200 ticks or one minute at 20 ticks per second.
        tag.putLong("OdLagunaNullificationUntil", entity.level().getGameTime() + 1_200L);
        instance.setCoolDown(180, MODE_DIVINE_PROTECTION);
        send(entity, "Divine Protection elevated " + pretty(chosen) + " into a Nullification.", ChatFormatting.LIGHT_PURPLE);
    }
}

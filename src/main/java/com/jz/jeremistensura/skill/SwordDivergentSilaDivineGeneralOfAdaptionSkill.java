/*
 * Turns repeated hits on one kind of entity into a temporary attack adaptation for an
 * ultimate-tier skill. A static map holds one AttackAdaptation record for each pair of attacker
 * UUID and target entity type id. recordAttackAttempt counts hits and arms a 70-tick sound delay.
 * tickAttackAdaptationStatus turns that delay into an active adaptation and expires idle ones, and
 * onDamageEntity reads the record to scale or replace the damage. Each change is reported on the
 * attacking player's action bar, and a user's records stay until clearRuntimeTracking drops that
 * user's whole map.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class SwordDivergentSilaDivineGeneralOfAdaptionSkill extends AdaptorSkill {
    /**
     * Hit count that arms adaptation; recordAttackAttempt clamps the counter to this value so it
     * never goes past it.
     */
    private static final int HITS_TO_ADAPT = 3;
    /**
     * 600 ticks, or 30 seconds at 20 ticks per second. It is both the idle gap that resets hit
     * counting and the length of an active adaptation measured from its last hit.
     */
    private static final long ATTACK_ADAPT_RESET_TICKS = 20L * 30L;
    /**
     * The outer key is the attacker's UUID and the inner key is the target's entity type id from
     * mobKey, so all zombies, for example, share one record per attacker. Every instance of the
     * skill shares this map; in this code only clearRuntimeTracking removes entries.
     */
    private static final Map<UUID, Map<String, AttackAdaptation>> ATTACK_MEMORY = new HashMap<>();

    public SwordDivergentSilaDivineGeneralOfAdaptionSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/sword_divergent_sila_divine_general_of_adaption.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    @Override
    protected int getMaxActiveAdaptations() {
        return 8;
    }

    /**
     * The mode constants come from the parent class. Only the three named modes get ids under this
     * skill; any other mode keeps the parent's id.
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MANAGEMENT -> "sword_divergent_sila_divine_general_of_adaption.adaptation_management";
            case MODE_DEFENSE -> "sword_divergent_sila_divine_general_of_adaption.defense_mode";
            case MODE_ARCHIVE -> "sword_divergent_sila_divine_general_of_adaption.archive";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeSurvivorAndResistances(entity);
        // removeSurvivorAndResistances runs on both sides; only the chat notice is limited to the
        // server.
        if (!entity.level().isClientSide()) {
            entity.sendSystemMessage(Component.literal("Adaptor evolved into Sword Divergent Sila Divine General of Adaption.").withStyle(ChatFormatting.AQUA));
        }
    }

    // Attack adaptation:
    // 1) Hit mobs/players with any attack 3 times within 30s.
    // 2) Adaptation is triggered after the adaptation sound finishes.
    // 3) If target has NO resistance/dodge/nullity skills: deal 1.5x damage for 30s.
    // 4) If target HAS such skills: damage is applied directly to its health for the 30s window.
    public static void recordAttackAttempt(LivingEntity user, LivingEntity target) {
        // Self-hits, client-side calls and dead targets never touch the memory.
        if (user == null || target == null || user.level().isClientSide() || target == user) return;
        if (!target.isAlive()) return;

        long now = user.level().getGameTime();
        String key = mobKey(target);
        // A fresh record starts with lastHitTick at now, so the reset check below sees a zero gap
        // on the first hit.
        AttackAdaptation memory = memoryFor(user, key, now, target);

        // The record resets only after more than 600 idle ticks and never while the sound delay
        // runs. For example, with the last hit at tick 1000, a hit at 1601 starts counting from
        // zero again but one at 1600 does not. Defensive skills are re-read from the current
        // target on reset.
        if (now - memory.lastHitTick > ATTACK_ADAPT_RESET_TICKS && !memory.pendingSound) {
            memory.hits = 0;
            memory.adapted = false;
            memory.hasDefenses = hasDefensiveSkills(target);
        }
        // Every accepted hit, including ones made while adapted or during the sound delay, pushes
        // the 30-second window forward.
        memory.lastHitTick = now;

        if (memory.adapted) {
            showAttackAdaptStatus(user, key, memory, now);
            return;
        }

        if (memory.pendingSound) {
            showAttackAdaptStatus(user, key, memory, now);
            return;
        }

        // On the third hit, hits goes from 2 to 3, the record switches to pending and the sound
        // plays. adapted stays false until tickAttackAdaptationStatus sees the game time reach
        // pendingUntil, so this hit gets no bonus.
        memory.hits++;
        if (memory.hits >= HITS_TO_ADAPT) {
            memory.hits = HITS_TO_ADAPT;
            memory.hasDefenses = hasDefensiveSkills(target);
            memory.pendingSound = true;
            memory.pendingUntil = now + 70L; // 3.5s
            playAdaptationSound(user);
        }
        showAttackAdaptStatus(user, key, memory, now);
    }

    /**
     * Each call promotes records whose sound delay is over and clears adapted records idle for
     * more than 600 ticks. It then refreshes the action bar from the first still-adapted record
     * found in HashMap iteration order. Records that are only counting hits are not changed here.
     */
    public static void tickAttackAdaptationStatus(LivingEntity user) {
        if (user == null || user.level().isClientSide()) return;
        Map<String, AttackAdaptation> byType = ATTACK_MEMORY.get(user.getUUID());
        if (byType == null || byType.isEmpty()) return;
        long now = user.level().getGameTime();

        boolean shown = false;
        for (Map.Entry<String, AttackAdaptation> entry : byType.entrySet()) {
            AttackAdaptation memory = entry.getValue();

            if (memory.pendingSound && now >= memory.pendingUntil) {
                memory.pendingSound = false;
                memory.adapted = true;
                // The active window starts when adaptation takes effect, not at the third hit.
                memory.lastHitTick = now;
            }

            if (!memory.adapted) continue;

            if (now - memory.lastHitTick > ATTACK_ADAPT_RESET_TICKS) {
                memory.adapted = false;
                memory.hits = 0;
                memory.pendingSound = false;
                continue;
            }

            // The action bar holds one line, so later adapted records are not displayed but are
            // still checked for expiry.
            if (!shown) showAttackAdaptStatus(user, entry.getKey(), memory, now);
            shown = true;
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Every path returns true; the effect comes only through changes to amount and to the
        // target's health.
        if (user.level().isClientSide() || target == null || target == user || !target.isAlive()) return true;

        // Counting runs first and sets lastHitTick to now on every path that gets past the guard
        // above, so the gate below comes down to the adapted flag.
        recordAttackAttempt(user, target);

        float baseDamage = amount.get();
        if (baseDamage <= 0.0F) return true;

        long now = user.level().getGameTime();
        String key = mobKey(target);
        AttackAdaptation memory = memoryFor(user, key, now, target);

        if (now - memory.lastHitTick > ATTACK_ADAPT_RESET_TICKS || !memory.adapted) return true;

        // 30-second adaptation window from current hit.
        memory.lastHitTick = now;
        showAttackAdaptStatus(user, key, memory, now);

        // Targets without defensive skills take a scaled hit; for example, 8 damage becomes 12.
        if (!memory.hasDefenses) {
            amount.set(baseDamage * 1.5F);
            return true;
        }

        // Targets with defensive skills lose health directly, and every hit costs at least 1.
        // invulnerableTime is zeroed so the follow-up hurt call is not dropped by hurt cooldown.
        float damage = Math.max(1.0F, baseDamage);
        target.invulnerableTime = 0;
        DamageSource true_dmg = user.damageSources().magic();

        // In the non-lethal case, health 20 against damage 6 leaves 14, with a floor of 1. The
        // 0.01 magic hurt then runs the normal damage path with almost no damage.
        if (target.getHealth() > damage) {
            target.setHealth(Math.max(1.0F, target.getHealth() - damage));
            target.hurt(true_dmg, 0.01F);
        } else {
            // In the lethal case, such as health 5 against damage 6, health drops to 1 and a
            // maximal magic hit follows. Health is forced to 0 if the target survives it anyway.
            target.setHealth(1.0F);
            target.hurt(true_dmg, Float.MAX_VALUE);
            if (target.isAlive()) target.setHealth(0.0F);
        }
        // The original hit is zeroed because its damage was already applied above.
        amount.set(0.0F);
        return true;
    }

    public static void clearRuntimeTracking(UUID userId) {
        if (userId == null) return;
        ATTACK_MEMORY.remove(userId);
    }

    /**
     * Both map levels are created on demand. The target's defensive skills are sampled when a
     * record is created and are refreshed later only by the reset and trigger steps in
     * recordAttackAttempt.
     */
    private static AttackAdaptation memoryFor(LivingEntity user, String key, long now, LivingEntity target) {
        Map<String, AttackAdaptation> byType = ATTACK_MEMORY.computeIfAbsent(user.getUUID(), id -> new HashMap<>());
        return byType.computeIfAbsent(key, ignored -> {
            AttackAdaptation created = new AttackAdaptation();
            created.lastHitTick = now;
            created.hasDefenses = hasDefensiveSkills(target);
            return created;
        });
    }

    /**
     * Only server players get the action bar line. Remaining time rounds up: 10 ticks since the
     * last hit leaves 590 ticks, or 29.5 s, which is shown as 30s.
     */
    private static void showAttackAdaptStatus(LivingEntity user, String key, AttackAdaptation memory, long now) {
        if (!(user instanceof ServerPlayer player)) return;

        long remainingTicks = Math.max(0L, ATTACK_ADAPT_RESET_TICKS - (now - memory.lastHitTick));
        int seconds = (int) Math.ceil(remainingTicks / 20.0D);

        Component message;
        if (memory.pendingSound) {
            int soundSeconds = (int) Math.ceil(Math.max(0L, memory.pendingUntil - now) / 20.0D);
            message = Component.literal("Adapting to " + prettyMobName(key) + " | Sound: " + soundSeconds + "s")
                .withStyle(ChatFormatting.DARK_AQUA);
        } else if (memory.adapted) {
            if (memory.hasDefenses) {
                message = Component.literal("Adapted to " + prettyMobName(key) + " | Time: " + seconds + "s")
                    .withStyle(ChatFormatting.AQUA);
            } else {
                // The whole text, mob name included, is upper-cased for the damage-bonus state.
                message = Component.literal(("ADAPTED TO " + prettyMobName(key) + " | TIME: " + seconds + "S | 1.5X DAMAGE").toUpperCase(Locale.ROOT))
                    .withStyle(ChatFormatting.GOLD);
            }
        } else {
            int remaining = Math.max(0, HITS_TO_ADAPT - memory.hits);
            message = Component.literal("Attack Adaptation: " + memory.hits + "/" + HITS_TO_ADAPT + " | " + remaining + " hit(s) left | Time: 30s")
                .withStyle(ChatFormatting.DARK_AQUA);
        }

        player.displayClientMessage(message, true);
    }

    /**
     * Matches on the skill id path only and ignores the namespace. Any Throwable from the skill
     * lookup counts as no defenses.
     */
    private static boolean hasDefensiveSkills(LivingEntity target) {
        try {
            SkillStorage skills = SkillAPI.getSkillsFrom(target);
            for (ManasSkillInstance learned : skills.getLearnedSkills()) {
                ResourceLocation id = learned.getSkillId();
                String path = id.getPath().toLowerCase(Locale.ROOT);
                if (path.contains("resistance")
                    || path.contains("nullification")
                    || isDodgeSkill(path)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isDodgeSkill(String path) {
        // Hyphens become underscores so hyphenated ids match the fragments. cook must match the
        // whole path, while the rest can match anywhere in it.
        String p = path.toLowerCase(Locale.ROOT).replace("-", "_");
        return p.contains("seer")
            || p.contains("ultra_instinct")
            || p.contains("martial_master")
            || p.equals("cook")
            || p.contains("commander")
            || p.contains("mathematician")
            || p.contains("observer")
            || p.contains("villain")
            || p.contains("sniper")
            || p.contains("tuner")
            || p.contains("envy")
            || p.contains("instant_move")
            || p.contains("all_seeing_eye")
            || p.contains("heavenly_eye")
            || p.contains("reaper")
            || p.contains("chosen_one");
    }

    /**
     * Falls back to the type's own string when the registry has no id for it.
     */
    private static String mobKey(LivingEntity target) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        return id == null ? target.getType().toString() : id.toString();
    }

    /**
     * For example, minecraft:zombie_villager becomes Zombie Villager. The namespace is dropped
     * only when something follows the colon, and empty words from repeated underscores are
     * skipped.
     */
    private static String prettyMobName(String key) {
        String v = key == null ? "unknown" : key;
        int idx = v.indexOf(':');
        if (idx >= 0 && idx + 1 < v.length()) v = v.substring(idx + 1);
        v = v.replace('_', ' ');
        String[] words = v.split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0)))
                .append(word.length() > 1 ? word.substring(1) : "");
        }
        return out.toString();
    }

    /**
     * Holds the state for one attacker and target type. It counts hits, then waits in pending
     * until pendingUntil, then stays adapted until more than 600 ticks pass without a hit.
     */
    private static final class AttackAdaptation {
        int hits = 0;
        long lastHitTick = 0L;
        boolean adapted = false;
        boolean hasDefenses = false;
        boolean pendingSound = false;
        long pendingUntil = 0L;
    }
}

/*
 * Defines the twist flags a scenario can carry and stores them on the scenario as one
 * comma-separated string. assignHiddenModifiers picks a difficulty-based number of flags once.
 * parse turns the string back into a set, and has, tick and debugString all read through it. tick
 * expects an increasing tick counter while the scenario is ACTIVE, and applies effects for four of
 * the flags at fixed tick intervals.
 */
package com.jz.jeremistensura.scenario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Scenario-only twist flags. */
public enum ScenarioModifier {
    NO_HEALING, FINAL_BLOW_MATTERS, SPONSOR_INTERFERENCE, SEALED_SKILL_PRESSURE,
    TIME_PRESSURE, DEATH_TAX, NPC_BETRAYAL_ALLOWED, RANDOM_HAZARDS;

    public static void assignHiddenModifiers(Scenario s, RandomSource random) {
        // A scenario that already has modifiers is left untouched, so calling this again, or on
        // hand-set flags, never rerolls or extends the list.
        if (s == null || random == null || (s.modifiers != null && !s.modifiers.isBlank())) return;
        int n = countFor(s.difficulty);
        if (n <= 0) { return; }
        List<ScenarioModifier> pool = new ArrayList<>(List.of(values()));
        // Removing a flag that is already gone is a no-op, so a personal exploration scenario
        // safely loses NPC_BETRAYAL_ALLOWED twice.
        if (s.scope == Scenario.Scope.PERSONAL) pool.remove(NPC_BETRAYAL_ALLOWED);
        if (s.type == Scenario.Type.EXPLORATION || s.type == Scenario.Type.COLLECTION) { pool.remove(FINAL_BLOW_MATTERS); pool.remove(NPC_BETRAYAL_ALLOWED); }
        // Seeding a java.util.Random from the given RandomSource makes the shuffle repeatable for
        // the same source state.
        Collections.shuffle(pool, new Random(random.nextLong()));
        List<String> chosen = new ArrayList<>();
        // Takes the first n flags of the shuffled pool. The pool keeps at least six flags and n is
        // at most four, so n is always reached.
        for (ScenarioModifier modifier : pool) { if (chosen.size() < n) chosen.add(modifier.name()); }
        s.modifiers = String.join(",", chosen);
        // TIME_PRESSURE cuts the limit by a fifth, with a floor of 1200 ticks. A limit of 6000
        // becomes 4800, while 1400 gives 1120 and is raised to 1200. Limits of 1200 or less are
        // not touched.
        if (has(s, TIME_PRESSURE) && s.timeLimitTicks > 1200) s.timeLimitTicks = Math.max(1200, Math.round(s.timeLimitTicks * 0.8));
    }

    /**
     * Null maps to zero modifiers; for example, a B scenario gets one flag and a MYTHICAL scenario
     * gets four.
     */
    public static int countFor(Scenario.Difficulty difficulty) {
        if (difficulty == null) return 0;
        return switch (difficulty) {
            case F, E, D -> 0; case C, B -> 1; case A, S -> 2; case HISTORICAL -> 2; case NARRATIVE -> 3; case MYTHICAL -> 4;
        };
    }

    public static boolean has(Scenario s, ScenarioModifier modifier) { return parse(s).contains(modifier); }
    public static Set<ScenarioModifier> parse(Scenario s) {
        if (s == null || s.modifiers == null || s.modifiers.isBlank()) return Set.of();
        EnumSet<ScenarioModifier> out = EnumSet.noneOf(ScenarioModifier.class);
        // Names are trimmed and upper-cased before valueOf, so " no_healing" parses. Unknown names
        // are dropped silently instead of failing the whole parse.
        for (String part : s.modifiers.split(",")) { try { out.add(valueOf(part.trim().toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) { } }
        return out;
    }

    /** Applies the periodic modifier effects to a player in an active scenario. */
    public static void tick(ServerPlayer player, Scenario s, long now) {
        if (player == null || s == null || s.status != Scenario.Status.ACTIVE) return;
        Set<ScenarioModifier> modifiers = parse(s); if (modifiers.isEmpty()) return;
        if (modifiers.contains(NO_HEALING)) {
            player.removeEffect(MobEffects.REGENERATION);
            // Regeneration is stripped on every call. A 60-tick hunger effect is reapplied every
            // 40 ticks, so it overlaps itself and stays on continuously.
            if (now % 40L == 0L) player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 0, true, false, false));
        }
        if (modifiers.contains(SEALED_SKILL_PRESSURE) && now % 200L == 0L) player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 0, true, false, false));
        // Every 160 ticks there is a 35% chance of magic damage equal to 4% of max health, with a
        // minimum of 1. A 20-health player takes 1 and a 100-health player takes 4.
        if (modifiers.contains(RANDOM_HAZARDS) && now % 160L == 0L && player.getRandom().nextFloat() < 0.35F) player.hurt(player.damageSources().magic(), Math.max(1.0F, player.getMaxHealth() * 0.04F));
        // Every 600 ticks a coin flip gives either 120 ticks of strength or 100 ticks of weakness.
        if (modifiers.contains(SPONSOR_INTERFERENCE) && now % 600L == 0L) {
            if (player.getRandom().nextBoolean()) player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 120, 0, true, false, false));
            else player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0, true, false, false));
        }
    }

    /**
     * Prints "none" for an unset or empty list; otherwise prints the EnumSet in declaration order.
     */
    public static String debugString(Scenario s) { Set<ScenarioModifier> value = parse(s); return value.isEmpty() ? "none" : value.toString(); }
}

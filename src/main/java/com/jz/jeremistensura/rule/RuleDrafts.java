/*
 * Keeps each player's in-progress rule choices in a shared concurrent map keyed by the owner's
 * UUID, and turns them into concrete options. A Draft stores positions rather than values. The
 * cycle methods step those positions, and the selected methods map them onto fixed option lists
 * with floorMod, so any int, including a negative one, picks a valid entry. The draft's
 * CreationType decides which condition and punishment lists and which duration apply. begin
 * replaces any earlier draft for the player, get creates a blank one on demand, and clear drops
 * it.
 */
package com.jz.jeremistensura.rule;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class RuleDrafts {
    public enum AmendPart { CONDITION, PUNISHMENT, DURATION, TARGET }
    /**
     * Each preset fixes a condition, a punishment and a value, and selectedPreset picks one by
     * presetIndex wrapped over values().
     */
    public enum Preset {
        KEEP_MOVING("Keep Moving", Rule.Condition.MOVE_FORWARD_DONT_STOP, Rule.Punishment.PERCENT_DAMAGE, 0.15),
        DO_NOT_STRIKE_TWICE("Do Not Strike Twice", Rule.Condition.SKILL_NO_REPEAT, Rule.Punishment.COOLDOWN_OFFENDING, 20.0),
        NO_RETREAT("No Retreat", Rule.Condition.NO_RETREAT_AFTER_DAMAGE, Rule.Punishment.TELEPORT_BACK, 0.1),
        SILENCE_IS_GOLDEN("Silence Is Golden", Rule.Condition.REMAIN_SILENT, Rule.Punishment.SILENCE, 10.0),
        MEND_YOUR_WOUNDS("Mend Your Wounds", Rule.Condition.DAMAGE_REQUIRE_HEAL, Rule.Punishment.WEAKNESS, 0.1);
        public final String display; public final Rule.Condition condition; public final Rule.Punishment punishment; public final double value;
        Preset(String display, Rule.Condition condition, Rule.Punishment punishment, double value) {
            this.display = display; this.condition = condition; this.punishment = punishment; this.value = value;
        }
    }
    /**
     * Each index is a raw position into the list used by the matching selected method, so the same
     * conditionIndex names different conditions once type changes: 4 is SKILL_NO_REPEAT for CUSTOM
     * but REMAIN for ABSOLUTE.
     */
    public static final class Draft {
        public UUID owner, target;
        public Rule.CreationType type = Rule.CreationType.CUSTOM;
        /**
         * valueIndex 2 selects 0.15 from VALUES, and durationIndex 1 selects 1200 from DURATIONS.
         */
        public int conditionIndex, punishmentIndex, scopeIndex, valueIndex = 2, durationIndex = 1, presetIndex, worldIndex, selectedRuleIndex, amendPartIndex;
        public boolean includeOwner = true, firstLaw;
    }
    /**
     * Shared by all players; holds one entry per owner UUID, which only clear removes.
     */
    private static final Map<UUID, Draft> DRAFTS = new ConcurrentHashMap<>();
    /**
     * The first five entries are fractions and the last three are large amounts; one index spans
     * both, so cycling up from 0.25 lands on 20000.0.
     */
    private static final double[] VALUES = {0.05, 0.10, 0.15, 0.20, 0.25, 20_000.0, 50_000.0, 100_000.0};
    /**
     * selectedDuration only reads this for AMEND and WORLD drafts, because it returns fixed
     * lengths for the other types.
     */
    private static final int[] DURATIONS = {600, 1200, 2400, 3600};
    /**
     * Thirteen conditions, used for CUSTOM and PRESET drafts.
     */
    private static final List<Rule.Condition> UNIQUE_CONDITIONS = List.of(
            Rule.Condition.MOVE_FORWARD_DONT_STOP, Rule.Condition.STOP_DONT_MOVE, Rule.Condition.JUMP_REMAIN_AIRBORNE,
            Rule.Condition.ATTACK_CONTINUE, Rule.Condition.SKILL_NO_REPEAT, Rule.Condition.HEAL_NO_DAMAGE,
            Rule.Condition.DAMAGE_NO_HEAL, Rule.Condition.DAMAGE_REQUIRE_HEAL, Rule.Condition.SWITCH_ITEM_KEEP,
            Rule.Condition.CHAT_NO_MOVE, Rule.Condition.ENTER_AREA_DONT_LEAVE, Rule.Condition.LOOK_DONT_LOOK_AWAY,
            Rule.Condition.LOW_HP_NO_RETREAT);
    /**
     * Twelve conditions, used for every other creation type.
     */
    private static final List<Rule.Condition> ULTIMATE_CONDITIONS = List.of(
            Rule.Condition.MOVE_FORWARD_DONT_STOP, Rule.Condition.SKILL_NO_REPEAT, Rule.Condition.ONE_ACTION_ONLY,
            Rule.Condition.EQUIVALENT_HARM, Rule.Condition.REMAIN, Rule.Condition.SPEAK_ONLY_TRUTH,
            Rule.Condition.HEAL_NO_DAMAGE, Rule.Condition.DAMAGE_NO_HEAL, Rule.Condition.DAMAGE_REQUIRE_HEAL,
            Rule.Condition.SWITCH_ITEM_KEEP, Rule.Condition.LOOK_DONT_LOOK_AWAY, Rule.Condition.LOW_HP_NO_RETREAT);
    private static final List<Rule.Punishment> UNIQUE_PUNISHMENTS = List.of(
            Rule.Punishment.FIXED_DAMAGE, Rule.Punishment.PERCENT_DAMAGE, Rule.Punishment.LOSE_MP,
            Rule.Punishment.LOSE_AURA, Rule.Punishment.SLOWNESS, Rule.Punishment.WEAKNESS, Rule.Punishment.SILENCE,
            Rule.Punishment.DISABLE_RANDOM_SKILL, Rule.Punishment.TELEPORT_BACK, Rule.Punishment.COOLDOWN_OFFENDING,
            Rule.Punishment.RESTRAIN);
    private static final List<Rule.Punishment> ULTIMATE_PUNISHMENTS = List.of(
            Rule.Punishment.FIXED_DAMAGE, Rule.Punishment.PERCENT_DAMAGE, Rule.Punishment.LOSE_MP,
            Rule.Punishment.LOSE_AURA, Rule.Punishment.SLOWNESS, Rule.Punishment.WEAKNESS, Rule.Punishment.SILENCE,
            Rule.Punishment.DISABLE_RANDOM_SKILL, Rule.Punishment.TELEPORT_BACK, Rule.Punishment.COOLDOWN_OFFENDING,
            Rule.Punishment.RESTRAIN, Rule.Punishment.CANCEL_ACTION, Rule.Punishment.REFLECT_DAMAGE);
    private static final List<Rule.Condition> WORLD_LAWS = List.of(
            Rule.Condition.NO_HEALING, Rule.Condition.NO_TELEPORTATION, Rule.Condition.NO_FLIGHT,
            Rule.Condition.NO_PROJECTILES, Rule.Condition.SKILL_NO_REPEAT, Rule.Condition.REMAIN,
            Rule.Condition.NO_DAMAGE_TYPE_TWICE, Rule.Condition.REMAIN_IN_MOTION, Rule.Condition.REMAIN_SILENT,
            Rule.Condition.ATTACK_CLOSEST);

    private RuleDrafts() {}
    /**
     * Replaces any existing draft for the owner, so earlier selections are lost; ABSOLUTE and
     * BINDING start at later duration positions, and BINDING starts its scope position at
     * USER_AND_TARGET.
     */
    public static Draft begin(ServerPlayer owner, UUID target, Rule.CreationType type, boolean firstLaw) {
        Draft draft = new Draft(); draft.owner = owner.getUUID(); draft.target = target; draft.type = type; draft.firstLaw = firstLaw;
        if (type == Rule.CreationType.ABSOLUTE) draft.durationIndex = 2;
        if (type == Rule.CreationType.BINDING) { draft.durationIndex = 3; draft.scopeIndex = Rule.Scope.USER_AND_TARGET.ordinal(); }
        DRAFTS.put(owner.getUUID(), draft);
        return draft;
    }
    /**
     * computeIfAbsent returns the stored draft or stores a new one with only owner set, so callers
     * never get null, but a draft made here has CUSTOM type and a null target.
     */
    public static Draft get(ServerPlayer owner) { return DRAFTS.computeIfAbsent(owner.getUUID(), id -> {
        Draft draft = new Draft(); draft.owner = id; return draft;
    }); }
    public static void clear(ServerPlayer owner) { DRAFTS.remove(owner.getUUID()); }
    /**
     * CUSTOM and PRESET use the unique list; ABSOLUTE, BINDING, AMEND and WORLD use the ultimate
     * one, and punishments split the same way.
     */
    public static List<Rule.Condition> conditions(Draft draft) {
        return draft.type == Rule.CreationType.CUSTOM || draft.type == Rule.CreationType.PRESET
                ? UNIQUE_CONDITIONS : ULTIMATE_CONDITIONS;
    }
    public static List<Rule.Punishment> punishments(Draft draft) {
        return draft.type == Rule.CreationType.CUSTOM || draft.type == Rule.CreationType.PRESET
                ? UNIQUE_PUNISHMENTS : ULTIMATE_PUNISHMENTS;
    }
    public static Rule.Condition selectedCondition(Draft draft) {
        // floorMod wraps the index: conditionIndex -1 over the thirteen unique conditions gives
        // 12, which is LOW_HP_NO_RETREAT.
        List<Rule.Condition> values = conditions(draft); return values.get(Math.floorMod(draft.conditionIndex, values.size()));
    }
    public static Rule.Punishment selectedPunishment(Draft draft) {
        List<Rule.Punishment> values = punishments(draft); return values.get(Math.floorMod(draft.punishmentIndex, values.size()));
    }
    public static Rule.Scope selectedScope(Draft draft) {
        // BINDING drafts and first laws always cover user and target, whatever scopeIndex holds.
        if (draft.type == Rule.CreationType.BINDING || draft.firstLaw) return Rule.Scope.USER_AND_TARGET;
        Rule.Scope[] values = Rule.Scope.values(); return values[Math.floorMod(draft.scopeIndex, values.length)];
    }
    public static double selectedValue(Draft draft) { return VALUES[Math.floorMod(draft.valueIndex, VALUES.length)]; }
    /**
     * A BINDING draft gives 4800 even though DURATIONS tops out at 3600, and an AMEND draft with
     * durationIndex 5 wraps to position 1 and gives 1200.
     */
    public static int selectedDuration(Draft draft) {
        if (draft.type == Rule.CreationType.BINDING) return 4800;
        if (draft.type == Rule.CreationType.ABSOLUTE) return 2400;
        if (draft.type == Rule.CreationType.CUSTOM || draft.type == Rule.CreationType.PRESET) return 1200;
        return DURATIONS[Math.floorMod(draft.durationIndex, DURATIONS.length)];
    }
    public static Preset selectedPreset(Draft draft) { Preset[] values = Preset.values(); return values[Math.floorMod(draft.presetIndex, values.length)]; }
    public static Rule.Condition selectedWorldLaw(Draft draft) { return WORLD_LAWS.get(Math.floorMod(draft.worldIndex, WORLD_LAWS.size())); }
    public static AmendPart selectedAmendPart(Draft draft) { AmendPart[] values = AmendPart.values(); return values[Math.floorMod(draft.amendPartIndex, values.length)]; }
    public static void cycleCondition(Draft draft, int dir) { draft.conditionIndex = cycle(draft.conditionIndex, dir, conditions(draft).size()); }
    public static void cyclePunishment(Draft draft, int dir) { draft.punishmentIndex = cycle(draft.punishmentIndex, dir, punishments(draft).size()); }
    public static void cycleScope(Draft draft, int dir) { draft.scopeIndex = cycle(draft.scopeIndex, dir, Rule.Scope.values().length); }
    public static void cycleValue(Draft draft, int dir) { draft.valueIndex = cycle(draft.valueIndex, dir, VALUES.length); }
    public static void cycleDuration(Draft draft, int dir) { draft.durationIndex = cycle(draft.durationIndex, dir, DURATIONS.length); }
    public static void cyclePreset(Draft draft, int dir) { draft.presetIndex = cycle(draft.presetIndex, dir, Preset.values().length); }
    public static void cycleWorld(Draft draft, int dir) { draft.worldIndex = cycle(draft.worldIndex, dir, WORLD_LAWS.size()); }
    public static void cycleAmendPart(Draft draft, int dir) { draft.amendPartIndex = cycle(draft.amendPartIndex, dir, AmendPart.values().length); }
    /**
     * size comes from the caller's rule list, and an empty list resets the index to 0.
     */
    public static void cycleSelectedRule(Draft draft, int dir, int size) { draft.selectedRuleIndex = size <= 0 ? 0 : cycle(draft.selectedRuleIndex, dir, size); }
    public static void toggleIncludeOwner(Draft draft) { draft.includeOwner = !draft.includeOwner; }
    /**
     * Adds dir before wrapping, so index 3, dir 1 and size 4 give 0, and index 0 with dir -1 gives
     * 3; a non-positive size returns 0 so floorMod never divides by zero.
     */
    private static int cycle(int index, int dir, int size) { return size <= 0 ? 0 : Math.floorMod(index + dir, size); }
}

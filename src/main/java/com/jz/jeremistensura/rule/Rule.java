/*
 * Holds one rule as a mutable set of public fields and converts it to and from an NBT compound
 * tag. The nested enums give the fixed choices for how a rule was created, whom it covers, what it
 * forbids and how it punishes, and three of them carry a display string. save writes every field
 * under its own key. load rebuilds a Rule from such a tag and falls back to the same defaults the
 * field initializers use when a key is missing, mistyped or blank. Enum fields are stored by
 * constant name, so renaming or removing a constant makes older saved rules load with the default
 * instead.
 */
package com.jz.jeremistensura.rule;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * Fields are public and set directly by callers; the class itself checks no ranges or combinations
 * between them.
 */
public final class Rule {
    /**
     * Not written by save; RuleDrafts uses it to pick which option lists and durations a draft
     * offers.
     */
    public enum CreationType { CUSTOM, PRESET, ABSOLUTE, BINDING, AMEND, WORLD }
    /**
     * Constant order matters because RuleDrafts cycles scopes by index over values() and seeds
     * scopeIndex with USER_AND_TARGET.ordinal(), so reordering changes which scope an existing
     * draft index selects.
     */
    public enum Scope {
        TARGET_ONLY("Target only"), USER_AND_TARGET("User and target"), AREA("Every entity in the area");
        private final String display;
        Scope(String display) { this.display = display; }
        public String display() { return display; }
    }
    /**
     * RuleDrafts offers these through overlapping subsets (unique, ultimate and world-law lists),
     * and NO_RETREAT_AFTER_DAMAGE is reachable there only through a preset.
     */
    public enum Condition {
        MOVE_FORWARD_DONT_STOP("Move forward, then do not stop"), STOP_DONT_MOVE("Stop moving, then do not move again"),
        JUMP_REMAIN_AIRBORNE("Jump, then remain airborne"), ATTACK_CONTINUE("Attack, then continue attacking"),
        SKILL_NO_REPEAT("Do not use the same Skill twice"), HEAL_NO_DAMAGE("After healing, do not deal damage"),
        DAMAGE_NO_HEAL("After dealing damage, do not heal"), DAMAGE_REQUIRE_HEAL("After taking damage, heal within ten seconds"),
        SWITCH_ITEM_KEEP("After switching items, keep that item selected"), CHAT_NO_MOVE("After speaking, do not move"),
        ENTER_AREA_DONT_LEAVE("Enter the area, then do not leave"), LOOK_DONT_LOOK_AWAY("Look at the rule's creator, then do not look away"),
        LOW_HP_NO_RETREAT("Below the selected HP threshold, do not retreat"), NO_RETREAT_AFTER_DAMAGE("After dealing damage, do not retreat"),
        ONE_ACTION_ONLY("Do not use two abilities of the same category"), EQUIVALENT_HARM("Endure part of the harm you deal"),
        REMAIN("Remain within the marked area"), SPEAK_ONLY_TRUTH("Speak only truth"), NO_HEALING("Do not heal"),
        NO_TELEPORTATION("Do not teleport"), NO_FLIGHT("Do not fly"), NO_PROJECTILES("Do not use projectiles"),
        NO_DAMAGE_TYPE_TWICE("Do not repeat the same attack type"), REMAIN_IN_MOTION("Remain in motion"),
        REMAIN_SILENT("Remain silent"), ATTACK_CLOSEST("Attack only the closest valid target");
        private final String display;
        Condition(String display) { this.display = display; }
        public String display() { return display; }
    }
    /**
     * RuleDrafts offers CANCEL_ACTION and REFLECT_DAMAGE only in its ultimate list; the other
     * eleven appear in both of its punishment lists.
     */
    public enum Punishment {
        FIXED_DAMAGE("Take fixed damage"), PERCENT_DAMAGE("Lose a percentage of maximum HP"), LOSE_MP("Lose MP"),
        LOSE_AURA("Lose Aura"), SLOWNESS("Receive Slowness"), WEAKNESS("Receive Weakness"), SILENCE("Be silenced"),
        DISABLE_RANDOM_SKILL("Have one random Skill disabled"), TELEPORT_BACK("Be returned to the violation location"),
        COOLDOWN_OFFENDING("Place the offending ability on cooldown"), RESTRAIN("Be restrained"),
        CANCEL_ACTION("Cancel the forbidden action"), REFLECT_DAMAGE("Take reflected spiritual damage");
        private final String display;
        Punishment(String display) { this.display = display; }
        public String display() { return display; }
    }

    /**
     * A fresh random UUID per instance; load overwrites it with the stored id and generates a new
     * one only when the stored string is blank.
     */
    public String id = UUID.randomUUID().toString();
    /**
     * Takes id's value because field initializers run in declaration order, so a new rule starts
     * as its own group; save and load both fall back to id when the group is missing.
     */
    public String groupId = id;
    public UUID creator;
    public UUID target;
    public String creatorName = "Unknown";
    public String targetName = "Unknown";
    public Condition condition = Condition.MOVE_FORWARD_DONT_STOP;
    public Punishment punishment = Punishment.PERCENT_DAMAGE;
    public Scope scope = Scope.TARGET_ONLY;
    /**
     * All default to false, which is also what load gets for absent keys.
     */
    public boolean ultimate, binding, areaLaw, firstLaw, informed, triggered, selfPart;
    /**
     * Default to zero; load reads each with a plain getter, so an absent key also yields zero.
     */
    public long createdAt, expiresAt, lastPunishAt, triggerUntil, lastActionAt, lastAttackAt, lastChatAt, lastSkillAt, lastHealAt;
    /**
     * The 600 default is repeated in load for tags lacking an int RequiredTicks key, so keep both
     * in step.
     */
    public int violations, requiredTicks = 600;
    /**
     * value, strength and areaRadius have non-zero defaults that load repeats when the key is
     * absent or not a double; the coordinates default to zero.
     */
    public double value = 0.15, strength = 1.0, areaRadius = 10.0, originX, originY, originZ, lastX, lastY, lastZ, lastDistanceToCreator;
    /**
     * lastHealth starts at -1 and load restores -1 when the key is missing, so fresh and reloaded
     * rules agree; yaw and pitch start at zero.
     */
    public float lastHealth = -1.0F, lastYaw, lastPitch;
    /**
     * Starts at -1, below any inventory slot index, and load keeps that value when no int LastSlot
     * key exists.
     */
    public int lastSelectedSlot = -1;
    /**
     * Empty strings rather than null; save still writes an empty string for any of these that
     * callers set to null, so the tag always holds the key.
     */
    public String lastSkill = "", lastSkillCategory = "", lastDimension = "", offendingSkill = "", wording = "", presetId = "";

    /**
     * Builds a new Vec3 from the three stored doubles on each call, so it reflects later changes
     * to those fields.
     */
    public Vec3 origin() { return new Vec3(originX, originY, originZ); }
    public Vec3 lastPosition() { return new Vec3(lastX, lastY, lastZ); }

    /**
     * Writes one key per field; Creator and Target are skipped when null, which load detects with
     * hasUUID and then leaves those fields null.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // A null group is written as the rule's own id, so reloading never yields a rule without a
        // group.
        tag.putString("Id", id); tag.putString("Group", groupId == null ? id : groupId);
        if (creator != null) tag.putUUID("Creator", creator);
        if (target != null) tag.putUUID("Target", target);
        tag.putString("CreatorName", creatorName); tag.putString("TargetName", targetName);
        tag.putString("Condition", condition.name()); tag.putString("Punishment", punishment.name()); tag.putString("Scope", scope.name());
        tag.putBoolean("Ultimate", ultimate); tag.putBoolean("Binding", binding); tag.putBoolean("AreaLaw", areaLaw);
        tag.putBoolean("FirstLaw", firstLaw); tag.putBoolean("Informed", informed); tag.putBoolean("Triggered", triggered); tag.putBoolean("SelfPart", selfPart);
        tag.putLong("CreatedAt", createdAt); tag.putLong("ExpiresAt", expiresAt); tag.putLong("LastPunishAt", lastPunishAt); tag.putLong("TriggerUntil", triggerUntil);
        tag.putLong("LastActionAt", lastActionAt); tag.putLong("LastAttackAt", lastAttackAt); tag.putLong("LastChatAt", lastChatAt);
        tag.putLong("LastSkillAt", lastSkillAt); tag.putLong("LastHealAt", lastHealAt);
        tag.putInt("Violations", violations); tag.putInt("RequiredTicks", requiredTicks);
        tag.putDouble("Value", value); tag.putDouble("Strength", strength); tag.putDouble("AreaRadius", areaRadius);
        tag.putDouble("OriginX", originX); tag.putDouble("OriginY", originY); tag.putDouble("OriginZ", originZ);
        tag.putDouble("LastX", lastX); tag.putDouble("LastY", lastY); tag.putDouble("LastZ", lastZ);
        tag.putDouble("LastDistance", lastDistanceToCreator);
        tag.putFloat("LastHealth", lastHealth); tag.putFloat("LastYaw", lastYaw); tag.putFloat("LastPitch", lastPitch);
        tag.putInt("LastSlot", lastSelectedSlot); tag.putString("LastSkill", lastSkill == null ? "" : lastSkill);
        tag.putString("LastSkillCategory", lastSkillCategory == null ? "" : lastSkillCategory);
        tag.putString("LastDimension", lastDimension == null ? "" : lastDimension);
        tag.putString("OffendingSkill", offendingSkill == null ? "" : offendingSkill);
        tag.putString("Wording", wording == null ? "" : wording);
        tag.putString("PresetId", presetId == null ? "" : presetId);
        return tag;
    }

    /**
     * Starts from a new Rule and overwrites each field, so defaults come from the explicit checks
     * below rather than from the initializers; plain getters return zero, false or an empty string
     * for absent keys, so a tag without CreatorName gives an empty name, not Unknown.
     */
    public static Rule load(CompoundTag tag) {
        Rule rule = new Rule();
        // A blank Id gets a fresh UUID, and the group check on the next line relies on that id
        // already being set.
        rule.id = tag.getString("Id"); if (rule.id.isBlank()) rule.id = UUID.randomUUID().toString();
        rule.groupId = tag.getString("Group"); if (rule.groupId.isBlank()) rule.groupId = rule.id;
        if (tag.hasUUID("Creator")) rule.creator = tag.getUUID("Creator");
        if (tag.hasUUID("Target")) rule.target = tag.getUUID("Target");
        rule.creatorName = tag.getString("CreatorName"); rule.targetName = tag.getString("TargetName");
        // Unknown or blank names fall back to the initializer defaults: a stored percent_damage is
        // upper-cased and matches PERCENT_DAMAGE, while an unknown name such as BURN also yields
        // PERCENT_DAMAGE.
        rule.condition = enumValue(Condition.class, tag.getString("Condition"), Condition.MOVE_FORWARD_DONT_STOP);
        rule.punishment = enumValue(Punishment.class, tag.getString("Punishment"), Punishment.PERCENT_DAMAGE);
        rule.scope = enumValue(Scope.class, tag.getString("Scope"), Scope.TARGET_ONLY);
        rule.ultimate = tag.getBoolean("Ultimate"); rule.binding = tag.getBoolean("Binding"); rule.areaLaw = tag.getBoolean("AreaLaw");
        rule.firstLaw = tag.getBoolean("FirstLaw"); rule.informed = tag.getBoolean("Informed"); rule.triggered = tag.getBoolean("Triggered");
        rule.selfPart = tag.getBoolean("SelfPart"); rule.createdAt = tag.getLong("CreatedAt"); rule.expiresAt = tag.getLong("ExpiresAt");
        rule.lastPunishAt = tag.getLong("LastPunishAt"); rule.triggerUntil = tag.getLong("TriggerUntil"); rule.lastActionAt = tag.getLong("LastActionAt");
        rule.lastAttackAt = tag.getLong("LastAttackAt"); rule.lastChatAt = tag.getLong("LastChatAt"); rule.lastSkillAt = tag.getLong("LastSkillAt");
        rule.lastHealAt = tag.getLong("LastHealAt"); rule.violations = tag.getInt("Violations");
        // Checking the tag type as well as the key keeps a missing or differently typed entry from
        // being read as 0; a tag without RequiredTicks gives 600.
        rule.requiredTicks = tag.contains("RequiredTicks", Tag.TAG_INT) ? tag.getInt("RequiredTicks") : 600;
        rule.value = tag.contains("Value", Tag.TAG_DOUBLE) ? tag.getDouble("Value") : 0.15;
        rule.strength = tag.contains("Strength", Tag.TAG_DOUBLE) ? tag.getDouble("Strength") : 1.0;
        rule.areaRadius = tag.contains("AreaRadius", Tag.TAG_DOUBLE) ? tag.getDouble("AreaRadius") : 10.0;
        rule.originX = tag.getDouble("OriginX"); rule.originY = tag.getDouble("OriginY"); rule.originZ = tag.getDouble("OriginZ");
        rule.lastX = tag.getDouble("LastX"); rule.lastY = tag.getDouble("LastY"); rule.lastZ = tag.getDouble("LastZ");
        rule.lastDistanceToCreator = tag.getDouble("LastDistance");
        rule.lastHealth = tag.contains("LastHealth", Tag.TAG_FLOAT) ? tag.getFloat("LastHealth") : -1.0F;
        rule.lastYaw = tag.getFloat("LastYaw"); rule.lastPitch = tag.getFloat("LastPitch");
        rule.lastSelectedSlot = tag.contains("LastSlot", Tag.TAG_INT) ? tag.getInt("LastSlot") : -1;
        rule.lastSkill = tag.getString("LastSkill"); rule.lastSkillCategory = tag.getString("LastSkillCategory");
        rule.lastDimension = tag.getString("LastDimension"); rule.offendingSkill = tag.getString("OffendingSkill");
        rule.wording = tag.getString("Wording"); rule.presetId = tag.getString("PresetId");
        return rule;
    }

    /**
     * Upper-cases with Locale.ROOT so the lookup does not depend on the default locale's case
     * rules, and turns the IllegalArgumentException from valueOf into the fallback instead of
     * failing the whole load.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) return fallback;
        try { return Enum.valueOf(type, value.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return fallback; }
    }
}

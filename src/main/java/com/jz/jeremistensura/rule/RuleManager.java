/*
 * Keeps each player's imposed rules (commandments), stores them in that player's persistent data,
 * and enforces them on their targets. Drafts from the editor enter through submitDraft, pass slot
 * limits and an EP authority check, and are appended to the creator's list. tickPlayer handles
 * expiry, the per-tick movement, health and position conditions, and area-wide World Laws. The
 * skill, damage, chat, attack and death entry points catch the event-driven conditions. Each
 * violation goes through punish, which rate-limits and scales the penalty and records progress on
 * the owner's skill. getRules caches the decoded list per player; callers change that list in
 * place and must call saveRules to write it back.
 */
package com.jz.jeremistensura.rule;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.RuleTensuraMenus;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.RulebookSkill;
import com.jz.jeremistensura.skill.TheLawLordOfCommandmentsSkill;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.ChatEvent;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RuleManager {
    /**
     * Key of the list tag in the creator's persistent data that holds each active rule the creator
     * has imposed, one compound per rule. getRules reads it and saveRules rewrites it.
     */
    public static final String RULES_TAG = "JeremisActiveRules";
    /**
     * These tags hold game-time deadlines on the punished entity's own persistent data. The
     * restraint, silence or single-skill disable applies while the stored tick is later than the
     * current one, and tickRestrictions removes each tag once it has passed. The text of
     * RESTRAIN_UNTIL_TAG is also reused to build the key prefix for per-entity World Law state.
     */
    public static final String RESTRAIN_UNTIL_TAG = "JeremisRuleRestrainedUntil";
    public static final String SILENCE_UNTIL_TAG = "JeremisRuleSilencedUntil";
    public static final String DISABLED_UNTIL_TAG = "JeremisRuleDisabledUntil";
    public static final String DISABLED_SKILL_TAG = "JeremisRuleDisabledSkill";
    /**
     * markRuleDamage writes these whenever rule damage is dealt. onLivingDeath then credits the
     * creator with a kill if the entity dies within 40 ticks of that damage.
     */
    public static final String LAST_RULE_SOURCE_TAG = "JeremisLastRuleSource";
    public static final String LAST_RULE_DAMAGE_TIME_TAG = "JeremisLastRuleDamageTime";
    /**
     * Courtroom state lives on the creator: the expiry tick plus the fixed centre captured when a
     * courtroom starts. enforceCourtroom and tickPlayer read them.
     */
    public static final String COURTROOM_UNTIL_TAG = "JeremisCourtroomUntil";
    public static final String COURTROOM_X_TAG = "JeremisCourtroomX";
    public static final String COURTROOM_Y_TAG = "JeremisCourtroomY";
    public static final String COURTROOM_Z_TAG = "JeremisCourtroomZ";
    /**
     * Game time of the creator's last First Law rule. firstLawAvailable treats a stored 0 as never
     * used.
     */
    public static final String FIRST_LAW_LAST_TAG = "JeremisFirstLawLast";

    /**
     * Guards init so the listeners are registered once even if init is called again.
     */
    private static boolean initialized;

    private RuleManager() {
    }


    /**
     * Decoded rule lists per creator. Weak keys let the entry of a player object that is no longer
     * referenced disappear. The synchronized wrapper guards the map itself, not the lists it
     * holds. The cached list is the live copy that every handler mutates. getRules prefers this
     * cache over the persistent data, so changes made directly to that data are not seen until
     * clearRuntimeCache drops the entry.
     */
    private static final Map<net.minecraft.server.level.ServerPlayer, List<Rule>> RULE_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Rule features run while at least one of the two rule skills is enabled in the server config.
     * The tick, event and death entry points check this first and do nothing otherwise.
     */
    private static boolean enabled() {
        return FeatureConfig.skillEnabled(ModSkills.RULEBOOK.get())
                || FeatureConfig.skillEnabled(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
    }

    /**
     * Drops the cached list so the next getRules call decodes it again from the player's
     * persistent data.
     */
    public static void clearRuntimeCache(ServerPlayer player) {
        if (player != null) RULE_CACHE.remove(player);
    }

    /**
     * Hooks skill activation, post-calculation skill damage and received chat into the rule
     * checks.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(RuleManager::onSkillActivation);
        SkillEvents.SKILL_DAMAGE_POST_CALCULATION.register(RuleManager::onDamageCalculated);
        ChatEvent.RECEIVED.register(RuleManager::onChat);
    }

    /**
     * Returns the living entity the owner is aiming at within range, or null if there is none. The
     * aimed commands Guilty, Final Verdict and forced punishment call it with a 20-block range.
     */
    public static LivingEntity target(ServerPlayer owner, double range) {
        return ObjectSelectionHelper.getTargetingEntity(owner, range, false);
    }

    /**
     * Opens the rule editor for a target; with no target, the draft targets the owner. The draft
     * is registered with RuleDrafts before the menu opens, and submitDraft later checks it against
     * the submitting player.
     */
    public static void openEditor(ServerPlayer owner, LivingEntity target, Rule.CreationType type, boolean firstLaw) {
        if (!enabled()) {
            owner.sendSystemMessage(Component.literal("Rulebook Skills are disabled by server config.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        UUID targetId = target == null ? owner.getUUID() : target.getUUID();
        RuleDrafts.begin(owner, targetId, type, firstLaw);
        RuleTensuraMenus.open(owner, targetId, type);
    }

    private static String menuTitle(Rule.CreationType type) {
        return switch (type) {
            case CUSTOM -> "Write Rule";
            case PRESET -> "Simple Commandment";
            case ABSOLUTE -> "Absolute Commandment";
            case BINDING -> "Binding Vow";
            case AMEND -> "Amend the Law";
            case WORLD -> "World Law";
        };
    }

    /**
     * Dispatches a submitted draft by its creation type and returns 1 on success, 0 on any
     * rejection. A null draft, or one whose owner differs from the submitting player, is refused
     * before anything runs.
     */
    public static int submitDraft(ServerPlayer owner, RuleDrafts.Draft draft) {
        if (draft == null || !owner.getUUID().equals(draft.owner)) return 0;

        return switch (draft.type) {
            case PRESET -> applyPreset(owner, draft);
            case AMEND -> amend(owner, draft);
            case WORLD -> createWorldLaw(owner, draft);
            case CUSTOM, ABSOLUTE, BINDING -> createFromDraft(owner, draft);
        };
    }

    /**
     * Builds and stores rules for the custom, absolute and binding types. The target is resolved
     * first, then binding and First Law override scope and duration, and the limit checks run
     * before any rule is added. Cooldown, mastery and progress are applied only if at least one
     * rule was stored.
     */
    private static int createFromDraft(ServerPlayer owner, RuleDrafts.Draft draft) {
        Entity raw = findEntity(owner.getServer(), draft.target);
        if (!(raw instanceof LivingEntity target) || !target.isAlive()) {
            send(owner, "The selected target is no longer available.", ChatFormatting.RED, false);
            return 0;
        }

        // Absolute and binding drafts count as ultimate. They use the Law skill's higher limits of
        // 3 rules per target and 10 in total, as well as its cooldowns and mastery.
        boolean ultimate = draft.type != Rule.CreationType.CUSTOM
                && draft.type != Rule.CreationType.PRESET;
        Rule.Scope scope = RuleDrafts.selectedScope(draft);
        Rule.Condition condition = RuleDrafts.selectedCondition(draft);
        Rule.Punishment punishment = RuleDrafts.selectedPunishment(draft);
        int duration = RuleDrafts.selectedDuration(draft);
        // Example: a fixed-damage custom rule with a selected value of 25,000 becomes 25 damage. A
        // selected value of 0.5 falls back to the 10-point default.
        double value = normalizeValue(punishment, RuleDrafts.selectedValue(draft), ultimate);

        // A binding vow always binds both parties and lasts 4,800 ticks (four minutes), whatever
        // the draft selected.
        if (draft.type == Rule.CreationType.BINDING) {
            scope = Rule.Scope.USER_AND_TARGET;
            duration = 4_800;
        }
        // A First Law is also forced to bind both parties. Its firstLaw flag later lets
        // authorityAllows skip the EP check.
        if (draft.firstLaw) scope = Rule.Scope.USER_AND_TARGET;

        // canCreate checks only the primary target. For an area rule, addRule checks each nearby
        // entity again.
        if (!canCreate(owner, target, ultimate, scope)) return 0;
        if (scope == Rule.Scope.USER_AND_TARGET
                && !canCreateMutualRule(owner, target, ultimate, punishment)) return 0;

        // Every rule made from this draft shares one random group id, so forcePunishment can
        // remove the target and self halves of a mutual rule together.
        String group = UUID.randomUUID().toString();
        int applied = 0;

        // Area scope gives each living entity within 15 blocks of the target its own rule, all
        // anchored at the target's position. The bounding box is inflated by 15 and then filtered
        // by true squared distance (225), so entities in the box corners are excluded.
        if (scope == Rule.Scope.AREA) {
            AABB area = target.getBoundingBox().inflate(15.0);
            List<LivingEntity> nearby = target.level().getEntitiesOfClass(
                    LivingEntity.class,
                    area,
                    entity -> entity.isAlive() && entity.distanceToSqr(target) <= 225.0
            );
            for (LivingEntity nearbyEntity : nearby) {
                Rule rule = newRule(owner, nearbyEntity, condition, punishment, scope,
                        ultimate, duration, value, group);
                rule.originX = target.getX();
                rule.originY = target.getY();
                rule.originZ = target.getZ();
                rule.areaRadius = 15.0;
                rule.binding = draft.type == Rule.CreationType.BINDING;
                rule.firstLaw = draft.firstLaw;
                // A refused entity is skipped. The loop stops once the owner's non-area rule count
                // reaches the total limit, since every later addRule would be refused the same
                // way.
                if (addRule(owner, nearbyEntity, rule)) applied++;
                else if (getRules(owner).stream().filter(existing -> !existing.areaLaw).count()
                        >= (ultimate ? 10 : 5)) break;
            }
        } else {
            Rule targetRule = newRule(owner, target, condition, punishment, scope,
                    ultimate, duration, value, group);
            targetRule.binding = draft.type == Rule.CreationType.BINDING;
            targetRule.firstLaw = draft.firstLaw;
            // Binding rules hit 1.5 times as hard, because punish multiplies by strength.
            if (draft.type == Rule.CreationType.BINDING) targetRule.strength = 1.5;
            if (addRule(owner, target, targetRule)) applied++;

            // For a mutual rule, a second copy targets the creator and is marked selfPart.
            // tickPlayer counts it as a kept self-condition when it expires with no violations. A
            // rule placed on oneself needs no second copy.
            if (scope == Rule.Scope.USER_AND_TARGET && !owner.getUUID().equals(target.getUUID())) {
                Rule selfRule = newRule(owner, owner, condition, punishment, scope,
                        ultimate, duration, value, group);
                selfRule.binding = draft.type == Rule.CreationType.BINDING;
                selfRule.firstLaw = draft.firstLaw;
                selfRule.selfPart = true;
                if (draft.type == Rule.CreationType.BINDING) selfRule.strength = 1.5;
                if (addRule(owner, owner, selfRule)) applied++;
            }
        }

        // Nothing was stored, so no cooldown, mastery or message is applied.
        if (applied <= 0) return 0;
        if (draft.firstLaw) {
            owner.getPersistentData().putLong(FIRST_LAW_LAST_TAG, owner.level().getGameTime());
        }
        // A non-ultimate mutual rule refunds 12,500 MP, capped at the owner's maximum.
        if (!ultimate && scope == Rule.Scope.USER_AND_TARGET) {
            refundMagicules(owner, 12_500.0);
        }
        recordApplied(owner, 1);
        // modeFor maps the type to the skill mode whose cooldown is set, and cooldownFor gives its
        // length in seconds, for example 90 seconds for Absolute.
        setCooldown(owner, ultimate, modeFor(draft.type), cooldownFor(draft.type));
        addMastery(owner, ultimate, 1.0);
        send(owner, "Rule imposed on " + target.getName().getString() + ".", ultimate
                ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD, false);
        return 1;
    }

    /**
     * Simple Commandment applies a fixed preset with its own condition, punishment and value. It
     * targets only the target, is non-ultimate, and lasts 1,200 ticks (one minute). presetId is
     * stored in lowercase so applyPresetSecondaryPunishment can match it as a string.
     */
    private static int applyPreset(ServerPlayer owner, RuleDrafts.Draft draft) {
        Entity raw = findEntity(owner.getServer(), draft.target);
        if (!(raw instanceof LivingEntity target) || !target.isAlive()) return 0;

        RuleDrafts.Preset preset = RuleDrafts.selectedPreset(draft);
        Rule rule = newRule(owner, target, preset.condition, preset.punishment,
                Rule.Scope.TARGET_ONLY, false, 1_200, preset.value, UUID.randomUUID().toString());
        rule.presetId = preset.name().toLowerCase(Locale.ROOT);
        rule.wording = switch (preset) {
            case KEEP_MOVING -> "Once you begin moving, stopping before thirty seconds pass is forbidden.";
            case DO_NOT_STRIKE_TWICE -> "The same attack or ability may not be used twice in succession.";
            case NO_RETREAT -> "After entering combat, moving farther away from the creator is forbidden.";
            case SILENCE_IS_GOLDEN -> "Speech, chanting, and Skill activation are forbidden.";
            case MEND_YOUR_WOUNDS -> "After taking damage, healing before ten seconds pass is mandatory.";
        };

        // canCreate runs after the rule is built but before it is stored. Either refusal returns 0
        // with no cooldown spent.
        if (!canCreate(owner, target, false, Rule.Scope.TARGET_ONLY)
                || !addRule(owner, target, rule)) return 0;
        recordApplied(owner, 1);
        setCooldown(owner, false, RulebookSkill.MODE_SIMPLE_COMMANDMENT, 30);
        addMastery(owner, false, 1.0);
        send(owner, preset.display + " was imposed.", ChatFormatting.GOLD, false);
        return 1;
    }

    /**
     * A World Law is an area rule centred on the owner with a 50-block radius; it lasts 1,200
     * ticks and always uses CANCEL_ACTION. Each owner has one World Law at most, and any earlier
     * one is cleaned up and replaced. Excluding the owner charges 500,000 MP up front; including
     * the owner costs nothing here.
     */
    private static int createWorldLaw(ServerPlayer owner, RuleDrafts.Draft draft) {
        if (!draft.includeOwner && !consumeMagicules(owner, 500_000.0)) {
            send(owner, "Excluding yourself from World Law requires another 500,000 MP.",
                    ChatFormatting.RED, false);
            return 0;
        }

        // The rule's target is the owner. The area flag, not the target, decides who is affected,
        // and scope USER_AND_TARGET means the owner is bound too.
        Rule rule = newRule(owner, owner, RuleDrafts.selectedWorldLaw(draft),
                Rule.Punishment.CANCEL_ACTION,
                draft.includeOwner ? Rule.Scope.USER_AND_TARGET : Rule.Scope.TARGET_ONLY,
                true, 1_200, 0.2, UUID.randomUUID().toString());
        rule.areaLaw = true;
        rule.areaRadius = 50.0;
        rule.originX = owner.getX();
        rule.originY = owner.getY();
        rule.originZ = owner.getZ();
        rule.wording = "World Law: " + rule.condition.display() + ".";
        List<Rule> rules = getRules(owner);
        // The per-entity tracking keys of an old World Law are removed before the rule is dropped.
        // The key prefix derives from the old rule's id and could not be rebuilt afterwards.
        for (Rule existing : rules) {
            if (existing.areaLaw) cleanupWorldLawState(owner, existing);
        }
        // World Laws bypass addRule. They take no slot and are not checked against limits or
        // authority.
        rules.removeIf(existing -> existing.areaLaw);
        rules.add(rule);
        saveRules(owner, rules);
        warn(owner, owner, rule);
        if (owner.getServer() != null) {
            // Announces the law to every player in the same level inside the radius, skipping the
            // owner when the owner is excluded.
            for (ServerPlayer player : owner.getServer().getPlayerList().getPlayers()) {
                if (player.level() == owner.level()
                        && player.distanceToSqr(rule.originX, rule.originY, rule.originZ)
                        <= rule.areaRadius * rule.areaRadius) {
                    if (player.getUUID().equals(owner.getUUID()) && !draft.includeOwner) continue;
                    player.sendSystemMessage(Component.literal("A World Law has been established.")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
                    player.sendSystemMessage(Component.literal(rule.wording)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
        setCooldown(owner, true, TheLawLordOfCommandmentsSkill.MODE_WORLD_LAW, 300);
        addMastery(owner, true, 2.0);
        send(owner, "World Law established: " + rule.condition.display() + ".",
                ChatFormatting.DARK_PURPLE, false);
        return 1;
    }

    /**
     * Amend edits one existing non-area rule in place and changes exactly one part of it, chosen
     * by the draft. The whole list is saved afterwards.
     */
    private static int amend(ServerPlayer owner, RuleDrafts.Draft draft) {
        List<Rule> rules = getRules(owner);
        List<Rule> editable = rules.stream().filter(rule -> !rule.areaLaw).toList();
        if (editable.isEmpty()) {
            send(owner, "You have no active rule to amend.", ChatFormatting.RED, false);
            return 0;
        }
        // floorMod lets the menu index wrap in both directions. With three editable rules, an
        // index of 4 selects the second rule and an index of -1 selects the third.
        Rule selected = editable.get(Math.floorMod(draft.selectedRuleIndex, editable.size()));
        RuleDrafts.AmendPart part = RuleDrafts.selectedAmendPart(draft);

        if (part == RuleDrafts.AmendPart.CONDITION) {
            selected.condition = RuleDrafts.selectedCondition(draft);
        } else if (part == RuleDrafts.AmendPart.PUNISHMENT) {
            Rule.Punishment replacement = RuleDrafts.selectedPunishment(draft);
            // Two commandments on one target may not share a punishment. The rule being amended is
            // left out of the comparison.
            boolean duplicate = rules.stream().anyMatch(other ->
                    other != selected
                            && !other.areaLaw
                            && selected.target.equals(other.target)
                            && other.punishment == replacement);
            if (duplicate) {
                return fail(owner, "Another commandment on that target already uses this punishment.");
            }
            selected.punishment = replacement;
        } else if (part == RuleDrafts.AmendPart.DURATION) {
            // The new duration counts from now, not from the rule's creation, and it replaces the
            // expiry rather than extending it.
            selected.expiresAt = owner.level().getGameTime() + RuleDrafts.selectedDuration(draft);
        } else {
            Entity raw = findEntity(owner.getServer(), draft.target);
            if (!(raw instanceof LivingEntity replacement) || !replacement.isAlive()) return 0;
            // The new target may hold at most two other non-area rules, not counting the one being
            // moved. The authority check runs against the new target. The snapshots are reset so
            // movement and health are measured from that target's current state.
            long targetRules = rules.stream().filter(rule ->
                    rule != selected && !rule.areaLaw && replacement.getUUID().equals(rule.target)).count();
            if (targetRules >= 3) {
                return fail(owner, "That target already carries three commandments.");
            }
            if (!authorityAllows(owner, replacement, selected)) return 0;
            selected.target = replacement.getUUID();
            selected.targetName = replacement.getName().getString();
            initializeSnapshots(selected, replacement, owner);
        }

        // The wording must be cleared first. wording returns any stored non-blank text unchanged,
        // so the old sentence would otherwise stay after the amendment.
        selected.wording = "";
        selected.wording = wording(selected);
        saveRules(owner, rules);
        // The target, which may be a new one, is warned with the updated wording.
        Entity rawTarget = findEntity(owner.getServer(), selected.target);
        if (rawTarget instanceof LivingEntity living) warn(owner, living, selected);
        setCooldown(owner, true, TheLawLordOfCommandmentsSkill.MODE_AMEND, 60);
        addMastery(owner, true, 1.0);
        send(owner, "The law was amended: " + pretty(part.name()) + ".",
                ChatFormatting.LIGHT_PURPLE, false);
        return 1;
    }

    /**
     * Extra checks for a rule that binds both target and creator, which needs two slots at once.
     * Example: a non-ultimate creator with four non-area rules would reach 4 + 2 = 6, over the
     * limit of 5, and is refused. Each party must also be below the per-target limit. For ultimate
     * rules, neither party may already carry the same punishment.
     */
    private static boolean canCreateMutualRule(
            ServerPlayer owner,
            LivingEntity target,
            boolean ultimate,
            Rule.Punishment punishment
    ) {
        // A mutual rule on oneself produces only one rule, so only the single-slot check in
        // canCreate applies.
        if (owner.getUUID().equals(target.getUUID())) return true;
        List<Rule> rules = getRules(owner);
        int perTargetLimit = ultimate ? 3 : 1;
        int totalLimit = ultimate ? 10 : 5;
        long total = rules.stream().filter(rule -> !rule.areaLaw).count();
        if (total + 2 > totalLimit) {
            send(owner, "A mutual rule needs two free active-rule slots.",
                    ChatFormatting.RED, false);
            return false;
        }
        long targetCount = rules.stream().filter(rule ->
                !rule.areaLaw && target.getUUID().equals(rule.target)).count();
        long selfCount = rules.stream().filter(rule ->
                !rule.areaLaw && owner.getUUID().equals(rule.target)).count();
        if (targetCount >= perTargetLimit || selfCount >= perTargetLimit) {
            send(owner, "Both parties must have room for the mutual rule.",
                    ChatFormatting.RED, false);
            return false;
        }
        if (ultimate) {
            boolean duplicate = rules.stream().anyMatch(rule ->
                    !rule.areaLaw
                            && rule.punishment == punishment
                            && (target.getUUID().equals(rule.target)
                            || owner.getUUID().equals(rule.target)));
            if (duplicate) {
                send(owner, "A party already has a commandment using that exact punishment.",
                        ChatFormatting.RED, false);
                return false;
            }
        }
        return true;
    }

    /**
     * Slot check before creation. Non-ultimate rules allow one per target and five in total;
     * ultimate rules allow three per target and ten in total. World Laws are never counted. On
     * refusal it sends the reason to the owner and returns false.
     */
    private static boolean canCreate(ServerPlayer owner, LivingEntity target, boolean ultimate, Rule.Scope scope) {
        List<Rule> rules = getRules(owner);
        long targetCount = rules.stream().filter(rule ->
                !rule.areaLaw && target.getUUID().equals(rule.target)).count();
        long total = rules.stream().filter(rule -> !rule.areaLaw).count();
        int targetLimit = ultimate ? 3 : 1;
        int totalLimit = ultimate ? 10 : 5;
        if (targetCount >= targetLimit) {
            send(owner, ultimate ? "That target already carries three commandments."
                            : "That target already carries your custom rule.",
                    ChatFormatting.RED, false);
            return false;
        }
        if (total >= totalLimit) {
            send(owner, "Your active rule limit has been reached.", ChatFormatting.RED, false);
            return false;
        }
        return true;
    }

    /**
     * Creates an unsaved rule with the creator, target, timings and snapshots filled in. expiresAt
     * is createdAt plus the duration in ticks. requiredTicks is 600 for the keep-moving condition,
     * 200 for heal-after-damage and 400 otherwise. The origin starts at the target's position, and
     * callers may overwrite it.
     */
    private static Rule newRule(
            ServerPlayer owner,
            LivingEntity target,
            Rule.Condition condition,
            Rule.Punishment punishment,
            Rule.Scope scope,
            boolean ultimate,
            int duration,
            double value,
            String group
    ) {
        Rule rule = new Rule();
        rule.groupId = group;
        rule.creator = owner.getUUID();
        rule.target = target.getUUID();
        rule.creatorName = owner.getName().getString();
        rule.targetName = target.getName().getString();
        rule.condition = condition;
        rule.punishment = punishment;
        rule.scope = scope;
        rule.ultimate = ultimate;
        rule.createdAt = owner.level().getGameTime();
        rule.expiresAt = rule.createdAt + duration;
        rule.requiredTicks = condition == Rule.Condition.MOVE_FORWARD_DONT_STOP ? 600
                : condition == Rule.Condition.DAMAGE_REQUIRE_HEAL ? 200 : 400;
        rule.value = value;
        rule.originX = target.getX();
        rule.originY = target.getY();
        rule.originZ = target.getZ();
        initializeSnapshots(rule, target, owner);
        // wording is called after all fields are set, because it builds the sentence from them
        // when no text is stored.
        rule.wording = wording(rule);
        return rule;
    }

    /**
     * Stores one rule after repeating the slot checks against the current list. For ultimate rules
     * it also rejects a duplicate punishment on the same target, then runs the authority check. It
     * returns true only when the rule was appended and saved. For area rules the per-target
     * refusal is silent, so a large area does not flood the owner with messages.
     */
    private static boolean addRule(ServerPlayer owner, LivingEntity target, Rule rule) {
        List<Rule> rules = getRules(owner);
        int targetLimit = rule.ultimate ? 3 : 1;
        long targetCount = rules.stream().filter(existing ->
                !existing.areaLaw && target.getUUID().equals(existing.target)).count();
        if (!rule.areaLaw && targetCount >= targetLimit) {
            if (rule.scope != Rule.Scope.AREA) {
                send(owner, rule.ultimate ? "That target already carries three commandments."
                                : "That target already carries your rule.",
                        ChatFormatting.RED, false);
            }
            return false;
        }
        int totalLimit = rule.ultimate ? 10 : 5;
        long total = rules.stream().filter(existing -> !existing.areaLaw).count();
        if (!rule.areaLaw && total >= totalLimit) {
            send(owner, "Your active rule limit has been reached.", ChatFormatting.RED, false);
            return false;
        }
        if (rule.ultimate) {
            boolean duplicate = rules.stream().anyMatch(existing ->
                    !existing.areaLaw
                            && target.getUUID().equals(existing.target)
                            && existing.punishment == rule.punishment);
            if (duplicate) {
                send(owner, "Three Commandments cannot use the exact same punishment on one target.",
                        ChatFormatting.RED, false);
                return false;
            }
        }
        if (!authorityAllows(owner, target, rule)) return false;
        if (rule.ultimate) {
            // Legal precedent lengthens ultimate rules by 100 ticks (5 seconds) for each recorded
            // violation of the same condition by this target. With the cap of 20, that adds up to
            // 2,000 ticks.
            rule.expiresAt += precedentCount(owner, target, rule.condition) * 20L * 5L;
        }
        rules.add(rule);
        saveRules(owner, rules);
        warn(owner, target, rule);
        // The list is measured after the new rule is added, so the Rulebook's record of
        // simultaneous rules includes it.
        updateSimultaneousRecord(owner, rules);
        return true;
    }

    /**
     * Decides whether the target's higher EP lets it resist, and may shorten the rule by rewriting
     * expiresAt. First Law and binding rules always pass, and the owner's EP is floored at 1 to
     * avoid division by zero. For non-ultimate rules, a ratio up to 1.0 passes unchanged and up to
     * 1.5 passes at half duration. Above 1.5 the target resists with chance 0.35 + (ratio − 1.5) ×
     * 0.2, capped at 0.9; otherwise the duration is halved. Example: ratio 2.0 gives a 45% resist
     * chance.
     */
    private static boolean authorityAllows(ServerPlayer owner, LivingEntity target, Rule rule) {
        if (rule.firstLaw || rule.binding) return true;
        double ownerEp = Math.max(1.0, EnergyHelper.getMaxEP(owner));
        double targetEp = Math.max(0.0, EnergyHelper.getMaxEP(target));
        double ratio = targetEp / ownerEp;
        boolean targetHasLawAuthority = hasLawAuthority(target);
        if (!rule.ultimate) {
            if (ratio <= 1.0) return true;
            if (ratio <= 1.5) {
                // Halving keeps at least 20 ticks; a 1,200-tick rule becomes 600 ticks.
                rule.expiresAt = rule.createdAt + Math.max(20L, (rule.expiresAt - rule.createdAt) / 2L);
                return true;
            }
            double resistChance = Math.min(0.9, 0.35 + (ratio - 1.5) * 0.2);
            if (owner.getRandom().nextDouble() < resistChance) {
                send(owner, target.getName().getString() + " resisted the rule through superior authority.",
                        ChatFormatting.RED, false);
                if (target instanceof ServerPlayer player) {
                    send(player, "You resisted a Unique-level rule.", ChatFormatting.AQUA, false);
                }
                return false;
            }
            rule.expiresAt = rule.createdAt + Math.max(20L, (rule.expiresAt - rule.createdAt) / 2L);
            return true;
        }
        // Ultimate rules ignore EP unless the target also holds a law skill and has more EP than
        // the owner. In that case the rejection chance is (ratio − 1) × 0.3, capped at 0.75.
        // Example: ratio 2.0 gives 30%.
        if (targetHasLawAuthority && ratio > 1.0
                && owner.getRandom().nextDouble() < Math.min(0.75, (ratio - 1.0) * 0.3)) {
            send(owner, "An opposing law authority rejected your commandment.", ChatFormatting.RED, false);
            return false;
        }
        return true;
    }

    /**
     * Records the target's current position, health, view, hotbar slot, dimension, distance to the
     * creator and time. The first tickRule then compares against present values and sees no
     * movement or healing. Non-players get slot −1, which tickRule treats as unset.
     */
    private static void initializeSnapshots(Rule rule, LivingEntity target, ServerPlayer owner) {
        rule.lastX = target.getX();
        rule.lastY = target.getY();
        rule.lastZ = target.getZ();
        rule.lastHealth = target.getHealth();
        rule.lastYaw = target.getYRot();
        rule.lastPitch = target.getXRot();
        rule.lastSelectedSlot = target instanceof Player player
                ? player.getInventory().selected : -1;
        rule.lastDimension = target.level().dimension().location().toString();
        rule.lastDistanceToCreator = target.distanceTo(owner);
        rule.lastActionAt = target.level().getGameTime();
    }

    /**
     * Per-tick driver, run once for each creator. It clears expired restrictions on the owner,
     * then walks the owner's rules. Each found target's restrictions are also ticked here, so a
     * target bound by several rules is processed once per rule. While a courtroom is active, no
     * targeted rule expires.
     */
    public static void tickPlayer(ServerPlayer owner) {
        if (!enabled()) return;
        tickRestrictions(owner);
        List<Rule> rules = getRules(owner);
        if (!rules.isEmpty()) {
            long now = owner.level().getGameTime();
            boolean courtroom = owner.getPersistentData().getLong(COURTROOM_UNTIL_TAG) > now;
            boolean changed = false;
            List<Rule> keep = new ArrayList<>();

            for (Rule rule : rules) {
                Entity raw = findEntity(owner.getServer(), rule.target);
                // If the target is missing or dead, an unexpired targeted rule waits for the
                // target to return. An expired rule or a World Law is dropped.
                if (!(raw instanceof LivingEntity target) || !target.isAlive()) {
                    if (rule.expiresAt > now && !rule.areaLaw) keep.add(rule);
                    else changed = true;
                    continue;
                }
                tickRestrictions(target);

                if (rule.areaLaw) {
                    if (tickWorldLaw(owner, rule)) changed = true;
                    else keep.add(rule);
                    continue;
                }
                if (!courtroom && now >= rule.expiresAt) {
                    // A self half that expires with no violations counts as a kept self-condition
                    // in the owner's progress.
                    if (rule.selfPart && rule.violations == 0) recordSelfCondition(owner);
                    changed = true;
                    continue;
                }
                // While the courtroom is active, each expiry moves one tick later every tick, so
                // rules stay frozen for its length. Each target is also pulled back inside the
                // 15-block court.
                if (courtroom) {
                    rule.expiresAt += 1L;
                    enforceCourtroom(owner, target);
                }
                if (tickRule(owner, target, rule, courtroom)) changed = true;
                keep.add(rule);
            }

            // Persistent data is rewritten when a rule changed or was dropped, and every 20 ticks.
            // Between those writes, per-tick state such as snapshots lives only in the cached
            // list.
            if (changed || keep.size() != rules.size() || now % 20L == 0L) saveRules(owner, keep);
            else RULE_CACHE.put(owner, keep);
        }

        // Every 10 ticks the owner also sees nearby rules, if a rule skill is equipped.
        if (owner.tickCount % 10 == 0) showRecognition(owner);
    }

    /**
     * Checks one rule against its target's change since the last tick, punishes on a violation and
     * returns whether one happened. The target counts as moving when it moved more than 0.035
     * blocks horizontally or 0.08 vertically. Health changes within 0.05 are ignored. The
     * snapshots are refreshed at the end, so each call compares only one tick's change.
     */
    private static boolean tickRule(ServerPlayer owner, LivingEntity target, Rule rule, boolean courtroom) {
        long now = owner.level().getGameTime();
        Vec3 current = target.position();
        Vec3 previous = rule.lastPosition();
        Vec3 movement = current.subtract(previous);
        double horizontal = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        boolean moved = horizontal > 0.035 || Math.abs(movement.y) > 0.08;
        boolean violation = false;

        if (!rule.informed) warn(owner, target, rule);
        // A negative stored health marks an unset snapshot and is replaced before comparing.
        if (rule.lastHealth < 0.0F) rule.lastHealth = target.getHealth();
        boolean healed = target.getHealth() > rule.lastHealth + 0.05F;
        boolean damaged = target.getHealth() < rule.lastHealth - 0.05F;
        if (healed && rule.condition == Rule.Condition.HEAL_NO_DAMAGE) {
            rule.triggered = true;
            rule.lastHealAt = now;
        }

        String currentDimension = target.level().dimension().location().toString();
        // Loophole check for ultimate rules: a dimension change or a jump of more than 24 blocks
        // in one tick is punished. The no-teleportation condition is excluded because it has its
        // own 16-block rule below.
        if (rule.ultimate && rule.condition != Rule.Condition.NO_TELEPORTATION
                && (!currentDimension.equals(rule.lastDimension)
                || current.distanceTo(previous) > 24.0)) {
            punish(owner, target, rule, false, courtroom ? 1.25 : 1.0);
            send(owner, target.getName().getString()
                            + " attempted to exploit a loophole through teleportation or dimension travel.",
                    ChatFormatting.LIGHT_PURPLE, false);
        }

        switch (rule.condition) {
            // Forward motion over 0.025 along the horizontal look direction starts a window of
            // requiredTicks (600 ticks, thirty seconds). Within that window, horizontal motion
            // under 0.015 is a violation, at most once every 3 ticks because lastActionAt is
            // reset. When the window ends, the rule re-arms.
            case MOVE_FORWARD_DONT_STOP -> {
                Vec3 look = target.getLookAngle().multiply(1.0, 0.0, 1.0);
                if (look.lengthSqr() > 0.001) look = look.normalize();
                double forward = movement.multiply(1.0, 0.0, 1.0).dot(look);
                if (!rule.triggered && forward > 0.025) {
                    rule.triggered = true;
                    rule.triggerUntil = now + rule.requiredTicks;
                    rule.lastActionAt = now;
                } else if (rule.triggered && now < rule.triggerUntil
                        && horizontal < 0.015 && now - rule.lastActionAt > 2L) {
                    violation = true;
                    rule.lastActionAt = now;
                } else if (rule.triggered && now >= rule.triggerUntil) {
                    rule.triggered = false;
                }
            }
            // Standing still (under 0.010 horizontal) for 10 ticks arms the rule, and any later
            // movement is a violation. Before the rule is armed, any motion restarts the 10-tick
            // count.
            case STOP_DONT_MOVE -> {
                if (!rule.triggered && horizontal < 0.010) {
                    if (now - rule.lastActionAt >= 10L) rule.triggered = true;
                } else if (!rule.triggered) {
                    rule.lastActionAt = now;
                } else if (moved) violation = true;
            }
            // Rising off the ground arms the rule. Landing is a violation and disarms it, so each
            // jump can be punished once.
            case JUMP_REMAIN_AIRBORNE -> {
                if (!rule.triggered && !target.onGround() && movement.y > 0.04) {
                    rule.triggered = true;
                } else if (rule.triggered && target.onGround()) {
                    violation = true;
                    rule.triggered = false;
                }
            }
            // Attacks arm this rule for 600 ticks, set by onAttack or onDamageCalculated. Within
            // that window, going more than 40 ticks without another attack is a violation and
            // restarts the 40-tick count.
            case ATTACK_CONTINUE -> {
                if (rule.triggered && now < rule.triggerUntil && now - rule.lastAttackAt > 40L) {
                    violation = true;
                    rule.lastAttackAt = now;
                } else if (rule.triggered && now >= rule.triggerUntil) {
                    rule.triggered = false;
                }
            }
            // Once an attack has armed the rule, any healing is set back to the previous tick's
            // health and punished.
            case DAMAGE_NO_HEAL -> {
                if (rule.triggered && healed) {
                    target.setHealth(Math.min(target.getHealth(), rule.lastHealth));
                    violation = true;
                }
            }
            // Damage arms a 200-tick (ten-second) window. Healing within it disarms the rule, and
            // reaching its end unhealed is a violation.
            case DAMAGE_REQUIRE_HEAL -> {
                if (damaged && !rule.triggered) {
                    rule.triggered = true;
                    rule.triggerUntil = now + 200L;
                }
                if (rule.triggered && healed) {
                    rule.triggered = false;
                    rule.lastHealAt = now;
                } else if (rule.triggered && now >= rule.triggerUntil) {
                    violation = true;
                    rule.triggered = false;
                }
            }
            // The first hotbar change arms the rule and fixes the new slot. Any later change is a
            // violation, and the slot is set back. Non-players are never checked.
            case SWITCH_ITEM_KEEP -> {
                if (target instanceof Player player) {
                    int selected = player.getInventory().selected;
                    if (rule.lastSelectedSlot < 0) {
                        rule.lastSelectedSlot = selected;
                    } else if (!rule.triggered && selected != rule.lastSelectedSlot) {
                        rule.triggered = true;
                        rule.lastSelectedSlot = selected;
                    } else if (rule.triggered && selected != rule.lastSelectedSlot) {
                        violation = true;
                        player.getInventory().selected = rule.lastSelectedSlot;
                    }
                }
            }
            // Chat arms this rule for 600 ticks, and moving within that window is a violation.
            case CHAT_NO_MOVE -> {
                if (rule.triggered && now < rule.triggerUntil && moved) {
                    violation = true;
                } else if (rule.triggered && now >= rule.triggerUntil) {
                    rule.triggered = false;
                }
            }
            // Being farther than areaRadius from the rule's origin is a violation. The origin is
            // where the target stood when the rule was made, unless it was set otherwise.
            case ENTER_AREA_DONT_LEAVE, REMAIN -> {
                if (current.distanceTo(rule.origin()) > rule.areaRadius) violation = true;
            }
            // Looking at the creator arms the rule (cosine above 0.75, about 41 degrees). Turning
            // away to a cosine below 0.35 is then a violation. When both eye positions coincide,
            // the target counts as looking.
            case LOOK_DONT_LOOK_AWAY -> {
                Vec3 toOwner = owner.getEyePosition().subtract(target.getEyePosition());
                double dot = toOwner.lengthSqr() < 0.001
                        ? 1.0
                        : target.getLookAngle().normalize().dot(toOwner.normalize());
                if (!rule.triggered && dot > 0.75) rule.triggered = true;
                else if (rule.triggered && dot < 0.35) violation = true;
            }
            // The threshold is the rule value as a fraction of max health, clamped to 0.05–0.95,
            // or 0.25 when the value is above 1. Example: value 0.3 on a 20-HP target applies at 6
            // HP or less. Below the threshold, the closest distance to the creator is tracked, and
            // moving 0.45 blocks beyond it is a violation. Climbing back above the threshold
            // disarms the rule.
            case LOW_HP_NO_RETREAT -> {
                double threshold = rule.value <= 1.0
                        ? Math.max(0.05, Math.min(0.95, rule.value))
                        : 0.25;
                double distance = target.distanceTo(owner);
                if (target.getHealth() / Math.max(1.0, target.getMaxHealth()) <= threshold) {
                    if (!rule.triggered) {
                        rule.triggered = true;
                        rule.lastDistanceToCreator = distance;
                    } else if (distance > rule.lastDistanceToCreator + 0.45) {
                        violation = true;
                    }
                    rule.lastDistanceToCreator = Math.min(rule.lastDistanceToCreator, distance);
                } else {
                    rule.triggered = false;
                }
            }
            // An attack arms the rule and records the distance at that moment. The closest
            // distance is then tracked, and moving 0.45 blocks past it is a violation, after which
            // the new distance becomes the reference.
            case NO_RETREAT_AFTER_DAMAGE -> {
                double distance = target.distanceTo(owner);
                if (rule.triggered && distance > rule.lastDistanceToCreator + 0.45) {
                    violation = true;
                    rule.lastDistanceToCreator = distance;
                } else if (rule.triggered) {
                    rule.lastDistanceToCreator = Math.min(rule.lastDistanceToCreator, distance);
                }
            }
            // Any healing is undone to the previous tick's health and punished.
            case NO_HEALING -> {
                if (healed) {
                    target.setHealth(Math.min(target.getHealth(), rule.lastHealth));
                    violation = true;
                }
            }
            // A dimension change or a move of more than 16 blocks in one tick counts as
            // teleporting.
            case NO_TELEPORTATION -> {
                String dimension = target.level().dimension().location().toString();
                if (!dimension.equals(rule.lastDimension)
                        || current.distanceTo(previous) > 16.0) violation = true;
            }
            // Flight is switched off and synced to the client before punishing.
            case NO_FLIGHT -> {
                if (target instanceof Player player && player.getAbilities().flying) {
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                    violation = true;
                }
            }
            // Horizontal motion under 0.015 in any tick is a violation.
            case REMAIN_IN_MOTION -> {
                if (horizontal < 0.015) violation = true;
            }
            default -> {
            }
        }

        if (violation) punish(owner, target, rule, false, courtroom ? 1.25 : 1.0);
        // Player targets get a status line in the action bar once a second, showing the time left
        // and the violation count.
        if (target instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            long seconds = Math.max(0L, (rule.expiresAt - now) / 20L);
            player.displayClientMessage(Component.literal(
                            "Rule: " + shortWording(rule)
                                    + " | " + seconds
                                    + "s | Violations: " + rule.violations)
                    .withStyle(rule.ultimate
                            ? ChatFormatting.LIGHT_PURPLE
                            : ChatFormatting.GOLD), true);
        }
        rule.lastX = target.getX();
        rule.lastY = target.getY();
        rule.lastZ = target.getZ();
        rule.lastHealth = target.getHealth();
        rule.lastYaw = target.getYRot();
        rule.lastPitch = target.getXRot();
        rule.lastDimension = target.level().dimension().location().toString();
        return violation;
    }

    /**
     * Runs one World Law tick and returns true when the law has expired and should be dropped.
     * Per-entity state is kept in each entity's persistent data under a prefix built from the rule
     * id, because the law affects entities that are not listed in the rule. The detection box is
     * the law's cube inflated by 8 blocks, so entities that just left are still seen and REMAIN
     * can catch the exit.
     */
    private static boolean tickWorldLaw(ServerPlayer owner, Rule rule) {
        long now = owner.level().getGameTime();
        if (now >= rule.expiresAt) {
            cleanupWorldLawState(owner, rule);
            send(owner, "World Law expired.", ChatFormatting.GRAY, false);
            return true;
        }

        AABB area = new AABB(
                rule.originX - rule.areaRadius, rule.originY - rule.areaRadius, rule.originZ - rule.areaRadius,
                rule.originX + rule.areaRadius, rule.originY + rule.areaRadius, rule.originZ + rule.areaRadius);
        AABB detection = area.inflate(8.0);
        // The prefix becomes "JeremisWorldLaw_" followed by the absolute hash of the rule id and
        // an underscore. The same construction is repeated everywhere this state is read or
        // cleared, so all copies must stay identical.
        String prefix = RESTRAIN_UNTIL_TAG.replace("RuleRestrainedUntil", "WorldLaw_")
                + Math.abs(rule.id.hashCode()) + "_";

        // Under the no-projectiles law, each projectile in the area that has a shooter is removed,
        // and a living shooter is punished. The owner's projectiles are spared unless the owner is
        // bound.
        if (rule.condition == Rule.Condition.NO_PROJECTILES) {
            for (Projectile projectile : owner.level().getEntitiesOfClass(Projectile.class, area)) {
                Entity shooter = projectile.getOwner();
                if (shooter != null && (!shooter.getUUID().equals(owner.getUUID())
                        || rule.scope == Rule.Scope.USER_AND_TARGET)) {
                    if (shooter instanceof LivingEntity living) punish(owner, living, rule, false, 1.0);
                    projectile.discard();
                }
            }
        }

        List<LivingEntity> entities = owner.level().getEntitiesOfClass(
                LivingEntity.class, detection, LivingEntity::isAlive);
        for (LivingEntity living : entities) {
            if (living.getUUID().equals(owner.getUUID()) && rule.scope != Rule.Scope.USER_AND_TARGET) continue;
            CompoundTag data = living.getPersistentData();
            boolean inside = living.distanceToSqr(rule.originX, rule.originY, rule.originZ)
                    <= rule.areaRadius * rule.areaRadius;
            // The last position and health default to the current values when absent, so an entity
            // seen for the first time never counts as moving or healing.
            boolean wasInside = data.getBoolean(prefix + "Inside");
            double lastX = data.contains(prefix + "X", Tag.TAG_DOUBLE) ? data.getDouble(prefix + "X") : living.getX();
            double lastY = data.contains(prefix + "Y", Tag.TAG_DOUBLE) ? data.getDouble(prefix + "Y") : living.getY();
            double lastZ = data.contains(prefix + "Z", Tag.TAG_DOUBLE) ? data.getDouble(prefix + "Z") : living.getZ();
            float lastHealth = data.contains(prefix + "Health", Tag.TAG_FLOAT)
                    ? data.getFloat(prefix + "Health") : living.getHealth();

            // Leaving the area under REMAIN teleports the entity back to its previous-tick
            // position and treats it as inside, so the stored state stays inside.
            if (wasInside && !inside && rule.condition == Rule.Condition.REMAIN) {
                punish(owner, living, rule, false, 1.0);
                living.teleportTo(lastX, lastY, lastZ);
                living.setDeltaMovement(Vec3.ZERO);
                inside = true;
            }
            if (inside) {
                if (rule.condition == Rule.Condition.NO_HEALING
                        && living.getHealth() > lastHealth + 0.05F) {
                    living.setHealth(Math.min(living.getHealth(), lastHealth));
                    punish(owner, living, rule, false, 1.0);
                } else if (rule.condition == Rule.Condition.NO_TELEPORTATION) {
                    double distance = living.position().distanceTo(new Vec3(lastX, lastY, lastZ));
                    if (distance > 16.0) {
                        punish(owner, living, rule, false, 1.0);
                        living.teleportTo(lastX, lastY, lastZ);
                    }
                } else if (rule.condition == Rule.Condition.NO_FLIGHT
                        && living instanceof Player player && player.getAbilities().flying) {
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                    punish(owner, living, rule, false, 1.0);
                } else if (rule.condition == Rule.Condition.REMAIN_IN_MOTION) {
                    double dx = living.getX() - lastX;
                    double dz = living.getZ() - lastZ;
                    if (Math.sqrt(dx * dx + dz * dz) < 0.015) {
                        punish(owner, living, rule, false, 1.0);
                    }
                }
            }
            data.putBoolean(prefix + "Inside", inside);
            data.putDouble(prefix + "X", living.getX());
            data.putDouble(prefix + "Y", living.getY());
            data.putDouble(prefix + "Z", living.getZ());
            data.putFloat(prefix + "Health", living.getHealth());
        }

        // Once a second, each bound player within the law's box sees the law in the action bar.
        // This test uses the cube, while enforcement uses the sphere of the radius.
        if (owner.tickCount % 20 == 0 && owner.getServer() != null) {
            for (ServerPlayer player : owner.getServer().getPlayerList().getPlayers()) {
                if (player.level() != owner.level() || !area.contains(player.position())) continue;
                if (player.getUUID().equals(owner.getUUID()) && rule.scope != Rule.Scope.USER_AND_TARGET) continue;
                player.displayClientMessage(Component.literal(
                                "World Law: " + rule.condition.display())
                        .withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        }
        return false;
    }

    /**
     * Removes every per-entity key of one World Law from entities within the law's cube grown by
     * 32 blocks. Entities outside that box keep their keys.
     */
    private static void cleanupWorldLawState(ServerPlayer owner, Rule rule) {
        String prefix = RESTRAIN_UNTIL_TAG.replace("RuleRestrainedUntil", "WorldLaw_")
                + Math.abs(rule.id.hashCode()) + "_";
        AABB cleanup = new AABB(
                rule.originX - rule.areaRadius - 32.0,
                rule.originY - rule.areaRadius - 32.0,
                rule.originZ - rule.areaRadius - 32.0,
                rule.originX + rule.areaRadius + 32.0,
                rule.originY + rule.areaRadius + 32.0,
                rule.originZ + rule.areaRadius + 32.0
        );
        for (LivingEntity living : owner.level().getEntitiesOfClass(LivingEntity.class, cleanup)) {
            CompoundTag data = living.getPersistentData();
            data.remove(prefix + "Inside");
            data.remove(prefix + "X");
            data.remove(prefix + "Y");
            data.remove(prefix + "Z");
            data.remove(prefix + "Health");
            data.remove(prefix + "LastSkill");
            data.remove(prefix + "LastSkillAt");
            data.remove(prefix + "LastDamageType");
            data.remove(prefix + "LastDamageAt");
            data.remove(prefix + "LastPunish");
        }
    }

    /**
     * Pulls a target back into the 15-block courtroom sphere. A target farther than 15 blocks from
     * the stored centre is teleported to 14.5 blocks along the same direction and stopped.
     * Example: a target 20 blocks east lands 14.5 blocks east of the centre.
     */
    private static void enforceCourtroom(ServerPlayer owner, LivingEntity target) {
        CompoundTag data = owner.getPersistentData();
        Vec3 center = new Vec3(
                data.getDouble(COURTROOM_X_TAG),
                data.getDouble(COURTROOM_Y_TAG),
                data.getDouble(COURTROOM_Z_TAG));
        Vec3 delta = target.position().subtract(center);
        if (delta.lengthSqr() > 15.0 * 15.0) {
            Vec3 normalized = delta.lengthSqr() < 0.001
                    ? Vec3.ZERO
                    : delta.normalize().scale(14.5);
            Vec3 inside = center.add(normalized);
            target.teleportTo(inside.x, inside.y, inside.z);
            target.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Handles a direct attack by a player and returns true if the attack should be cancelled. It
     * stamps the tick and the victim so onDamageCalculated can skip the same hit. It then checks
     * every online creator's rules that target the attacker or whose World Law covers them. A
     * direct attack counts as the "melee" skill and damage type for the repeat checks.
     */
    public static boolean onAttack(ServerPlayer attacker, Entity attacked) {
        if (!enabled()) return false;
        boolean cancel = false;
        long now = attacker.level().getGameTime();
        attacker.getPersistentData().putLong("JeremisRuleLastDirectAttack", now);
        attacker.getPersistentData().putLong("JeremisRuleMeleeHandledTick", now);
        attacker.getPersistentData().putUUID("JeremisRuleMeleeHandledTarget", attacked.getUUID());
        // Each online creator's list is scanned and is saved only if a rule changed.
        for (ServerPlayer owner : attacker.getServer().getPlayerList().getPlayers()) {
            List<Rule> rules = getRules(owner);
            boolean changed = false;
            for (Rule rule : rules) {
                if (!attacker.getUUID().equals(rule.target)
                        && !affectsByWorldLaw(owner, rule, attacker)) continue;
                switch (rule.condition) {
                    case ATTACK_CONTINUE -> {
                        rule.triggered = true;
                        rule.lastAttackAt = now;
                        rule.triggerUntil = now + 600L;
                        changed = true;
                    }
                    case DAMAGE_NO_HEAL -> {
                        rule.triggered = true;
                        rule.lastAttackAt = now;
                        changed = true;
                    }
                    case NO_RETREAT_AFTER_DAMAGE -> {
                        rule.triggered = true;
                        rule.lastAttackAt = now;
                        rule.lastDistanceToCreator = attacker.distanceTo(owner);
                        rule.originX = attacker.getX();
                        rule.originY = attacker.getY();
                        rule.originZ = attacker.getZ();
                        changed = true;
                    }
                    // Targeted rules track the last skill on the rule itself. World Laws track it
                    // on the entity under the law's prefix, because one law covers many entities.
                    // Two melee attacks within 400 ticks (twenty seconds) break the rule.
                    case SKILL_NO_REPEAT -> {
                        CompoundTag actorData = attacker.getPersistentData();
                        String key = RESTRAIN_UNTIL_TAG.replace("RuleRestrainedUntil", "WorldLaw_")
                                + Math.abs(rule.id.hashCode()) + "_";
                        String previous = rule.areaLaw
                                ? actorData.getString(key + "LastSkill") : rule.lastSkill;
                        long previousAt = rule.areaLaw
                                ? actorData.getLong(key + "LastSkillAt") : rule.lastSkillAt;
                        if ("melee".equals(previous) && now - previousAt <= 400L) {
                            // Clearing offendingSkill makes a cooldown punishment do nothing for
                            // melee, since applyOffendingCooldown ignores a blank id.
                            rule.offendingSkill = "";
                            punish(owner, attacker, rule, false, 1.0);
                            cancel = true;
                        }
                        if (rule.areaLaw) {
                            actorData.putString(key + "LastSkill", "melee");
                            actorData.putLong(key + "LastSkillAt", now);
                        } else {
                            rule.lastSkill = "melee";
                            rule.lastSkillAt = now;
                        }
                        changed = true;
                    }
                    // Healing in tickRule arms this rule. Once armed, every attack is punished and
                    // cancelled.
                    case HEAL_NO_DAMAGE -> {
                        if (rule.triggered) {
                            punish(owner, attacker, rule, false, 1.0);
                            cancel = true;
                            changed = true;
                        }
                    }
                    case NO_DAMAGE_TYPE_TWICE -> {
                        CompoundTag actorData = attacker.getPersistentData();
                        String key = RESTRAIN_UNTIL_TAG.replace("RuleRestrainedUntil", "WorldLaw_")
                                + Math.abs(rule.id.hashCode()) + "_";
                        String previous = rule.areaLaw
                                ? actorData.getString(key + "LastDamageType") : rule.lastSkillCategory;
                        long previousAt = rule.areaLaw
                                ? actorData.getLong(key + "LastDamageAt") : rule.lastAttackAt;
                        if ("melee".equals(previous) && now - previousAt <= 400L) {
                            punish(owner, attacker, rule, false, 1.0);
                            cancel = true;
                        }
                        if (rule.areaLaw) {
                            actorData.putString(key + "LastDamageType", "melee");
                            actorData.putLong(key + "LastDamageAt", now);
                        } else {
                            rule.lastSkillCategory = "melee";
                            rule.lastAttackAt = now;
                        }
                        changed = true;
                    }
                    // Attacking anything other than the nearest living entity within 12 blocks is
                    // punished and cancelled.
                    case ATTACK_CLOSEST -> {
                        LivingEntity nearest = nearestTarget(attacker);
                        if (nearest != null && !nearest.getUUID().equals(attacked.getUUID())) {
                            punish(owner, attacker, rule, false, 1.0);
                            cancel = true;
                            changed = true;
                        }
                    }
                    default -> {
                    }
                }
            }
            if (changed) saveRules(owner, rules);
        }
        return cancel;
    }

    /**
     * Runs after skill damage is calculated and checks the rules that bind the attacker. Zero,
     * missing or client-side damage is ignored, as is damage from a non-living source or to
     * oneself. Soul-scatter and reflected damage are skipped too, so damage dealt by punishments
     * is not treated as an attack.
     */
    private static EventResult onDamageCalculated(
            Skills victimSkills,
            LivingEntity victim,
            DamageSource source,
            Changeable<Float> amount
    ) {
        if (!enabled()) return EventResult.pass();
        if (victim.level().isClientSide() || amount == null || amount.isEmpty()
                || amount.get() == null || amount.get() <= 0.0F) return EventResult.pass();
        Entity sourceEntity = source.getEntity();
        if (!(sourceEntity instanceof LivingEntity attacker) || attacker == victim) return EventResult.pass();
        String damageId = source.getMsgId() == null
                ? "unknown" : source.getMsgId().toLowerCase(Locale.ROOT);
        if (damageId.contains("soul_scatter") || damageId.contains("reflected")) return EventResult.pass();

        MinecraftServer server = victim.getServer();
        if (server == null) return EventResult.pass();
        long now = victim.level().getGameTime();
        // A direct hit already processed by onAttack in this tick is not counted again here.
        boolean meleeHandled = source.getDirectEntity() == attacker
                && attacker.getPersistentData().getLong("JeremisRuleMeleeHandledTick") == now
                && attacker.getPersistentData().hasUUID("JeremisRuleMeleeHandledTarget")
                && victim.getUUID().equals(attacker.getPersistentData().getUUID("JeremisRuleMeleeHandledTarget"));
        boolean cancel = false;

        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            List<Rule> rules = getRules(owner);
            boolean changed = false;
            for (Rule rule : rules) {
                if (!attacker.getUUID().equals(rule.target)
                        && !affectsByWorldLaw(owner, rule, attacker)) continue;

                switch (rule.condition) {
                    case ATTACK_CONTINUE -> {
                        if (!meleeHandled) {
                            rule.triggered = true;
                            rule.lastAttackAt = now;
                            rule.triggerUntil = now + 600L;
                            changed = true;
                        }
                    }
                    case DAMAGE_NO_HEAL -> {
                        if (!meleeHandled) {
                            rule.triggered = true;
                            rule.lastAttackAt = now;
                            changed = true;
                        }
                    }
                    case NO_RETREAT_AFTER_DAMAGE -> {
                        if (!meleeHandled) {
                            rule.triggered = true;
                            rule.lastAttackAt = now;
                            rule.lastDistanceToCreator = attacker.distanceTo(owner);
                            rule.originX = attacker.getX();
                            rule.originY = attacker.getY();
                            rule.originZ = attacker.getZ();
                            changed = true;
                        }
                    }
                    case HEAL_NO_DAMAGE -> {
                        if (!meleeHandled && rule.triggered) {
                            punish(owner, attacker, rule, false, 1.0);
                            cancel = true;
                            changed = true;
                        }
                    }
                    case NO_DAMAGE_TYPE_TWICE -> {
                        if (!meleeHandled) {
                            CompoundTag actorData = attacker.getPersistentData();
                            String key = RESTRAIN_UNTIL_TAG.replace("RuleRestrainedUntil", "WorldLaw_")
                                    + Math.abs(rule.id.hashCode()) + "_";
                            String previous = rule.areaLaw
                                    ? actorData.getString(key + "LastDamageType") : rule.lastSkillCategory;
                            long previousAt = rule.areaLaw
                                    ? actorData.getLong(key + "LastDamageAt") : rule.lastAttackAt;
                            // Here the damage message id is the tracked type. Two hits of the same
                            // type within 400 ticks break the rule, and a melee stamp from
                            // onAttack is compared under the same keys.
                            if (damageId.equals(previous) && now - previousAt <= 400L) {
                                punish(owner, attacker, rule, false, 1.0);
                                cancel = true;
                            }
                            if (rule.areaLaw) {
                                actorData.putString(key + "LastDamageType", damageId);
                                actorData.putLong(key + "LastDamageAt", now);
                            } else {
                                rule.lastSkillCategory = damageId;
                                rule.lastAttackAt = now;
                            }
                            changed = true;
                        }
                    }
                    case ATTACK_CLOSEST -> {
                        if (!meleeHandled) {
                            LivingEntity nearest = nearestTarget(attacker);
                            if (nearest != null && !nearest.getUUID().equals(victim.getUUID())) {
                                punish(owner, attacker, rule, false, 1.0);
                                cancel = true;
                                changed = true;
                            }
                        }
                    }
                    // Equivalent Harm answers every hit by this attacker with half the damage
                    // back, at least 1 and scaled by precedent. Example: 8 damage returns 4. It
                    // bypasses punish, so it is not rate-limited. A non-ultimate rule leaves an
                    // attacker that holds an ultimate skill at 1 HP or more.
                    case EQUIVALENT_HARM -> {
                        float reflected = (float) Math.max(1.0, amount.get() * 0.50
                                * precedentMultiplier(owner, attacker, rule));
                        damage(owner, attacker, reflected, !rule.ultimate && hasUltimate(attacker));
                        registerViolation(owner, attacker, rule, 1.0);
                        changed = true;
                    }
                    default -> {
                    }
                }
            }
            if (changed) saveRules(owner, rules);
        }
        // Cancelling both sets the amount to zero and interrupts the event.
        if (cancel) amount.set(0.0F);
        return cancel ? EventResult.interruptFalse() : EventResult.pass();
    }

    /**
     * Blocks or punishes skill activation. Silence and a disabled skill stored on the actor are
     * checked first and stop the activation without any rule lookup. Then every creator's rules
     * that bind the actor are checked; repeated skills, repeated categories and silence conditions
     * cancel the activation.
     */
    private static EventResult onSkillActivation(
            Changeable<ManasSkillInstance> selected,
            LivingEntity actor,
            int heldTicks,
            int mode
    ) {
        if (!enabled()) return EventResult.pass();
        if (actor.level().isClientSide() || selected == null || selected.isEmpty()) return EventResult.pass();
        ManasSkillInstance instance = selected.get();
        long now = actor.level().getGameTime();
        CompoundTag data = actor.getPersistentData();
        ResourceLocation skillId = instance.getSkillId();
        String id = skillId == null ? "unknown" : skillId.toString();

        if (data.getLong(SILENCE_UNTIL_TAG) > now) {
            send(actor, "A commandment silences your abilities.", ChatFormatting.RED, true);
            return EventResult.interruptFalse();
        }
        if (data.getLong(DISABLED_UNTIL_TAG) > now
                && id.equals(data.getString(DISABLED_SKILL_TAG))) {
            send(actor, "That Skill is disabled by a rule.", ChatFormatting.RED, true);
            return EventResult.interruptFalse();
        }

        boolean cancel = false;
        MinecraftServer server = actor.getServer();
        if (server == null) return EventResult.pass();

        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            List<Rule> rules = getRules(owner);
            boolean changed = false;
            for (Rule rule : rules) {
                if (!actor.getUUID().equals(rule.target)
                        && !affectsByWorldLaw(owner, rule, actor)) continue;
                String category = skillCategory(instance);
                String path = skillId == null
                        ? "" : skillId.getPath().toLowerCase(Locale.ROOT);

                // Loophole Detection: under an ultimate rule, activating a skill whose id path
                // contains one of these words is punished, but the activation is not cancelled.
                if (rule.ultimate && (path.contains("equivalent_exchange")
                        || path.contains("time_stop")
                        || path.contains("transformation")
                        || path.contains("clone")
                        || path.contains("swap"))) {
                    punish(owner, actor, rule, false, 1.0);
                    send(owner, actor.getName().getString()
                            + " triggered Loophole Detection with " + id + ".",
                            ChatFormatting.LIGHT_PURPLE, false);
                    changed = true;
                }

                // Using the same skill id again within 400 ticks is a violation. The id is
                // recorded as offendingSkill so a cooldown punishment hits that skill.
                if (rule.condition == Rule.Condition.SKILL_NO_REPEAT) {
                    String key = RESTRAIN_UNTIL_TAG.replace("RuleRestrainedUntil", "WorldLaw_")
                            + Math.abs(rule.id.hashCode()) + "_";
                    String previous = rule.areaLaw ? data.getString(key + "LastSkill") : rule.lastSkill;
                    long previousAt = rule.areaLaw ? data.getLong(key + "LastSkillAt") : rule.lastSkillAt;
                    if (id.equals(previous) && now - previousAt <= 400L) {
                        rule.offendingSkill = id;
                        punish(owner, actor, rule, false, 1.0);
                        cancel = true;
                    }
                    if (rule.areaLaw) {
                        data.putString(key + "LastSkill", id);
                        data.putLong(key + "LastSkillAt", now);
                    } else {
                        rule.lastSkill = id;
                        rule.lastSkillAt = now;
                    }
                    changed = true;
                } else if (rule.condition == Rule.Condition.ONE_ACTION_ONLY) {
                    if (category.equals(rule.lastSkillCategory) && now - rule.lastSkillAt <= 400L) {
                        rule.offendingSkill = id;
                        punish(owner, actor, rule, false, 1.0);
                        applyCategoryCooldown(actor, category, 10);
                        cancel = true;
                    }
                    rule.lastSkillCategory = category;
                    rule.lastSkillAt = now;
                    changed = true;
                } else if (rule.condition == Rule.Condition.REMAIN_SILENT) {
                    rule.offendingSkill = id;
                    punish(owner, actor, rule, false, 1.0);
                    cancel = true;
                    changed = true;
                }
            }
            if (changed) saveRules(owner, rules);
        }
        return cancel ? EventResult.interruptFalse() : EventResult.pass();
    }

    /**
     * Chat arms CHAT_NO_MOVE for 600 ticks and is cancelled under REMAIN_SILENT. Under
     * SPEAK_ONLY_TRUTH, a message that starts with "lie:" or contains "[lie]", in any case, is
     * punished and cancelled.
     */
    private static EventResult onChat(ServerPlayer actor, Component message) {
        if (!enabled()) return EventResult.pass();
        long now = actor.level().getGameTime();
        boolean cancel = false;
        for (ServerPlayer owner : actor.getServer().getPlayerList().getPlayers()) {
            List<Rule> rules = getRules(owner);
            boolean changed = false;
            for (Rule rule : rules) {
                if (!actor.getUUID().equals(rule.target)
                        && !affectsByWorldLaw(owner, rule, actor)) continue;
                if (rule.condition == Rule.Condition.CHAT_NO_MOVE) {
                    rule.triggered = true;
                    rule.lastChatAt = now;
                    rule.triggerUntil = now + 600L;
                    changed = true;
                } else if (rule.condition == Rule.Condition.REMAIN_SILENT) {
                    punish(owner, actor, rule, false, 1.0);
                    cancel = true;
                    changed = true;
                } else if (rule.condition == Rule.Condition.SPEAK_ONLY_TRUTH) {
                    String text = message == null ? "" : message.getString().toLowerCase(Locale.ROOT);
                    if (text.startsWith("lie:") || text.contains("[lie]")) {
                        punish(owner, actor, rule, false, 1.0);
                        cancel = true;
                        changed = true;
                    }
                }
            }
            if (changed) saveRules(owner, rules);
        }
        return cancel ? EventResult.interruptFalse() : EventResult.pass();
    }

    /**
     * Runs on any death. If rule damage struck within the last 40 ticks and its source is a
     * player, that player gets a rule kill. They also get a clean battle if they made no direct
     * attack in the last 200 ticks. Then each ultimate rule on the dead entity counts one more
     * violation, and all precedent for that entity is cleared for each online creator.
     */
    public static void onLivingDeath(LivingEntity dead) {
        if (!enabled()) return;
        long now = dead.level().getGameTime();
        CompoundTag data = dead.getPersistentData();
        if (data.hasUUID(LAST_RULE_SOURCE_TAG)
                && now - data.getLong(LAST_RULE_DAMAGE_TIME_TAG) <= 40L) {
            Entity raw = findEntity(dead.getServer(), data.getUUID(LAST_RULE_SOURCE_TAG));
            if (raw instanceof ServerPlayer owner) {
                recordRuleKill(owner);
                long lastDirect = owner.getPersistentData()
                        .getLong("JeremisRuleLastDirectAttack");
                if (now - lastDirect > 200L) recordCleanBattle(owner);
            }
        }

        MinecraftServer server = dead.getServer();
        if (server == null) return;
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            List<Rule> rules = getRules(owner);
            boolean changed = false;
            for (Rule rule : rules) {
                if (dead.getUUID().equals(rule.target) && rule.ultimate) {
                    registerViolation(owner, dead, rule, 1.0);
                    changed = true;
                }
            }
            if (changed) saveRules(owner, rules);
            clearPrecedent(owner, dead.getUUID());
        }
    }

    /**
     * Manual punishment picks the first rule on the entity aimed at within 20 blocks, or else the
     * owner's first non-area rule. The punishment is forced, which skips the 60-tick limit and
     * halves the strength. Every rule in its group is then removed, ending both halves of a mutual
     * rule.
     */
    public static int forcePunishment(ServerPlayer owner) {
        List<Rule> rules = getRules(owner);
        LivingEntity aimed = target(owner, 20.0);
        Rule selected = null;
        if (aimed != null) {
            selected = rules.stream().filter(rule ->
                    aimed.getUUID().equals(rule.target) && !rule.areaLaw).findFirst().orElse(null);
        }
        if (selected == null) {
            selected = rules.stream().filter(rule -> !rule.areaLaw).findFirst().orElse(null);
        }
        if (selected == null) {
            send(owner, "You have no active rule to punish.", ChatFormatting.RED, false);
            return 0;
        }
        Entity raw = findEntity(owner.getServer(), selected.target);
        if (!(raw instanceof LivingEntity living)) return 0;
        punish(owner, living, selected, true, 1.0);
        String group = selected.groupId;
        rules.removeIf(rule -> rule.groupId.equals(group));
        saveRules(owner, rules);
        setCooldown(owner, false, RulebookSkill.MODE_PUNISHMENT, 90);
        addMastery(owner, false, 1.0);
        return 1;
    }

    /**
     * Guilty spends the recorded violations on the aimed target; it counts at most 10 and needs at
     * least 3. Example for 6 violations on a 40-HP target without nullification: 40 × 0.05 × 6 =
     * 12 soul damage, 30% of current MP lost, and 30 seconds added to every skill cooldown.
     * Nullification halves each effect. The violations on those rules reset to 0, and mastery
     * grows by the count.
     */
    public static int guilty(ServerPlayer owner) {
        LivingEntity target = target(owner, 20.0);
        if (target == null) return fail(owner, "No target selected for Guilty.");
        List<Rule> rules = getRules(owner);
        List<Rule> targetRules = rules.stream().filter(rule ->
                target.getUUID().equals(rule.target) && !rule.areaLaw).toList();
        int violations = Math.min(10, targetRules.stream().mapToInt(rule -> rule.violations).sum());
        if (violations < 3) return fail(owner, "Guilty requires at least three recorded violations.");

        double effectMultiplier = hasNullification(target) ? 0.5 : 1.0;
        float damage = (float) (target.getMaxHealth() * 0.05 * violations * effectMultiplier);
        markRuleDamage(owner, target);
        target.hurt(TensuraDamageTypes.getEntityDamageSource(
                target.level(), TensuraDamageTypes.SOUL_SCATTER, owner), damage);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setMagicule(Math.max(0.0,
                existence.getMagicule() * (1.0 - 0.05 * violations * effectMultiplier)));
        existence.markDirty();
        addAllCooldowns(target, Math.max(1, (int) Math.round(
                5.0 * violations * effectMultiplier)));
        for (Rule rule : targetRules) rule.violations = 0;
        saveRules(owner, rules);
        setCooldown(owner, true, TheLawLordOfCommandmentsSkill.MODE_GUILTY, 180);
        addMastery(owner, true, violations);
        send(owner, target.getName().getString() + " was found Guilty on " + violations + " counts.",
                ChatFormatting.DARK_RED, false);
        return 1;
    }

    /**
     * Final Verdict needs at least three non-area rules on the aimed target and acts on the sum of
     * their violations. With none, only a 300-second cooldown applies. With one, health drops by
     * 25% and all effects are removed. With two, health and MP drop by 40% and silence lasts 200
     * ticks. Nullification halves these. Three or more compare EP below.
     */
    public static int finalVerdict(ServerPlayer owner) {
        LivingEntity target = target(owner, 20.0);
        if (target == null) return fail(owner, "No target selected for Final Verdict.");
        List<Rule> rules = getRules(owner);
        List<Rule> targetRules = rules.stream().filter(rule ->
                target.getUUID().equals(rule.target) && !rule.areaLaw).toList();
        if (targetRules.size() < 3) return fail(owner, "Final Verdict requires three active rules on the target.");

        int violations = targetRules.stream().mapToInt(rule -> rule.violations).sum();
        // A verdict that finds violations doubles the cooldown to 600 seconds.
        int cooldown = violations <= 0 ? 300 : 600;
        if (violations <= 0) {
            send(owner, "Final Verdict found no violations.", ChatFormatting.GRAY, false);
            setCooldown(owner, true, TheLawLordOfCommandmentsSkill.MODE_FINAL_VERDICT, cooldown);
            return 1;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        boolean nullified = hasNullification(target);
        double effectMultiplier = nullified ? 0.5 : 1.0;
        if (violations == 1) {
            target.setHealth(Math.max(1.0F, (float) (target.getHealth() * (1.0 - 0.25 * effectMultiplier))));
            target.removeAllEffects();
        } else if (violations == 2) {
            target.setHealth(Math.max(1.0F, (float) (target.getHealth() * (1.0 - 0.40 * effectMultiplier))));
            existence.setMagicule(Math.max(0.0,
                    existence.getMagicule() * (1.0 - 0.40 * effectMultiplier)));
            target.getPersistentData().putLong(SILENCE_UNTIL_TAG,
                    target.level().getGameTime() + (long) (200.0 * effectMultiplier));
        } else {
            // Example with owner EP 100,000: a target with 40,000 EP and no ultimate skill is
            // under the 50% threshold and takes lethal soul damage. With an ultimate skill the
            // threshold is 30%, so that target is left at 1 HP with no MP. In the last branch,
            // health, MP, aura and spiritual health drop by 50%, or by 25% for a nullified target
            // whose EP is not below the owner's.
            double ownerEp = Math.max(1.0, EnergyHelper.getMaxEP(owner));
            double targetEp = Math.max(0.0, EnergyHelper.getMaxEP(target));
            boolean ultimate = hasUltimate(target);
            double killThreshold = ultimate ? 0.30 : 0.50;
            if (targetEp < ownerEp * killThreshold && !nullified) {
                markRuleDamage(owner, target);
                target.hurt(TensuraDamageTypes.getEntityDamageSource(
                        target.level(), TensuraDamageTypes.SOUL_SCATTER, owner), Float.MAX_VALUE);
            } else if (targetEp < ownerEp && !nullified) {
                target.setHealth(1.0F);
                existence.setMagicule(0.0);
            } else {
                // Health never drops below 1 in this branch.
                double loss = targetEp < ownerEp ? 0.50 : 0.50 * effectMultiplier;
                target.setHealth(Math.max(1.0F, (float) (target.getHealth() * (1.0 - loss))));
                existence.setMagicule(Math.max(0.0, existence.getMagicule() * (1.0 - loss)));
                existence.setAura(Math.max(0.0, existence.getAura() * (1.0 - loss)));
                existence.setSpiritualHealth(Math.max(0.0, existence.getSpiritualHealth() * (1.0 - loss)));
            }
        }
        existence.markDirty();
        setCooldown(owner, true, TheLawLordOfCommandmentsSkill.MODE_FINAL_VERDICT, cooldown);
        addMastery(owner, true, Math.max(1, violations));
        send(owner, "Final Verdict was delivered.", ChatFormatting.DARK_PURPLE, false);
        return 1;
    }

    /**
     * Starts the courtroom or extends it by 5 ticks. The centre is captured only when no courtroom
     * is active, so repeated calls keep the first position.
     */
    public static void beginCourtroom(ServerPlayer owner) {
        long now = owner.level().getGameTime();
        CompoundTag data = owner.getPersistentData();
        if (data.getLong(COURTROOM_UNTIL_TAG) <= now) {
            data.putDouble(COURTROOM_X_TAG, owner.getX());
            data.putDouble(COURTROOM_Y_TAG, owner.getY());
            data.putDouble(COURTROOM_Z_TAG, owner.getZ());
        }
        data.putLong(COURTROOM_UNTIL_TAG, now + 5L);
    }

    /**
     * Called with the number of ticks the skill has been held; returns false to end the courtroom.
     * It lasts at most 600 held ticks and charges 10,000 MP every 20 ticks, starting at tick 0.
     * Each call extends the 5-tick window, slows the owner and keeps the owner inside. It also
     * pulls in living entities within a 64-block cube that are 14.75 blocks or more from the
     * centre.
     */
    public static boolean tickCourtroom(ServerPlayer owner, int heldTicks) {
        if (heldTicks >= 600) return false;
        if (heldTicks % 20 == 0 && !consumeMagicules(owner, 10_000.0)) {
            send(owner, "Courtroom collapsed due to insufficient MP.", ChatFormatting.RED, true);
            return false;
        }
        beginCourtroom(owner);
        owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 0, false, false));
        Vec3 center = new Vec3(
                owner.getPersistentData().getDouble(COURTROOM_X_TAG),
                owner.getPersistentData().getDouble(COURTROOM_Y_TAG),
                owner.getPersistentData().getDouble(COURTROOM_Z_TAG));
        enforceCourtroom(owner, owner);
        AABB court = new AABB(center.x - 64.0, center.y - 64.0, center.z - 64.0,
                center.x + 64.0, center.y + 64.0, center.z + 64.0);
        for (LivingEntity living : owner.level().getEntitiesOfClass(LivingEntity.class, court,
                LivingEntity::isAlive)) {
            if (living.position().distanceTo(center) >= 14.75) enforceCourtroom(owner, living);
        }
        return true;
    }

    /**
     * Ends the courtroom at once by removing its expiry, then starts the 120-second Rulebook
     * courtroom cooldown.
     */
    public static void endCourtroom(ServerPlayer owner) {
        owner.getPersistentData().remove(COURTROOM_UNTIL_TAG);
        setCooldown(owner, false, RulebookSkill.MODE_COURTROOM, 120);
        addMastery(owner, false, 1.0);
    }

    /**
     * First Law needs the Law skill mastered and 6,000 ticks (five minutes) since the last use; a
     * stored 0 means never used.
     */
    public static boolean firstLawAvailable(LivingEntity owner) {
        if (!(owner instanceof ServerPlayer player)) return false;
        Optional<ManasSkillInstance> law = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        if (law.isEmpty() || !law.get().isMastered(player)) return false;
        long last = player.getPersistentData().getLong(FIRST_LAW_LAST_TAG);
        return last <= 0L || player.level().getGameTime() - last >= 6_000L;
    }

    /**
     * Applies a rule's punishment to a target and records the violation. Non-forced calls are
     * limited to one per 60 ticks, tracked on the rule, or on the target's data for World Laws.
     * The multiplier combines the caller's factor, the rule's strength and precedent, halved for
     * forced use and for nullification against ultimate rules. Example: courtroom 1.25 × binding
     * 1.5 × precedent 1.2 = 2.25. Non-ultimate rules leave a target that holds an ultimate skill
     * at 1 HP or more.
     */
    private static void punish(
            ServerPlayer owner,
            LivingEntity target,
            Rule rule,
            boolean forced,
            double externalMultiplier
    ) {
        long now = target.level().getGameTime();
        String areaPunishKey = RESTRAIN_UNTIL_TAG.replace("RuleRestrainedUntil", "WorldLaw_")
                + Math.abs(rule.id.hashCode()) + "_LastPunish";
        long lastPunish = rule.areaLaw
                ? target.getPersistentData().getLong(areaPunishKey) : rule.lastPunishAt;
        if (!forced && now - lastPunish < 60L) return;
        if (rule.areaLaw) target.getPersistentData().putLong(areaPunishKey, now);
        else rule.lastPunishAt = now;

        double multiplier = externalMultiplier * rule.strength
                * precedentMultiplier(owner, target, rule);
        if (forced) multiplier *= 0.5;
        if (rule.ultimate && hasNullification(target)) multiplier *= 0.5;
        boolean protectFromUniqueKill = !rule.ultimate && hasUltimate(target);

        switch (rule.punishment) {
            case FIXED_DAMAGE -> damage(owner, target,
                    (float) Math.max(1.0, damageValue(rule) * multiplier), protectFromUniqueKill);
            // A value at or below 1 is a fraction of max health; a larger value becomes 0.15. The
            // fraction is capped at 0.20, or 0.25 for ultimate rules. Example: 0.3 on a 100-HP
            // target under an ultimate rule deals 25 × multiplier.
            case PERCENT_DAMAGE -> {
                double percent = rule.value <= 1.0 ? rule.value : 0.15;
                percent = Math.min(rule.ultimate ? 0.25 : 0.20, percent);
                damage(owner, target, (float) (target.getMaxHealth() * percent * multiplier),
                        protectFromUniqueKill);
            }
            // A value above 1 is an absolute amount; otherwise it is a fraction of the target's
            // maximum. The result never goes below zero.
            case LOSE_MP -> {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                double amount = rule.value > 1.0 ? rule.value
                        : EnergyHelper.getMaxMagicule(target) * rule.value;
                existence.setMagicule(Math.max(0.0, existence.getMagicule() - amount * multiplier));
                existence.markDirty();
            }
            case LOSE_AURA -> {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                double amount = rule.value > 1.0 ? rule.value
                        : EnergyHelper.getMaxAura(target) * rule.value;
                existence.setAura(Math.max(0.0, existence.getAura() - amount * multiplier));
                existence.markDirty();
            }
            // Effect durations scale with the multiplier. At 1.0, Slowness III lasts 100 ticks and
            // Weakness 200. Silence lasts 200 ticks for non-ultimate rules and 600 for ultimate
            // ones; a skill disable lasts 160 or 300.
            case SLOWNESS -> target.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, (int) (100 * multiplier), 2, false, true));
            case WEAKNESS -> target.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS, (int) (200 * multiplier), rule.ultimate ? 4 : 2, false, true));
            case SILENCE -> target.getPersistentData().putLong(SILENCE_UNTIL_TAG,
                    now + (long) (20L * (rule.ultimate ? 30L : 10L) * multiplier));
            case DISABLE_RANDOM_SKILL -> disableRandomSkill(target,
                    now + (long) (20L * (rule.ultimate ? 15L : 8L) * multiplier));
            case TELEPORT_BACK -> {
                target.teleportTo(rule.originX, rule.originY, rule.originZ);
                target.setDeltaMovement(Vec3.ZERO);
            }
            // The cooldown is 20 × multiplier seconds, at least 5. A blank offendingSkill does
            // nothing.
            case COOLDOWN_OFFENDING -> applyOffendingCooldown(
                    target, rule.offendingSkill, (int) Math.max(5, 20 * multiplier));
            // Restraint pins the target at its current position for 100 × multiplier ticks through
            // tickRestrictions, adds maximum slowness and counts one restraint for the owner.
            case RESTRAIN -> {
                target.getPersistentData().putLong(RESTRAIN_UNTIL_TAG, now + (long) (100 * multiplier));
                target.getPersistentData().putDouble("JeremisRuleRestrainX", target.getX());
                target.getPersistentData().putDouble("JeremisRuleRestrainY", target.getY());
                target.getPersistentData().putDouble("JeremisRuleRestrainZ", target.getZ());
                target.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, (int) (100 * multiplier), 255, false, false));
                recordRestraint(owner);
            }
            case REFLECT_DAMAGE -> damage(owner, target,
                    (float) Math.max(1.0, target.getMaxHealth() * 0.10 * multiplier), protectFromUniqueKill);
            case CANCEL_ACTION -> {
            }
        }
        // Preset extras stack on top of the main punishment, and the violation is registered after
        // both.
        applyPresetSecondaryPunishment(owner, target, rule, multiplier, protectFromUniqueKill);
        registerViolation(owner, target, rule, multiplier);
        send(target, "Rule violated: " + shortWording(rule), ChatFormatting.RED, true);
        // During a courtroom, the creator is told about every violation.
        if (owner.getPersistentData().getLong(COURTROOM_UNTIL_TAG) > owner.level().getGameTime()) {
            owner.sendSystemMessage(Component.literal(target.getName().getString()
                            + " violated " + shortWording(rule) + ".")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Extra effects for Simple Commandments, matched on the lowercase presetId; rules without a
     * presetId are skipped. no_retreat pulls the target up to 10 blocks toward the creator and
     * deals 10% of max health. silence_is_golden drains 20,000 MP × multiplier.
     */
    private static void applyPresetSecondaryPunishment(
            ServerPlayer owner,
            LivingEntity target,
            Rule rule,
            double multiplier,
            boolean leaveAtOne
    ) {
        if (rule.presetId == null || rule.presetId.isBlank()) return;
        switch (rule.presetId) {
            case "keep_moving" -> target.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, (int) Math.max(20, 100 * multiplier), 2, false, true));
            case "no_retreat" -> {
                Vec3 towardCreator = owner.position().subtract(target.position());
                if (towardCreator.lengthSqr() > 0.001) {
                    Vec3 destination = target.position().add(
                            towardCreator.normalize()
                                    .scale(Math.min(10.0, towardCreator.length())));
                    target.teleportTo(destination.x, destination.y, destination.z);
                    target.setDeltaMovement(Vec3.ZERO);
                }
                damage(owner, target,
                        (float) (target.getMaxHealth() * 0.10 * multiplier), leaveAtOne);
            }
            case "silence_is_golden" -> {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                existence.setMagicule(
                        Math.max(0.0, existence.getMagicule() - 20_000.0 * multiplier));
                existence.markDirty();
            }
            default -> {
            }
        }
    }

    /**
     * Counts the violation on the rule and in the owner's progress. Ultimate rules also add one
     * precedent for this target and condition, which strengthens later punishments.
     */
    private static void registerViolation(
            ServerPlayer owner,
            LivingEntity target,
            Rule rule,
            double multiplier
    ) {
        rule.violations++;
        recordViolation(owner);
        if (rule.ultimate) addPrecedent(owner, target, rule.condition);
    }

    /**
     * Deals soul-scatter damage credited to the owner. With leaveAtOne, the amount is cut so
     * health stays at least 1: a target at 5 HP takes at most 4, and one at 1 HP takes nothing.
     */
    private static void damage(ServerPlayer owner, LivingEntity target, float amount, boolean leaveAtOne) {
        if (amount <= 0.0F) return;
        if (leaveAtOne) amount = Math.min(amount, Math.max(0.0F, target.getHealth() - 1.0F));
        if (amount <= 0.0F) return;
        markRuleDamage(owner, target);
        target.hurt(TensuraDamageTypes.getEntityDamageSource(
                target.level(), TensuraDamageTypes.SOUL_SCATTER, owner), amount);
    }

    /**
     * The stamp is written before the damage so onLivingDeath can attribute a death within 40
     * ticks to the creator.
     */
    private static void markRuleDamage(ServerPlayer owner, LivingEntity target) {
        target.getPersistentData().putUUID(LAST_RULE_SOURCE_TAG, owner.getUUID());
        target.getPersistentData().putLong(LAST_RULE_DAMAGE_TIME_TAG,
                target.level().getGameTime());
    }

    /**
     * Fixed damage uses the value when it lies strictly between 1 and 10,000. Otherwise it is 10,
     * or 20 for ultimate rules.
     */
    private static double damageValue(Rule rule) {
        return rule.value > 1.0 && rule.value < 10_000.0
                ? rule.value : rule.ultimate ? 20.0 : 10.0;
    }

    /**
     * Holds a restrained entity at its stored position each tick. It clears the restraint, silence
     * and skill-disable tags once their deadline has passed; missing tags read as 0 and are simply
     * removed.
     */
    private static void tickRestrictions(LivingEntity target) {
        long now = target.level().getGameTime();
        CompoundTag data = target.getPersistentData();
        if (data.getLong(RESTRAIN_UNTIL_TAG) > now) {
            target.setDeltaMovement(Vec3.ZERO);
            target.teleportTo(data.getDouble("JeremisRuleRestrainX"),
                    data.getDouble("JeremisRuleRestrainY"),
                    data.getDouble("JeremisRuleRestrainZ"));
        }
        if (data.getLong(RESTRAIN_UNTIL_TAG) <= now) data.remove(RESTRAIN_UNTIL_TAG);
        if (data.getLong(SILENCE_UNTIL_TAG) <= now) data.remove(SILENCE_UNTIL_TAG);
        if (data.getLong(DISABLED_UNTIL_TAG) <= now) {
            data.remove(DISABLED_UNTIL_TAG);
            data.remove(DISABLED_SKILL_TAG);
        }
    }

    /**
     * Disables one randomly chosen learned skill until the given tick, leaving out both rule
     * skills; with no candidates, nothing happens. Only one skill is disabled at a time, because a
     * new call overwrites the stored id.
     */
    private static void disableRandomSkill(LivingEntity target, long until) {
        List<ManasSkillInstance> candidates = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (instance == null || instance.getSkillId() == null) continue;
            String path = instance.getSkillId().getPath();
            if (path.equals("rulebook") || path.equals("the_law_lord_of_commandments")) continue;
            candidates.add(instance);
        }
        if (candidates.isEmpty()) return;
        ManasSkillInstance selected = candidates.get(
                target.getRandom().nextInt(candidates.size()));
        target.getPersistentData().putString(DISABLED_SKILL_TAG,
                selected.getSkillId().toString());
        target.getPersistentData().putLong(DISABLED_UNTIL_TAG, until);
    }

    /**
     * Sets the cooldown of the skill whose id was recorded as offending. Ids that cannot be
     * parsed, or skills the target lacks, are ignored.
     */
    private static void applyOffendingCooldown(LivingEntity target, String skillId, int seconds) {
        if (skillId == null || skillId.isBlank()) return;
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null) return;
        SkillAPI.getSkillsFrom(target).getSkill(id).ifPresent(instance ->
                instance.setCoolDowns(seconds));
    }

    /**
     * Sets the cooldown of every learned skill in the category, replacing the current value rather
     * than adding to it.
     */
    private static void applyCategoryCooldown(LivingEntity target, String category, int seconds) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (category.equals(skillCategory(instance))) instance.setCoolDowns(seconds);
        }
    }

    /**
     * Adds the seconds to every cooldown entry of every learned skill; negative entries are
     * treated as 0 first.
     */
    private static void addAllCooldowns(LivingEntity target, int seconds) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            List<Integer> cooldowns = new ArrayList<>(instance.getCooldownList());
            for (int index = 0; index < cooldowns.size(); index++) {
                cooldowns.set(index, Math.max(cooldowns.get(index), 0) + seconds);
            }
            instance.setCoolDownList(cooldowns);
        }
    }

    /**
     * Tensura skills are grouped by their skill type name, and other skills by their lowercased
     * class name.
     */
    private static String skillCategory(ManasSkillInstance instance) {
        ManasSkill skill = instance.getSkill();
        if (skill instanceof Skill tensuraSkill) return tensuraSkill.getType().getSerializedName();
        return skill == null ? "unknown" : skill.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the nearest living entity other than the attacker within the attacker's box inflated
     * by 12 blocks, or null.
     */
    private static LivingEntity nearestTarget(LivingEntity attacker) {
        return attacker.level().getEntitiesOfClass(
                        LivingEntity.class,
                        attacker.getBoundingBox().inflate(12.0),
                        entity -> entity.isAlive() && entity != attacker)
                .stream()
                .min(Comparator.comparingDouble(attacker::distanceToSqr))
                .orElse(null);
    }

    /**
     * True when the rule is a World Law in the actor's level and the actor is within its radius.
     * The owner counts only when the law binds the owner.
     */
    private static boolean affectsByWorldLaw(ServerPlayer owner, Rule rule, LivingEntity actor) {
        if (!rule.areaLaw || owner.level() != actor.level()) return false;
        if (owner.getUUID().equals(actor.getUUID()) && rule.scope != Rule.Scope.USER_AND_TARGET) return false;
        return actor.distanceToSqr(rule.originX, rule.originY, rule.originZ)
                <= rule.areaRadius * rule.areaRadius;
    }

    /**
     * Precedent is stored on the Law skill as ints keyed "<uuid>_<CONDITION>". This rebuilds the
     * compound without the keys of one entity.
     */
    private static void clearPrecedent(ServerPlayer owner, UUID target) {
        Optional<ManasSkillInstance> law = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        if (law.isEmpty()) return;
        CompoundTag root = law.get().getOrCreateTag();
        CompoundTag old = root.getCompound("LegalPrecedent");
        CompoundTag cleaned = new CompoundTag();
        for (String key : old.getAllKeys()) {
            if (!key.startsWith(target.toString() + "_")) cleaned.putInt(key, old.getInt(key));
        }
        root.put("LegalPrecedent", cleaned);
        law.get().markDirty();
    }

    /**
     * Returns the stored count for this target and condition, capped at 20, or 0 when the owner
     * lacks the Law skill.
     */
    private static int precedentCount(ServerPlayer owner, LivingEntity target, Rule.Condition condition) {
        Optional<ManasSkillInstance> law = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        if (law.isEmpty()) return 0;
        CompoundTag precedent = law.get().getOrCreateTag().getCompound("LegalPrecedent");
        return Math.min(20, precedent.getInt(String.valueOf(target.getUUID()) + "_" + condition.name()));
    }

    /**
     * Only ultimate rules scale, by 1 + 0.05 per precedent, so punishments double at the cap of
     * 20. Example: 4 precedents give 1.2.
     */
    private static double precedentMultiplier(ServerPlayer owner, LivingEntity target, Rule rule) {
        if (!rule.ultimate) return 1.0;
        Optional<ManasSkillInstance> law = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        if (law.isEmpty()) return 1.0;
        CompoundTag precedent = law.get().getOrCreateTag().getCompound("LegalPrecedent");
        String key = String.valueOf(target.getUUID()) + "_" + rule.condition.name();
        int count = Math.min(20, precedent.getInt(key));
        return 1.0 + count * 0.05;
    }

    /**
     * Increments one precedent count, keeping it between 0 and 20.
     */
    private static void addPrecedent(ServerPlayer owner, LivingEntity target, Rule.Condition condition) {
        Optional<ManasSkillInstance> law = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        if (law.isEmpty()) return;
        CompoundTag root = law.get().getOrCreateTag();
        CompoundTag precedent = root.getCompound("LegalPrecedent");
        String key = String.valueOf(target.getUUID()) + "_" + condition.name();
        precedent.putInt(key, (int) Math.min(20L, Math.max(0L, precedent.getInt(key)) + 1L));
        root.put("LegalPrecedent", precedent);
        law.get().markDirty();
    }

    /**
     * Returns the live cached list, decoding it from persistent data on first use. Changes to it
     * are persisted only when saveRules is called.
     */
    public static List<Rule> getRules(ServerPlayer owner) {
        List<Rule> cached = RULE_CACHE.get(owner);
        if (cached != null) return cached;
        List<Rule> rules = new ArrayList<>();
        ListTag list = owner.getPersistentData().getList(RULES_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) rules.add(Rule.load(list.getCompound(index)));
        RULE_CACHE.put(owner, rules);
        return rules;
    }

    /**
     * Returns an unmodifiable list of the non-area rules. Changes to the rule objects in it still
     * reach the cached list.
     */
    public static List<Rule> getEditableRules(ServerPlayer owner) {
        return getRules(owner).stream().filter(rule -> !rule.areaLaw).toList();
    }

    /**
     * Caches the given list as the owner's live list and rewrites the whole tag from it.
     */
    private static void saveRules(ServerPlayer owner, List<Rule> rules) {
        RULE_CACHE.put(owner, rules);
        ListTag list = new ListTag();
        for (Rule rule : rules) list.add(rule.save());
        owner.getPersistentData().put(RULES_TAG, list);
    }

    /**
     * Online players are looked up first, then every loaded level is searched. Returns null if
     * neither finds the id.
     */
    private static Entity findEntity(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Marks the rule informed and refreshes its wording. A player target is sent the rule, its
     * punishment and its creator in chat, plus a line in the action bar; a non-player is only
     * marked.
     */
    private static void warn(ServerPlayer owner, LivingEntity target, Rule rule) {
        rule.informed = true;
        rule.wording = wording(rule);
        if (target instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal("A Rule has been imposed upon you.")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            player.sendSystemMessage(Component.literal(rule.wording)
                    .withStyle(rule.ultimate ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD));
            player.sendSystemMessage(Component.literal(
                            "Punishment: " + punishmentWording(rule)
                                    + ". Creator: " + owner.getName().getString() + ".")
                    .withStyle(ChatFormatting.GRAY));
            player.displayClientMessage(Component.literal(rule.wording)
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Stored wording wins. Otherwise a sentence is built from condition, punishment and duration
     * in seconds, at least 1; a 1,200-tick rule reads 60 seconds.
     */
    public static String wording(Rule rule) {
        if (rule.wording != null && !rule.wording.isBlank()) return rule.wording;
        long duration = Math.max(1L, (rule.expiresAt - rule.createdAt) / 20L);
        return "Condition: " + conditionWording(rule)
                + ". Punishment: " + punishmentWording(rule)
                + ". Duration: " + duration + " seconds.";
    }

    /**
     * Conditions whose text includes a number get custom wording; the others use the condition's
     * display name.
     */
    private static String conditionWording(Rule rule) {
        return switch (rule.condition) {
            case MOVE_FORWARD_DONT_STOP -> "once movement begins, stopping before "
                    + Math.max(1, rule.requiredTicks / 20) + " seconds pass is forbidden";
            case DAMAGE_REQUIRE_HEAL -> "after taking damage, healing before ten seconds pass is mandatory";
            case ENTER_AREA_DONT_LEAVE, REMAIN -> "leaving the marked "
                    + Math.round(rule.areaRadius) + "-block area is forbidden";
            case LOW_HP_NO_RETREAT -> "below "
                    + Math.round(Math.max(0.05, Math.min(0.95, rule.value)) * 100.0)
                    + "% HP, moving away from the creator is forbidden";
            default -> rule.condition.display();
        };
    }

    /**
     * Punishment text shown to targets and viewers. Fixed and percent damage use the same caps as
     * punish.
     */
    private static String punishmentWording(Rule rule) {
        return switch (rule.punishment) {
            case FIXED_DAMAGE -> Math.round(damageValue(rule)) + " spiritual damage";
            case PERCENT_DAMAGE -> Math.round(Math.min(rule.ultimate ? 0.25 : 0.20,
                    rule.value <= 1.0 ? rule.value : 0.15) * 100.0) + "% maximum HP damage";
            case LOSE_MP -> String.format(Locale.ROOT, "%,.0f MP loss",
                    rule.value > 1.0 ? rule.value : 20_000.0);
            case LOSE_AURA -> String.format(Locale.ROOT, "%,.0f Aura loss",
                    rule.value > 1.0 ? rule.value : 20_000.0);
            case SLOWNESS -> "Slowness III for five seconds";
            case WEAKNESS -> "Weakness for ten seconds";
            case SILENCE -> "Silence for " + (rule.ultimate ? 30 : 10) + " seconds";
            case DISABLE_RANDOM_SKILL -> "one random Skill disabled temporarily";
            case TELEPORT_BACK -> "return to the point where retreat began";
            case COOLDOWN_OFFENDING -> "the offending ability receives a 20-second cooldown";
            case RESTRAIN -> "restraint for five seconds";
            case CANCEL_ACTION -> "the forbidden action is cancelled";
            case REFLECT_DAMAGE -> "reflected spiritual damage";
        };
    }

    private static String shortWording(Rule rule) {
        return rule.condition.display() + " → " + punishmentWording(rule);
    }

    /**
     * Shows the viewer, in the action bar, up to three rules nearest to them, only while Rulebook
     * or the Law is in a skill slot. World Laws the viewer stands in count at distance 0 and so
     * come first. Targeted rules of any creator are listed when the target is within 24 blocks in
     * the same level.
     */
    private static void showRecognition(ServerPlayer viewer) {
        Optional<ManasSkillInstance> rulebook = SkillAPI.getSkillsFrom(viewer)
                .getSkill(ModSkills.RULEBOOK.get());
        Optional<ManasSkillInstance> law = SkillAPI.getSkillsFrom(viewer)
                .getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        boolean active = rulebook.filter(instance -> ModSkills.RULEBOOK.get()
                .isInSlot(viewer, instance)).isPresent()
                || law.filter(instance -> ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()
                .isInSlot(viewer, instance)).isPresent();
        if (!active || viewer.getServer() == null) return;

        record VisibleRule(double distance, String text) {
        }
        List<VisibleRule> visible = new ArrayList<>();
        long now = viewer.level().getGameTime();
        for (ServerPlayer owner : viewer.getServer().getPlayerList().getPlayers()) {
            for (Rule rule : getRules(owner)) {
                if (rule.areaLaw) {
                    if (owner.level() != viewer.level()
                            || viewer.distanceToSqr(rule.originX, rule.originY, rule.originZ)
                            > rule.areaRadius * rule.areaRadius) continue;
                    long seconds = Math.max(0L, (rule.expiresAt - now) / 20L);
                    visible.add(new VisibleRule(0.0,
                            "World Law: " + rule.condition.display()
                                    + " | " + seconds
                                    + "s | Creator: " + owner.getName().getString()));
                    continue;
                }
                Entity raw = findEntity(viewer.getServer(), rule.target);
                if (!(raw instanceof LivingEntity target) || target.level() != viewer.level()) continue;
                double distance = viewer.distanceToSqr(target);
                if (distance > 24.0 * 24.0) continue;
                long seconds = Math.max(0L, (rule.expiresAt - now) / 20L);
                visible.add(new VisibleRule(distance,
                        target.getName().getString() + ": "
                                + rule.condition.display() + " → " + punishmentWording(rule)
                                + " | " + seconds + "s | V:" + rule.violations
                                + " | Creator: " + owner.getName().getString()));
            }
        }
        if (visible.isEmpty()) return;
        visible.sort(Comparator.comparingDouble(VisibleRule::distance));
        String summary = visible.stream().limit(3).map(VisibleRule::text)
                .reduce((a, b) -> a + " || " + b).orElse("");
        viewer.displayClientMessage(Component.literal(summary).withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * True if any learned Tensura skill is of the ultimate type. This shields a target from
     * non-ultimate kills and changes Final Verdict's kill threshold.
     */
    private static boolean hasUltimate(LivingEntity target) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (instance.getSkill() instanceof Skill skill
                    && skill.getType() == Skill.SkillType.ULTIMATE) return true;
        }
        return false;
    }

    /**
     * Nullification is detected through a nullification resist skill or any learned skill whose id
     * path contains "nullification".
     */
    private static boolean hasNullification(LivingEntity target) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (instance.getSkill() instanceof ResistSkill resist
                    && resist.getResistType() == ResistSkill.ResistType.NULLIFICATION) return true;
            ResourceLocation id = instance.getSkillId();
            if (id != null && id.getPath().toLowerCase(Locale.ROOT).contains("nullification")) return true;
        }
        return false;
    }

    /**
     * Law authority means any learned skill whose path contains law_manipulation or
     * law_domination, or the Law skill itself.
     */
    private static boolean hasLawAuthority(LivingEntity target) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            if (id == null) continue;
            String path = id.getPath().toLowerCase(Locale.ROOT);
            if (path.contains("law_manipulation") || path.contains("law_domination")
                    || path.equals("the_law_lord_of_commandments")) return true;
        }
        return false;
    }

    /**
     * Mastery and cooldowns go to the Law skill for ultimate actions and to Rulebook otherwise.
     * Nothing happens if that skill is not learned.
     */
    private static void addMastery(ServerPlayer owner, boolean ultimate, double amount) {
        SkillAPI.getSkillsFrom(owner)
                .getSkill(ultimate ? ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()
                        : ModSkills.RULEBOOK.get())
                .ifPresent(instance -> instance.addMasteryPoint(owner, amount));
    }

    private static void setCooldown(ServerPlayer owner, boolean ultimate, int mode, int seconds) {
        SkillAPI.getSkillsFrom(owner)
                .getSkill(ultimate ? ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()
                        : ModSkills.RULEBOOK.get())
                .ifPresent(instance -> instance.setCoolDown(seconds, mode));
    }

    /**
     * Mode indices on the owning skill: CUSTOM and ABSOLUTE share mode 0 and PRESET and BINDING
     * mode 1, each on its own skill.
     */
    private static int modeFor(Rule.CreationType type) {
        return switch (type) {
            case CUSTOM, ABSOLUTE -> 0;
            case PRESET, BINDING -> 1;
            case AMEND -> TheLawLordOfCommandmentsSkill.MODE_AMEND;
            case WORLD -> TheLawLordOfCommandmentsSkill.MODE_WORLD_LAW;
        };
    }

    /**
     * Cooldowns in seconds for each creation type.
     */
    private static int cooldownFor(Rule.CreationType type) {
        return switch (type) {
            case CUSTOM -> 45;
            case PRESET -> 30;
            case ABSOLUTE -> 90;
            case BINDING -> 120;
            case AMEND -> 60;
            case WORLD -> 300;
        };
    }

    /**
     * Takes the amount only when the full sum is available. Otherwise it returns false and takes
     * nothing.
     */
    private static boolean consumeMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < amount) return false;
        existence.setMagicule(existence.getMagicule() - amount);
        existence.markDirty();
        return true;
    }

    /**
     * Adds MP without going past the entity's maximum.
     */
    private static void refundMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + amount));
        existence.markDirty();
    }

    /**
     * Turns the menu value into the stored rule value. Fixed damage is divided by 1,000 and capped
     * at 100, so 250,000 gives 100; values at or below 1 fall back to 10 or 20. Percent damage
     * keeps fractions up to its cap and uses 0.15 for larger values. MP and aura loss default to
     * 20,000.
     */
    private static double normalizeValue(Rule.Punishment punishment, double value, boolean ultimate) {
        return switch (punishment) {
            case FIXED_DAMAGE -> value <= 1.0 ? (ultimate ? 20.0 : 10.0) : Math.min(100.0, value / 1_000.0);
            case PERCENT_DAMAGE -> Math.min(ultimate ? 0.25 : 0.20, value <= 1.0 ? value : 0.15);
            case LOSE_MP, LOSE_AURA -> value > 1.0 ? value : 20_000.0;
            default -> value;
        };
    }

    /**
     * Progress counters are stored on the owner's Rulebook skill, or on the Law skill when
     * Rulebook is not learned. The getters below read them.
     */
    private static void recordApplied(ServerPlayer owner, int amount) {
        updateProgress(owner, "RulesApplied", amount);
    }

    private static void recordViolation(ServerPlayer owner) {
        updateProgress(owner, "ViolationsPunished", 1);
    }

    /**
     * A rule kill is counted both in skill progress and in a separate persistent-data counter.
     */
    private static void recordRuleKill(ServerPlayer owner) {
        updateProgress(owner, "RuleKills", 1);
        owner.getPersistentData().putInt("RulebookIndirectKills",
                owner.getPersistentData().getInt("RulebookIndirectKills") + 1);
    }

    private static void recordCleanBattle(ServerPlayer owner) {
        setProgressBoolean(owner, "CleanBattle", true);
    }

    /**
     * Restraint and self-condition counts live only in the owner's persistent data.
     */
    private static void recordRestraint(ServerPlayer owner) {
        owner.getPersistentData().putInt("RulebookRestrainedEntities",
                owner.getPersistentData().getInt("RulebookRestrainedEntities") + 1);
    }

    private static void recordSelfCondition(ServerPlayer owner) {
        owner.getPersistentData().putInt("RulebookSelfConditions",
                owner.getPersistentData().getInt("RulebookSelfConditions") + 1);
    }

    /**
     * Adds to an int counter on Rulebook's tag, falling back to the Law skill. With neither skill
     * learned, nothing is recorded.
     */
    private static void updateProgress(ServerPlayer owner, String key, int amount) {
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.RULEBOOK.get());
        if (instance.isEmpty()) {
            instance = SkillAPI.getSkillsFrom(owner).getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        }
        if (instance.isEmpty()) return;
        CompoundTag tag = instance.get().getOrCreateTag();
        tag.putInt(key, tag.getInt(key) + amount);
        instance.get().markDirty();
    }

    private static void setProgressBoolean(ServerPlayer owner, String key, boolean value) {
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.RULEBOOK.get());
        if (instance.isEmpty()) {
            instance = SkillAPI.getSkillsFrom(owner).getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        }
        if (instance.isEmpty()) return;
        instance.get().getOrCreateTag().putBoolean(key, value);
        instance.get().markDirty();
    }

    /**
     * Raises the Rulebook's record of simultaneous non-area rules when the current count exceeds
     * it. Owners without Rulebook are not tracked.
     */
    private static void updateSimultaneousRecord(ServerPlayer owner, List<Rule> rules) {
        int count = (int) rules.stream().filter(rule -> !rule.areaLaw).count();
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.RULEBOOK.get());
        if (instance.isEmpty()) return;
        CompoundTag tag = instance.get().getOrCreateTag();
        if (count > tag.getInt("MaxSimultaneousRules")) tag.putInt("MaxSimultaneousRules", count);
        instance.get().markDirty();
    }

    /**
     * Read-only accessors for the progress values; a null instance reads as 0 or false.
     */
    public static int rulesApplied(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt("RulesApplied");
    }

    public static int violationsPunished(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt("ViolationsPunished");
    }

    public static int ruleKills(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt("RuleKills");
    }

    public static int maxSimultaneous(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt("MaxSimultaneousRules");
    }

    public static boolean cleanBattle(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean("CleanBattle");
    }

    /**
     * Sends a red chat message and returns 0, the failure result of the command methods.
     */
    private static int fail(ServerPlayer player, String message) {
        send(player, message, ChatFormatting.RED, false);
        return 0;
    }

    /**
     * Non-player entities receive nothing. actionBar picks the overlay line instead of chat.
     */
    private static void send(LivingEntity entity, String text, ChatFormatting color, boolean actionBar) {
        Component message = Component.literal(text).withStyle(color);
        if (entity instanceof ServerPlayer player) {
            if (actionBar) player.displayClientMessage(message, true);
            else player.sendSystemMessage(message);
        }
    }

    /**
     * Turns an enum name into title-case words; for example, FIXED_DAMAGE becomes Fixed Damage.
     */
    private static String pretty(String value) {
        StringBuilder builder = new StringBuilder();
        for (String part : value.toLowerCase(Locale.ROOT).split("_")) {
            if (!builder.isEmpty()) builder.append(' ');
            if (!part.isEmpty()) {
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return builder.toString();
    }
}

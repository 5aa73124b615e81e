/*
 * Implements a single-mode skill that builds a per-target Character Comprehension score in the
 * instance tag, keyed by UUID string under ReaderCommand.CC. CC comes from three sources: nearby
 * enemies on a ten-second tick, combat contact in either direction (limited per target) and a
 * bonus for a hit large enough to kill. A shift-press reads the looked-at target and shows more
 * once its CC passes 25 and 100. A plain press Bookmarks, copying one eligible learned skill at
 * random as a 6000-tick temporary skill. The two presses store separate ready-at game times, so
 * their cooldowns run independently.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.ReaderCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Reader: builds Character Comprehension (CC) per target; Bookmark copies a Skill of a well-read target, shift-use reads it. */
public class ReaderSkill extends Skill {
    public static final int MODE_BOOKMARK = 0;
    // CC a target needs before Reader's Bookmark can copy from it.
    private static final int BOOKMARK_CC = 100;
    /**
     * Tag keys: two ready-at game times, a per-target compound of last combat contact times, and a
     * count of Kyrgios copies.
     */
    private static final String INSPECT_READY = "DreamInspectReadyAt", BOOKMARK_READY = "DreamBookmarkReadyAt", COMBAT = "DreamCombatCC", KYRGIOS_COPIES = "KyrgiosCopies";

    public ReaderSkill() { this(SkillType.UNIQUE); }

    protected ReaderSkill(SkillType type) { super(type); }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/reader.png"); }
    @Override public int getMaxMastery() { return 1000; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "reader.bookmark"; }
    /**
     * A flat 10,000, whatever the mode or user.
     */
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 10_000D; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        if (player.isShiftKeyDown()) appraise(instance, player); else bookmark(instance, player, BOOKMARK_CC);
    }

    // Reader appraisal: what is shown depends on the CC held for that target.
    protected void appraise(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        // Ready-at is stored as an absolute game time; a missing key reads 0, so the first use is
        // always allowed.
        if (tag.getLong(INSPECT_READY) > now) return;
        // Base reach of 30 blocks, scaled by the story multiplier.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 30D * StoryEffectManager.appraisalRangeMultiplier(player), false);
        if (target == null) { NewSkillSupport.send(player, "Look directly at a living target to read it.", ChatFormatting.GRAY); return; }
        // The 100-tick cooldown is charged only once a target has been found.
        tag.putLong(INSPECT_READY, now + 100L);
        // A target never met reads as 0 CC.
        int cc = tag.getCompound(ReaderCommand.CC).getInt(target.getUUID().toString());
        StringBuilder text = new StringBuilder("[Character Wiki] " + target.getName().getString() + " • CC " + cc + " • HP "
                + Math.round(target.getHealth()) + "/" + Math.round(target.getMaxHealth()));
        // At 25 CC the max EP is added; at 100 the target's learned skills are listed as well.
        if (cc >= 25) text.append(" • EP ").append(Math.round(EnergyHelper.getMaxEP(target)));
        if (cc >= 100) text.append("\nSkills: ").append(SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .map(s -> s.getDisplayName().getString()).collect(Collectors.joining(", ")));
        NewSkillSupport.send(player, text.toString(), ChatFormatting.AQUA);
        // Every successful read fires an appraisal event for the target, and at 100 CC a
        // hidden-stat event fires too.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.APPRAISAL_USED, player).target(target).unique(target.getUUID().toString()).build());
        if (cc >= 100) StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.HIDDEN_STAT_REVEALED, player).target(target).build());
    }

    // Bookmark: copies one eligible Skill of the looked-at target for five minutes once its CC reaches requiredCc (its cooldown leaves inspection free).
    protected void bookmark(ManasSkillInstance instance, ServerPlayer player, int requiredCc) {
        long now = player.level().getGameTime(), ready = instance.getOrCreateTag().getLong(BOOKMARK_READY);
        // Remaining ticks are shown in whole seconds, e.g. 130 ticks prints 6s.
        if (ready > now) { NewSkillSupport.send(player, "Bookmark recovers in " + (ready - now) / 20 + "s.", ChatFormatting.GRAY); return; }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 16D, false);
        // Manifestations are never Bookmarked.
        if (target == null || ManifestationManager.isManifestation(target)) {
            NewSkillSupport.send(player, "Bookmark needs a readable target.", ChatFormatting.GRAY);
            return;
        }
        // Kyrgios's current is Bookmarked without CC; twenty-five such copies make Electrification permanent and mastered (Guide I.3.12d).
        boolean kyrgios = target instanceof NpcIncarnationEntity npc && "kyrgios".equals(npc.customPresetId());
        // All other targets need at least requiredCc, which is 100 when called from a press.
        if (!kyrgios && instance.getOrCreateTag().getCompound(ReaderCommand.CC).getInt(target.getUUID().toString()) < requiredCc) {
            NewSkillSupport.send(player, "You do not understand " + target.getName().getString() + " well enough to Bookmark them.", ChatFormatting.GRAY);
            return;
        }
        // Candidates exclude temporary copies and anything eligible rejects; for Kyrgios only
        // Electrification qualifies.
        List<ManasSkill> choices = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(s -> !s.isTemporarySkill() && (!kyrgios || s.getSkill() instanceof ElectrificationSkill) && eligible(player, s.getSkillId()))
                .map(ManasSkillInstance::getSkill).toList();
        if (choices.isEmpty()) { NewSkillSupport.send(player, "Nothing on that page can be bookmarked.", ChatFormatting.GRAY); return; }
        // The skill is picked uniformly at random.
        ManasSkill chosen = choices.get(player.getRandom().nextInt(choices.size()));
        // 6000 ticks is five minutes; cooldown, mastery and the copy counter change only if the
        // skill was actually learned.
        if (write(player, chosen, 6000)) {
            // A 1,200-tick (one minute) Bookmark cooldown.
            instance.getOrCreateTag().putLong(BOOKMARK_READY, now + 1_200L);
            instance.addMasteryPoint(player);
            // copies stays 0 for other targets, so only a Kyrgios copy can reach the threshold;
            // the 25th successful Kyrgios copy gives 25.
            int copies = kyrgios ? instance.getOrCreateTag().getInt(KYRGIOS_COPIES) + 1 : 0;
            if (kyrgios) instance.getOrCreateTag().putInt(KYRGIOS_COPIES, copies);
            // From the 25th copy on, the copy just learned gets remove time -1 and maximum
            // mastery.
            if (copies >= 25) SkillAPI.getSkillsFrom(player).getSkill(chosen).ifPresent(copy -> { copy.setRemoveTime(-1); copy.setMastery(chosen.getMaxMastery()); });
            NewSkillSupport.send(player, "Bookmarked " + chosen.getName().getString() + " from " + target.getName().getString() + " for five minutes.", ChatFormatting.DARK_AQUA);
        }
    }

    protected static boolean eligible(ServerPlayer player, ResourceLocation id) {
        // Rejects null ids, protected skills, skills disabled in config and skills the player
        // already holds.
        return id != null && !TheOldestDreamSkill.isProtectedSkill(id) && FeatureConfig.skillEnabled(id) && SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty();
    }

    /** Writes a temporary copy of the skill into the entity for that many ticks. */
    static boolean write(LivingEntity entity, ManasSkill skill, int ticks) {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.setRemoveTime(ticks);
        // Returns what learnSkill reports, and bookmark uses that to decide whether to charge its
        // cooldown.
        return SkillAPI.getSkillsFrom(entity).learnSkill(copy, null);
    }

    /**
     * Only ServerPlayer holders gain passive CC, and each nearby enemy is credited separately.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Staying within eight blocks grants 1 CC every ten seconds.
        if (entity instanceof ServerPlayer && entity.tickCount % 200 == 0) for (LivingEntity near : NewSkillSupport.enemies(entity, 8D)) addCC(instance, near, 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Every hit dealt counts as throttled combat contact. A hit whose amount reaches the
        // target's current health adds 25 CC, or 40 for a custom-named target.
        combatCC(instance, user, target);
        if (amount.get() >= target.getHealth()) addCC(instance, target, target.hasCustomName() ? 40 : 25);
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Being hit by another living entity credits CC toward that attacker; self-damage and
        // damage with no source entity give none.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != entity) combatCC(instance, entity, attacker);
        return true;
    }

    // Combat contact grants 2 CC, at most once a second per target.
    private static void combatCC(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        // getCompound yields a new empty tag when the key is absent, so the compound is put back
        // after writing.
        CompoundTag last = instance.getOrCreateTag().getCompound(COMBAT);
        String key = target.getUUID().toString();
        long now = user.level().getGameTime();
        // Contact less than 20 ticks after the last one with this target gives nothing; contacts
        // at 100 and 115 credit once, and 120 credits again.
        if (now - last.getLong(key) < 20L) return;
        last.putLong(key, now);
        instance.getOrCreateTag().put(COMBAT, last);
        addCC(instance, target, 2);
    }

    private static void addCC(ManasSkillInstance instance, LivingEntity target, int amount) {
        CompoundTag cc = instance.getOrCreateTag().getCompound(ReaderCommand.CC);
        String key = target.getUUID().toString();
        // CC only adds up, with no cap; the compound is stored back and the instance marked dirty
        // so the change is kept.
        cc.putInt(key, cc.getInt(key) + amount);
        instance.getOrCreateTag().put(ReaderCommand.CC, cc);
        instance.markDirty();
    }
}

/*
 * An ultimate skill built on ReaderSkill that selects its action by mode index: the free Story
 * Archive, Creator Bookmark or appraisal, and Dream Rewrite. Dream Rewrite keeps its state in the
 * instance tag as an end time plus the id of the Skill it granted. The tick handler checks that
 * state every 20 ticks, drains Probability while the window is open, and closes the window when
 * time or Probability runs out. It removes the granted temporary Skill and puts the mode on
 * cooldown. The static protected-id check is available to other code.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.ReaderCommand;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.StoryArchiveMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** God-class evolution of Reader: Story Archive, Creator Bookmark (no CC), Reader appraisal by CC and Dream Rewrite. */
public class TheOldestDreamSkill extends ReaderSkill {
    public static final int MODE_STORY_ARCHIVE = 0, MODE_CREATOR_BOOKMARK = 1, MODE_DREAM_REWRITE = 2;
    // Protected authorities: never sealed, stockpiled, collected, bestowed, exchanged or randomly granted.
    private static final Set<String> PROTECTED = Set.of("the_oldest_dream", "regressor", "return_by_death", "returner", "dawn_of_creation",
            "one_for_all", "breaking_the_sky_swordsmanship", "disaster_of_questions", "red_fire_cannon");
    /**
     * Identifies the Reader skill, whose Character Comprehension tag is copied when this skill is
     * learned.
     */
    private static final ResourceLocation READER = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "reader");
    private static final String REWRITE_UNTIL = "DreamRewriteUntil", REWRITTEN = "DreamRewriteSkill";
    /**
     * The Probability needed to open a Dream Rewrite and the amount drained at each
     * once-per-second check while it lasts.
     */
    private static final double REWRITE_PROBABILITY_PER_SECOND = 50D;

    public TheOldestDreamSkill() { super(SkillType.ULTIMATE); }

    public static boolean isProtectedSkill(ResourceLocation id) {
        // Null ids and other namespaces are never protected. Within jeremis_tensura, a listed path
        // or any path starting with "stigma_" is protected.
        return id != null && id.getNamespace().equals("jeremis_tensura") && (PROTECTED.contains(id.getPath()) || id.getPath().startsWith("stigma_"));
    }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_oldest_dream.png"); }
    @Override public int getMaxMastery() { return 5000; }
    @Override public int getModes(ManasSkillInstance instance) { return 3; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode other than the two named ones falls back to the Story Archive.
        return switch (mode) {
            case MODE_CREATOR_BOOKMARK -> "the_oldest_dream.creator_bookmark";
            case MODE_DREAM_REWRITE -> "the_oldest_dream.dream_rewrite";
            default -> "the_oldest_dream.story_archive";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Dream Rewrite costs 100000 magicules, Creator Bookmark 20000, and the archive mode is
        // free.
        return mode == MODE_DREAM_REWRITE ? 100_000D : mode == MODE_CREATOR_BOOKMARK ? 20_000D : 0D;
    }

    /** Character Comprehension carries over from Reader. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only if a Reader instance with a tag exists. Its CC compound is copied so the two
        // skills' data stay independent.
        SkillAPI.getSkillsFrom(entity).getSkill(READER).filter(reader -> reader.getTag() != null).ifPresent(reader -> {
            instance.getOrCreateTag().put(ReaderCommand.CC, reader.getTag().getCompound(ReaderCommand.CC).copy());
            instance.markDirty();
        });
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        switch (mode) {
            // Sneaking switches this mode from bookmarking to appraisal.
            case MODE_CREATOR_BOOKMARK -> { if (player.isShiftKeyDown()) appraise(instance, player); else bookmark(instance, player, 0); }
            case MODE_DREAM_REWRITE -> rewrite(instance, player);
            default -> StoryArchiveMenus.open(player, "overview");
        }
    }

    // Dream Rewrite: a 60-second window holding one written Skill; pressing again replaces it.
    private void rewrite(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime(), until = tag.getLong(REWRITE_UNTIL);
        // With no open window, Probability of at least 50 is required, and a 1200-tick (60-second)
        // window opens. Pressing again inside the window removes the previously written Skill
        // first.
        if (until <= now) {
            if (ConstellationData.probability(player) < REWRITE_PROBABILITY_PER_SECOND) {
                NewSkillSupport.send(player, "Dream Rewrite needs Probability.", ChatFormatting.RED);
                return;
            }
            until = now + 1200L;
            tag.putLong(REWRITE_UNTIL, until);
        } else forgetRewritten(tag, player);
        List<ResourceLocation> pool = SkillAPI.getSkillRegistry().getIds().stream().filter(id -> eligible(player, id)).toList();
        // An empty pool writes nothing, but a window just opened stays open.
        if (pool.isEmpty()) return;
        ResourceLocation id = pool.get(player.getRandom().nextInt(pool.size()));
        // The written Skill lasts only for the window's remaining ticks, e.g. pressed 300 ticks
        // in, it gets 900 ticks and the message shows 45s.
        if (write(player, SkillAPI.getSkillRegistry().get(id), (int) (until - now))) {
            tag.putString(REWRITTEN, id.toString());
            instance.addMasteryPoint(player);
            NewSkillSupport.send(player, "Dream Rewrite wrote " + SkillAPI.getSkillRegistry().get(id).getName().getString() + " into you (" + (until - now) / 20 + "s).", ChatFormatting.LIGHT_PURPLE);
        }
        instance.markDirty();
    }

    private static void forgetRewritten(CompoundTag tag, ServerPlayer player) {
        // A missing or unparsable id gives null. Only a temporary instance is forgotten, so a
        // permanently learned copy of the same Skill is kept.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(REWRITTEN));
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (id != null && storage.getSkill(id).filter(ManasSkillInstance::isTemporarySkill).isPresent()) storage.forgetSkill(id);
        tag.remove(REWRITTEN);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs once every 20 ticks of the entity's own tick count.
        if (!(entity instanceof ServerPlayer player) || entity.tickCount % 20 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        if (tag.contains(REWRITE_UNTIL)) {
            // The window closes when its end time has passed or Probability falls below 50, and
            // Dream Rewrite is then set on a cooldown of 120. Otherwise 50 Probability is drained
            // at this check.
            if (tag.getLong(REWRITE_UNTIL) <= now || ConstellationData.probability(player) < REWRITE_PROBABILITY_PER_SECOND) {
                forgetRewritten(tag, player);
                tag.remove(REWRITE_UNTIL);
                instance.setCoolDown(120, MODE_DREAM_REWRITE);
                NewSkillSupport.send(player, "The Dream Rewrite ended.", ChatFormatting.GRAY);
            } else ConstellationData.addProbability(player, -REWRITE_PROBABILITY_PER_SECOND);
            instance.markDirty();
        }
        // Reader's own tick behaviour still runs after the Dream Rewrite bookkeeping.
        super.onTick(instance, entity);
    }
}

/*
 * Moves story fragments between players, possessed entities, placed blocks and items. On a death,
 * onDeath returns a stolen fragment to the killing player, drops one of the victim's own
 * fragments, or, for an incarnation or manifestation, drops a fragment of the story it possesses.
 * Each drop becomes a block through place, and harvest turns that block's record into an item.
 * withdraw and feed take one fragment from the player's PlayerStoryData. Every change to stored
 * fragments is followed by save and StoryEffectManager.reapply for the affected players.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.item.StoryFragmentItem;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class StoryFragmentManager {
    /**
     * Persistent-data key that holds an entity's possessed story id, so later lookups return the
     * same story.
     */
    private static final String ENTITY_STORY = "JeremisPossessedStory";

    private StoryFragmentManager() {}

    /**
     * Does nothing when the feature is off, off the server, or when no stories are registered;
     * responsible counts as a killer only when it is a server player.
     */
    public static void onDeath(LivingEntity dead, Entity responsible) {
        if (!FeatureConfig.storyFragmentsEnabled() || !(dead.level() instanceof ServerLevel world) || StoryRegistry.size() == 0) {
            return;
        }
        ServerPlayer killer = responsible instanceof ServerPlayer player ? player : null;
        if (dead instanceof ServerPlayer victim) {
            // A player killed by another player first gives back a fragment of the killer's own
            // story; only when none can be returned does the victim risk a drop.
            if (killer != null && recoverOriginalFragment(killer, victim)) {
                return;
            }
            dropPlayerFragment(world, victim);
            return;
        }
        if (!(dead instanceof NpcIncarnationEntity) && !ManifestationManager.isManifestation(dead)) return;
        StoryDefinition story = possessedStory(dead);
        // The roll must not exceed the grade's chance: a Historical story (0.20) drops on a roll
        // of 0.15 but not on 0.30. The dead entity is recorded as original owner of the single
        // fragment.
        if (story == null || dead.getRandom().nextDouble() > dropChance(story.grade())) return;
        place(world, dead.blockPosition(), new PlayerStoryData.FragmentRecord(story.id(), dead.getUUID(),
                story.grade(), story.categories(), 1));
    }

    /**
     * Reuses the story stored on the entity if its id is still registered; otherwise picks one at
     * random, preferring Historical stories when any exist, and stores its id so the choice
     * sticks. Null when the feature is off or nothing is registered.
     */
    public static StoryDefinition possessedStory(LivingEntity entity) {
        if (!FeatureConfig.storyFragmentsEnabled()) return null;
        CompoundTag tag = entity.getPersistentData();
        ResourceLocation existing = ResourceLocation.tryParse(tag.getString(ENTITY_STORY));
        var loaded = StoryRegistry.get(existing).orElse(null);
        if (loaded != null) return loaded;
        List<StoryDefinition> choices = new ArrayList<>(StoryRegistry.all());
        if (choices.isEmpty()) return null;
        List<StoryDefinition> historical = choices.stream().filter(story -> story.grade() == StoryGrade.HISTORICAL).toList();
        List<StoryDefinition> pool = historical.isEmpty() ? choices : historical;
        StoryDefinition selected = pool.get(entity.getRandom().nextInt(pool.size()));
        tag.putString(ENTITY_STORY, selected.id().toString());
        return selected;
    }

    /**
     * Moves one fragment originally owned by the killer, of the highest-power grade the victim
     * holds, back to the killer. Returns false with both players unchanged when no such fragment
     * exists or removal fails.
     */
    private static boolean recoverOriginalFragment(ServerPlayer killer, ServerPlayer victim) {
        PlayerStoryData victimData = PlayerStoryData.get(victim);
        PlayerStoryData.FragmentRecord record = victimData.fragmentRecords().stream()
                .filter(value -> value.originalOwner().equals(killer.getUUID()) && value.count() > 0)
                .max(Comparator.comparingInt(value -> value.grade().power()))
                .orElse(null);
        if (record == null || !victimData.removeStoryFragments(record.story(), record.originalOwner(), 1, true)) {
            return false;
        }
        victimData.save();
        PlayerStoryData killerData = PlayerStoryData.get(killer);
        killerData.addStoryFragments(record.story(), record.originalOwner(), record.grade(),
                record.categories(), 1, true);
        killerData.save();
        StoryEffectManager.reapply(victim);
        StoryEffectManager.reapply(killer);
        killer.sendSystemMessage(Component.literal("A stolen piece of your Story returned before another could be claimed.")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Candidates are sorted from highest power down and rolled one at a time; the first to pass
     * its chance drops, so a Mythical fragment (0.65) is tried before a Historical one (0.20), and
     * nothing drops if every roll fails.
     */
    private static void dropPlayerFragment(ServerLevel level, ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);
        PlayerStoryData.FragmentRecord selected = data.fragmentRecords().stream()
                .filter(record -> record.count() > 0)
                .sorted(Comparator.comparingInt((PlayerStoryData.FragmentRecord record) -> record.grade().power()).reversed())
                .filter(record -> player.getRandom().nextDouble() <= dropChance(record.grade()))
                .findFirst()
                .orElse(null);
        if (selected != null && data.removeStoryFragments(selected.story(), selected.originalOwner(), 1, true)) {
            data.save();
            StoryEffectManager.reapply(player);
            place(level, player.blockPosition(), new PlayerStoryData.FragmentRecord(selected.story(), selected.originalOwner(), selected.grade(), selected.categories(), 1));
        }
    }

    /**
     * Returns false when disabled or given null, or when the placed block has no fragment block
     * entity, in which case the block is removed again.
     */
    public static boolean place(ServerLevel level, BlockPos origin, PlayerStoryData.FragmentRecord record) {
        if (!FeatureConfig.storyFragmentsEnabled() || level == null || record == null) return false;
        // Search outward for a replaceable spot resting on a solid block.
        BlockPos chosen = null;
        // Each radius scans a full square of columns up to 3 out, trying heights +1, 0, -1 in
        // each. For an origin in air over solid ground, radius 0 rejects +1 (air below) and
        // chooses origin.
        for (int radius = 0; radius <= 3 && chosen == null; radius++) {
            for (int x = -radius; x <= radius && chosen == null; x++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos candidate = origin.offset(x, 0, z);
                    for (int y = 1; y >= -1; y--) {
                        BlockPos at = candidate.offset(0, y, 0);
                        if (level.getBlockState(at).canBeReplaced()
                                && level.getBlockState(at.below()).isSolidRender(level, at.below())) {
                            chosen = at;
                            break;
                        }
                    }
                    if (chosen != null) break;
                }
            }
        }
        // With no spot found in the 7 by 7 area, the block goes one above origin whatever is
        // there.
        if (chosen == null) chosen = origin.above();
        level.setBlock(chosen, ModBlocks.STORY_FRAGMENT.get().defaultBlockState(), 3);
        if (level.getBlockEntity(chosen) instanceof StoryFragmentBlockEntity fragment) {
            fragment.setFragment(record.story(), record.originalOwner(), record.grade(), record.categories());
            return true;
        }
        level.destroyBlock(chosen, false);
        return false;
    }

    /**
     * Gives the block's record as an item, dropped at the block centre if the inventory is full.
     * This method does not remove the block.
     */
    public static boolean harvest(ServerPlayer player, BlockPos pos) {
        if (!FeatureConfig.storyFragmentsEnabled()) return false;
        if (!(player.level().getBlockEntity(pos) instanceof StoryFragmentBlockEntity fragment)) return false;
        PlayerStoryData.FragmentRecord record = fragment.record();
        if (record == null) return false;
        ItemStack stack = StoryFragmentItem.create(record);
        if (!player.getInventory().add(stack)) {
            player.serverLevel().addFreshEntity(new ItemEntity(player.serverLevel(), pos.getX() + 0.5,
                    pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
        return true;
    }

    /**
     * Only fragments whose original owner is the player can be withdrawn as items.
     */
    public static boolean withdraw(ServerPlayer player, ResourceLocation story) {
        if (!FeatureConfig.storyFragmentsEnabled()) return false;
        PlayerStoryData data = PlayerStoryData.get(player);
        PlayerStoryData.FragmentRecord record = data.fragmentRecords().stream()
                .filter(value -> value.story().equals(story)
                        && value.originalOwner().equals(player.getUUID()) && value.count() > 0)
                .findFirst()
                .orElse(null);
        if (record == null || !data.removeStoryFragments(story, player.getUUID(), 1, true)) return false;
        ItemStack stack = StoryFragmentItem.create(new PlayerStoryData.FragmentRecord(record.story(), record.originalOwner(), record.grade(), record.categories(), 1));
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        data.save();
        StoryEffectManager.reapply(player);
        return true;
    }

    /**
     * The fragment must match the giant's current authority grade exactly and share at least one
     * category with the giant; one fragment adds one authority point.
     */
    public static boolean feed(ServerPlayer player, ResourceLocation story, UUID owner) {
        if (!FeatureConfig.storyFragmentsEnabled() || !FeatureConfig.giantStoriesEnabled()) return false;
        PlayerStoryData data = PlayerStoryData.get(player);
        ResourceLocation giantId = data.equippedGiant();
        var optional = GiantStoryRegistry.get(giantId);
        if (optional.isEmpty()) return false;
        GiantStoryDefinition giant = optional.get();
        StoryGrade requiredGrade = data.authorityGrade(giantId);
        PlayerStoryData.FragmentRecord record = data.fragmentRecords().stream()
                .filter(value -> value.story().equals(story) && value.originalOwner().equals(owner)
                        && value.grade() == requiredGrade
                        && !Collections.disjoint(value.categories(), giant.categories()))
                .findFirst()
                .orElse(null);
        if (record == null || !data.removeStoryFragments(story, owner, 1, true)) return false;
        // Grade is read before and after the increment so the message is sent only when a grade
        // boundary is crossed.
        var oldGrade = data.authorityGrade(giantId);
        data.setAuthorityPoints(giantId, data.authorityPoints(giantId) + 1);
        var newGrade = data.authorityGrade(giantId);
        data.save();
        if (newGrade != oldGrade) player.sendSystemMessage(Component.literal("The authority of “" + giant.name() + "” rose to " + newGrade.display() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        StoryEffectManager.reapply(player);
        return true;
    }

    /**
     * The switch has no default, so a new grade must add its own case to compile.
     */
    private static double dropChance(StoryGrade grade) {
        return switch (grade) {
            case HISTORICAL -> 0.20;
            case LEGENDARY -> 0.35;
            case QUASI_MYTHICAL -> 0.50;
            case MYTHICAL -> 0.65;
        };
    }
}

package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.ReaderCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.StoryArchiveMenus;
import com.jz.jeremistensura.npc.ManifestationManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** God-class evolution of Reader: Story Archive, Creator Bookmark (no CC), Reader appraisal by CC and Dream Rewrite. */
public class TheOldestDreamSkill extends Skill {
    public static final int MODE_STORY_ARCHIVE = 0, MODE_BOOKMARK = 1, MODE_DREAM_REWRITE = 2;
    // Protected authorities: never sealed, stockpiled, collected, bestowed, exchanged or randomly granted.
    private static final Set<String> PROTECTED = Set.of("the_oldest_dream", "regressor", "return_by_death", "returner", "dawn_of_creation",
            "one_for_all", "breaking_the_sky_swordsmanship", "disaster_of_questions", "red_fire_cannon");
    private static final ResourceLocation READER = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "reader");
    private static final String REWRITE_UNTIL = "DreamRewriteUntil", REWRITTEN = "DreamRewriteSkill", INSPECT_READY = "DreamInspectReadyAt", COMBAT = "DreamCombatCC";
    private static final double REWRITE_PROBABILITY_PER_SECOND = 50D;

    public TheOldestDreamSkill() { super(SkillType.ULTIMATE); }

    public static boolean isProtectedSkill(ResourceLocation id) {
        return id != null && id.getNamespace().equals("jeremis_tensura") && (PROTECTED.contains(id.getPath()) || id.getPath().startsWith("stigma_"));
    }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_oldest_dream.png"); }
    @Override public int getMaxMastery() { return 5000; }
    @Override public int getModes(ManasSkillInstance instance) { return 3; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BOOKMARK -> "the_oldest_dream.creator_bookmark";
            case MODE_DREAM_REWRITE -> "the_oldest_dream.dream_rewrite";
            default -> "the_oldest_dream.story_archive";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return mode == MODE_DREAM_REWRITE ? 100_000D : mode == MODE_BOOKMARK ? 20_000D : 0D;
    }

    /** Character Comprehension carries over from Reader. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        SkillAPI.getSkillsFrom(entity).getSkill(READER).filter(reader -> reader.getTag() != null).ifPresent(reader -> {
            instance.getOrCreateTag().put(ReaderCommand.CC, reader.getTag().getCompound(ReaderCommand.CC).copy());
            instance.markDirty();
        });
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_BOOKMARK -> { if (player.isShiftKeyDown()) appraise(instance, player); else bookmark(instance, player); }
            case MODE_DREAM_REWRITE -> rewrite(instance, player);
            default -> StoryArchiveMenus.open(player, "overview");
        }
    }

    // Reader appraisal: what is shown depends on the CC held for that target.
    private void appraise(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        if (tag.getLong(INSPECT_READY) > now) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 30D, false);
        if (target == null) { NewSkillSupport.send(player, "Look directly at a living target to read it.", ChatFormatting.GRAY); return; }
        tag.putLong(INSPECT_READY, now + 100L);
        int cc = tag.getCompound(ReaderCommand.CC).getInt(target.getUUID().toString());
        StringBuilder text = new StringBuilder("[Character Wiki] " + target.getName().getString() + " • CC " + cc + " • HP "
                + Math.round(target.getHealth()) + "/" + Math.round(target.getMaxHealth()));
        if (cc >= 25) text.append(" • EP ").append(Math.round(EnergyHelper.getMaxEP(target)));
        if (cc >= 100) text.append("\nSkills: ").append(SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .map(s -> s.getDisplayName().getString()).collect(Collectors.joining(", ")));
        NewSkillSupport.send(player, text.toString(), ChatFormatting.AQUA);
    }

    // Creator Bookmark: copies one eligible Skill of the looked-at target for five minutes, without CC.
    private void bookmark(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 16D, false);
        if (target == null || ManifestationManager.isManifestation(target)) {
            NewSkillSupport.send(player, "Bookmark needs a readable target.", ChatFormatting.GRAY);
            return;
        }
        List<ManasSkill> choices = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(s -> !s.isTemporarySkill() && eligible(player, s.getSkillId())).map(ManasSkillInstance::getSkill).toList();
        if (choices.isEmpty()) { NewSkillSupport.send(player, "Nothing on that page can be bookmarked.", ChatFormatting.GRAY); return; }
        ManasSkill chosen = choices.get(player.getRandom().nextInt(choices.size()));
        if (write(player, chosen, 6000)) {
            instance.setCoolDown(60, MODE_BOOKMARK);
            instance.addMasteryPoint(player);
            NewSkillSupport.send(player, "Bookmarked " + chosen.getName().getString() + " from " + target.getName().getString() + " for five minutes.", ChatFormatting.DARK_AQUA);
        }
    }

    // Dream Rewrite: a 60-second window holding one written Skill; pressing again replaces it.
    private void rewrite(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime(), until = tag.getLong(REWRITE_UNTIL);
        if (until <= now) {
            if (ConstellationData.probability(player) < REWRITE_PROBABILITY_PER_SECOND) {
                NewSkillSupport.send(player, "Dream Rewrite needs Probability.", ChatFormatting.RED);
                return;
            }
            until = now + 1200L;
            tag.putLong(REWRITE_UNTIL, until);
        } else forgetRewritten(tag, player);
        List<ResourceLocation> pool = SkillAPI.getSkillRegistry().getIds().stream().filter(id -> eligible(player, id)).toList();
        if (pool.isEmpty()) return;
        ResourceLocation id = pool.get(player.getRandom().nextInt(pool.size()));
        if (write(player, SkillAPI.getSkillRegistry().get(id), (int) (until - now))) {
            tag.putString(REWRITTEN, id.toString());
            instance.addMasteryPoint(player);
            NewSkillSupport.send(player, "Dream Rewrite wrote " + SkillAPI.getSkillRegistry().get(id).getName().getString() + " into you (" + (until - now) / 20 + "s).", ChatFormatting.LIGHT_PURPLE);
        }
        instance.markDirty();
    }

    private static boolean eligible(ServerPlayer player, ResourceLocation id) {
        return id != null && !isProtectedSkill(id) && FeatureConfig.skillEnabled(id) && SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty();
    }

    private static boolean write(ServerPlayer player, ManasSkill skill, int ticks) {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.setRemoveTime(ticks);
        return SkillAPI.getSkillsFrom(player).learnSkill(copy, null);
    }

    private static void forgetRewritten(CompoundTag tag, ServerPlayer player) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(REWRITTEN));
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (id != null && storage.getSkill(id).filter(ManasSkillInstance::isTemporarySkill).isPresent()) storage.forgetSkill(id);
        tag.remove(REWRITTEN);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.tickCount % 20 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        if (tag.contains(REWRITE_UNTIL)) {
            if (tag.getLong(REWRITE_UNTIL) <= now || ConstellationData.probability(player) < REWRITE_PROBABILITY_PER_SECOND) {
                forgetRewritten(tag, player);
                tag.remove(REWRITE_UNTIL);
                instance.setCoolDown(120, MODE_DREAM_REWRITE);
                NewSkillSupport.send(player, "The Dream Rewrite ended.", ChatFormatting.GRAY);
            } else ConstellationData.addProbability(player, -REWRITE_PROBABILITY_PER_SECOND);
            instance.markDirty();
        }
        // Staying within eight blocks grants 1 CC every ten seconds.
        if (entity.tickCount % 200 == 0) for (LivingEntity near : NewSkillSupport.enemies(entity, 8D)) addCC(instance, near, 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        combatCC(instance, user, target);
        if (amount.get() >= target.getHealth()) addCC(instance, target, target.hasCustomName() ? 40 : 25);
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (source.getEntity() instanceof LivingEntity attacker && attacker != entity) combatCC(instance, entity, attacker);
        return true;
    }

    // Combat contact grants 2 CC, at most once a second per target.
    private static void combatCC(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        CompoundTag last = instance.getOrCreateTag().getCompound(COMBAT);
        String key = target.getUUID().toString();
        long now = user.level().getGameTime();
        if (now - last.getLong(key) < 20L) return;
        last.putLong(key, now);
        instance.getOrCreateTag().put(COMBAT, last);
        addCC(instance, target, 2);
    }

    private static void addCC(ManasSkillInstance instance, LivingEntity target, int amount) {
        CompoundTag cc = instance.getOrCreateTag().getCompound(ReaderCommand.CC);
        String key = target.getUUID().toString();
        cc.putInt(key, cc.getInt(key) + amount);
        instance.getOrCreateTag().put(ReaderCommand.CC, cc);
        instance.markDirty();
    }
}

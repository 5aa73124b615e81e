/*
 * Trades abilities between the user and the living entity it targets within five blocks, on the
 * server only. onPressed builds each side's list with validSkillCopies, which filters through
 * isExchangeable, and passes both lists to performExchange. performExchange makes both sides
 * forget their listed skills and then teaches each side the other's, with mastery reset. A
 * successful trade records the partner's UUID in this skill's tag, adds mastery and sets a long
 * cooldown. Either failed search sets only a 30 cooldown and sends a red action-bar notice.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.ManifestationManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Swaps the complete compatible ability sets of the user and the looked-at entity: both lose theirs and receive the other's. */
public class EquivalentExchangeSkill extends Skill {
    /**
     * The only mode index. getModeId returns the same id for any mode asked, and every cooldown
     * here is set on this mode.
     */
    public static final int MODE_EXCHANGE = 0;
    private static final String EXCHANGED = "ExchangedEntities";

    public EquivalentExchangeSkill() { this(SkillType.UNIQUE); }

    /**
     * Lets a subclass register the same behaviour under a different SkillType.
     */
    protected EquivalentExchangeSkill(SkillType type) { super(type); }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/equivalent_exchange.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 100_000D; }
    @Override public int getMaxMastery() { return 1000; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "equivalent_exchange.exchange"; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 100_000D; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Skill storage is changed only on the server, so the client-side call does nothing.
        if (entity.level().isClientSide()) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 5.0, false);
        if (target == null || !target.isAlive()) {
            instance.setCoolDown(30, MODE_EXCHANGE);
            send(entity, "Equivalent Exchange found no partner.", ChatFormatting.RED, true);
            return;
        }
        // The target's list is checked first, so an empty one ends the use before the user's
        // skills are touched. A manifestation always yields an empty list.
        List<ManasSkillInstance> targetValid = validSkillCopies(target, false);
        if (targetValid.isEmpty()) {
            instance.setCoolDown(30, MODE_EXCHANGE);
            send(entity, ManifestationManager.isManifestation(target) ? "Manifestations cannot be exchanged." : "Target has nothing that can be exchanged.", ChatFormatting.RED, true);
            return;
        }
        performExchange(entity, target, validSkillCopies(entity, false), targetValid, false);
        recordDistinctExchange(instance, target);
        instance.addMasteryPoint(entity);
        // The mastery point is added before isMastered is checked, so a use whose point reaches
        // mastery already gets 600 instead of 900.
        instance.setCoolDown(instance.isMastered(entity) ? 600 : 900, MODE_EXCHANGE);
        send(entity, "Equivalent Exchange: you traded your abilities with " + target.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE, false);
        send(target, "Equivalent Exchange: your abilities were traded with " + entity.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE, false);
    }

    protected static void send(LivingEntity entity, String message, ChatFormatting color, boolean actionBar) {
        Component text = Component.literal(message).withStyle(color);
        // Only a server player has an action bar. Any other entity, and any message not meant for
        // the action bar, goes through sendSystemMessage.
        if (actionBar && entity instanceof ServerPlayer player) player.displayClientMessage(text, true);
        else entity.sendSystemMessage(text);
    }

    /** Never temporary, exchange, protected, Stigma or Sponsor-granted powers; Ultimates only with Janus's authority. */
    protected boolean isExchangeable(ManasSkillInstance instance, boolean ultimate) {
        ResourceLocation id = instance.getSkillId();
        // A missing tag counts as not flagged with NoMagiculeCost. The instanceof check also
        // excludes any subclass of this skill.
        return id != null && !instance.isTemporarySkill() && !instance.isSubInstance() && !(instance.getSkill() instanceof EquivalentExchangeSkill)
                && !(instance.getSkill() instanceof ConstellationStigmaSkill) && !TheOldestDreamSkill.isProtectedSkill(id)
                && (instance.getTag() == null || !instance.getTag().getBoolean("NoMagiculeCost"))
                && (ultimate || !(instance.getSkill() instanceof Skill skill && skill.getType() == SkillType.ULTIMATE));
    }

    /** Copies of the entity's exchangeable abilities (a manifestation has none). */
    protected List<ManasSkillInstance> validSkillCopies(LivingEntity entity, boolean ultimate) {
        if (ManifestationManager.isManifestation(entity)) return List.of();
        // Both lists are built before performExchange runs, so they describe each side's skills as
        // they were before any forgetting.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().filter(s -> isExchangeable(s, ultimate)).map(ManasSkillInstance::copy).toList();
    }

    /** Both sides forget their valid sets, then learn the other's; without keepMastery the received abilities start unmastered. */
    protected void performExchange(LivingEntity user, LivingEntity target, List<ManasSkillInstance> userValid, List<ManasSkillInstance> targetValid, boolean keepMastery) {
        SkillStorage userStorage = SkillAPI.getSkillsFrom(user), targetStorage = SkillAPI.getSkillsFrom(target);
        // All forgetting runs before any learning. Forgetting goes by skill id, so if both sides
        // held the same id, learning first would let the forget step erase the skill just
        // received.
        userValid.forEach(s -> userStorage.forgetSkill(s.getSkillId()));
        targetValid.forEach(s -> targetStorage.forgetSkill(s.getSkillId()));
        for (ManasSkillInstance s : targetValid) { if (!keepMastery) s.setMastery(0D); userStorage.learnSkill(s, null); }
        for (ManasSkillInstance s : userValid) { if (!keepMastery) s.setMastery(0D); targetStorage.learnSkill(s, null); }
        userStorage.markDirty();
        targetStorage.markDirty();
    }

    /** Counts exchanges with different entities (the evolution needs twenty). */
    protected void recordDistinctExchange(ManasSkillInstance instance, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        List<String> partners = DivineBlessingSkill.readStringList(tag, EXCHANGED);
        // Partners are kept as UUID strings under ExchangedEntities. A repeat partner returns
        // before anything is written or marked dirty. Example: trades with A, then B, then A again
        // leave the list as [A, B] and DistinctExchanges at 2.
        if (partners.contains(target.getUUID().toString())) return;
        partners.add(target.getUUID().toString());
        DivineBlessingSkill.writeStringList(tag, EXCHANGED, partners);
        tag.putInt("DistinctExchanges", partners.size());
        instance.markDirty();
    }
}

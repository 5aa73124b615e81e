// Stand-in for Tensura's TensuraSkill (not served): Tensura's abilities; magicule costs (paid when a key is pressed) and skill slots.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class TensuraSkill extends ManasSkill {
    @Override
    public TensuraSkillInstance createDefaultInstance() { return new TensuraSkillInstance(this); }

    /** What learning the ability costs (Tensura's acquisition screens; not rebuilt here). */
    public double getDefaultAcquiringMagiculeCost() { return 0.0D; }

    /** Magicule paid each time the ability's key is pressed in this mode. */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }

    /** Whether the ability sits in one of the entity's ability slots; every learned ability is reachable by key here. */
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return SkillAPI.getSkillsFrom(entity).getSkill(this).filter(learned -> learned == instance).isPresent();
    }

    protected boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    protected boolean isAffectedByAbility(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }

    /** Pays getMagiculeCost (times the magic cost multiplier) unless the instance is tagged NoMagiculeCost; short of magicule, nothing happens. */
    @Override
    public boolean payActivationCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        CompoundTag tag = instance.getTag();
        if (tag != null && tag.getBoolean("NoMagiculeCost")) return true;
        double cost = getMagiculeCost(entity, instance, mode) * entity.getAttributeValue(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (cost <= 0.0D) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < cost) {
            if (entity instanceof ServerPlayer player) player.displayClientMessage(Component.literal("Not enough magicules.").withStyle(ChatFormatting.RED), true);
            return false;
        }
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        return true;
    }
}

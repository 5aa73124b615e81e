// Stand-in for Tensura's BodyDoubleSkill (not served): the Body Double extra skill; summons an owned clone of its user.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BodyDoubleSkill extends Skill {
    public BodyDoubleSkill() { super(SkillType.EXTRA); }

    /** A clone of the owner at pos: owned by it, its equipment and max health, the given magicule and aura (full), added to the level. */
    public static CloneEntity summonClone(ManasSkillInstance instance, LivingEntity owner, Level level, double magicule, double aura, Vec3 pos) {
        CloneEntity clone = new CloneEntity(TensuraEntityTypes.CLONE, level);
        clone.moveTo(pos.x, pos.y, pos.z, owner.getYRot(), owner.getXRot());
        if (owner instanceof Player player) clone.tame(player);
        else clone.setOwnerUUID(owner.getUUID());
        clone.copyEquipments(owner);
        clone.getAttribute(Attributes.MAX_HEALTH).setBaseValue(owner.getMaxHealth());
        clone.setHealth(clone.getMaxHealth());
        EnergyHelper.setMaxMagicule(clone, magicule);
        EnergyHelper.setMaxAura(clone, aura);
        IExistence existence = TensuraStorages.getExistenceFrom(clone);
        existence.setMagicule(magicule);
        existence.setAura(aura);
        existence.markDirty();
        level.addFreshEntity(clone);
        return clone;
    }
}

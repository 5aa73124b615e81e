/*
 * An intrinsic skill that costs no magicules to acquire and, when its key is pressed, opens the
 * Story Archive menu on its overview page.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.StoryArchiveMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Granted with the first completed Story: using it opens the Story Archive. */
public final class StoryCollectionSkill extends Skill {
    public StoryCollectionSkill() { super(Skill.SkillType.INTRINSIC); }

    @Override public double getDefaultAcquiringMagiculeCost() { return 0.0D; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The menu opens only when the presser is a server-side player; other living entities
        // pressing the skill get nothing.
        if (entity instanceof ServerPlayer player) StoryArchiveMenus.open(player, "overview");
    }
}

/*
 * Ultimate-tier form of RestlessGamblerSkill that switches on its ultimate() flag and supplies its
 * own icon.
 */
package com.jz.jeremistensura.skill;

import net.minecraft.resources.ResourceLocation;

public class JackpotFeverLordOfFortuneSkill extends RestlessGamblerSkill {
    public JackpotFeverLordOfFortuneSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    protected boolean ultimate() {
        return true;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/jackpot_fever_lord_of_fortune.png");
    }
}

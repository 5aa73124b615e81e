// Stand-in for Tensura's Skill (not served): a Tensura skill of one type (common, extra, intrinsic, resistance, unique, ultimate).
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;
import java.util.Locale;

public class Skill extends TensuraSkill {
    public enum SkillType {
        COMMON, EXTRA, INTRINSIC, RESISTANCE, UNIQUE, ULTIMATE;

        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    private final SkillType type;

    public Skill(SkillType type) { this.type = type; }

    public SkillType getType() { return type; }
}

// Stand-in for Tensura's character reset (not served): what the Character Reset Scroll does to a player: its event, then every skill forgotten, the race taken and the EP brought to nothing.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.server.level.ServerPlayer;

public final class CharacterResetHelper {
    private CharacterResetHelper() {}

    /** The event first (the character is still whole), then the skills go through the storage (its removal hooks apply), the race and the EP. */
    public static void resetCharacter(ServerPlayer player) {
        TensuraEntityEvents.CHARACTER_RESET.invoker().reset(player);
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance instance : skills.getLearnedSkills()) skills.forgetSkill(instance.getSkillId());
        RaceAPI.getRaceFrom(player).clearRace();
        EnergyHelper.setBaseMaxEP(player, 0.0D);
        TensuraStorages.getExistenceFrom(player).setEP(0.0D);
    }
}

/*
 * Drives the Avatar skill through commands and clicks on a fresh GameFixture. One test walks the
 * two-step designation that seals a chosen Skill until the body dies. The other checks the body
 * limit, the attack and Harem orders, a follower catching up and the owner's death. Both run
 * inside noRogues, and both count bodies through avatars.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModSkills;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;

class AvatarTest {
    /**
     * The trailing space lets a mode number be appended, so AVATAR + 1 is the full command for
     * mode 1.
     */
    private static final String AVATAR = "skill jeremis_tensura:avatar ";

    private static List<AvatarEntity> avatars(GameFixture game) {
        // Counts every AvatarEntity within 80 blocks of the player on each axis; the filter
        // accepts all, so neither owner nor conscious state is checked.
        return game.player().serverLevel().getEntitiesOfClass(AvatarEntity.class, game.player().getBoundingBox().inflate(80), e -> true);
    }

    // The configured 0.1% chance that a designated body turns rogue is switched off for the designation tests.
    private static void noRogues(Runnable test) {
        // The replace only changes the file if it holds exactly "sentience_chance = 0.001"; the
        // reload inside the block puts the edited value in force before the test body runs.
        editConfig(FeatureConfig.FILE_NAME, text -> text.replace("sentience_chance = 0.001", "sentience_chance = 0"), FeatureConfig::reload, () -> {
            FeatureConfig.reload();
            test.run();
        });
    }

    @Test
    void aDesignatedAvatarSealsTheChosenSkillUntilItDies() {
        noRogues(AvatarTest::designatedAvatarSealsTheChosenSkill);
    }

    private static void designatedAvatarSealsTheChosenSkill() {
        GameFixture game = new GameFixture();
        learn(game.player(), ModSkills.AVATAR);
        learn(game.player(), ModSkills.COLLECTOR);
        // Mode 0 makes a body and mode 1 opens the screen; the first click takes the
        // own-appearance option, the second takes the first Skill offered, which is Collector,
        // since Avatar itself is left off the list.
        assertTrue(game.shown(AVATAR + 0).contains("An unconscious Avatar has been created"));
        String step1 = game.shown(AVATAR + 1);
        assertTrue(step1.contains("[screen] Designate Consciousness") && step1.contains("Step 1/2") && step1.contains("Use your own appearance"), step1);
        String step2 = game.shown("click 0");
        assertTrue(step2.contains("Step 2/2") && step2.contains("jeremis_tensura:collector") && !step2.contains("jeremis_tensura:avatar"), step2);
        assertTrue(game.shown("click 0").contains("Dev's consciousness was designated. The Avatar will now follow you."));
        // While the body lives, the sealed Skill is gone from the holder, so the lookup gives
        // null.
        assertNull(skill(game.player(), ModSkills.COLLECTOR));
        AvatarEntity avatar = avatars(game).getFirst();
        assertTrue(avatar.isConscious());

        // during returns the messages sent while the body takes 1000 magic damage, which must
        // include Collector's return.
        String death = game.during(() -> avatar.hurt(avatar.damageSources().magic(), 1000));
        assertTrue(death.contains("returned when the Avatar ended"), death);
        assertNotNull(skill(game.player(), ModSkills.COLLECTOR));
    }

    @Test
    void bodiesOrdersHaremAndTheOwnersDeathFollowTheRules() {
        noRogues(AvatarTest::bodiesOrdersHaremAndTheOwnersDeath);
    }

    private static void bodiesOrdersHaremAndTheOwnersDeath() {
        GameFixture game = new GameFixture();
        var avatar = learn(game.player(), ModSkills.AVATAR);
        learn(game.player(), ModSkills.COLLECTOR);
        // With no body made yet, mode 1 has nothing to look at and only answers with a hint.
        assertTrue(game.shown(AVATAR + 1).contains("Look directly at one of your unconscious Avatars."));
        // Three bodies, 40 ticks apart; a fourth request then meets the maximum of 3.
        game.shown(AVATAR + 0, "tick 40", AVATAR + 0, "tick 40", AVATAR + 0, "tick 40");
        assertTrue(game.shown(AVATAR + 0).contains("You already maintain the configured maximum of 3 Avatars."));
        game.shown(AVATAR + 1, "click 0", "click 0");

        IronGolem golem = Kit.spawn(game, EntityType.IRON_GOLEM, 180, 5);
        assertTrue(game.shown(AVATAR + 2).contains("1 Avatar attacks Iron Golem."));
        assertTrue(game.shown(AVATAR + 3).contains("Harem requires Avatar mastery."));
        avatar.setMastery(avatar.getMaxMastery());
        // Harem adds 8 bodies to the 3, hence 11; after 401 ticks, past 20 seconds (400 ticks),
        // only 3 remain, and the golem's full health shows the Harem bodies did no harm.
        assertTrue(game.shown(AVATAR + 3).contains("Harem! 8 harmless Avatars flood Iron Golem's view"));
        assertEquals(11, avatars(game).size());
        game.act("tick 401");
        assertEquals(3, avatars(game).size(), "the Harem lasts 20 seconds");
        assertEquals(golem.getMaxHealth(), golem.getHealth());

        // A conscious follower left more than 48 blocks behind comes to its owner.
        game.player().teleportTo(0, 64, 200);
        game.act("tick 2");
        // Two ticks are far too few to walk 200 blocks, so the follower must have been brought to
        // within 3 blocks.
        assertTrue(avatars(game).stream().anyMatch(a -> a.isConscious() && a.distanceTo(game.player()) < 3));

        // The owner's death ends every body; the sealed Skill waits for the respawn.
        game.player().hurt(game.player().damageSources().magic(), 1000);
        // The 20 ticks let the dead player respawn; the message and Collector come back then, and
        // no body is left.
        String respawn = game.shown("tick 20");
        assertTrue(respawn.contains("returned when the Avatar ended"), respawn);
        assertNotNull(skill(game.player(), ModSkills.COLLECTOR));
        assertTrue(avatars(game).isEmpty());
    }
}

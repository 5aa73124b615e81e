/*
 * Tests Domain Expansion through held commands. Empty Domain opens after about 25 ticks of
 * holding, and the Domain page shows and dismisses it, leaving Burnout. Its damage treats a
 * Nullification as a Resistance. Advanced Domains depend on the Cursed Energy type stored in the
 * player's persistent data. Two Domains opened together start a clash settled by melee hits.
 * closeTheDomain dismisses the player's Domain after each test.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Domains stay open past a test's world (they are kept by player id): each test closes its own. */
class DomainTest {
    /**
     * EMPTY has no trailing space because it is sent without a mode number; ADVANCED keeps one so
     * a mode can be appended.
     */
    private static final String EMPTY = "skill jeremis_tensura:empty_domain", ADVANCED = "skill jeremis_tensura:advanced_domains ";

    /**
     * A field so that closeTheDomain can reach the test's player; each test assigns it first, or
     * the dismiss call would meet null.
     */
    private GameFixture game;

    @AfterEach
    void closeTheDomain() {
        DomainManager.dismiss(game.player());
    }

    private static void cursedEnergy(ServerPlayer player, String type) {
        // getCompound hands back a new empty tag when the key is missing without storing it, so
        // both tags are put back to make the type stick on a fresh player.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        CompoundTag domain = persisted.getCompound("JeremisDomain");
        domain.putString("Type", type);
        persisted.put("JeremisDomain", domain);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }

    @Test
    void holdingOpensTheEmptyDomainAndTheDomainPageShowsAndDismissesIt() {
        game = new GameFixture();
        learn(game.player(), ModSkills.EMPTY_DOMAIN);
        magicule(game.player(), 1_000_000);
        // Releasing after 5 ticks cancels; holding 25 ticks opens the Domain for about 50,000 of
        // the 1,000,000 magicules.
        assertTrue(game.shown(EMPTY, "tick 5", "release").contains("Empty Domain opening cancelled."));
        String open = game.shown(EMPTY, "tick 25");
        assertTrue(open.contains("Opening Empty Domain... keep holding.") && open.contains("Domain Expansion: Empty Domain (Incomplete)."), open);
        assertEquals(950_000, magicule(game.player()), 10_000);
        String rolled = game.player().getPersistentData().getCompound("PlayerPersisted").getCompound("JeremisDomain").getString("Type");
        assertFalse(rolled.isEmpty(), "the Cursed Energy rolled on first use is kept");

        game.act("/jeremistensura");
        assertTrue(game.click("Domain").contains("[screen] Domain Control"));
        String status = game.click("Domain Progress");
        // A NEUTRAL roll gives 2 uses and any other type 1, so the expected text follows the type
        // actually rolled.
        assertTrue(status.contains("Empty Domain: learned, Incomplete (" + (rolled.equals("NEUTRAL") ? 2 : 1) + " uses)") && status.contains("Active: Empty Domain"), status);
        assertTrue(game.click("Dismiss Active Domain").contains("Empty Domain dismissed. Domain Burnout sets in."));
        assertTrue(game.shown("release", EMPTY).contains("Domain Burnout: you cannot open a Domain yet."));
        magicule(game.player(), 1_000_000);
        // With max 1,000,000 and current 0, one second at 1% would give 10,000; Burnout halves it
        // to 5,000.
        TensuraStorages.getExistenceFrom(game.player()).setMagicule(0);
        game.act("tick 20");
        assertEquals(5_000, magicule(game.player()), 0.1, "Burnout halves the 1% a second MP regeneration");
    }

    @Test
    void emptyDomainMeetsANullificationAsAResistance() {
        game = new GameFixture();
        learn(game.player(), ModSkills.EMPTY_DOMAIN);
        magicule(game.player(), 1_000_000);
        IronGolem plain = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 3), nullified = Kit.spawn(game, EntityType.IRON_GOLEM, 90, 3);
        learn(nullified, "tensura:poison_nullification");
        game.act(EMPTY);
        game.act("tick 25");
        for (IronGolem golem : new IronGolem[]{plain, nullified}) golem.hurt(game.player().damageSources().playerAttack(game.player()), 10);
        assertEquals(10, plain.getMaxHealth() - plain.getHealth(), 0.01);
        assertEquals(5, nullified.getMaxHealth() - nullified.getHealth(), 0.01, "a Nullification takes half, as a Resistance");
    }

    @Test
    void advancedDomainsFollowTheCursedEnergy() {
        game = new GameFixture();
        ServerPlayer player = game.player();
        cursedEnergy(player, "NEUTRAL");
        // One more tick's messages are added, so the refusal is seen whether it comes at learning
        // or on the next tick.
        String refused = game.during(() -> learn(player, ModSkills.ADVANCED_DOMAINS)) + game.shown("tick 1");
        assertTrue(refused.contains("Neutral Cursed Energy cannot hold an advanced Domain."), refused);
        assertNull(skill(player, ModSkills.ADVANCED_DOMAINS));

        cursedEnergy(player, "BLAZING");
        learn(player, ModSkills.ADVANCED_DOMAINS);
        magicule(player, 1_000_000);
        IronGolem golem = Kit.spawn(game, EntityType.IRON_GOLEM, 0, 6);
        assertTrue(game.shown(ADVANCED + 1).contains("Open your advanced Domain first."));
        assertTrue(game.shown(ADVANCED + 0, "tick 25").contains("Domain Expansion: Cinder Cathedral (Incomplete)."));
        // Cinder Cathedral costs about 150,000 of the 1,000,000.
        assertEquals(850_000, magicule(player), 10_000);
        game.act("release");
        game.act("tick 20");
        assertTrue(golem.getHealth() < golem.getMaxHealth() && golem.getRemainingFireTicks() > 0, "the interior burns");
        assertTrue(game.shown(ADVANCED + 1).contains("the Domain's technique strikes everything inside."));
        // A second strike right after the first finds the technique recovering.
        assertTrue(game.shown(ADVANCED + 1).contains("The technique is recovering."));
        assertTrue(game.shown("tick 800").contains("Cinder Cathedral ended. Domain Burnout sets in."));
    }

    @Test
    void twoDomainsOpenedTogetherClashAndTheMoreHitsWin() {
        game = new GameFixture();
        game.act("join Bob");
        ServerPlayer bob = game.player("Bob");
        for (ServerPlayer p : new ServerPlayer[]{game.player(), bob}) {
            learn(p, ModSkills.EMPTY_DOMAIN);
            magicule(p, 1_000_000);
        }
        // Bob stands 2 blocks along z, turned to face the player, before both open Empty Domain.
        bob.moveTo(game.player().getX(), game.player().getY(), game.player().getZ() + 2, 180, 0);
        game.act(EMPTY);
        assertTrue(game.actAs("Bob", EMPTY).contains("DOMAIN CLASH! Both Domains are suspended. After the lock, land the most melee hits."));
        assertTrue(game.shown("release", "tick 60").contains("Contest! 5 seconds of melee."));
        game.act("entities");
        // Only the player lands hits, 12 ticks apart; 100 more ticks close the 5-second contest at
        // 2 to 0, and the winner's Domain opens.
        game.shown("attack 0", "tick 12", "attack 0");
        String result = game.shown("tick 100");
        assertTrue(result.contains("You won the Domain Clash (2 to 0).") && result.contains("Domain Expansion: Empty Domain"), result);
        assertTrue(bob.connection.seen.contains("You lost the Domain Clash."));
    }
}

/*
 * Exercises NPC Sponsors end to end through GameFixture commands. It covers EP-triggered offer
 * hands, accepting a Constellation, spending Favor on requests and Stigmas, and severance seals.
 * It also covers Sponsor scenarios and their cooldowns, manifestations, Constellation boss and NPC
 * Incarnation spawns, and the sponsor menu. Most tests start from paidWorld, because before the
 * Paid Service every sponsor path stays dormant. To skip slow progression, tests write the
 * player's persisted JeremisNpcSponsor compound directly, as sponsoredBy does for offers and
 * several tests do for Favor and Completed. Checks read the text the fixture reports as shown and
 * the live entities found by near.
 */
package com.jz.jeremistensura.npc;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** NPC Sponsors, their manifestations and Stigmas, Constellation bosses and NPC Incarnations. */
class NpcSponsorTest {
    /**
     * Command prefix with a trailing space so subcommands append directly; J.trim() opens the bare
     * menu.
     */
    static final String J = "/jeremistensura ";

    /** The player's saved NPC Sponsor compound. */
    static CompoundTag npc(ServerPlayer player) { return player.getPersistentData().getCompound("PlayerPersisted").getCompound("JeremisNpcSponsor"); }

    /** The player is offered the given Constellation (as a drawn hand would) and accepts it. */
    static String sponsoredBy(GameFixture game, String id) {
        // Only the requested id is offered, so the accept command has exactly one valid target.
        ListTag offers = new ListTag();
        offers.add(StringTag.valueOf(id));
        // getCompound returns a new, unattached tag when PlayerPersisted is absent, so the
        // compound is written back below; otherwise the npc lookup would not see the sponsor
        // compound.
        CompoundTag persisted = game.player().getPersistentData().getCompound("PlayerPersisted");
        // Replacing JeremisNpcSponsor wipes any earlier bond, Favor or offers, so each call starts
        // the sponsor state from empty.
        persisted.put("JeremisNpcSponsor", new CompoundTag());
        game.player().getPersistentData().put("PlayerPersisted", persisted);
        npc(game.player()).put("Offers", offers);
        return game.shown(J + "sponsor offers accept " + id);
    }

    static List<LivingEntity> near(GameFixture game, Class<? extends LivingEntity> type) {
        // Living entities of the class within 64 blocks of the player's box on every side,
        // returned as an unmodifiable copy.
        return List.copyOf(game.player().serverLevel().getEntitiesOfClass(type, game.player().getBoundingBox().inflate(64), LivingEntity::isAlive));
    }

    // A vessel stays bound to its controller's UUID for the JVM's life: a test that summons one plays under its own name.
    GameFixture game;

    /**
     * Shorthand for the fixture's player; each test assigns game before calling it.
     */
    ServerPlayer dev() { return game.player(); }

    @Test
    void sponsorPathsAreDormantBeforeThePaidService() {
        // A plain fixture leaves the Paid Service unstarted, so all three commands must refuse.
        game = new GameFixture();
        String shown = game.shown(J + "sponsor", J + "admin offer witch Dev", J + "admin incarnation spawn random");
        saw(shown, "The Star Stream is dormant until the Paid Service begins.");
        // Neither an NPC Incarnation nor a pending offer may appear as a side effect of the
        // refused commands.
        assertTrue(near(game, NpcIncarnationEntity.class).isEmpty() && NpcSponsorManager.pendingOffers(dev()).isEmpty());
    }

    @Test
    void offerHandsComeAtEpThresholdsAndLaterHandsAfterDeclining() {
        game = paidWorld();
        // 150,000 EP crosses an offer threshold, so the next 20 ticks must draw a hand of five.
        setEp(dev(), 150_000);
        String shown = game.shown("tick 20", J + "sponsor status");
        saw(shown, "[Star Stream] 5 Constellations wish to sponsor you.");
        // Declining every offer empties the hand, so accepting the witch afterwards is refused and
        // status names the next threshold, 200,000 EP.
        for (var offer : NpcSponsorManager.pendingOffers(dev())) game.act(J + "sponsor offers decline " + offer.id());
        shown = game.shown(J + "sponsor status", J + "sponsor offers accept witch_who_consumed_half_the_world");
        saw(shown, "Next offer hand at 200000 EP (you have 150000).", "That Constellation has not offered to sponsor you.");
        // Jumping to 500,000 EP passes that threshold, so the following tick draws a new hand.
        setEp(dev(), 500_000);
        saw(game.shown("tick 20"), "Constellations wish to sponsor you.");
        String id = NpcSponsorManager.pendingOffers(dev()).get(0).id();
        shown = game.shown(J + "sponsor offers accept " + id, J + "sponsor");
        // A fresh bond starts at Favor 0 of 1000 with no completed scenarios, and accepting one
        // offer clears the rest.
        saw(shown, "has become your permanent Sponsor.", "| Favor 0/1000 | Completed scenarios: 0");
        assertTrue(NpcSponsorManager.pendingOffers(dev()).isEmpty());
    }

    @Test
    void adminOffersTheWitchOrTheOldestDream() {
        game = paidWorld();
        game.act("join Bob");
        // Bob is offered both, and accepting each grants its skill: return_by_death from the
        // witch, regressor from the Oldest Dream.
        game.act(J + "admin offer witch Bob");
        game.act(J + "admin offer oldest_dream Bob");
        String seen = game.shownAs("Bob", J + "sponsor offers accept witch_who_consumed_half_the_world", J + "regression accept");
        saw(seen, "Your Sponsor bestowed jeremis_tensura:return_by_death.", "The Oldest Dream bestowed Regressor upon you.");
        assertTrue(has(game.player("Bob"), "jeremis_tensura:return_by_death") && has(game.player("Bob"), "jeremis_tensura:regressor"));
        // The Oldest Dream's offer is spent once accepted, so declining finds nothing left.
        saw(game.shownAs("Bob", J + "regression decline"), "The Oldest Dream has offered you nothing.");
    }

    @Test
    void favorRequestsSpendFavorAndUnlockStigmas() {
        game = paidWorld();
        // Accepting Lightning Throne grants its first Stigma at once.
        saw(sponsoredBy(game, "lightning_throne"), "Your Sponsor bestowed jeremis_tensura:stigma_storm_crown.");
        ServerPlayer dev = dev();
        // Health 1 makes the intervention visible: a granted one must restore full health.
        dev.setHealth(1);
        // At Favor 0 the message request succeeds, the intervention is refused for its 100 cost,
        // and an unknown request type lists the valid ones.
        String shown = game.shown(J + "sponsor favor message", J + "sponsor favor intervention", J + "sponsor favor wish");
        saw(shown, "[Lightning Throne] ", "An intervention costs 100 Favor.", "Request message, gift, secondary, intervention or stigma");
        // At 450 Favor the intervention costs 100, leaving 350, and the Stigma is still refused
        // below 500.
        npc(dev).putInt("Favor", 450);
        shown = game.shown(J + "sponsor favor intervention", J + "sponsor favor stigma");
        assertEquals(dev.getMaxHealth(), dev.getHealth());
        saw(shown, "Favor -100 (350/1000)", "This Stigma requires 500 Favor.");
        // At 500 Favor the first stigma request grants the second Stigma and the repeat finds none
        // left; Favor stays 500, so a Stigma is gated by Favor but does not spend it.
        npc(dev).putInt("Favor", 500);
        shown = game.shown(J + "sponsor favor stigma", J + "sponsor favor stigma");
        saw(shown, "bestowed jeremis_tensura:stigma_thunderous_decree.", "Lightning Throne has no further Stigma for you.");
        assertEquals(500, NpcSponsorManager.favor(dev));
        // A gift then drops Favor from 500 to 250.
        saw(game.shown(J + "sponsor favor gift"), "Lightning Throne sent you ");
        assertEquals(250, NpcSponsorManager.favor(dev));
    }

    @Test
    void stigmaAnswersOnlyTheIncarnationOfItsConstellation() {
        game = paidWorld();
        sponsoredBy(game, "mass_production_maker");
        ServerPlayer dev = dev();
        // Enough magicule for the Stigma; with one raw chicken in hand Industrial Replication
        // reports 8 extra items.
        TensuraStorages.getExistenceFrom(dev).setMagicule(1e6);
        dev.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CHICKEN, 1));
        saw(game.shown("skill jeremis_tensura:stigma_industrial_replication"), "Industrial Replication produced 8 additional item(s).");
        // Broken Shackles belongs to another Constellation, so learning it directly must not let
        // it fire for this Incarnation.
        learn(dev, "jeremis_tensura:stigma_broken_shackles");
        saw(game.shown("skill jeremis_tensura:stigma_broken_shackles"), "only answers the Incarnation of Most Ancient Liberator.");
    }

    @Test
    void severanceSealEndsTheNpcBondAndDrawsAThreeOfferHand() {
        game = paidWorld();
        // With no bond yet, the seal has nothing to sever.
        saw(game.shown("use jeremis_tensura:sponsor_severance_seal"), "You have no Sponsor bond to sever.");
        sponsoredBy(game, "lightning_throne");
        ServerPlayer dev = dev();
        // EP is captured before the seal so the 5% cost can be checked afterwards.
        double ep = TensuraStorages.getExistenceFrom(dev).getEP();
        Holder<MobEffect> insanity = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse("tensura:insanity")).orElseThrow();
        // Insanity is applied so the test can check the seal clears it along with the Stigma.
        dev.addEffect(new MobEffectInstance(insanity, 200, 0));
        String shown = game.shown("use jeremis_tensura:sponsor_severance_seal");
        // Severing draws a smaller hand of three new offers.
        saw(shown, "Your bond with Lightning Throne was severed.", "[Star Stream] 3 Constellations wish to sponsor you.");
        assertFalse(has(dev, "jeremis_tensura:stigma_storm_crown") || dev.hasEffect(insanity));
        assertTrue(NpcSponsorManager.sponsor(dev).isEmpty());
        assertEquals(ep * 0.95, TensuraStorages.getExistenceFrom(dev).getEP(), 0.01, "the seal costs 5% EP");
        // After the seal, magicule is 0 and the main hand must be empty.
        assertEquals(0, magicule(dev));
        assertTrue(dev.getMainHandItem().isEmpty());
    }

    @Test
    void severanceSealEndsAPlayerContractFromTheIncarnationsSide() {
        game = paidWorld();
        // The reader_of_ruin story and 30 million EP come before Dev contracts Bob with
        // water_blade and marks him chosen.
        game.act(J + "admin story giantstory grant Dev jeremis_tensura:reader_of_ruin");
        setEp(dev(), 3e7);
        learn(dev(), "tensura:water_blade");
        game.act("join Bob");
        game.act(J + "contract Bob tensura:water_blade");
        game.act(J + "incarnation Bob chosen");
        // Bob uses the seal from the Incarnation side; the lent skill is taken back and Dev's
        // status lists no Incarnations and no Chosen.
        saw(game.shownAs("Bob", "use jeremis_tensura:sponsor_severance_seal"), "Your permanent contract was severed");
        assertFalse(has(game.player("Bob"), "tensura:water_blade"));
        saw(game.shown(J + "constellation status"), "Incarnations: 0/10 | Chosen: none");
    }

    @Test
    void sponsorScenariosAreRequestedRechargeAndReachTheInbox() {
        game = paidWorld();
        // Requests fail before any NPC Sponsor is bound.
        saw(game.shown(J + "sponsor scenario request historical"), "You have no NPC Sponsor.");
        sponsoredBy(game, "scribe_of_heaven");
        // An unknown grade lists the valid ones, while a historical request with an egg item
        // reward is issued and listed as OFFERED.
        String shown = game.shown(J + "sponsor scenario request heroic", J + "sponsor scenario request historical item:minecraft:egg", J + "scenario list");
        saw(shown, "Choose auto, historical, narrative or mythical.", "[Scribe of Heaven] issues a Historical-Grade Scenario", "[Scenarios] 1/", "[OFFERED]");
        // shortId is the form the scenario view command takes.
        String id = ScenarioManager.scenarios(dev()).get(0).shortId();
        saw(game.shown(J + "scenario view " + id), "[screen] ");
        // A second request is refused while the first is open; accepting it makes it the Sponsor's
        // ACTIVE scenario.
        shown = game.shown(J + "sponsor scenario request narrative", J + "sponsor scenario accept", J + "sponsor status");
        saw(shown, "Your Sponsor's current scenario must end first.", "Scenario accepted: ", "Current scenario: Scribe of Heaven's Scenario [ACTIVE]");
        var scenarios = ScenarioManager.scenarios(dev());
        // Marking every scenario FAILED and saving frees the Sponsor slot without waiting.
        scenarios.forEach(s -> s.status = Scenario.Status.FAILED);
        ScenarioManager.save(dev(), scenarios);
        // At 100 Favor the next request charges the 20-Favor failure loss, leaving 80, and is held
        // back by the request recharge.
        npc(dev()).putInt("Favor", 100);
        shown = game.shown(J + "sponsor scenario request narrative");
        saw(shown, "Favor -20 (80/1000)", "Scenario requests recharge in 18");
        // Advancing the clock 24000 ticks clears the recharge, so the next narrative request is
        // issued.
        game.act("/time add 24000");
        saw(game.shown(J + "sponsor scenario request narrative"), "issues a Narrative-Grade Scenario");
        // A Character Reset abandons it, without the Favor a refusal costs.
        shown = game.shown("reset", "tick 20", J + "sponsor status");
        // Favor stays 80 through the reset, status shows no current scenario, and the last
        // scenario ends CANCELLED rather than FAILED.
        assertTrue(shown.contains("Favor 80/1000") && !shown.contains("Current scenario"), shown);
        assertEquals(Scenario.Status.CANCELLED, ScenarioManager.scenarios(dev()).getLast().status);
    }

    @Test
    void hostingFileSetsGiftWeightsScenarioRewardsAndFavor() {
        game = paidWorld();
        sponsoredBy(game, "scribe_of_heaven");
        editConfig(HostingConfig.FILE_NAME, text -> text.replace("mp_reward_chance = 0.0", "mp_reward_chance = 1.0").replace("reward_amount = 5000", "reward_amount = 7")
                .replace("failure_favor_loss = 20", "failure_favor_loss = 3").replaceAll("(low_magisteel|high_magisteel|mithril) = \\d+", "$1 = 0"), HostingConfig::reload, () -> {
            // The edited file takes effect only after this reload: MP rewards are forced, the base
            // reward becomes 7, the failure loss 3, and three gift weights 0.
            game.act(J + "admin config reload");
            // Favor is set to 300 before each request so the gift and the scenario both start from
            // the same amount.
            npc(dev()).putInt("Favor", 300);
            saw(game.shown(J + "sponsor favor gift"), "Scribe of Heaven sent you Orichalcum ");
            npc(dev()).putInt("Favor", 300);
            game.act(J + "sponsor scenario request historical");
            Scenario scenario = ScenarioManager.scenarios(dev()).getFirst();
            assertEquals(Scenario.RewardType.MP, scenario.rewardType);
            // The reward amount is the base 7 times the grade's ordinal plus one.
            assertEquals(7 * (Scenario.Difficulty.HISTORICAL.ordinal() + 1), scenario.rewardAmount);
            scenario.status = Scenario.Status.FAILED;
            ScenarioManager.save(dev(), List.of(scenario));
            // With the failure loss at 3, Favor falls from 300 to 297.
            saw(game.shown(J + "sponsor scenario request narrative"), "Favor -3 (297/1000)");
        });
    }

    @Test
    void automaticScenarioCooldownIsAWorldSetting() throws Exception {
        game = paidWorld();
        // Sponsor settings live in a properties file in the world folder; writing a version 3 file
        // first lets the test check how it is upgraded.
        Path file = game.game.server.getWorldPath(LevelResource.ROOT).resolve("jeremis_tensura_sponsor.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "settingsVersion=3\nscenarioCooldownSeconds=300\nrequestCooldownSeconds=90\n");
        // 100000 exceeds the command's 86400 limit and is rejected; 120 is accepted.
        String shown = game.shown(J + "admin sponsor cooldown request 100000", J + "admin sponsor cooldown request 120");
        saw(shown, "Integer must not be more than 86400", "Manual Sponsor scenario requests now recharge after 120 s.");
        String saved = Files.readString(file);
        // Saving rewrites the file as version 4 with the new request cooldown, and the scenario
        // cooldown written as 300 must be stored as 600.
        assertTrue(saved.contains("scenarioCooldownSeconds=600") && saved.contains("requestCooldownSeconds=120") && saved.contains("settingsVersion=4"), saved);
        // A 2-second automatic cooldown makes a scenario due within the ticks below.
        saw(game.shown(J + "admin sponsor cooldown scenario 2"), "Automatic Sponsor scenarios now come every 2 s of play.");
        sponsoredBy(game, "supreme_god_of_light");
        setEp(dev(), 150_000);
        // The first 20 ticks after bonding issue nothing, the next 20 issue a scenario, and 60
        // more ticks issue no second one.
        assertFalse(game.shown("tick 20").contains("issues a"));
        saw(game.shown("tick 20"), "[Supreme God of Light] issues a ");
        assertFalse(game.shown("tick 60").contains("issues a"));
    }

    @Test
    void npcManifestationNeedsItsRequirementsAndFollowsUntilDismissed() {
        game = paidWorld("Ola");
        sponsoredBy(game, "mass_production_maker");
        ServerPlayer dev = dev();
        // The bare summon lists all three unmet requirements at once.
        saw(game.shown(J + "sponsor-summon"), "requires 300 Favor, 10000 Probability, 5 completed Sponsor scenarios.");
        npc(dev).putInt("Favor", 300);
        npc(dev).putInt("Completed", 5);
        // 12,000 Probability covers the 10,000 cost, so 2,000 remain after summoning.
        ConstellationData.setProbability(dev, 12_000);
        // The second summon is refused while the first vessel lives, and status reports it ACTIVE.
        String shown = game.shown(J + "sponsor manifestation summon", J + "sponsor manifestation summon", J + "sponsor manifestation status");
        saw(shown, "Mass Production Maker has manifested beside you.", "Your Sponsor is already manifested.", "Mass Production Maker manifestation: ACTIVE, 29");
        assertEquals(2_000, ConstellationData.probability(dev), 0.01);
        LivingEntity vessel = near(game, ConstellationManifestationEntity.class).get(0);
        assertEquals(2_000, vessel.getMaxHealth());
        saw(game.shown(J + "sponsor manifestation dismiss"), "The manifestation returned to the stars.");
        // Dismissal kills the vessel entity, so a second dismiss finds nothing active.
        assertFalse(vessel.isAlive());
        saw(game.shown(J + "sponsor manifestation dismiss"), "No manifestation of yours is active.");
    }

    @Test
    void constellationEggsSpawnBossesButNotHistoricalOnes() {
        game = paidWorld();
        // The Mass Production Maker egg must spawn nothing, while the narrative and myth eggs
        // below spawn bosses with boss bars.
        assertFalse(game.shown("use jeremis_tensura:mass_production_maker_spawn_egg 5 63 0").contains("Spawned"));
        String shown = game.shown("use jeremis_tensura:scribe_of_heaven_spawn_egg 5 63 0", "use jeremis_tensura:secretive_plotter_spawn_egg 5 63 0");
        saw(shown, "Spawned Scribe of Heaven.", "[boss bar] Narrative-grade: Scribe of Heaven 100%", "[boss bar] Myth-grade: Secretive Plotter 100%");
        // Max healths are sorted so the check does not depend on spawn order.
        List<Float> health = near(game, ConstellationManifestationEntity.class).stream().map(LivingEntity::getMaxHealth).sorted().toList();
        assertEquals(List.of(4_000F, 50_000F), health);
    }

    @Test
    void constellationBossHuntsSurvivalPlayersOnly() {
        game = paidWorld();
        // In creative the boss must not kill the player within 40 ticks; after the switch to
        // survival it does.
        dev().setGameMode(GameType.CREATIVE);
        game.act("use jeremis_tensura:lightning_throne_spawn_egg 2 63 0");
        LivingEntity boss = near(game, ConstellationManifestationEntity.class).get(0);
        assertFalse(game.shown("tick 40").contains("slain"));
        dev().setGameMode(GameType.SURVIVAL);
        saw(game.shown("tick 40"), "Dev was slain by Myth-grade: Lightning Throne");
        // 5,000 magic damage must show the boss bar at exactly 50% on the next tick.
        boss.hurt(boss.damageSources().magic(), 5_000);
        saw(game.shown("tick 1"), "[boss bar] Myth-grade: Lightning Throne 50%");
    }

    @Test
    void npcIncarnationsSpawnFromEggsTheAdminConsoleAndCommand() {
        game = paidWorld();
        // Two eggs and three admin spawns: a named preset with a grade, an unknown name, and an
        // unknown grade, which lists the accepted grades.
        String shown = game.shown("use jeremis_tensura:tidecaller_spawn_egg 3 63 0", "use jeremis_tensura:npc_incarnation_spawn_egg 3 63 0",
                J + "admin incarnation spawn moonwisp mythical", J + "admin incarnation spawn nobody", J + "admin incarnation spawn random zz");
        saw(shown, "Spawned NPC Incarnation Tidecaller.", "Spawned NPC Incarnation Moonwisp.", "Could not spawn NPC Incarnation 'nobody'.");
        saw(shown, "Choose f, d, c, b, a, s, historical, narrative or mythical.");
        // The admin console path, clicks 2 then 8, reaches the Incarnation Spawner; four
        // Incarnations are expected in total after these steps.
        game.act(J + "admin");
        saw(game.shown("click 2", "click 8"), "[screen] Incarnation Spawner");
        List<LivingEntity> npcs = near(game, NpcIncarnationEntity.class);
        assertEquals(4, npcs.size());
        // Each one has at least 500 max health and 1 million EP; one carries the ashgrove preset,
        // and Tidecaller's race is Merfolk.
        assertTrue(npcs.stream().allMatch(n -> n.getMaxHealth() >= 500 && TensuraStorages.getExistenceFrom(n).getEP() >= 1e6));
        assertTrue(npcs.stream().anyMatch(n -> ((NpcIncarnationEntity) n).customPresetId().equals("ashgrove")));
        assertEquals("Merfolk", npcs.stream().map(n -> (NpcIncarnationEntity) n).filter(n -> n.customPresetId().equals("tidecaller")).findFirst().orElseThrow().raceName());
    }

    @Test
    void npcIncarnationRetaliatesAndASponsorManifestationDefendsItsIncarnation() {
        game = paidWorld("Nia");
        game.act(J + "admin incarnation spawn ironfern f");
        LivingEntity npc = near(game, NpcIncarnationEntity.class).get(0);
        ServerPlayer dev = dev();
        // High health keeps the player alive through retaliation so any damage can be measured.
        dev.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1e5);
        dev.setHealth(1e5F);
        // Unprovoked, the Incarnation must leave the player untouched for 40 ticks.
        game.act("tick 40");
        assertEquals(1e5F, dev.getHealth());
        // Once struck first, it fights back within 40 ticks.
        dev.attack(npc);
        game.act("tick 40");
        assertTrue(dev.getHealth() < 1e5F);
        sponsoredBy(game, "mass_production_maker");
        npc(dev).putInt("Favor", 300);
        npc(dev).putInt("Completed", 5);
        ConstellationData.setProbability(dev, 10_000);
        // With Favor, completions and Probability met, the Sponsor manifests and must take at
        // least 100 health from the Incarnation within 40 ticks.
        game.act(J + "sponsor-summon");
        float before = npc.getHealth();
        game.act("tick 40");
        assertTrue(npc.getHealth() <= before - 100, before + " -> " + npc.getHealth());
    }

    @Test
    void analysisShowsTheRaceOfATargetedNpcIncarnation() {
        game = paidWorld();
        game.act("use jeremis_tensura:ironfern_spawn_egg 3 63 0");
        ServerPlayer dev = dev();
        // The player looks at the ironfern; without Analysis attributes the HUD hides its race.
        game.act("look 3.5 64.9 0.5");
        assertFalse(game.shown("hud").contains("Race:"));
        // Analysis level 1 and distance 16 are enough to show the race Treant.
        dev.getAttribute(TensuraAttributes.ANALYSIS_LEVEL).setBaseValue(1);
        dev.getAttribute(TensuraAttributes.ANALYSIS_DISTANCE).setBaseValue(16);
        saw(game.shown("hud"), "Race: Treant");
    }

    @Test
    void constellationSelectorAndCharacterComprehension() {
        game = paidWorld();
        learn(dev(), "jeremis_tensura:reader");
        // The two eggs give a mythical and a historical target for the constellation selector.
        game.act("use jeremis_tensura:lightning_throne_spawn_egg 30 63 0");
        game.act("use jeremis_tensura:ashgrove_spawn_egg 3 63 0");
        dev().setGameMode(GameType.CREATIVE);
        // Setting 5 then adding 3 reports 8 for the mythical boss and adding -4 reports 0 for
        // Ashgrove; a constellation=true player selector finds nobody, and oldest cc is refused
        // without the_oldest_dream.
        String shown = game.shown(J + "reader cc Dev set @e[constellation=rank mythical,limit=1] 5", J + "reader cc Dev add @e[constellation=rank mythical,limit=1] 3",
                J + "reader cc Dev add @e[constellation=historical,limit=1] -4", J + "reader cc Dev get @p[constellation=true]",
                J + "oldest cc Dev get @p");
        saw(shown, "Dev's CC for Myth-grade: Lightning Throne is 8.", "Dev's CC for Ashgrove is 0.");
        assertTrue(shown.contains("No player was found") || shown.contains("No entity was found"), shown);
        saw(shown, "Dev does not have jeremis_tensura:the_oldest_dream.");
        // With reader_of_ruin and 6 million EP, Dev matches constellation=rank 1, so the selector
        // finds Dev.
        game.act(J + "admin story giantstory grant Dev jeremis_tensura:reader_of_ruin");
        setEp(dev(), 6e6);
        saw(game.shown(J + "reader cc Dev get @p[constellation=rank 1]"), "Dev's CC for Dev is 0.");
        game.act("join Bob");
        // Run as Bob, the same command yields no CC line.
        assertFalse(game.shownAs("Bob", J + "reader cc Dev get @p").contains("CC for"));
    }

    @Test
    void sponsorMenuShowsOffersTheBondAndItsRequests() {
        game = paidWorld();
        // The witch is offered first so the Sponsors page has an offer to inspect and accept.
        game.act(J + "admin offer witch Dev");
        game.act(J.trim());
        // Click 3 opens Sponsors & Constellations and click 0 shows the offer's grade and themes.
        String shown = game.shown("click 3", "click 0");
        saw(shown, "[screen] Sponsors & Constellations", "Myth-grade • inspect, accept or decline", "Love, Obsession, Returning from death");
        // The next clicks accept the offer, then lead to a Sponsor scenario and an intervention
        // refused for cost, as the messages below show.
        shown = game.shown("click 2", "click 7", "click 14");
        saw(shown, "Witch Who Consumed Half the World has become your permanent Sponsor.", "NPC Sponsor: Witch Who Consumed Half the World");
        saw(shown, "[Witch Who Consumed Half the World] issues a", "An intervention costs 100 Favor.");
    }
}

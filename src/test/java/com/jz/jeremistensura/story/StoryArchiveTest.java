/*
 * Drives the Story Archive through a GameFixture the way a player would: chat commands, clicks on
 * screen entries, simulated ticks and packets handled directly. It then checks both the text the
 * fixture reports and the PlayerStoryData left behind. Each test builds its own fixture; only the
 * first starts from a bare fixture, to show the archive stays dormant until an admin starts the
 * paid service, while the rest use paidWorld() and issue story commands at once. An equip or
 * removal is never immediate: a click or packet only begins the change, and the tests advance 60
 * or 61 ticks before expecting the result.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.GameFixture.paidWorld;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.network.StoryPackets;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class StoryArchiveTest {
    /**
     * Registry id of The First Kill, used to read the player's equipped set directly instead of
     * through shown text.
     */
    private static final ResourceLocation FIRST_KILL = ResourceLocation.parse("jeremis_tensura:the_first_kill");

    @Test
    void storyCommandOpensTheArchiveOnceThePaidServiceBegins() {
        GameFixture game = new GameFixture();
        // Without the paid service the command reports dormancy instead of opening the screen.
        assertTrue(game.shown("/jeremistensura story").contains("The Star Stream is dormant"));
        game.act("/jeremistensura admin StartPaidService");
        String shown = game.shown("/jeremistensura story");
        assertTrue(shown.contains("[screen] Story Archive"), shown);
        // A fresh record: nothing completed, four minor and two mythical slots all free, and no
        // Giant Story or title.
        assertTrue(shown.contains("Completed Stories: 0") && shown.contains("Minor slots: 0/4") && shown.contains("Mythical slots: 0/2")
                && shown.contains("Giant Story: none") && shown.contains("Title: none"), shown);
    }

    @Test
    void gradePageFiltersAndEquipsACompletedStoryAfterThreeSafeSeconds() {
        GameFixture game = paidWorld();
        // The admin command takes the player name followed by the Story's display name, spaces
        // included.
        game.act("/jeremistensura admin story complete Dev The First Kill");
        game.act("/jeremistensura story");
        String page = game.click("historical");
        // The header carries the current filter and category; uncompleted Stories still appear, a
        // hidden one as "???" with its hint and an open one with its progress, here 0/500.
        assertTrue(page.contains("Historical Stories • all • any") && page.contains("??? Hidden Story\nFail Kyrgios's Energy Training.")
                && page.contains("The First Kill\nCompleted • Combat") && page.contains("The One Who Endured\nProgress 0/500"), page);
        // Clicking the filter moves it from all to completed, which drops the uncompleted The One
        // Who Endured.
        page = game.click("Filter: all");
        assertTrue(page.contains("Filter: completed") && page.contains("The First Kill") && !page.contains("The One Who Endured"), page);
        // The category moves from any to combat; The First Kill is a Combat Story, so it stays
        // listed.
        page = game.click("Category: any");
        assertTrue(page.contains("Category: combat") && page.contains("The First Kill"), page);

        // Clicking a completed Story only starts the change, so the next line still finds it
        // unequipped.
        assertTrue(game.click("The First Kill").contains("Rewriting your Story equipment: three safe seconds."));
        assertFalse(PlayerStoryData.get(game.player()).equippedMinor().contains(FIRST_KILL));
        // 60 ticks are the three seconds the click announced, at the game's 20 ticks per second.
        String equipped = game.shown("tick 60");
        assertTrue(equipped.contains("Story equipped.") && equipped.contains("Completed • Combat • equipped"), equipped);
        game.act("/jeremistensura story");
        // The slot counter on the main screen opens the list of equipped Stories, now holding 1 of
        // 4.
        page = game.click("Minor slots: 1/4");
        assertTrue(page.contains("Equipped Stories • click one to remove it") && page.contains("The First Kill\nHistorical • 1 fragment(s)"), page);
        game.click("The First Kill");
        // Removing a Story takes the same three-second wait as equipping it.
        assertTrue(game.shown("tick 60").contains("Story removed."));
        assertTrue(PlayerStoryData.get(game.player()).equippedMinor().isEmpty());
    }

    @Test
    void equipmentChangesAreInterruptedByDamageAndRefusedInCombat() {
        GameFixture game = paidWorld();
        game.act("/jeremistensura admin story complete Dev The First Kill");
        game.act("/jeremistensura story");
        game.click("historical");
        game.click("The First Kill");
        // A hit taken while the change is pending cancels it and also puts the player in combat.
        assertTrue(game.during(() -> game.player().hurt(game.player().damageSources().generic(), 1F))
                .contains("Story equipment change interrupted by damage."));
        // Even after the full wait nothing is equipped, because the change was cancelled rather
        // than paused.
        assertFalse(game.shown("tick 60").contains("Story equipped."));
        // While in combat a new change is refused outright instead of being delayed.
        assertTrue(game.click("The First Kill").contains("Story equipment cannot change in combat."));
        assertTrue(PlayerStoryData.get(game.player()).equippedMinor().isEmpty());
        // 200 ticks, ten seconds without damage, are enough for combat to end, so the next click
        // starts a normal change.
        game.act("tick 200");
        game.click("The First Kill");
        assertTrue(game.shown("tick 60").contains("Story equipped."));
    }

    @Test
    void titlesTabDisplaysAnEarnedTitleBeforeTheChat() {
        GameFixture game = paidWorld();
        // Completing Hunter of Giants earns the Giant Hunter title, but earning it does not
        // display it.
        assertTrue(game.shown("/jeremistensura admin story complete Dev Hunter of Giants").contains("Title earned: Giant Hunter"));
        game.act("/jeremistensura story");
        assertTrue(game.click("titles").contains("Titles • displayed: none"));
        String shown = game.click("Giant Hunter");
        assertTrue(shown.contains("Title displayed.") && shown.contains("Giant Hunter (displayed)"), shown);
        // A displayed title appears in brackets between the player's name and the message.
        assertTrue(game.shown("hello").contains("<Dev> [Giant Hunter] hello"));
        assertTrue(game.click("Hide title").contains("Title hidden."));
        // Hiding the title returns chat lines to the plain form.
        assertTrue(game.shown("hello").contains("<Dev> hello"));
    }

    @Test
    void firstStoryGrantsStoryCollectionWhichOpensTheArchive() {
        GameFixture game = paidWorld();
        // Before any Story is written, the skill fails to activate.
        assertTrue(game.shown("skill jeremis_tensura:story_collection").contains("did not activate"));
        assertTrue(game.shown("/jeremistensura admin story complete Dev The First Kill").contains("Your first Story was written"));
        // After the first Story the same skill opens the archive screen, which now counts one
        // completed Story.
        String shown = game.shown("skill jeremis_tensura:story_collection");
        assertTrue(shown.contains("[screen] Story Archive") && shown.contains("Completed Stories: 1"), shown);
    }

    @Test
    void storyPacketsOpenPagesAndRequestChanges() {
        GameFixture game = paidWorld();
        // Each packet is handled as if sent by the player, and during() gathers every message
        // shown meanwhile; each request fails on a different precondition.
        String shown = game.during(() -> {
            StoryPackets.handle(game.player(), new StoryPackets.OpenStoryArchivePacket("fragments"));
            // Refused because the player holds neither The First Kill nor a fragment of it.
            StoryPackets.handle(game.player(), new StoryPackets.RequestEquipFablePacket(FIRST_KILL, true));
            StoryPackets.handle(game.player(), new StoryPackets.RequestEquipTitlePacket(ResourceLocation.parse("jeremis_tensura:giant_hunter")));
            // Awakening fails because the Giant Story has not formed; the next packet fails
            // because it was never awakened.
            StoryPackets.handle(game.player(), new StoryPackets.RequestAwakenGreatStoryPacket(ResourceLocation.parse("jeremis_tensura:the_kingless_crown")));
            StoryPackets.handle(game.player(), new StoryPackets.RequestEquipGreatStoryPacket(ResourceLocation.parse("jeremis_tensura:the_kingless_crown"), true));
        });
        assertTrue(shown.contains("Story Fragments • withdraw your own as items") && shown.contains("You hold neither that Story nor a fragment of it.")
                && shown.contains("You cannot display that title.") && shown.contains("“The Kingless Crown” has not formed yet.")
                && shown.contains("You have not awakened that Giant Story."), shown);
        game.act("/jeremistensura admin story complete Dev The First Kill");
        // Once the Story is completed, the same packet begins the usual timed change, which 61
        // ticks outlast.
        StoryPackets.handle(game.player(), new StoryPackets.RequestEquipFablePacket(FIRST_KILL, true));
        assertTrue(game.shown("tick 61").contains("Story equipped."));
        // The snapshot is the player's story data as NBT text; its equipped-minor entry holds the
        // Story id with the value 1.
        String snapshot = StoryPackets.snapshot(game.player()).serializedNbt();
        assertTrue(snapshot.contains("EquippedMinor:{jeremis_tensura:the_first_kill:1}"), snapshot);
    }

    @Test
    void fourMinorSlotsAreFullForAFifthStoryWhileMythicalOnesUseTheirOwnSlots() {
        GameFixture game = paidWorld();
        // The first four fill the minor slots, the_one_who_endured comes fifth, and
        // king_of_a_kingless_world is Mythical, so it goes to its own slots.
        String[] stories = {"the_first_kill", "hunter_of_giants", "domain_breaker", "scenario_conqueror", "the_one_who_endured", "king_of_a_kingless_world"};
        // Completed by id here, which the admin command accepts as well as display names.
        for (String story : stories) game.act("/jeremistensura admin story complete Dev " + story);
        StringBuilder shown = new StringBuilder();
        for (String story : stories) {
            shown.append(game.during(() -> StoryPackets.handle(game.player(),
                    new StoryPackets.RequestEquipFablePacket(ResourceLocation.parse("jeremis_tensura:" + story), true))));
            // Each request waits out its own change before the next one is sent, so the slots fill
            // one at a time.
            game.act("tick 61");
        }
        assertTrue(shown.toString().contains("No free minor Story slot."), shown.toString());
        PlayerStoryData data = PlayerStoryData.get(game.player());
        // Exactly four minor Stories are held, the fifth is refused, and the Mythical one sits in
        // the major set although the minor slots were full; dump() supplies the record if this
        // fails.
        assertTrue(data.equippedMinor().size() == 4 && !data.equippedMinor().contains(ResourceLocation.parse("jeremis_tensura:the_one_who_endured"))
                && data.equippedMajor().contains(ResourceLocation.parse("jeremis_tensura:king_of_a_kingless_world")), data.dump());
    }
}

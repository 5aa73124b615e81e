/*
 * Drives the mod's hub menus through a GameFixture that feeds the game text commands, key presses
 * and button clicks, then checks the screen titles, button labels and chat lines each step
 * produces. Each test starts from a new GameFixture. Order inside a test matters because every
 * click acts on whatever menu the previous step left open. The tests cover the player hub, entries
 * unlocked by skills and race, the player control browser over the command tree, the operator-only
 * admin console and per-player admin actions.
 */
package com.jz.jeremistensura.gui;

import static com.jz.jeremistensura.GameFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HubMenusTest {
    @Test
    void jKeyAndBareCommandOpenTheTerminalWithTheAdminEntryOnlyForOperators() {
        // The fixture's default player gets the full list including "Admin Console", while Bob,
        // who joins later, does not.
        GameFixture game = new GameFixture();
        assertTrue(game.shown("key key.jeremis_tensura.player_hub").contains("[screen] Jeremi's Tensura"));
        // assertEquals fixes the exact order of the entries, so inserting or reordering a hub
        // button fails this line.
        assertEquals(List.of("Scenarios", "Story Archive", "Star Stream Shop", "Sponsors & Constellations", "Nebula", "Domain",
                "All Player Controls", "Admin Console"), labels(game.player()));
        assertTrue(game.click("Admin Console").contains("[screen] Jeremi's Tensura — Admin"));
        game.act("join Bob");
        // Bob reaches the hub through the bare command rather than the key, so both ways of
        // opening it are covered.
        game.actAs("Bob", "/jeremistensura");
        assertFalse(labels(game.player("Bob")).contains("Admin Console"));
    }

    @Test
    void contextualEntriesAppearWithTheirAuthorityAndOpenTheirMenus() {
        GameFixture game = new GameFixture();
        // Each pair is a hub label and the screen title it must open; only "Dawn of Creation"
        // differs, opening "World Creator".
        String[][] screens = {{"Regressor", "Regressor"}, {"Returner", "Returner"}, {"Blessing Management", "Blessing Management"},
                {"Player Race Character", "Player Race Character"}, {"Dawn of Creation", "World Creator"}};
        game.act("/jeremistensura");
        // Before any of these skills or the race is granted, none of the five contextual entries
        // may be listed.
        for (String[] screen : screens) assertFalse(labels(game.player()).contains(screen[0]));
        for (var skill : List.of(ModSkills.REGRESSOR, ModSkills.RETURNER, ModSkills.DIVINE_BLESSING, ModSkills.DAWN_OF_CREATION)) learn(game.player(), skill);
        RaceAPI.getRaceFrom(game.player()).setRace(ModRaces.PLAYER.get());
        // The hub is reopened on every pass because each click replaces it with the chosen menu.
        for (String[] screen : screens) {
            game.act("/jeremistensura");
            assertTrue(game.click(screen[0]).contains("[screen] " + screen[1]), screen[0]);
        }
        // The loop ends on the World Creator screen, so this click happens there, and afterwards
        // the hub must drop "Dawn of Creation".
        game.click("Relinquish Authority");
        game.act("/jeremistensura");
        assertFalse(labels(game.player()).contains("Dawn of Creation"));
    }

    @Test
    void controlBrowserWalksThePlayerCommandTreeAndRunsWithThePlayersOwnGates() {
        GameFixture game = new GameFixture();
        game.act("/jeremistensura");
        assertTrue(game.click("All Player Controls").contains("[screen] Player Control Browser"));
        List<String> root = labels(game.player());
        // The root shows the player's own command branches plus the browser's fixed actions;
        // operator branches such as Admin and Debug must stay hidden.
        assertTrue(root.containsAll(List.of("Run This Action", "Constellation", "Story", "Shop", "Return")), root.toString());
        assertFalse(root.contains("Admin") || root.contains("Debug"), root.toString());
        game.click("Constellation");
        game.click("Rule");
        game.click("Same Constellation Pvp");
        // An argument node opens a value picker; for this boolean rule it lists exactly "false",
        // "true" and Back.
        assertTrue(game.click("Set <value>").contains("[screen] Set <value>"));
        assertEquals(List.of("false", "true", "Back"), labels(game.player()));
        // Picking a value returns to the node with the value appended to the breadcrumb.
        assertTrue(game.click("false").contains("Constellation › Rule › Same Constellation Pvp › False"));
        // Running the action really executes the command under the player's own gates, so before
        // the Paid Service it fails with the dormant message.
        assertTrue(game.click("Run This Action").contains("The Star Stream is dormant until the Paid Service begins."));
        game.act("/jeremistensura admin StartPaidService");
        game.act("/jeremistensura");
        game.click("All Player Controls");
        game.click("Constellation");
        game.click("Rule");
        game.click("Same Constellation Pvp");
        game.click("Set <value>");
        // Once the Paid Service is running, the breadcrumb gains "• live", and Back from the
        // picker with no choice keeps the node unchanged.
        assertTrue(game.click("Back").contains("Constellation › Rule › Same Constellation Pvp • live"));
        game.click("Set <value>");
        game.click("false");
        String ran = game.click("Run This Action");
        // The same command now gets past the dormant gate and fails on the sponsor check, yet the
        // browser stays open, as the next assertion shows.
        assertTrue(ran.contains("You must be a Constellation Sponsor before changing constellation rules."), ran);
        assertTrue(ran.contains("[screen] Player Control Browser"), ran);
        // Each Back climbs exactly one level, ending at the root titled "All Controls".
        assertTrue(game.click("Back").contains("Constellation › Rule › Same Constellation Pvp • live"));
        assertTrue(game.click("Back").contains("Constellation › Rule • live"));
        assertTrue(game.click("Back").contains("Constellation • live"));
        assertTrue(game.click("Back").contains("All Controls • live"));
        game.click("Shop");
        // A command that opens its own menu is not covered by the browser reopening; the open
        // container is the SHOP list.
        assertTrue(game.click("Run This Action").contains("[screen] Scenario Shop"), "a command that opens its own menu keeps it");
        assertEquals(TensuraListMenu.Kind.SHOP, ((TensuraListMenu) game.player().containerMenu).kind());
    }

    @Test
    void adminConsoleOpensForOperatorsAndRechecksPermissionOnEveryClick() {
        GameFixture game = new GameFixture();
        assertTrue(game.shown("key key.jeremis_tensura.admin_hub").contains("[screen] Jeremi's Tensura — Admin"));
        // The paid-service entry reads "Start Paid Service" here and "Paid Service: ACTIVE" once
        // the service has started.
        assertEquals(List.of("Player Administration", "Scenario Control", "Incarnation Spawner", "Start Paid Service", "Reload Server Configs",
                "All Server Controls", "Jeremi Gamerules", "Return to Player Hub"), labels(game.player()));
        assertTrue(game.click("Reload Server Configs").contains("Jeremi's Tensura configs reloaded."));
        assertTrue(game.click("All Server Controls").contains("[screen] Server Control Browser"));
        // Unlike the player browser, the server browser includes the Admin and Debug branches.
        assertTrue(labels(game.player()).containsAll(List.of("Admin", "Debug")));
        game.click("Return");
        // The op level drops to 0 while the console is still open; the next click then produces no
        // output, so permission is checked again on each click and not only when the console
        // opens.
        game.game.server.setOpLevel(game.player().getGameProfile(), 0);
        assertEquals("", game.click("Start Paid Service").trim());
        // Escape closes the console before the key and the command are tried at level 0.
        Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertTrue(game.shown("key key.jeremis_tensura.admin_hub").contains("The administrator console requires permission level 2."));
        // At level 0 the admin subcommand is rejected at parsing, as an incorrect argument.
        assertTrue(game.shown("/jeremistensura admin paidservicestatus").contains("Incorrect argument for command"));
        // Level 4 restores access, and starting the service shows its title and flips the entry
        // label.
        game.game.server.setOpLevel(game.player().getGameProfile(), 4);
        game.act("/jeremistensura admin");
        assertTrue(game.click("Start Paid Service").contains("[title] PAID SERVICE"));
        game.act("/jeremistensura admin");
        assertTrue(labels(game.player()).contains("Paid Service: ACTIVE"));
    }

    @Test
    void playerAdministrationActsOnTheChosenOnlinePlayer() {
        GameFixture game = new GameFixture();
        game.act("join Bob");
        game.act("/jeremistensura admin");
        game.click("Player Administration");
        assertTrue(game.click("Bob").contains("[screen] Admin: Bob"));
        // Maps each button to the line Bob must receive. Map.of gives no iteration order, so no
        // entry may depend on another having run first. The Kyrgios entry is expected to be
        // refused because the Paid Service was never started here.
        Map.of("Force Oldest Dream Offer", "offers you the Regressor contract",
                "Force Satella Offer", "offers you the Return by Death contract",
                "Recheck Domain Unlocks", "Domain unlocks were rechecked.",
                "Start Kyrgios Energy Training", "Electrification training is unavailable before the Paid Service begins.").forEach((label, line) -> {
            // The click must leave the "Admin: Bob" screen open, and the text captured through
            // during(Bob, ...) is what must hold the expected line.
            String bob = during(game.player("Bob"), () -> assertTrue(game.click(label).contains("[screen] Admin: Bob"), label));
            assertTrue(bob.contains(line), label + ": " + bob);
        });
    }
}

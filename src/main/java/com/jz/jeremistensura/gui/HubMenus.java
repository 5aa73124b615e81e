/*
 * Builds the server-side list menus for the unified player hub and the administrator console, and
 * routes their button clicks back to the game's managers. Each entry carries a pipe-separated
 * action string that starts with "hub" or "admin". handlePlayer and handleAdmin split that string
 * and call the matching manager, and most actions then reopen the menu they came from. A command
 * browser walks the live Brigadier dispatcher tree as buttons and argument forms. It keeps
 * per-player state in COMMAND_GUI, which records the current command path, the path Back returns
 * to and, while an argument form is open, the argument name and its suggestion paths. Opening the
 * hub or admin root clears that state, so cmd_* actions only work after the browser has been
 * reopened in the same mode.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ObservationManager;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DivineBlessingMenus;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

/**
 * Only static menu builders and action routers live here, and they run per player. The only shared
 * mutable data is the COMMAND_GUI map.
 */
public final class HubMenus {
    private HubMenus() {}


    /**
     * Snapshot of one player's command-browser screen. partial is the command text without a
     * slash, and it is always re-parsed from the dispatcher root. backPartial is where Back goes,
     * or "" when Back shows Return instead. A non-blank argumentName marks the argument-form
     * screen, while blank means the branch screen, and the cmd_* handlers use this to reject
     * clicks meant for the other screen. suggestionPaths holds full command strings, indexed by
     * the number in a cmd_suggestion action.
     */
    private record CommandGuiState(boolean adminMode, String partial, String backPartial, String argumentName, List<String> suggestionPaths) {}

    /**
     * One entry per player UUID, overwritten every time a browser or argument screen opens. Inside
     * this class, only openPlayer and openAdmin remove entries. A concurrent map is used, so
     * lookups and replacements from different threads do not corrupt the map itself.
     */
    private static final Map<UUID, CommandGuiState> COMMAND_GUI = new ConcurrentHashMap<>();
    /**
     * Returns 1 so it can serve as a command result. Entries for optional systems are added only
     * when the player's skills, race or state qualify, so the hub's length varies from player to
     * player.
     */
    public static int openPlayer(ServerPlayer player) {
        // Dropping the browser state here means that any cmd_* click coming from an older browser
        // screen finds no state, and its handler returns false.
        COMMAND_GUI.remove(player.getUUID());
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Scenarios", "Personal, World, Regional, training and catalog interfaces.",
                "hub|scenario_menu", "minecraft:filled_map"));
        entries.add(entry("Story Archive", "Unlocked, equipped, Giant and fragmented Stories.",
                "hub|stories", "minecraft:enchanted_book"));
        entries.add(entry("Star Stream Shop", CoinManager.balance(player) + " Coins available.",
                "hub|shop", "minecraft:emerald"));
        entries.add(entry("Sponsors & Constellations", "Offers, Favor, manifestations, contracts and Incarnations.",
                "hub|sponsor_menu", "minecraft:nether_star"));
        entries.add(entry("Nebula", "Your organization, territory, tasks, treasury and wars.",
                "hub|nebula", "minecraft:end_crystal"));
        entries.add(entry("Domain", "Progress, Cursed Energy and active Domain controls.",
                "hub|domain_menu", "minecraft:echo_shard"));

        // This one skill lookup is reused by the Regressor, Returner and Blessing checks below.
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(ModSkills.REGRESSOR.get()).isPresent()) {
            entries.add(entry("Regressor", "Worldline archive, transmission and fatal-choice controls.",
                    "hub|regressor", "minecraft:clock"));
        }
        // The Returner entry shows either when the player has started a Returner phase (anything
        // other than NONE) or when they hold the Returner skill.
        ReturnerData returner = ReturnerData.get(player);
        if (returner.phase() != ReturnerData.Phase.NONE
                || skills.getSkill(ModSkills.RETURNER.get()).isPresent()) {
            entries.add(entry("Returner",
                    "Campaign, general tracking, vault, seals and subspace.",
                    "hub|returner", "minecraft:recovery_compass"));
        }
        // Either of the two blessing skills is enough to unlock the same Blessing Management
        // entry.
        if (skills.getSkill(ModSkills.DIVINE_BLESSING.get()).isPresent()
                || skills.getSkill(ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get()).isPresent()) {
            entries.add(entry("Blessing Management",
                    "Enable, disable and inspect the duration of stored Blessings.",
                    "hub|blessings", "minecraft:glowstone_dust"));
        }
        // A null stage means the player is not a Dokkaebi. openDokkaebiMenu repeats this check,
        // because the action could still arrive after the stage has gone.
        if (DokkaebiRace.currentStage(player) != null) {
            entries.add(entry("Dokkaebi Channel",
                    "Stage, hosting record and directly startable scenario grades.",
                    "hub|dokkaebi", "minecraft:ender_eye"));
        }
        if (PlayerRaceStats.isPlayerRace(player)) {
            entries.add(entry("Player Race Character",
                    "Spend EP-earned stat points and unlock advanced traits.",
                    "hub|player_race", "minecraft:experience_bottle"));
        }
        if (DawnOfCreationManager.isAuthorized(player) && !DawnOfCreationManager.isRelinquished(player)) {
            entries.add(entry("Dawn of Creation",
                    "World Creator and divine administration interfaces.",
                    "hub|dawn", "minecraft:dragon_egg"));
        }
        entries.add(entry("All Player Controls",
                "Browse every player-accessible Jeremi's Tensura command as buttons and argument forms.",
                "hub|command_browser", "minecraft:command_block"));
        // The level-2 permission check here only hides the entry. handleAdmin and openAdmin check
        // the permission again on every use.
        if (player.hasPermissions(2)) {
            entries.add(entry("Admin Console", "Open the separate administrator interface.",
                    "hub|admin", "minecraft:command_block"));
        }
        // "root" is the context string for the hub's top level. The command browser and argument
        // screens use their own context prefixes instead.
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Jeremi's Tensura",
                "Unified player terminal • context-sensitive features • J closes and reopens", "root", entries);
        return 1;
    }

    /**
     * Builds a fixed list. Each status, accept or decline button is handled in handlePlayer, which
     * calls the scenario manager and then reopens this menu so the player stays in place.
     */
    private static void openScenarioMenu(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Personal & Sponsor Scenarios", "Inspect offers and active quests, then accept or decline in place.",
                "hub|scenario", "minecraft:filled_map"));
        entries.add(entry("World Scenario Status", "Show the current shared World scenario state.",
                "hub|world_status", "minecraft:beacon"));
        entries.add(entry("Accept World Scenario", "Join the current shared scenario.",
                "hub|world_accept", "minecraft:lime_dye"));
        entries.add(entry("Decline World Scenario", "Decline the current shared scenario offer.",
                "hub|world_decline", "minecraft:red_dye"));
        entries.add(entry("Regional Scenario Status", "Show the Regional scenario currently affecting you.",
                "hub|regional_status", "minecraft:lodestone"));
        entries.add(entry("Leave Regional Scenario", "Decline or leave the current Regional scenario.",
                "hub|regional_decline", "minecraft:barrier"));
        // Only the status action is offered here. handlePlayer maps both "green_zone" and
        // "green_zone_status" to a status call, while actually starting the Green Zone is only
        // possible through the admin action "admin|green_zone".
        entries.add(entry("Main Scenario #3 — Green Zone Status", "View the active Green Zone scenario. Starting it is admin-only.",
                "hub|green_zone_status", "minecraft:lime_concrete"));
        entries.add(entry("Scenario Catalog", "Browse every documented scenario design.",
                "hub|scenario_catalog", "minecraft:book"));
        entries.add(entry("Return", "Back to the unified terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Scenario Center",
                "Every button calls its scenario manager directly.", "scenarios", entries);
    }

    /**
     * Shows one of two layouts. With an active NPC sponsor, it lists status, manifestation,
     * scenario and favor controls. Without one, it lists the pending offers. The Player
     * Constellation entry is appended to either layout when it qualifies.
     */
    private static void openSponsorMenu(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        var active = NpcSponsorManager.sponsor(player);
        if (active.isPresent()) {
            // The favor value is printed against a fixed 1000 label, for example "Favor 250/1000".
            // The scenario count comes from the sponsor manager.
            entries.add(entry("NPC Sponsor: " + active.get().displayName(),
                    active.get().grade().display() + " • Favor " + NpcSponsorManager.favor(player) + "/1000 • "
                            + NpcSponsorManager.completedScenarios(player) + " scenarios",
                    "hub|sponsor_status", "minecraft:nether_star"));
            entries.add(entry("Manifestation Status", "Inspect your Sponsor's current manifestation state.",
                    "hub|manifest_status", "minecraft:armor_stand"));
            entries.add(entry("Summon Manifestation", "Request a physical Sponsor manifestation.",
                    "hub|manifest_summon", "minecraft:totem_of_undying"));
            entries.add(entry("Dismiss Manifestation", "Dismiss the current manifestation safely.",
                    "hub|manifest_dismiss", "minecraft:barrier"));
            entries.add(entry("View Sponsor Scenario", "Inspect the current NPC Sponsor scenario.",
                    "hub|npc_scenario_view", "minecraft:map"));
            entries.add(entry("Accept Sponsor Scenario", "Accept the current NPC Sponsor scenario.",
                    "hub|npc_scenario_accept", "minecraft:lime_dye"));
            entries.add(entry("Decline Sponsor Scenario", "Decline the current NPC Sponsor scenario.",
                    "hub|npc_scenario_decline", "minecraft:red_dye"));
            // Each grade word becomes the third action field, so
            // "hub|npc_scenario_request|narrative" calls requestScenario(player, "narrative", "").
            for (String grade : List.of("auto", "historical", "narrative", "mythical")) {
                entries.add(entry("Request " + pretty(grade) + " Scenario",
                        "Create a Sponsor scenario at this available difficulty.",
                        "hub|npc_scenario_request|" + grade, "minecraft:filled_map"));
            }
            // Each request word becomes p[2] in the "favor" case and is passed unchanged to
            // NpcSponsorManager.requestFavor.
            for (String request : List.of("message", "gift", "secondary", "intervention", "stigma")) {
                entries.add(entry("Request " + pretty(request),
                        "Spend Favor or request the matching Sponsor interaction.",
                        "hub|favor|" + request, "minecraft:amethyst_shard"));
            }
        } else {
            List<NpcConstellation> offers = NpcSponsorManager.pendingOffers(player);
            // When there are no offers, a placeholder entry is still shown. It routes to
            // sponsor_status, so clicking it prints status instead of doing nothing.
            if (offers.isEmpty()) {
                entries.add(entry("No NPC Sponsor offers", "Offer progress continues automatically.",
                        "hub|sponsor_status", "minecraft:gray_dye"));
            }
            for (NpcConstellation offer : offers) {
                entries.add(entry(offer.displayName(), offer.grade().display() + " • inspect, accept or decline",
                        "hub|sponsor_offer|" + offer.id(), "minecraft:nether_star"));
            }
        }
        // The console appears either when the player holds a constellation grade above 0 or when
        // they already have at least one incarnation recorded.
        if (RegressorCommand.constellationGrade(player) > 0 || !ConstellationData.incarnations(player).isEmpty()) {
            entries.add(entry("Player Constellation Console",
                    RegressorCommand.constellationGradeName(player) + " • "
                            + ConstellationData.incarnations(player).size() + " Incarnation(s)",
                    "hub|constellation", "minecraft:end_crystal"));
        }
        entries.add(entry("Return", "Back to the unified terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Sponsors & Constellations",
                "Contracts and actions are handled by their real server managers.", "sponsors", entries);
    }

    /**
     * Matches the offer by id, ignoring case. If the offer has been accepted, declined or
     * otherwise removed since the button was built, the player falls back to the sponsor menu
     * instead of seeing an empty detail page.
     */
    private static void openSponsorOffer(ServerPlayer player, String raw) {
        NpcConstellation offer = NpcSponsorManager.pendingOffers(player).stream()
                .filter(value -> value.id().equalsIgnoreCase(raw)).findFirst().orElse(null);
        if (offer == null) {
            openSponsorMenu(player);
            return;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Grade", offer.grade().display(), "noop", "minecraft:nether_star"));
        entries.add(entry("Preferences", String.join(", ", offer.preferences()), "noop", "minecraft:book"));
        // The accept and decline actions use offer.id() rather than the raw text that was clicked,
        // so the manager receives the id exactly as it is stored.
        entries.add(entry("Accept permanent contract", "Accept this Sponsor and its progression path.",
                "hub|sponsor_accept|" + offer.id(), "minecraft:lime_dye"));
        entries.add(entry("Decline this offer", "Remove only this offer from the current hand.",
                "hub|sponsor_decline|" + offer.id(), "minecraft:red_dye"));
        entries.add(entry("Return", "Back to Sponsor offers.", "hub|sponsor_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, offer.displayName(),
                "NPC Constellation offer", "sponsor_offer", entries);
    }

    /**
     * Shows rounded probability and faith, a toggle for same-constellation PvP, return buttons for
     * any active projection or observation, and one row for each recorded incarnation.
     */
    private static void openConstellationMenu(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Grade", RegressorCommand.constellationGradeName(player),
                "hub|constellation_status", "minecraft:end_crystal"));
        // Math.round turns the stored value into a whole number, so 12.5 is displayed as 13.
        // Clicking the row does nothing ("noop").
        entries.add(entry("Probability", Math.round(ConstellationData.probability(player)) + " stored",
                "noop", "minecraft:ender_pearl"));
        entries.add(entry("Faith", Math.round(ConstellationData.faith(player)) + " accumulated",
                "noop", "minecraft:amethyst_shard"));
        // The label shows the current setting. The action negates whatever value is current when
        // the click is handled, not the value that was shown on the button.
        entries.add(entry("Same-Constellation PvP: "
                        + (ConstellationRules.sameConstellationPvp(player) ? "ON" : "OFF"),
                "Toggle whether your Incarnations may damage one another.",
                "hub|constellation_pvp", "minecraft:iron_sword"));
        if (ProjectionManager.isActive(player)) {
            entries.add(entry("Return from Projection", "End the current projection safely.",
                    "hub|projection_return", "minecraft:ender_eye"));
        }
        if (ObservationManager.isActive(player)) {
            entries.add(entry("Return from Observation", "Stop spectating and return.",
                    "hub|observation_return", "minecraft:spyglass"));
        }
        for (UUID id : ConstellationData.incarnations(player)) {
            // getPlayer returns null when that incarnation is offline. Offline rows show the raw
            // UUID and are not clickable, because their action is "noop".
            var incarnation = player.getServer().getPlayerList().getPlayer(id);
            entries.add(entry(incarnation == null ? "Offline Incarnation" : incarnation.getGameProfile().getName(),
                    incarnation == null ? id.toString() : "Quest, Chosen, projection, observation and contract controls.",
                    incarnation == null ? "noop" : "hub|incarnation|" + id, "minecraft:player_head"));
        }
        entries.add(entry("Return", "Back to Sponsors & Constellations.", "hub|sponsor_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Player Constellation",
                "Direct management of your permanent Incarnation contracts.", "constellation", entries);
    }

    /**
     * Every action embeds the target's UUID. handlePlayer resolves the target again on each click
     * and checks RegressorCommand.isSponsorOf before acting.
     */
    private static void openIncarnationMenu(ServerPlayer sponsor, ServerPlayer target) {
        String id = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Create Quest", "Open the full typed quest builder for this Incarnation.",
                "hub|incarnation_quest|" + id, "minecraft:writable_book"));
        entries.add(entry("Mark as Chosen", "Mythical-grade permanent Chosen-Incarnation selection.",
                "hub|incarnation_chosen|" + id, "minecraft:nether_star"));
        entries.add(entry("Project", "Enter a temporary projection beside this Incarnation.",
                "hub|incarnation_project|" + id, "minecraft:ender_eye"));
        entries.add(entry("Manifest", "Manifest a projection beside this Incarnation.",
                "hub|incarnation_manifest|" + id, "minecraft:armor_stand"));
        entries.add(entry("Observe", "Spectate this Incarnation through the contract.",
                "hub|incarnation_observe|" + id, "minecraft:spyglass"));
        entries.add(entry("End Contract", "Open a confirmation before revoking the contract and its bestowed abilities.",
                "hub|incarnation_end|" + id, "minecraft:barrier"));
        entries.add(entry("Return", "Back to your Incarnation list.", "hub|constellation", "minecraft:arrow"));
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.HUB, target.getGameProfile().getName(),
                "Player-Constellation Incarnation controls", "incarnation", entries);
    }

    /**
     * Ending a contract takes two clicks. This screen only offers the confirm action, and "Keep
     * Contract" goes back to the incarnation menu without changing anything.
     */
    private static void confirmContractEnd(ServerPlayer sponsor, ServerPlayer target) {
        String id = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = List.of(
                entry("CONFIRM CONTRACT END",
                        "Revokes the permanent contract and every ability recorded as bestowed through it.",
                        "hub|incarnation_end_confirm|" + id, "minecraft:redstone_block"),
                entry("Keep Contract", "Return without changing the contract.",
                        "hub|incarnation|" + id, "minecraft:lime_dye"));
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.HUB, "End Contract?",
                "This action is permanent for the current contract.", "contract_end", entries);
    }

    /**
     * Both the Cursed Energy row and the Progress row route to "hub|domain_status". The first
     * row's label is the energy type's enum name, passed through pretty.
     */
    private static void openDomainMenu(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                entry("Cursed Energy", pretty(DomainManager.cursedEnergyType(player).name()),
                        "hub|domain_status", "minecraft:echo_shard"),
                entry("Domain Progress", "Show all learned, unlock and refinement progress.",
                        "hub|domain_status", "minecraft:enchanted_book"),
                entry("Dismiss Active Domain", "Close your currently active Domain safely.",
                        "hub|domain_dismiss", "minecraft:barrier"),
                entry("Return", "Back to the unified terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Domain Control",
                "Cursed Energy and learned-Domain controls", "domain", entries);
    }

    /**
     * If the player is no longer a Dokkaebi, this sends them back to the main hub instead of
     * building an empty menu.
     */
    private static void openDokkaebiMenu(ServerPlayer player) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
        if (stage == null) {
            openPlayer(player);
            return;
        }
        int maximum = DokkaebiRace.maximumScenarioGrade(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Stage", pretty(stage.name()), "noop", "minecraft:ender_eye"));
        entries.add(entry("Hosted Scenarios",
                DokkaebiRace.hostedScenarios(player) + " completed • "
                        + DokkaebiRace.failedHostedScenarios(player) + " failed",
                "noop", "minecraft:book"));
        // A grade is listed only when its level is at most the stage's maximum. For example, with
        // a maximum of 2, a difficulty whose level is 3 is skipped. The enum name is lowercased to
        // form the grade argument.
        for (Scenario.Difficulty difficulty : Scenario.Difficulty.values()) {
            if (difficulty.level <= maximum) {
                String grade = difficulty.name().toLowerCase(Locale.ROOT);
                // The click calls HostingConfig.startDokkaebiScenario with this lowercase grade
                // and "random", then reopens this menu.
                entries.add(entry("Host " + difficulty.display(),
                        "Start a random scenario for yourself through Dokkaebi authority.",
                        "hub|dokkaebi_start|" + grade, "minecraft:filled_map"));
            }
        }
        entries.add(entry("Return", "Back to the unified terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Dokkaebi Channel",
                "Scenario authority is limited by your current stage.", "dokkaebi", entries);
    }

    /**
     * Returns 0 and shows a red message when the player lacks permission level 2. Otherwise it
     * returns 1 after opening the console. Browser state is cleared before the permission check,
     * whatever its outcome.
     */
    public static int openAdmin(ServerPlayer player) {
        COMMAND_GUI.remove(player.getUUID());
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("The administrator console requires permission level 2.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Player Administration", "Choose an online player, then apply a targeted action.",
                "admin|players", "minecraft:player_head"));
        entries.add(entry("Scenario Control", "Global scenarios, Kyrgios and the Theatre Dungeon.",
                "admin|scenarios", "minecraft:trial_key"));
        entries.add(entry("Incarnation Spawner", "Spawn any registered custom Incarnation preset.",
                "admin|incarnations", "minecraft:armor_stand"));
        // The label reflects the state when the menu was built. The "paid_service" action still
        // calls PaidServiceManager.start whether or not the service is already active.
        entries.add(entry(PaidServiceManager.isActive(player) ? "Paid Service: ACTIVE" : "Start Paid Service",
                PaidServiceManager.isActive(player)
                        ? "Star Stream systems are live."
                        : "Immediately activate Star Stream systems for this world.",
                "admin|paid_service", "minecraft:beacon"));
        entries.add(entry("Reload Server Configs",
                "Merge/reload feature, scenario, story, Returner, Nebula and Domain settings.",
                "admin|reload", "minecraft:comparator"));
        entries.add(entry("All Server Controls",
                "Browse every /jeremistensura action you can use, including debug and deep admin branches.",
                "admin|command_browser", "minecraft:command_block"));
        entries.add(entry("Jeremi Gamerules",
                "Manage every gamerule added by Jeremi's Tensura without leaving the admin GUI.",
                "admin|gamerules", "minecraft:repeater"));
        entries.add(entry("Return to Player Hub", "Open the normal J-key terminal.",
                "admin|player_hub", "minecraft:compass"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "Jeremi's Tensura — Admin",
                "Permission-gated console • its keybind is unbound by default", "root", entries);
        return 1;
    }

    /**
     * Self-targeted scenario starts, plus one button per global grade. The lowercase grade word
     * becomes p[2] and is passed as a string to WorldScenarioManager.start.
     */
    private static void openScenarioAdmin(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Start Theatre Dungeon", "Teleport into Hidden Scenario — Theatre Dungeon.",
                "admin|theatre_self", "minecraft:music_disc_11"));
        entries.add(entry("Start Main Scenario #3 — Green Zone", "Create live capacity zones around yourself.",
                "admin|green_zone", "minecraft:lime_concrete"));
        entries.add(entry("Start Kyrgios Energy Training", "Begin the admin-authorized Electrification trial for yourself.",
                "admin|kyrgios_self", "minecraft:lightning_rod"));
        for (String grade : List.of("f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical")) {
            // Only the label is uppercased, so "historical" is shown as "HISTORICAL" while the
            // action keeps "historical".
            entries.add(entry("Start Global: " + grade.toUpperCase(Locale.ROOT),
                    "Start a random shared world scenario at this grade.",
                    "admin|global|" + grade, "minecraft:filled_map"));
        }
        entries.add(entry("Return", "Back to the administrator console.", "admin|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "Scenario Control",
                "Every action invokes the scenario API directly.", "scenarios", entries);
    }

    /**
     * Lists the players who are online when the menu opens. The UUID is resolved again on click,
     * so a player who has logged out since then makes target return null, and the action returns
     * false.
     */
    private static void openPlayers(ServerPlayer admin) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ServerPlayer player : admin.getServer().getPlayerList().getPlayers()) {
            entries.add(entry(player.getGameProfile().getName(), "UUID " + player.getUUID(),
                    "admin|player|" + player.getUUID(), "minecraft:player_head"));
        }
        entries.add(entry("Return", "Back to the administrator console.", "admin|root", "minecraft:arrow"));
        TensuraListMenu.open(admin, TensuraListMenu.Kind.ADMIN_HUB, "Online Players",
                "Select a player for targeted administration.", "players", entries);
    }

    /**
     * Each targeted action reopens this same screen afterwards, except the ones that return false
     * when the target has gone offline.
     */
    private static void openPlayerActions(ServerPlayer admin, ServerPlayer target) {
        String id = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Start Theatre Dungeon", "Start the Hidden Theatre scenario for this player.",
                "admin|target_theatre|" + id, "minecraft:music_disc_11"));
        entries.add(entry("Start Kyrgios Energy Training", "Begin the admin-authorized Electrification trial for this player.",
                "admin|target_kyrgios|" + id, "minecraft:lightning_rod"));
        entries.add(entry("Force Oldest Dream Offer", "Offer the Regressor contract.",
                "admin|target_regressor|" + id, "minecraft:clock"));
        entries.add(entry("Force Satella Offer", "Offer the Return by Death contract.",
                "admin|target_satella|" + id, "minecraft:ender_eye"));
        entries.add(entry("Recheck Domain Unlocks", "Run every automatic Domain unlock check.",
                "admin|target_domain|" + id, "minecraft:echo_shard"));
        entries.add(entry("Return", "Back to the online-player list.", "admin|players", "minecraft:arrow"));
        TensuraListMenu.open(admin, TensuraListMenu.Kind.ADMIN_HUB,
                "Admin: " + target.getGameProfile().getName(),
                "Targeted actions call server managers directly.", "player", entries);
    }

    /**
     * One button per custom preset id. handleAdmin looks the id up again with byId and returns
     * false if it no longer exists.
     */
    private static void openIncarnations(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String preset : NpcIncarnationData.CustomPreset.ids()) {
            entries.add(entry(pretty(preset), "Spawn at your current position.",
                    "admin|spawn|" + preset, "minecraft:armor_stand"));
        }
        entries.add(entry("Return", "Back to the administrator console.", "admin|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "Incarnation Spawner",
                "Custom presets use their configured personality, skin and abilities.", "incarnations", entries);
    }

    /**
     * Public entry point for the Ocean's Burden screen. Unlike the other menus, it has no Return
     * entry.
     */
    public static void openOceanBurden(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                entry("Remove Subordinates", "Select a linked subordinate and sever Ocean's Burden.",
                        "hub|ocean_burden_remove", "minecraft:lead"),
                entry("View Subordinates", "Inspect every player/entity currently protected by Ocean's Burden.",
                        "hub|ocean_burden_view", "minecraft:heart_of_the_sea"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Ocean's Burden",
                "Abyssal soul connections persist across distance and dimensions.", "ocean_burden", entries);
    }

    /**
     * The placeholder is added only when the loop added nothing. The emptiness check comes before
     * Return is appended, so it sees only subordinate rows.
     */
    private static void openOceanBurdenView(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (AbyssalAuthorityManager.SubordinateEntry entry : AbyssalAuthorityManager.subordinates(player)) {
            entries.add(entry(entry.name(), entry.id().toString(),
                    "noop", "minecraft:heart_of_the_sea"));
        }
        if (entries.isEmpty()) entries.add(entry("No Subordinates", "No active Ocean's Burden links.",
                "noop", "minecraft:gray_dye"));
        entries.add(entry("Return", "Back to Ocean's Burden.", "hub|ocean_burden", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "View Subordinates",
                "Every current soul connection.", "ocean_burden_view", entries);
    }

    /**
     * Each row's action carries the subordinate's UUID. After removal, handlePlayer rebuilds this
     * list so the severed link disappears.
     */
    private static void openOceanBurdenRemove(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (AbyssalAuthorityManager.SubordinateEntry entry : AbyssalAuthorityManager.subordinates(player)) {
            entries.add(entry("Remove " + entry.name(), "Sever this soul connection.",
                    "hub|ocean_burden_remove_one|" + entry.id(), "minecraft:barrier"));
        }
        if (entries.isEmpty()) entries.add(entry("No Subordinates", "There is nothing to remove.",
                "noop", "minecraft:gray_dye"));
        entries.add(entry("Return", "Back to Ocean's Burden.", "hub|ocean_burden", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Remove Subordinates",
                "Choose a connection to sever.", "ocean_burden_remove", entries);
    }

    /**
     * Builds one screen of the command browser. It validates the path against the console's
     * allowed namespace, re-parses it against the live dispatcher and checks that the final node
     * is usable by this player. Only then does it store state and list a Run button (when the node
     * is executable), the usable children, and Back or Return. Any failure shows a red message and
     * falls back to the console root.
     */
    private static void openCommandBrowser(ServerPlayer player, String partial, boolean adminMode, String backPartial) {
        if (!commandPathAllowed(player, partial, adminMode)) {
            player.sendSystemMessage(Component.literal("That command branch is not available from this console.")
                    .withStyle(ChatFormatting.RED));
            if (adminMode) openAdmin(player); else openPlayer(player);
            return;
        }
        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(partial, source);
        // If the reader still has characters left, part of the path did not match the current
        // command tree. This happens, for example, when a branch was removed or when the player's
        // permissions changed after the screen was built.
        if (parse.getReader().canRead()) {
            player.sendSystemMessage(Component.literal("The selected command path is no longer valid: "
                    + partial).withStyle(ChatFormatting.RED));
            if (adminMode) openAdmin(player); else openPlayer(player);
            return;
        }
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parse);
        if (node == null || !node.canUse(source)) {
            player.sendSystemMessage(Component.literal("You do not have permission to use that action.")
                    .withStyle(ChatFormatting.RED));
            if (adminMode) openAdmin(player); else openPlayer(player);
            return;
        }
        // argumentName "" and an empty suggestion list mark this as a branch screen.
        // commandLiteral and commandArgument require exactly that, while commandSuggestion and
        // commandArgumentBack reject it.
        COMMAND_GUI.put(player.getUUID(), new CommandGuiState(adminMode, partial,
                backPartial == null ? "" : backPartial, "", List.of()));
        String prefix = adminMode ? "admin|" : "hub|";
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // A non-null command means the path typed so far is already executable. Nodes that only
        // lead to children get no Run button.
        if (node.getCommand() != null) {
            entries.add(entry("Run This Action",
                    "Execute the selected action with your normal permissions. Nothing here grants extra command privileges.",
                    prefix + "cmd_run", "minecraft:lime_concrete"));
        }
        List<CommandNode<CommandSourceStack>> children = new ArrayList<>();
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            // At the root of the player browser, the admin and debug literals are hidden.
            // commandPathAllowed would reject those paths in player mode anyway, so this only
            // keeps dead buttons off the screen.
            if (!adminMode && "jeremistensura".equals(partial)
                    && ("admin".equals(child.getName()) || "debug".equals(child.getName()))) continue;
            children.add(child);
        }
        // Sorts literals before arguments, then sorts by name ignoring case. For example, children
        // "zeta", "<target>" and "Alpha" are listed as Alpha, zeta, then the target argument.
        children.sort(Comparator
                .comparingInt((CommandNode<CommandSourceStack> n) -> n instanceof LiteralCommandNode<?> ? 0 : 1)
                .thenComparing(CommandNode::getName, String.CASE_INSENSITIVE_ORDER));
        for (CommandNode<CommandSourceStack> child : children) {
            if (child instanceof LiteralCommandNode<?>) {
                entries.add(entry(prettyCommandPart(child.getName()), "Open this action branch.",
                        prefix + "cmd_literal|" + child.getName(), commandIcon(child.getName())));
                continue;
            }
            if (child instanceof ArgumentCommandNode<?, ?> raw) {
                @SuppressWarnings("unchecked")
                ArgumentCommandNode<CommandSourceStack, ?> argument = (ArgumentCommandNode<CommandSourceStack, ?>) raw;
                // Collects live autocomplete values for this one argument, so the detail line can
                // show how many exist, such as "3 suggestions". This runs a full suggestion pass
                // for each argument child every time the screen opens.
                List<String> suggestions = commandSuggestions(player, partial, argument);
                String detail = "Choose " + argument.getName() + " (" + argumentType(argument) + ")";
                if (!suggestions.isEmpty()) {
                    detail += " • " + suggestions.size() + " suggestion"
                            + (suggestions.size() == 1 ? "" : "s");
                }
                entries.add(entry("Set <" + argument.getName() + ">", detail,
                        prefix + "cmd_arg|" + argument.getName(), "minecraft:writable_book"));
            }
        }
        // This check runs before Back or Return is added. It is true only when the node has no Run
        // entry and no usable children.
        if (entries.isEmpty()) {
            entries.add(entry("No available actions", "This branch has no executable children for your permission level.",
                    "noop", "minecraft:barrier"));
        }
        // A non-blank back path gives a Back button that goes up one level. At the top of the
        // browser, Return goes instead to the gamerule list (for admin gamerule paths), the admin
        // console or the player hub.
        if (backPartial != null && !backPartial.isBlank()) {
            entries.add(entry("Back", "Return to the previous command branch.",
                    prefix + "cmd_back", "minecraft:arrow"));
        } else {
            String returnAction = adminMode
                    ? (partial.startsWith("gamerule") ? "admin|gamerules" : "admin|root")
                    : "hub|root";
            entries.add(entry("Return",
                    adminMode && partial.startsWith("gamerule")
                            ? "Back to Jeremi Gamerules."
                            : (adminMode ? "Back to the administrator console." : "Back to the player hub."),
                    returnAction, "minecraft:arrow"));
        }
        // The context string encodes the mode as "A" or "P". Argument forms use a separate
        // "command_arg|" context, which is what submitCommandArgument requires.
        String context = "command_browser|" + (adminMode ? "A" : "P");
        TensuraListMenu.open(player,
                adminMode ? TensuraListMenu.Kind.ADMIN_HUB : TensuraListMenu.Kind.HUB,
                adminMode ? "Server Control Browser" : "Player Control Browser",
                prettyCommandPath(partial) + " • live command-tree coverage",
                context, entries);
    }

    /**
     * Opens the form for one argument child of the current path. Every validation failure returns
     * silently without opening anything, leaving whatever menu is currently open on screen.
     */
    private static void openCommandArgument(
            ServerPlayer player, String partial, String argumentName,
            boolean adminMode, String browserBack) {
        if (!commandPathAllowed(player, partial, adminMode)) return;
        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(partial, source);
        if (parse.getReader().canRead()) return;
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parse);
        if (node == null) return;
        ArgumentCommandNode<CommandSourceStack, ?> argument = findArgument(node, source, argumentName);
        if (argument == null) return;

        // The stored suggestion paths are full command strings. A cmd_suggestion click then
        // indexes straight into this list and opens that path, without re-typing the value.
        List<String> suggestionPaths = commandSuggestionPaths(player, partial, argument);
        COMMAND_GUI.put(player.getUUID(), new CommandGuiState(adminMode, partial,
                browserBack == null ? "" : browserBack, argumentName, List.copyOf(suggestionPaths)));
        String prefix = adminMode ? "admin|" : "hub|";
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // At most 80 buttons are built, matching the cap inside commandSuggestionPaths. The button
        // number is the index into the stored list.
        for (int i = 0; i < suggestionPaths.size() && i < 80; i++) {
            String suggestionPath = suggestionPaths.get(i);
            // The label is the part after the current path. For example, with partial
            // "jeremistensura shop" and path "jeremistensura shop buy", the label is "buy".
            // Math.min guards against a path shorter than the partial.
            String shown = suggestionPath.substring(Math.min(suggestionPath.length(), partial.length())).trim();
            if (shown.isBlank()) shown = suggestionPath;
            entries.add(entry(shown, "Use this server-provided autocomplete value.",
                    prefix + "cmd_suggestion|" + i, "minecraft:paper"));
        }
        if (entries.isEmpty()) {
            entries.add(entry("No autocomplete values",
                    "Type a value in the field above; the server validates it before continuing.",
                    "noop", "minecraft:gray_dye"));
        }
        entries.add(entry("Back", "Return without setting this argument.",
                prefix + "cmd_arg_back", "minecraft:arrow"));
        // The argument name is part of the context so the open menu identifies which argument the
        // typed field belongs to.
        String context = "command_arg|" + (adminMode ? "A" : "P") + "|" + argumentName;
        TensuraListMenu.open(player, adminMode ? TensuraListMenu.Kind.ADMIN_HUB : TensuraListMenu.Kind.HUB,
                "Set <" + argumentName + ">",
                "Type a value or select one of Brigadier's live suggestions.",
                context, entries);
    }

    /** Converts the command-argument field into a validated canonical command path. */
    public static void submitCommandArgument(ServerPlayer player, String rawValue) {
        // Accepts the typed value only when the open container is an argument form and the stored
        // state is also on an argument form. The menu kind must match the stored mode. Admin
        // submissions additionally need permission level 2.
        if (!(player.containerMenu instanceof TensuraListMenu menu)
                || !menu.context().startsWith("command_arg|")) return;
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.argumentName().isBlank()) return;
        if (state.adminMode() && (!player.hasPermissions(2)
                || menu.kind() != TensuraListMenu.Kind.ADMIN_HUB)) return;
        if (!state.adminMode() && menu.kind() != TensuraListMenu.Kind.HUB) return;
        if (!commandPathAllowed(player, state.partial(), state.adminMode())) return;

        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(state.partial(), source);
        // The stored path is parsed again rather than trusted, because the command tree or the
        // player's permissions may have changed since the form opened.
        if (parse.getReader().canRead()) return;
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parse);
        if (node == null) return;
        ArgumentCommandNode<CommandSourceStack, ?> argument =
                findArgument(node, source, state.argumentName());
        if (argument == null) return;

        // Null is treated as empty. Either way the player gets a red prompt and the same form is
        // reopened with its original back path.
        String value = rawValue == null ? "" : rawValue.trim();
        if (value.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                    "Enter a value for <" + state.argumentName() + ">.")
                    .withStyle(ChatFormatting.RED));
            openCommandArgument(player, state.partial(), state.argumentName(),
                    state.adminMode(), state.backPartial());
            return;
        }
        // Appends the formatted value to the path. For example, partial "gamerule execution" with
        // value "true" gives "gamerule execution true".
        String next = state.partial() + " " + formatCommandArgument(argument, value);
        ParseResults<CommandSourceStack> nextParse = dispatcher.parse(next, source);
        CommandNode<CommandSourceStack> last = parsedNode(dispatcher.getRoot(), nextParse);
        // The value is accepted only when the whole string parses and the last parsed node is
        // exactly this argument. A value that leaves unparsed text, or that ends on some other
        // node, is rejected. On success, the browser opens at the new path, with the old path as
        // its back path.
        if (!nextParse.getReader().canRead() && last == argument) {
            openCommandBrowser(player, next, state.adminMode(), state.partial());
            return;
        }
        player.sendSystemMessage(Component.literal(
                "That value is not valid for <" + state.argumentName() + ">.")
                .withStyle(ChatFormatting.RED));
        openCommandArgument(player, state.partial(), state.argumentName(),
                state.adminMode(), state.backPartial());
    }

    /**
     * Returns the first child that is an argument node, is usable by this source and has exactly
     * this name, compared case-sensitively. Returns null when no child matches.
     */
    private static ArgumentCommandNode<CommandSourceStack, ?> findArgument(
            CommandNode<CommandSourceStack> node, CommandSourceStack source, String argumentName) {
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<?, ?> raw)) continue;
            if (!child.canUse(source) || !child.getName().equals(argumentName)) continue;
            @SuppressWarnings("unchecked")
            ArgumentCommandNode<CommandSourceStack, ?> arg =
                    (ArgumentCommandNode<CommandSourceStack, ?>) raw;
            return arg;
        }
        return null;
    }

    /**
     * Handles a click on a literal child from a branch screen in the same mode. The literal must
     * be one non-blank token without spaces or pipes, so each click can descend exactly one level.
     */
    private static boolean commandLiteral(ServerPlayer player, String literal, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.argumentName().length() > 0) return false;
        if (literal == null || literal.isBlank() || literal.indexOf(' ') >= 0 || literal.indexOf('|') >= 0) return false;
        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(state.partial(), source);
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parse);
        if (node == null) return false;
        // getChild looks the name up among the node's children. Only a literal that this player
        // can use is followed. openCommandBrowser then checks the extended path again before
        // storing any new state.
        CommandNode<CommandSourceStack> child = node.getChild(literal);
        if (!(child instanceof LiteralCommandNode<?>) || !child.canUse(source)) return false;
        openCommandBrowser(player, state.partial() + " " + literal, adminMode, state.partial());
        return true;
    }

    /**
     * Checks only that a branch screen of this mode is open. Whether the argument name exists and
     * is usable is decided in openCommandArgument, and the current back path is carried along.
     */
    private static boolean commandArgument(ServerPlayer player, String argumentName, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.argumentName().length() > 0) return false;
        openCommandArgument(player, state.partial(), argumentName, adminMode, state.backPartial());
        return true;
    }

    /**
     * Requires an open argument form of this mode and an index within the stored list. For
     * example, index 2 with two stored paths returns false. The chosen path opens as a branch, and
     * Back leads to the path that held the argument.
     */
    private static boolean commandSuggestion(ServerPlayer player, int index, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.argumentName().isBlank()) return false;
        if (index < 0 || index >= state.suggestionPaths().size()) return false;
        openCommandBrowser(player, state.suggestionPaths().get(index), adminMode, state.partial());
        return true;
    }

    /**
     * State keeps only one back level. When going back, the new screen's own back path is
     * recomputed from the command tree by commandParent.
     */
    private static boolean commandBack(ServerPlayer player, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.backPartial().isBlank()) return false;
        openCommandBrowser(player, state.backPartial(), adminMode,
                commandParent(player, state.backPartial()));
        return true;
    }

    /**
     * Closes the argument form without setting anything. The browser reopens at the same path with
     * its original back path, so Back still leads where it did before.
     */
    private static boolean commandArgumentBack(ServerPlayer player, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.argumentName().isBlank()) return false;
        openCommandBrowser(player, state.partial(), adminMode, state.backPartial());
        return true;
    }

    /**
     * Runs only from a branch screen. It re-checks the namespace, the admin permission, a full
     * parse, an executable final node and canUse before anything runs. The command runs with the
     * player's own command source, so the check results match what typing the command would give.
     */
    private static void runCommandFromBrowser(ServerPlayer player, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || !state.argumentName().isBlank()) return;
        String partial = state.partial();
        if (!commandPathAllowed(player, partial, adminMode)) return;
        if (adminMode && !player.hasPermissions(2)) return;
        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(partial, source);
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parse);
        if (parse.getReader().canRead() || node == null
                || node.getCommand() == null || !node.canUse(source)) {
            player.sendSystemMessage(Component.literal("That action is incomplete or unavailable.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // A command may replace the browser with another menu. Only return to
        // the command browser when the open menu did not change.
        var oldMenu = player.containerMenu;
        // partial has no leading slash. The command goes through the server's normal command
        // handling with the player's source.
        player.getServer().getCommands().performPrefixedCommand(source, partial);
        if (player.containerMenu == oldMenu) {
            openCommandBrowser(player, partial, adminMode, state.backPartial());
        }
    }

    /**
     * Returns the last node the parser matched, or the root when nothing matched. For example,
     * "jeremistensura" alone gives the jeremistensura literal node, and "" gives the root.
     */
    private static CommandNode<CommandSourceStack> parsedNode(
            CommandNode<CommandSourceStack> root, ParseResults<CommandSourceStack> parse) {
        List<ParsedCommandNode<CommandSourceStack>> nodes = parse.getContext().getNodes();
        return nodes.isEmpty() ? root : nodes.get(nodes.size() - 1).getNode();
    }

    /**
     * Turns full suggestion paths into bare values by cutting off the current path and trimming.
     * Values that are blank after that are dropped.
     */
    private static List<String> commandSuggestions(
            ServerPlayer player, String partial, ArgumentCommandNode<CommandSourceStack, ?> argument) {
        List<String> out = new ArrayList<>();
        for (String path : commandSuggestionPaths(player, partial, argument)) {
            String value = path.substring(Math.min(path.length(), partial.length())).trim();
            if (!value.isBlank()) out.add(value);
        }
        return out;
    }

    /**
     * Asks the dispatcher for completions after "partial ". It applies each one and keeps only
     * those whose whole string parses and ends on this exact argument node, which filters out
     * completions meant for sibling literals or other arguments. The result is capped at 80.
     */
    private static List<String> commandSuggestionPaths(
            ServerPlayer player, String partial, ArgumentCommandNode<CommandSourceStack, ?> argument) {
        List<String> out = new ArrayList<>();
        try {
            CommandSourceStack source = player.createCommandSourceStack();
            CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
            // The trailing space makes Brigadier suggest the next token rather than complete the
            // last one that was typed.
            String input = partial + " ";
            // join blocks the calling thread until the suggestion future completes.
            Suggestions suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse(input, source)).join();
            for (Suggestion suggestion : suggestions.getList()) {
                String applied = suggestion.apply(input).trim();
                ParseResults<CommandSourceStack> candidate = dispatcher.parse(applied, source);
                if (candidate.getReader().canRead()) continue;
                CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), candidate);
                if (node == argument) {
                    out.add(applied);
                    if (out.size() >= 80) break;
                }
            }
        } catch (RuntimeException ignored) {
            // Suggestions are best-effort; keep whatever was collected.
        }
        return out;
    }

    /**
     * Shapes a typed value to the argument's grammar. Single words are passed through unchanged,
     * so a value with a space fails the later parse. Quotable phrases are quoted. Greedy phrases
     * and all non-string types have CR and LF replaced by spaces, keeping the command on one line.
     */
    private static String formatCommandArgument(
            ArgumentCommandNode<CommandSourceStack, ?> argument, String value) {
        if (argument.getType() instanceof StringArgumentType stringType) {
            return switch (stringType.getType()) {
                case SINGLE_WORD -> value;
                case QUOTABLE_PHRASE -> quoteCommandString(value);
                case GREEDY_PHRASE -> value.replace('\n', ' ').replace('\r', ' ');
            };
        }
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * For example, a\b"c becomes "a\\b\"c".
     */
    private static String quoteCommandString(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Derives a readable type label from the argument type's class name. "EntityArgument" becomes
     * "Entity". A name that does not end in "Argument" is kept, so "IntegerArgumentType" stays
     * whole. A blank simple name gives "value".
     */
    private static String argumentType(ArgumentCommandNode<CommandSourceStack, ?> argument) {
        String simple = argument.getType().getClass().getSimpleName();
        if (simple.endsWith("Argument")) simple = simple.substring(0, simple.length() - "Argument".length());
        return simple.isBlank() ? "value" : prettyCommandPart(simple);
    }

    /** The GUI never grants a broader namespace than the player's administrator level/command subtree. */
    private static boolean commandPathAllowed(ServerPlayer player, String partial, boolean adminMode) {
        // A missing server is rejected here because every caller goes on to use the server's
        // dispatcher.
        if (partial == null || partial.isBlank() || player.getServer() == null) return false;
        String clean = partial.trim();
        // Matching "jeremistensura" exactly or with a trailing space keeps look-alike roots out,
        // so "jeremistensuraX" does not pass.
        if (!(clean.equals("jeremistensura") || clean.startsWith("jeremistensura "))) {
            // Outside the mod's own command, only the gamerule namespace is
            // reachable, and only from the administrator console.
            return adminMode && player.hasPermissions(2)
                    && (clean.equals("gamerule") || clean.startsWith("gamerule "));
        }
        // The trailing space in the prefix checks means "jeremistensura administrate" is not
        // treated as the admin branch, while "jeremistensura admin reload" is.
        if (!adminMode && (clean.equals("jeremistensura admin")
                || clean.startsWith("jeremistensura admin ")
                || clean.equals("jeremistensura debug")
                || clean.startsWith("jeremistensura debug "))) return false;
        // In player mode every remaining mod path passes. In admin mode the player must also hold
        // permission level 2.
        return !adminMode || player.hasPermissions(2);
    }

    /**
     * Finds the path one level up by cutting at the start of the last parsed node's range. For
     * "jeremistensura shop buy", the last node starts at index 20, which gives "jeremistensura
     * shop". A path with one node or none returns "", and so does any parse exception.
     */
    private static String commandParent(ServerPlayer player, String partial) {
        if (partial == null || partial.isBlank() || player.getServer() == null) return "";
        try {
            CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
            ParseResults<CommandSourceStack> parse = dispatcher.parse(
                    partial, player.createCommandSourceStack());
            List<ParsedCommandNode<CommandSourceStack>> nodes = parse.getContext().getNodes();
            if (nodes.size() <= 1) return "";
            // The clamp keeps substring inside the string even if the reported range start falls
            // outside it.
            int start = Math.max(0, Math.min(partial.length(), nodes.get(nodes.size() - 1).getRange().getStart()));
            return partial.substring(0, start).trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Skips the first token, which is the root command, and joins the rest with " › ". For
     * example, "jeremistensura nebula_war list" becomes "Nebula War › List", and a bare root
     * becomes "All Controls". Splitting on whitespace breaks quoted phrases into several parts.
     */
    private static String prettyCommandPath(String partial) {
        if (partial == null || partial.isBlank()) return "Controls";
        String[] parts = partial.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            if (!out.isEmpty()) out.append(" › ");
            out.append(prettyCommandPart(parts[i].replace("\\\"", "")));
        }
        return out.isEmpty() ? "All Controls" : out.toString();
    }

    /**
     * Treats '-' like '_', splits on it, and capitalizes only the first letter of each piece,
     * leaving the rest as it is. For example, "sponsor-offer" becomes "Sponsor Offer" and
     * "autoPaidService" becomes "AutoPaidService". A string made only of separators is returned
     * unchanged.
     */
    private static String prettyCommandPart(String raw) {
        if (raw == null || raw.isBlank()) return "Action";
        String normalized = raw.replace('-', '_');
        StringBuilder out = new StringBuilder();
        for (String part : normalized.split("_")) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.isEmpty() ? raw : out.toString();
    }

    /**
     * The first matching keyword wins, checked in this order. For example, "scenario_shop" gets
     * the map icon, because "scenario" is tested before "shop".
     */
    private static String commandIcon(String literal) {
        String key = literal == null ? "" : literal.toLowerCase(Locale.ROOT);
        if (key.contains("scenario")) return "minecraft:filled_map";
        if (key.contains("story")) return "minecraft:enchanted_book";
        if (key.contains("nebula")) return "minecraft:end_crystal";
        if (key.contains("shop")) return "minecraft:emerald";
        if (key.contains("domain") || key.contains("cursed")) return "minecraft:echo_shard";
        if (key.contains("returner") || key.contains("regress")) return "minecraft:recovery_compass";
        if (key.contains("sponsor") || key.contains("constellation")) return "minecraft:nether_star";
        if (key.contains("admin") || key.contains("debug")) return "minecraft:command_block";
        return "minecraft:paper";
    }

    /**
     * Rechecks permission because the action can arrive without going through the console. Each
     * row shows the current server value and opens the browser at "gamerule <name>". A name the
     * dispatcher does not know fails that browser's parse, and the player is sent back to the
     * admin console.
     */
    private static void openGameRules(ServerPlayer player) {
        if (!player.hasPermissions(2)) {
            openAdmin(player);
            return;
        }
        GameRules rules = player.getServer().getGameRules();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(gameRuleEntry("autoPaidService",
                Boolean.toString(rules.getRule(ModGameRules.AUTO_PAID_SERVICE).get())));
        entries.add(gameRuleEntry("dokkaebiUseCustom",
                Boolean.toString(rules.getRule(ModGameRules.DOKKAEBI_USE_CUSTOM).get())));
        entries.add(gameRuleEntry("sponsorItemRequests",
                Boolean.toString(rules.getRule(ModGameRules.SPONSOR_ITEM_REQUESTS).get())));
        entries.add(gameRuleEntry("sponsorUniqueUltimateRequests",
                Boolean.toString(rules.getRule(ModGameRules.SPONSOR_UNIQUE_ULTIMATE_REQUESTS).get())));
        entries.add(gameRuleEntry("regionalScenarioDiscardTicks",
                Integer.toString(rules.getRule(ModGameRules.REGIONAL_SCENARIO_DISCARD_TICKS).get())));
        entries.add(gameRuleEntry("regionalScenarioRadius",
                Integer.toString(rules.getRule(ModGameRules.REGIONAL_SCENARIO_RADIUS).get())));
        entries.add(gameRuleEntry("HakariSong",
                Boolean.toString(rules.getRule(ModGameRules.HAKARI_SONG).get())));
        entries.add(gameRuleEntry("secretHakari",
                Boolean.toString(rules.getRule(ModGameRules.SECRET_HAKARI).get())));
        entries.add(gameRuleEntry("execution",
                Boolean.toString(rules.getRule(ModGameRules.EXECUTION).get())));
        entries.add(entry("Return", "Back to the administrator console.", "admin|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "Jeremi Gamerules",
                "Select a rule, then choose/type its value through the same live command browser.",
                "gamerules", entries);
    }

    /**
     * The raw rule name goes into the action unchanged, because it must match the registered
     * gamerule exactly for the command parse to succeed. Only the label is prettified.
     */
    private static TensuraListMenu.Entry gameRuleEntry(String name, String value) {
        return entry(prettyCommandPart(name) + ": " + value,
                "Open /gamerule " + name + " management.",
                "admin|gamerule_open|" + name, "minecraft:repeater");
    }

    /**
     * Routes "hub|..." actions. Returns false for malformed, unknown or rejected actions.
     * Otherwise it returns true, including when the manager call itself did nothing, as with
     * cmd_run.
     */
    public static boolean handlePlayer(ServerPlayer player, String action) {
        // The -1 limit keeps trailing empty fields, so "hub|sponsor_offer|" has three parts with
        // p[2] equal to "", rather than two.
        String[] p = action == null ? new String[0] : action.split("\\|", -1);
        if (p.length < 2 || !"hub".equals(p[0])) return false;
        switch (p[1]) {
            case "root" -> openPlayer(player);
            case "command_browser" -> openCommandBrowser(player, "jeremistensura", false, "");
            case "cmd_literal" -> {
                if (p.length < 3 || !commandLiteral(player, p[2], false)) return false;
            }
            case "cmd_arg" -> {
                if (p.length < 3 || !commandArgument(player, p[2], false)) return false;
            }
            // A non-numeric index makes parseInt throw. That is caught and treated as a rejected
            // action instead of propagating.
            case "cmd_suggestion" -> {
                if (p.length < 3) return false;
                try {
                    if (!commandSuggestion(player, Integer.parseInt(p[2]), false)) return false;
                } catch (NumberFormatException ignored) { return false; }
            }
            case "cmd_back" -> { if (!commandBack(player, false)) return false; }
            case "cmd_arg_back" -> {
                if (!commandArgumentBack(player, false)) return false;
            }
            case "cmd_run" -> runCommandFromBrowser(player, false);
            case "scenario_menu" -> openScenarioMenu(player);
            case "scenario" -> ScenarioTensuraMenus.openInbox(player);
            case "scenario_catalog" -> ScenarioTensuraMenus.openCatalog(player);
            case "world_status" -> { WorldScenarioManager.status(player); openScenarioMenu(player); }
            case "world_accept" -> { WorldScenarioManager.accept(player); openScenarioMenu(player); }
            case "world_decline" -> { WorldScenarioManager.decline(player); openScenarioMenu(player); }
            case "regional_status" -> { RegionalScenarioManager.status(player); openScenarioMenu(player); }
            case "regional_decline" -> { RegionalScenarioManager.decline(player); openScenarioMenu(player); }
            // Here Kyrgios training only produces a refusal message. Starting it is wired only on
            // the admin side, through kyrgios_self and target_kyrgios.
            case "kyrgios" -> player.sendSystemMessage(Component.literal(
                    "Kyrgios Energy Training can only be started by an administrator from the Admin Console or admin command.").withStyle(ChatFormatting.RED));
            case "green_zone", "green_zone_status" -> { GreenZoneScenarioManager.status(player); openScenarioMenu(player); }
            case "stories" -> StoryArchiveMenus.open(player, "overview");
            case "shop" -> ScenarioShop.open(player);
            case "sponsor_menu" -> openSponsorMenu(player);
            case "sponsor_status" -> { NpcSponsorManager.status(player); openSponsorMenu(player); }
            case "sponsor_offer" -> { if (p.length < 3) return false; openSponsorOffer(player, p[2]); }
            case "sponsor_accept" -> { if (p.length < 3) return false; NpcSponsorManager.acceptOffer(player, p[2]); openSponsorMenu(player); }
            case "sponsor_decline" -> { if (p.length < 3) return false; NpcSponsorManager.declineOffer(player, p[2]); openSponsorMenu(player); }
            case "manifest_status" -> { ManifestationManager.status(player); openSponsorMenu(player); }
            case "manifest_summon" -> { ManifestationManager.summon(player); openSponsorMenu(player); }
            case "manifest_dismiss" -> { ManifestationManager.dismiss(player); openSponsorMenu(player); }
            case "npc_scenario_view" -> { NpcSponsorManager.viewScenario(player); openSponsorMenu(player); }
            case "npc_scenario_accept" -> { NpcSponsorManager.acceptScenario(player); openSponsorMenu(player); }
            case "npc_scenario_decline" -> { NpcSponsorManager.declineScenario(player); openSponsorMenu(player); }
            case "npc_scenario_request" -> { if (p.length < 3) return false; NpcSponsorManager.requestScenario(player, p[2], ""); openSponsorMenu(player); }
            case "favor" -> { if (p.length < 3) return false; NpcSponsorManager.requestFavor(player, p[2]); openSponsorMenu(player); }
            case "constellation" -> openConstellationMenu(player);
            case "constellation_status" -> { ConstellationCommand.constellationStatus(player); openConstellationMenu(player); }
            case "constellation_pvp" -> { ConstellationRules.setSameConstellationPvp(
                    player, !ConstellationRules.sameConstellationPvp(player)); openConstellationMenu(player); }
            case "projection_return" -> { ProjectionManager.returnSafely(player); openConstellationMenu(player); }
            case "observation_return" -> { ObservationManager.returnNow(player); openConstellationMenu(player); }
            // The target UUID is read from the action string, so every incarnation action resolves
            // the online player and confirms the sponsorship again before doing anything.
            case "incarnation" -> { ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                openIncarnationMenu(player, target); }
            case "incarnation_quest" -> { ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ConstellationCommand.openScenarioMenu(player, target); }
            case "incarnation_chosen" -> { ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ConstellationCommand.chooseIncarnation(player, target);
                openIncarnationMenu(player, target); }
            case "incarnation_project" -> { ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                // Projection and observation do not reopen a menu afterwards. Whatever those
                // managers do with the player's view is left as it is.
                ProjectionManager.start(player, target); }
            case "incarnation_manifest" -> { ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ProjectionManager.manifest(player, target);
                openIncarnationMenu(player, target); }
            case "incarnation_observe" -> { ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ObservationManager.start(player, target); }
            case "incarnation_end" -> { ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                confirmContractEnd(player, target); }
            case "incarnation_end_confirm" -> { ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ConstellationCommand.endContract(player, target);
                openConstellationMenu(player); }
            case "nebula" -> NebulaMenus.open(player);
            case "domain_menu" -> openDomainMenu(player);
            case "ocean_burden" -> openOceanBurden(player);
            case "ocean_burden_view" -> openOceanBurdenView(player);
            case "ocean_burden_remove" -> openOceanBurdenRemove(player);
            case "ocean_burden_remove_one" -> {
                if (p.length < 3) return false;
                // UUID.fromString throws IllegalArgumentException on a malformed id. That is
                // turned into a false return, and the list is not reopened.
                try { AbyssalAuthorityManager.removeSubordinate(player, UUID.fromString(p[2])); }
                catch (IllegalArgumentException ignored) { return false; }
                openOceanBurdenRemove(player);
            }
            case "domain_status" -> { DomainManager.status(player); openDomainMenu(player); }
            case "domain_dismiss" -> { DomainManager.dismiss(player); openDomainMenu(player); }
            case "regressor" -> RegressorSkill.openWorldlineArchive(player);
            case "returner" -> ReturnerManager.commandStatus(player);
            case "blessings" -> DivineBlessingMenus.open(player);
            case "dokkaebi" -> openDokkaebiMenu(player);
            case "player_race" -> PlayerRaceStats.open(player);
            case "player_stat" -> { if (p.length < 3) return false; PlayerRaceStats.spend(player, p[2]); }
            // The grade comes straight from the Dokkaebi menu button. The manager receives it as
            // text together with the fixed "random" choice.
            case "dokkaebi_start" -> { if (p.length < 3) return false; HostingConfig.startDokkaebiScenario(player, p[2], "random"); openDokkaebiMenu(player); }
            case "dawn" -> DawnOfCreationManager.openWorldCreator(player);
            case "admin" -> openAdmin(player);
            default -> { return false; }
        }
        return true;
    }

    /**
     * The permission check runs before any parsing, so a player below level 2 gets false for every
     * admin action, including admin root.
     */
    public static boolean handleAdmin(ServerPlayer player, String action) {
        if (!player.hasPermissions(2)) return false;
        String[] p = action == null ? new String[0] : action.split("\\|", -1);
        if (p.length < 2 || !"admin".equals(p[0])) return false;
        switch (p[1]) {
            case "root" -> openAdmin(player);
            case "command_browser" -> openCommandBrowser(player, "jeremistensura", true, "");
            case "gamerules" -> openGameRules(player);
            // The rule name from the action is appended to "gamerule". openCommandBrowser then
            // checks the namespace and parses the path before showing anything.
            case "gamerule_open" -> { if (p.length < 3) return false;
                openCommandBrowser(player, "gamerule " + p[2], true, ""); }
            case "cmd_literal" -> {
                if (p.length < 3 || !commandLiteral(player, p[2], true)) return false;
            }
            case "cmd_arg" -> {
                if (p.length < 3 || !commandArgument(player, p[2], true)) return false;
            }
            case "cmd_suggestion" -> {
                if (p.length < 3) return false;
                try {
                    if (!commandSuggestion(player, Integer.parseInt(p[2]), true)) return false;
                } catch (NumberFormatException ignored) { return false; }
            }
            case "cmd_back" -> { if (!commandBack(player, true)) return false; }
            case "cmd_arg_back" -> {
                if (!commandArgumentBack(player, true)) return false;
            }
            case "cmd_run" -> runCommandFromBrowser(player, true);
            case "player_hub" -> openPlayer(player);
            case "players" -> openPlayers(player);
            case "scenarios" -> openScenarioAdmin(player);
            case "incarnations" -> openIncarnations(player);
            // Starts the paid service with a fixed true flag and a null third argument, then
            // redraws the console so the label shows the new state.
            case "paid_service" -> { PaidServiceManager.start(player.getServer(), true, null); openAdmin(player); }
            case "reload" -> { reload(); player.sendSystemMessage(Component.literal("Jeremi's Tensura configs reloaded.").withStyle(ChatFormatting.GREEN)); openAdmin(player); }
            case "global" -> { if (p.length < 3) return false; WorldScenarioManager.start(player.getServer(), p[2], player); openScenarioAdmin(player); }
            case "kyrgios_self" -> { ElectrificationTrainingManager.startAdmin(player.createCommandSourceStack(), player); openScenarioAdmin(player); }
            case "theatre_self" -> startTheatre(player);
            case "green_zone" -> { GreenZoneScenarioManager.start(player); openScenarioAdmin(player); }
            // Every targeted action resolves the player from p[2] and returns false when the id is
            // malformed or the player is offline.
            case "player" -> { ServerPlayer target = target(player, p, 2); if (target == null) return false; openPlayerActions(player, target); }
            case "target_kyrgios" -> { ServerPlayer target = target(player, p, 2); if (target == null) return false; ElectrificationTrainingManager.startAdmin(player.createCommandSourceStack(), target); openPlayerActions(player, target); }
            case "target_theatre" -> { ServerPlayer target = target(player, p, 2); if (target == null) return false; startTheatre(target); openPlayerActions(player, target); }
            case "target_regressor" -> { ServerPlayer target = target(player, p, 2); if (target == null) return false; RegressorCommand.forceNpcRegressorOffer(target); openPlayerActions(player, target); }
            case "target_satella" -> { ServerPlayer target = target(player, p, 2); if (target == null) return false; NpcSponsorManager.forceWitchOffer(target); openPlayerActions(player, target); }
            case "target_domain" -> { ServerPlayer target = target(player, p, 2); if (target == null) return false; DomainManager.adminRecheck(target); openPlayerActions(player, target); }
            // Spawns at the admin's own block position. The grade is fixed at B and the scope is
            // fixed at REGIONAL, whatever the preset is.
            case "spawn" -> { if (p.length < 3) return false; var preset = NpcIncarnationData.CustomPreset.byId(p[2]);
                if (preset.isEmpty()) return false; NpcIncarnationManager.spawnPreset(player.serverLevel(), player.blockPosition(), preset.get(), WorldScenarioManager.Grade.B, NpcIncarnationData.ScenarioScope.REGIONAL, null); openIncarnations(player); }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Shared by the self-start and targeted-start actions, so both begin the Theatre Dungeon
     * through the same call.
     */
    private static void startTheatre(ServerPlayer target) {
        TheatreDungeonManager.start(target);
    }

    /**
     * Returns null when the field is missing, when it is not a valid UUID, or when that player is
     * not online. Callers treat null as a rejected action.
     */
    private static ServerPlayer target(ServerPlayer admin, String[] parts, int index) {
        if (parts.length <= index) return null;
        try { return admin.getServer().getPlayerList().getPlayer(UUID.fromString(parts[index])); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Reloads each config in turn, then runs the reincarnation pool injection after all of them.
     */
    public static void reload() {
        FeatureConfig.reload();
        HostingConfig.reload();
        DomainConfig.reload();
        StoryConfig.reload();
        ReturnerConfig.reload();
        RegressorConfig.reload();
        NebulaConfig.reload();
        ReincarnationPoolInjector.inject();
    }


    /**
     * The argument order matches the Entry record: label, detail line, action string, icon item
     * id.
     */
    private static TensuraListMenu.Entry entry(String label, String detail, String action, String icon) {
        return new TensuraListMenu.Entry(label, detail, action, icon);
    }

    /**
     * Lowercases before capitalizing, so "MYTHICAL_GRADE" becomes "Mythical Grade". This differs
     * from prettyCommandPart, which keeps the existing letter case.
     */
    private static String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        for (String part : raw.toLowerCase(Locale.ROOT).split("_")) {
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }
}

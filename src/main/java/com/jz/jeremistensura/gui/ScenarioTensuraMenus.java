/*
 * Builds the scenario inbox, scenario cards, catalog pages and the quest editor as TensuraListMenu
 * pages, and routes the action strings those pages send back. Each entry carries a pipe-separated
 * action such as "view|<shortId>" or "ed|type"; handle splits it and dispatches on the first part.
 * Editor actions change the draft that ScenarioDrafts holds for the sponsor and then reopen the
 * editor, so the page always shows the updated draft. Rows whose action is "noop" only display
 * information.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioCatalog;
import com.jz.jeremistensura.scenario.ScenarioDrafts;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioTemplateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The scenario pages: the personal inbox, scenario cards, the catalog and the player-Constellation quest editor. */
public final class ScenarioTensuraMenus {
    /**
     * Static helpers only; no instances.
     */
    private ScenarioTensuraMenus() {}

    public static void openInbox(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Scenario s : ScenarioManager.scenarios(player)) {
            // Terminal scenarios are left out; the subtitle joins difficulty, progress text and
            // the short id.
            if (!s.terminal()) entries.add(new TensuraListMenu.Entry("[" + s.status + "] " + s.title(),
                    s.difficulty.display() + " • " + ScenarioManager.progressText(s) + " • " + s.shortId(), "view|" + s.shortId(), "minecraft:filled_map"));
        }
        // The placeholder appears only when no non-terminal scenario exists; the catalog and
        // return rows are added in every case.
        if (entries.isEmpty()) entries.add(new TensuraListMenu.Entry("No personal scenarios", "Sponsors, Dokkaebis and the Star Stream issue them.", "noop", "minecraft:paper"));
        entries.add(new TensuraListMenu.Entry("Scenario Catalog", "Browse every documented scenario design.", "catalog", "minecraft:book"));
        entries.add(new TensuraListMenu.Entry("Return", "Back to the Scenario Center.", "hub|scenario_menu", "minecraft:arrow"));
        // The subtitle shows the active count against the limit, e.g. "2/3 offered or active".
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "Personal Scenarios",
                ScenarioManager.activeCount(player) + "/" + ScenarioManager.activeLimit(player) + " offered or active • select one to inspect it", "inbox", entries);
    }

    public static void openCatalog(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Each preview row sends "preview|<id>", which handle routes to openPreview.
        for (ScenarioCatalog.Preview p : ScenarioCatalog.all())
            entries.add(new TensuraListMenu.Entry(p.title(), p.category() + " • " + p.difficulty() + " • " + p.reward(), "preview|" + p.id(), "minecraft:book"));
        entries.add(new TensuraListMenu.Entry("Return", "Back to the Scenario Center.", "hub|scenario_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "Scenario Catalog", "Documented scenario designs", "catalog", entries);
    }

    /** The scenario card: every condition of one scenario; offers carry Accept and Decline. */
    public static void openScenario(ServerPlayer player, String shortId) {
        // Looks only among this player's own scenarios; an unknown short id falls back to the
        // inbox.
        Scenario s = ScenarioManager.find(ScenarioManager.scenarios(player), shortId);
        if (s == null) { openInbox(player); return; }
        // Remaining ticks, clamped at 0 once the deadline has passed; a deadline of 0 or less
        // means none. Deadline 2400 at game time 1000 leaves 1400 ticks, shown as "70s left".
        long left = s.deadlineGameTime > 0 ? Math.max(0, s.deadlineGameTime - player.level().getGameTime()) : 0;
        // Category checks Dokkaebi hosting first, then a sponsor; the reward shows the stack for
        // ITEM, the ability id for PERMANENT_ABILITY, and otherwise the amount and type plus
        // Coins.
        List<TensuraListMenu.Entry> entries = new ArrayList<>(List.of(
                info("CATEGORY", s.dokkaebiHosted ? "DOKKAEBI" : s.sponsor != null ? "SPONSOR" : "PERSONAL"),
                info("DIFFICULTY", s.difficulty.display()),
                info("CLEAR CONDITION", ScenarioManager.objectiveText(s)),
                info("TIME LIMIT", ScenarioManager.timeText(s) + (left > 0 ? " (" + left / 20 + "s left)" : "")),
                info("REWARD", s.rewardType == Scenario.RewardType.ITEM ? s.rewardStack.getCount() + "x " + s.rewardStack.getHoverName().getString()
                        : s.rewardType == Scenario.RewardType.PERMANENT_ABILITY ? s.rewardId : ScenarioManager.fmtAmount(s.rewardAmount) + " " + s.rewardType + " + Coins"),
                info("PENALTY FOR FAILURE", s.penaltyType == Scenario.PenaltyType.DEBUFF ? "DEBUFF" : ScenarioManager.fmtAmount(s.penaltyAmount) + " " + s.penaltyType),
                info("PROGRESS", ScenarioManager.progressText(s) + " • " + s.status),
                info("SPONSOR", s.sponsorSnapshot.isBlank() ? "THE STAR STREAM" : s.sponsorSnapshot)));
        // The lives row is shown only when lives is positive.
        if (s.lives > 0) entries.add(info("LIVES", Integer.toString(s.lives)));
        // Accept and Decline rows exist only while the scenario is still an offer.
        if (s.status == Scenario.Status.OFFERED) {
            entries.add(new TensuraListMenu.Entry("ACCEPT", "Begin this scenario now.", "accept|" + s.shortId(), "minecraft:lime_dye"));
            entries.add(new TensuraListMenu.Entry("DECLINE", "Refuse this offer.", "decline|" + s.shortId(), "minecraft:red_dye"));
        }
        entries.add(new TensuraListMenu.Entry("BACK", "Return to your scenarios.", "inbox", "minecraft:arrow"));
        // The context "scenario|<shortId>" identifies the open card.
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, s.title().toUpperCase(Locale.ROOT),
                "[ " + ScenarioManager.objectiveText(s).toUpperCase(Locale.ROOT) + " ]", "scenario|" + s.shortId(), entries);
    }

    private static void openPreview(ServerPlayer player, String id) {
        // An unknown catalog id returns the player to the catalog.
        ScenarioCatalog.Preview p = ScenarioCatalog.get(id).orElse(null);
        if (p == null) { openCatalog(player); return; }
        // Every row here is informational except BACK; SOURCE uses "noop" like the info rows.
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, p.title().toUpperCase(Locale.ROOT), "[ " + p.clearConditions().toUpperCase(Locale.ROOT) + " ]", "preview|" + p.id(),
                List.of(info("CATEGORY", p.category()), info("DIFFICULTY", p.difficulty()), info("CLEAR CONDITION", p.clearConditions()), info("TIME LIMIT", p.timeLimit()),
                        info("REWARD", p.reward()), info("PENALTY FOR FAILURE", p.failure()), new TensuraListMenu.Entry("SOURCE", p.source(), "noop", "minecraft:paper"),
                        new TensuraListMenu.Entry("BACK", "Return to the catalog.", "catalog", "minecraft:arrow")));
    }

    /** The player-Constellation quest editor for one Incarnation. */
    public static void open(ServerPlayer sponsor, ServerPlayer target) {
        // Looked up by sponsor and target here, while editor() later finds it by sponsor alone and
        // reads its target UUID back.
        ScenarioDrafts.Draft d = ScenarioDrafts.get(sponsor, target);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Type: " + Scenario.pretty(d.type.name()), "Click to change the objective kind.", "ed|type", "minecraft:compass"));
        // Each hint matches what target() does for that objective type.
        entries.add(new TensuraListMenu.Entry("Target: " + (d.targetId.isBlank() ? "none" : d.targetId), switch (d.type) {
            case COLLECTION -> "Click to use the item in your main hand.";
            case ASSASSINATION, PROTECTION -> "Click to cycle online players.";
            case HUNT -> "Click to switch between hostile creatures and any creature.";
            default -> "No target needed.";
        }, "ed|target", "minecraft:target"));
        entries.add(new TensuraListMenu.Entry("Difficulty: " + d.difficulty.display(), "Click to change the grade.", "ed|difficulty", "minecraft:experience_bottle"));
        entries.add(new TensuraListMenu.Entry("Reward: " + d.rewardType, d.rewardType == Scenario.RewardType.ITEM ? "The selected stack is the reward." : "The Reward field is the amount; you fund it with your EP.", "ed|reward_type", "minecraft:gold_ingot"));
        // The stack row appears only for ITEM rewards; once a stack is set, its item registry key
        // serves as the icon.
        if (d.rewardType == Scenario.RewardType.ITEM) entries.add(new TensuraListMenu.Entry("Reward stack: " + (d.rewardStack.isEmpty() ? "none" : d.rewardStack.getCount() + "x " + d.rewardStack.getHoverName().getString()),
                "Open the one-slot reward selector.", "ed|reward_item", d.rewardStack.isEmpty() ? "minecraft:chest" : String.valueOf(BuiltInRegistries.ITEM.getKey(d.rewardStack.getItem()))));
        entries.add(new TensuraListMenu.Entry("Penalty: " + d.penaltyType, d.penaltyType == Scenario.PenaltyType.DEBUFF ? "Weakness for Penalty seconds (60 when 0)." : "The Penalty field is the amount lost.", "ed|penalty_type", "minecraft:wither_rose"));
        entries.add(new TensuraListMenu.Entry("Issue Scenario", "Offer it to " + target.getName().getString() + ".", "ed|issue", "minecraft:writable_book"));
        entries.add(new TensuraListMenu.Entry("Save to Quest Log", "Keep this definition as a reusable template.", "ed|save", "minecraft:book"));
        for (ScenarioTemplateManager.Template t : ScenarioTemplateManager.all(sponsor)) {
            // The first 8 characters of the template's UUID string act as its id in the load and
            // delete actions.
            String id = t.id().toString().substring(0, 8);
            entries.add(new TensuraListMenu.Entry("Clone: " + t.name(), "Load this saved quest into the editor.", "ed|load|" + id, "minecraft:paper"));
            entries.add(new TensuraListMenu.Entry("Delete: " + t.name(), "Remove this saved quest.", "ed|delete|" + id, "minecraft:barrier"));
        }
        entries.add(new TensuraListMenu.Entry("Cancel", "Discard this draft.", "ed|cancel", "minecraft:arrow"));
        // The numeric draft fields travel in the context as pipe-separated values in this fixed
        // order: target UUID, amount, seconds, reward, penalty, lives.
        String context = "scenario_editor|" + target.getUUID() + "|" + ScenarioManager.fmtAmount(d.amount) + "|" + d.seconds + "|" + ScenarioManager.fmtAmount(d.reward)
                + "|" + ScenarioManager.fmtAmount(d.penalty) + "|" + d.lives;
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.SCENARIO, "Quest Builder - " + target.getName().getString(), "Custom scenario for your Incarnation", context, entries);
    }

    public static boolean handle(ServerPlayer player, String action) {
        // A limit of -1 keeps trailing empty parts, so "view|" yields ["view", ""].
        String[] p = action.split("\\|", -1);
        // arg is empty when the action has no pipe.
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "inbox" -> openInbox(player);
            case "catalog" -> openCatalog(player);
            case "preview" -> openPreview(player, arg);
            case "view" -> openScenario(player, arg);
            // The card is reopened after accepting, so it shows the new status.
            case "accept" -> { ScenarioManager.accept(player, arg); openScenario(player, arg); }
            case "decline" -> { ScenarioManager.decline(player, arg); openInbox(player); }
            // The editor's own result is returned directly.
            case "ed" -> { return editor(player, p); }
            // Unrecognised actions return false.
            default -> { return false; }
        }
        return true;
    }

    private static boolean editor(ServerPlayer sponsor, String[] p) {
        // Found by sponsor alone; a missing draft or an offline target closes the screen and
        // returns false.
        ScenarioDrafts.Draft d = ScenarioDrafts.get(sponsor);
        ServerPlayer target = d == null ? null : sponsor.getServer().getPlayerList().getPlayer(d.target);
        if (target == null) { sponsor.closeContainer(); return false; }
        switch (p[1]) {
            // Cycling skips SKILL_TRIAL, clears any tracked player and resets targetId to each
            // type's default, e.g. "hostile" for HUNT.
            case "type" -> { d.type = next(d.type, Scenario.Type.SKILL_TRIAL); d.trackedEntity = null;
                d.targetId = switch (d.type) { case HUNT -> "hostile"; case EXPLORATION -> "blocks"; case SURVIVAL -> "fatal blows"; default -> ""; }; }
            case "target" -> target(sponsor, target, d);
            // A null skip lets every grade take its turn.
            case "difficulty" -> d.difficulty = next(d.difficulty, null);
            // PERMANENT_ABILITY is skipped, so the editor never selects it.
            case "reward_type" -> d.rewardType = next(d.rewardType, Scenario.RewardType.PERMANENT_ABILITY);
            case "penalty_type" -> d.penaltyType = next(d.penaltyType, null);
            // Returns without reopening the editor; the reward selector takes its place.
            case "reward_item" -> { ScenarioRewardMenu.open(sponsor, target); return true; }
            case "save" -> { ScenarioTemplateManager.remember(sponsor, d); sponsor.sendSystemMessage(Component.literal("Saved to your Quest Log.").withStyle(ChatFormatting.GREEN)); }
            // An id that matches no template leaves the draft unchanged.
            case "load" -> { var t = ScenarioTemplateManager.find(sponsor, p[2]); if (t != null) d.loadTemplate(t.draft()); }
            case "delete" -> ScenarioTemplateManager.delete(sponsor, p[2]);
            // If issuing fails, the editor reopens below with the draft intact.
            case "issue" -> { if (ScenarioDrafts.issue(sponsor, target, d)) { sponsor.closeContainer(); return true; } }
            // Clears the draft and returns before the editor could be reopened.
            case "cancel" -> { ScenarioDrafts.clear(sponsor); sponsor.closeContainer(); return true; }
            default -> { return false; }
        }
        // Reopening rebuilds every row from the changed draft.
        open(sponsor, target);
        return true;
    }

    private static void target(ServerPlayer sponsor, ServerPlayer target, ScenarioDrafts.Draft d) {
        switch (d.type) {
            // Toggles between "hostile" and "any"; any other value becomes "hostile".
            case HUNT -> d.targetId = d.targetId.equals("hostile") ? "any" : "hostile";
            // With an empty main hand the current target is kept.
            case COLLECTION -> { if (!sponsor.getMainHandItem().isEmpty()) d.targetId = String.valueOf(BuiltInRegistries.ITEM.getKey(sponsor.getMainHandItem().getItem())); }
            case ASSASSINATION, PROTECTION -> {
                // The sponsor and the Incarnation are excluded from the choices.
                List<ServerPlayer> others = sponsor.getServer().getPlayerList().getPlayers().stream().filter(o -> o != sponsor && o != target).toList();
                if (others.isEmpty()) { sponsor.sendSystemMessage(Component.literal("No other player is online.").withStyle(ChatFormatting.RED)); return; }
                // indexOf gives -1 when nothing is tracked or the tracked player has left, so the
                // next line picks the first player; with 3 others and index 2, (2+1)%3 wraps to 0.
                int at = others.stream().map(ServerPlayer::getUUID).toList().indexOf(d.trackedEntity);
                ServerPlayer chosen = others.get((at + 1) % others.size());
                d.trackedEntity = chosen.getUUID();
                d.targetId = chosen.getName().getString();
            }
            // Other objective types have no target to change.
            default -> { }
        }
    }

    /** The next constant after value, skipping one excluded constant. */
    private static <E extends Enum<E>> E next(E value, E skip) {
        // getDeclaringClass still gives the enum type for constants that have their own bodies.
        E[] all = value.getDeclaringClass().getEnumConstants();
        // Wraps around: with 4 constants, ordinal 3 moves to ordinal 0.
        E out = all[(value.ordinal() + 1) % all.length];
        // Steps once more past the skipped constant; with a null skip the comparison never
        // matches.
        return out == skip ? all[(out.ordinal() + 1) % all.length] : out;
    }

    /** One "LABEL: value" row of a scenario card. */
    public static TensuraListMenu.Entry info(String label, String value) {
        // The value is repeated as the subtitle, and the "noop" action makes clicking do nothing.
        return new TensuraListMenu.Entry(label + ": " + value, value, "noop", "minecraft:paper");
    }
}

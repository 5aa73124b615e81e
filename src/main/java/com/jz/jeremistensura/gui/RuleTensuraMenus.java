/*
 * Shows and drives the rule-creation editor. open builds rows from the player's RuleDrafts draft
 * for one target and creation type. handle reads a clicked row's action string, changes the draft
 * through RuleDrafts, then reopens the menu so the rows show the change. Editable rows carry
 * actions of the form "<verb>|<target uuid>|<TYPE>", which handle splits back apart; "apply"
 * submits the draft through RuleManager and "cancel" discards it. The draft is looked up from
 * RuleDrafts on every open and click rather than held here.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.rule.Rule;
import com.jz.jeremistensura.rule.RuleDrafts;
import com.jz.jeremistensura.rule.RuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class RuleTensuraMenus {
    private RuleTensuraMenus() {}

    /**
     * The rows depend on the type. PRESET shows a cycling preset with read-only previews. AMEND
     * shows the selected editable rule, the part to change and its new value. WORLD shows the law
     * and a creator toggle with fixed radius and duration text. Every other type shows condition,
     * punishment, scope, amount and duration. Apply and Cancel rows are always added last.
     */
    public static void open(ServerPlayer owner, UUID target, Rule.CreationType type) {
        RuleDrafts.Draft draft = RuleDrafts.get(owner);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // handle reads the uuid from p[1] and the type from p[2], so the verb must come first and
        // must not contain "|".
        String base = target + "|" + type.name();
        String targetName = resolveName(owner, target);

        if (type == Rule.CreationType.PRESET) {
            RuleDrafts.Preset preset = RuleDrafts.selectedPreset(draft);
            entries.add(entry("Preset: " + preset.display, "Click to cycle preset.", "preset|" + base));
            entries.add(entry("Condition: " + preset.condition.display(), "Preset preview.", "noop"));
            entries.add(entry("Punishment: " + preset.punishment.display(), "Preset preview.", "noop"));
        } else if (type == Rule.CreationType.AMEND) {
            List<Rule> rules = RuleManager.getEditableRules(owner);
            if (rules.isEmpty()) {
                entries.add(entry("No active rules to amend", "There is nothing editable right now.", "noop"));
            } else {
                // floorMod keeps the stored index in range even after rules are removed or the
                // index goes negative: index 5 with 3 rules picks rules.get(2), and index -1 picks
                // the last rule.
                Rule selected = rules.get(Math.floorMod(draft.selectedRuleIndex, rules.size()));
                entries.add(entry(
                        "Selected: " + selected.targetName + " - " + selected.condition.display(),
                        "Click to cycle active rule.",
                        "selected_rule|" + base));

                entries.add(entry(
                        "Change: " + pretty(RuleDrafts.selectedAmendPart(draft).name()),
                        "Click to cycle the amended part.",
                        "amend_part|" + base));

                entries.add(entry(
                        "New value: " + amendValue(owner, target, draft),
                        "Click to cycle the selected value.",
                        "amend_value|" + base));
            }
        } else if (type == Rule.CreationType.WORLD) {
            entries.add(entry("Law: " + RuleDrafts.selectedWorldLaw(draft).display(), "Click to cycle World Law.", "world|" + base));
            entries.add(entry("Creator included: " + yesNo(draft.includeOwner), "Click to toggle.", "include|" + base));
            // Radius and duration are fixed text with noop actions and are not read from the
            // draft.
            entries.add(entry("Radius: 50 blocks", "World Law area.", "noop"));
            entries.add(entry("Duration: 60 seconds", "World Law duration.", "noop"));
        } else {
            entries.add(entry("Condition: " + RuleDrafts.selectedCondition(draft).display(), "Click to cycle condition.", "condition|" + base));
            entries.add(entry("Punishment: " + RuleDrafts.selectedPunishment(draft).display(), "Click to cycle punishment.", "punishment|" + base));
            // For binding vows and first-law drafts, scope is shown with a noop action, so it
            // cannot be cycled from this menu.
            if (type == Rule.CreationType.BINDING || draft.firstLaw) {
                entries.add(entry("Scope: " + RuleDrafts.selectedScope(draft).display(), "Fixed by this rule type.", "noop"));
            } else {
                entries.add(entry("Scope: " + RuleDrafts.selectedScope(draft).display(), "Click to cycle scope.", "scope|" + base));
            }
            entries.add(entry("Power / amount: " + formatValue(RuleDrafts.selectedValue(draft)), "Click to cycle amount.", "value|" + base));
            entries.add(entry("Duration: " + formatTicks(RuleDrafts.selectedDuration(draft)), "Fixed/cycled depending on rule type.", "duration|" + base));
            if (draft.firstLaw) {
                entries.add(entry("THE FIRST LAW", "No MP or EP resistance check.", "noop"));
            } else if (type == Rule.CreationType.BINDING) {
                entries.add(entry("Binding Vow", "Both parties, double duration, +50% punishment.", "noop"));
            }
        }

        entries.add(entry(applyLabel(type), "Apply this rule.", "apply|" + base));
        entries.add(entry("Cancel", "Discard this draft.", "cancel|" + base));

        TensuraListMenu.open(owner, TensuraListMenu.Kind.RULE,
                title(type) + (type == Rule.CreationType.WORLD ? "" : " - " + targetName),
                "Tensura-style Rulebook editor. Click rows to change values.",
                entries);
    }

    /**
     * Returns false for actions this menu does not handle: blank input, fewer than three segments,
     * a uuid or type that cannot be parsed, or an unknown verb. Returns true once an action is
     * consumed. "noop" is accepted before parsing because read-only rows carry no target.
     */
    public static boolean handle(ServerPlayer player, String action) {
        if (action == null || action.isBlank()) {
            return false;
        }

        if (action.equals("noop")) {
            return true;
        }

        // The -1 limit keeps trailing empty segments, so p.length counts every "|"-separated
        // field.
        String[] p = action.split("\\|", -1);
        if (p.length < 3) {
            return false;
        }

        UUID target;
        Rule.CreationType type;
        try {
            target = UUID.fromString(p[1]);
            type = Rule.CreationType.valueOf(p[2]);
        } catch (Exception ex) {
            return false;
        }

        // A last segment of "__reverse", as in "value|<uuid>|CUSTOM|__reverse", cycles backward
        // with direction -1; any other ending, or none, cycles forward.
        int direction = p.length >= 4 && "__reverse".equals(p[p.length - 1]) ? -1 : 1;
        RuleDrafts.Draft draft = RuleDrafts.get(player);

        switch (p[0]) {
            case "condition" -> RuleDrafts.cycleCondition(draft, direction);
            case "punishment" -> RuleDrafts.cyclePunishment(draft, direction);
            case "scope" -> RuleDrafts.cycleScope(draft, direction);
            case "value" -> RuleDrafts.cycleValue(draft, direction);
            case "duration" -> RuleDrafts.cycleDuration(draft, direction);
            case "preset" -> RuleDrafts.cyclePreset(draft, direction);
            case "world" -> RuleDrafts.cycleWorld(draft, direction);
            case "include" -> RuleDrafts.toggleIncludeOwner(draft);
            case "selected_rule" -> {
                // Passes the current number of editable rules as the bound for cycling the
                // selected index.
                RuleDrafts.cycleSelectedRule(draft, direction, RuleManager.getEditableRules(player).size());
            }
            case "amend_part" -> RuleDrafts.cycleAmendPart(draft, direction);
            case "amend_value" -> cycleAmendValue(player, draft, direction);
            case "apply" -> {
                // Only a positive result counts as success; the draft is then cleared and the menu
                // closed. Any other result keeps the draft and reopens the editor with it.
                int result = RuleManager.submitDraft(player, draft);
                if (result > 0) {
                    RuleDrafts.clear(player);
                    player.closeContainer();
                } else {
                    refresh(player, target, type);
                }
                return true;
            }
            case "cancel" -> {
                RuleDrafts.clear(player);
                player.closeContainer();
                return true;
            }
            default -> {
                return false;
            }
        }

        // Reached only by the cycle and toggle verbs, which all redraw the menu with the edited
        // draft.
        refresh(player, target, type);
        return true;
    }

    /**
     * Closes the open container first, then reopens the editor through the server's executor,
     * skipping the reopen if the player has been removed by the time it runs. Without a server,
     * nothing reopens.
     */
    private static void refresh(ServerPlayer player, UUID target, Rule.CreationType type) {
        player.closeContainer();

        if (player.getServer() != null) {
            player.getServer().execute(() -> {
                if (!player.isRemoved()) {
                    open(player, target, type);
                }
            });
        }
    }

    /**
     * Sends a value-row click to the cycler for the chosen amend part. TARGET has no cycler, so
     * clicking it changes nothing, though the menu still refreshes.
     */
    private static void cycleAmendValue(ServerPlayer player,
                                        RuleDrafts.Draft draft,
                                        int direction) {
        switch (RuleDrafts.selectedAmendPart(draft)) {
            case CONDITION -> RuleDrafts.cycleCondition(draft, direction);
            case PUNISHMENT -> RuleDrafts.cyclePunishment(draft, direction);
            case DURATION -> RuleDrafts.cycleDuration(draft, direction);
            default -> {
            }
        }
    }

    private static TensuraListMenu.Entry entry(String label, String detail, String action) {
        return new TensuraListMenu.Entry(label, detail, action);
    }

    /**
     * For the TARGET part, shows the resolved name of this menu's target rather than a value from
     * the draft.
     */
    private static String amendValue(ServerPlayer owner, UUID target, RuleDrafts.Draft draft) {
        return switch (RuleDrafts.selectedAmendPart(draft)) {
            case CONDITION -> RuleDrafts.selectedCondition(draft).display();
            case PUNISHMENT -> RuleDrafts.selectedPunishment(draft).display();
            case DURATION -> formatTicks(RuleDrafts.selectedDuration(draft));
            case TARGET -> resolveName(owner, target);
        };
    }

    private static String title(Rule.CreationType type) {
        return switch (type) {
            case CUSTOM -> "Write Rule";
            case PRESET -> "Simple Commandment";
            case ABSOLUTE -> "Absolute Commandment";
            case BINDING -> "Binding Vow";
            case AMEND -> "Amend the Law";
            case WORLD -> "World Law";
        };
    }

    private static String applyLabel(Rule.CreationType type) {
        return switch (type) {
            case CUSTOM, PRESET -> "IMPOSE RULE";
            case ABSOLUTE -> "DECLARE COMMANDMENT";
            case BINDING -> "SWEAR VOW";
            case AMEND -> "AMEND LAW";
            case WORLD -> "ESTABLISH WORLD LAW";
        };
    }

    /**
     * Checks online players first, then the entities of each level, and falls back to the raw uuid
     * string. A null id or a missing server gives "Unknown".
     */
    private static String resolveName(ServerPlayer owner, UUID id) {
        if (id == null || owner.getServer() == null) {
            return "Unknown";
        }

        ServerPlayer player = owner.getServer().getPlayerList().getPlayer(id);
        if (player != null) {
            return player.getName().getString();
        }

        for (ServerLevel level : owner.getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                return entity.getName().getString();
            }
        }

        return id.toString();
    }

    /**
     * Title-cases an enum-style name word by word, so "FIRST_LAW" becomes "First Law". Empty parts
     * from doubled underscores add a space but no letters, so "A__B" gives "A  B".
     */
    private static String pretty(String value) {
        StringBuilder builder = new StringBuilder();

        for (String part : value.toLowerCase(Locale.ROOT).split("_")) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }

            if (!part.isEmpty()) {
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }

        return builder.toString();
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * Values up to 1.0 are read as fractions and print as whole percents: 0.25 gives "25%" and 1.0
     * gives "100%". Larger values print as grouped whole numbers: 1500.0 gives "1,500".
     */
    private static String formatValue(double value) {
        if (value <= 1.0D) {
            return Math.round(value * 100.0D) + "%";
        }

        return String.format(Locale.ROOT, "%,.0f", value);
    }

    /**
     * Converts ticks at 20 per second, dropping partial seconds and raising negatives to 0. Exact
     * minutes print in minutes, so 1200 gives "1m", 1300 gives "65s" and 0 gives "0s".
     */
    private static String formatTicks(int ticks) {
        int seconds = Math.max(0, ticks / 20);

        if (seconds >= 60 && seconds % 60 == 0) {
            return seconds / 60 + "m";
        }

        return seconds + "s";
    }
}

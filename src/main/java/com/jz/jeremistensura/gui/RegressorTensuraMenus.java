/*
 * Builds the server-side list menus of the regression archive from data read through
 * RegressorSkill and opens them with TensuraListMenu. Each row carries an action string naming
 * what a click should do, such as "cycle_race", "open_category|<id>", "toggle|<category>|<skill>",
 * "priority|<id>" or "open_initial". These methods only read archive state and never change it.
 * The overview links to the per-category screens and the worldline history, and each of those
 * links back to the overview through an "open_initial" row.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.skill.RegressorSkill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class RegressorTensuraMenus {
    private RegressorTensuraMenus() {}

    /**
     * The first row is labelled with the first string from archiveSummary, or "Origin Race" when
     * the summary is empty. One row per archive category follows, then the worldline and confirm
     * rows.
     */
    public static void openInitial(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<String> summary = RegressorSkill.archiveSummary(player);
        String race = summary.isEmpty() ? "Origin Race" : summary.get(0);
        entries.add(new TensuraListMenu.Entry(
                race,
                "Click to cycle the origin race.",
                "cycle_race"
        ));

        for (String category : RegressorSkill.archiveCategories()) {
            addCategory(entries, player, category, categoryLabel(category));
        }

        entries.add(new TensuraListMenu.Entry(
                "Worldline Archive",
                "View recorded regressions.",
                "open_worldlines"
        ));
        entries.add(new TensuraListMenu.Entry(
                "Confirm Regression Archive",
                "Save the selected setup and begin transmission.",
                "confirm"
        ));

        TensuraListMenu.open(player,
                TensuraListMenu.Kind.REGRESSOR,
                "Regression Archive",
                "Tensura-style archive setup. Left click an entry.",
                entries);
    }

    private static void addCategory(List<TensuraListMenu.Entry> entries,
                                    ServerPlayer player,
                                    String id,
                                    String label) {
        // Example: with two skills chosen and a limit of 3, the row reads "Unique Skills  2/3",
        // with two spaces before the count.
        int selected = RegressorSkill.archiveSelection(player, id).size();
        int limit = RegressorSkill.archiveSelectionLimit(id);
        entries.add(new TensuraListMenu.Entry(
                label + "  " + selected + "/" + limit,
                "Choose stored " + label.toLowerCase() + " from your worldlines.",
                "open_category|" + id
        ));
    }

    /**
     * A category without a positive limit cannot be chosen from, so the player is sent to the
     * overview instead. Otherwise the method walks the worldlines in order and adds one toggle row
     * for each stored skill in the category, prefixing skills already chosen with "Selected: ".
     */
    public static void openInitialCategory(ServerPlayer player, String category) {
        if (RegressorSkill.archiveSelectionLimit(category) <= 0) {
            openInitial(player);
            return;
        }

        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<String> chosen = RegressorSkill.archiveSelection(player, category);

        for (CompoundTag line : RegressorSkill.worldlineEntries(player)) {
            int number = line.getInt("Number");

            for (String skill : RegressorSkill.worldlineSkills(line, category)) {
                boolean selected = chosen.contains(skill);
                String name = (selected ? "Selected: " : "") + RegressorSkill.skillDisplayName(skill);

                entries.add(new TensuraListMenu.Entry(
                        name,
                        "Regression " + number + " • " + skill,
                        "toggle|" + category + "|" + skill
                ));

                // Skill rows are capped at 80. This break only leaves the skill loop, so the same
                // check is repeated below to stop the worldline loop; with the Back row the menu
                // holds at most 81 rows.
                if (entries.size() >= 80) {
                    break;
                }
            }

            if (entries.size() >= 80) {
                break;
            }
        }

        // Empty only when no worldline stores a skill of this category, including when there are
        // no worldlines at all; the placeholder leads back to the overview.
        if (entries.isEmpty()) {
            entries.add(new TensuraListMenu.Entry(
                    "No stored abilities",
                    "No worldline entries for this category yet.",
                    "open_initial"
            ));
        }

        entries.add(new TensuraListMenu.Entry(
                "Back",
                "Return to the archive overview.",
                "open_initial"
        ));

        TensuraListMenu.open(player,
                TensuraListMenu.Kind.REGRESSOR,
                "Regression Archive: " + pretty(category),
                "Click an ability to toggle it.",
                entries);
    }

    /**
     * Adds one row per recorded worldline, totalling its skills over the eight categories listed
     * inline here rather than archiveCategories, so a category missing from this list is not
     * counted. Every row leads back to the overview.
     */
    public static void openWorldlines(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();

        for (CompoundTag line : RegressorSkill.worldlineEntries(player)) {
            int total = 0;
            for (String category : List.of(
                    "resistance",
                    "intrinsic",
                    "common",
                    "extra",
                    "battlewill",
                    "magic",
                    "unique",
                    "ultimate"
            )) {
                total += RegressorSkill.worldlineSkills(line, category).size();
            }

            entries.add(new TensuraListMenu.Entry(
                    "Regression " + line.getInt("Number"),
                    total + " transferable records stored.",
                    "open_initial"
            ));
        }

        if (entries.isEmpty()) {
            entries.add(new TensuraListMenu.Entry(
                    "No completed regressions",
                    "Nothing has been archived yet.",
                    "open_initial"
            ));
        }

        entries.add(new TensuraListMenu.Entry(
                "Back",
                "Return to archive setup.",
                "open_initial"
        ));

        TensuraListMenu.open(player,
                TensuraListMenu.Kind.REGRESSOR,
                "Worldline Archive",
                "Recorded regression history.",
                entries);
    }

    /**
     * Lists the pending transmission ids in the order they are returned, each with a
     * "priority|<id>" action. Unlike the other screens, there is no Back row unless the list is
     * empty.
     */
    public static void openTransmission(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();

        for (String id : RegressorSkill.pendingTransmission(player)) {
            entries.add(new TensuraListMenu.Entry(
                    RegressorSkill.skillDisplayName(id),
                    id + " • Click to prioritize restoration.",
                    "priority|" + id
            ));
        }

        if (entries.isEmpty()) {
            entries.add(new TensuraListMenu.Entry(
                    "No pending transmissions",
                    "All archived abilities have been restored.",
                    "open_initial"
            ));
        }

        TensuraListMenu.open(player,
                TensuraListMenu.Kind.REGRESSOR,
                "Transmission Management",
                "Prioritize what returns first.",
                entries);
    }

    /**
     * Known category ids get fixed plural labels. Any other id falls back to pretty, so "soul_art"
     * becomes "Soul art".
     */
    private static String categoryLabel(String category) {
        return switch (category) {
            case "resistance" -> "Resistance Skills";
            case "intrinsic" -> "Intrinsic Skills";
            case "common" -> "Common Skills";
            case "extra" -> "Extra Skills";
            case "battlewill" -> "Battlewills";
            case "magic" -> "Magics";
            case "unique" -> "Unique Skills";
            case "ultimate" -> "Ultimate Skills";
            default -> pretty(category);
        };
    }

    /**
     * Only the first character is upper-cased. Null or blank input gives "Unknown", which also
     * keeps charAt(0) from failing on an empty string.
     */
    private static String pretty(String value) {
        if (value == null || value.isBlank()) {
            return "Unknown";
        }

        return Character.toUpperCase(value.charAt(0)) + value.substring(1).replace('_', ' ');
    }
}

/*
 * Builds the Story Archive list pages for one player and carries out the clicks made on them. open
 * splits a page string into tab, filter and category. It then fills entries from the player's
 * PlayerStoryData and the story, giant and title registries, appends one sidebar entry per tab,
 * and hands the list to TensuraListMenu under Kind.STORY. handle splits a pipe-separated action
 * and passes it to StoryManager or StoryFragmentManager. It then calls open with the action's page
 * field, so the page redraws showing the new state. The page field written into each action
 * therefore decides which view returns after a click.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.story.GiantStoryDefinition;
import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryConflictManager;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryFragmentManager;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryObjective;
import com.jz.jeremistensura.story.StoryProgress;
import com.jz.jeremistensura.story.StoryRegistry;
import com.jz.jeremistensura.story.StoryTitleDefinition;
import com.jz.jeremistensura.story.StoryTitleRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The Story Archive pages. Actions are story|verb|page[|id[|owner]]; every page carries the hidden story|open|tab entries the sidebar clicks
 * (the screen hides story|open| entries, so links inside a page use story|page|). */
public final class StoryArchiveMenus {
    private StoryArchiveMenus() {}

    /**
     * Sets the order of the sidebar entries appended to every page; "overview" has no case of its
     * own and is served by the default branch of open.
     */
    private static final List<String> TABS = List.of("overview", "historical", "legendary", "quasi_mythical", "mythical", "giant", "fragments", "titles", "conflicts");
    /**
     * Cycle order of the completion filter: each click moves one step forward and wraps from
     * "incomplete" back to "all".
     */
    private static final List<String> FILTERS = List.of("all", "completed", "incomplete");

    /** Opens a page: a tab, the subpages equipped / giant_equipped, or a grade tab followed by ;filter;category. */
    public static void open(ServerPlayer player, String page) {
        // Missing fields fall back to defaults, so "mythical" alone reads as filter "all" and
        // category "any". An unknown filter matches neither completion test and so shows every
        // story of the grade.
        String[] parts = page.split(";", -1);
        String tab = parts[0], filter = parts.length > 1 ? parts[1] : "all", category = parts.length > 2 ? parts[2] : "any";
        PlayerStoryData data = PlayerStoryData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // context defaults to the tab name. Grade tabs replace it with the full
        // tab;filter;category string so that equip clicks reopen the same filtered view, and the
        // default branch forces it to "overview".
        String context = tab, subtitle;
        switch (tab) {
            case "equipped" -> {
                subtitle = "Equipped Stories • click one to remove it";
                // Lists minor stories first, then major ones. Ids with no registry definition are
                // skipped. Each unequip action carries the page "equipped", so this list redraws
                // after a removal.
                for (ResourceLocation id : equipped(data)) StoryRegistry.get(id).ifPresent(story -> entries.add(entry(story.name(),
                        story.grade().display() + " • " + data.fragmentCount(id) + " fragment(s)", "story|unequip|equipped|" + id)));
                if (entries.isEmpty()) entries.add(entry("Nothing equipped", "Equip completed Stories from their grade pages.", "noop"));
            }
            case "historical", "legendary", "quasi_mythical", "mythical" -> {
                // The four case labels must all parse as grades; a label that StoryGrade.parse
                // rejected would throw here.
                StoryGrade grade = StoryGrade.parse(tab).orElseThrow();
                context = tab + ";" + filter + ";" + category;
                subtitle = grade.display() + " Stories • " + filter + " • " + category;
                // Example: "completed" is index 1, so the next filter is (1+1)%3 = 2,
                // "incomplete"; from "incomplete", (2+1)%3 = 0 gives "all".
                int next = (FILTERS.indexOf(filter) + 1) % FILTERS.size();
                // "any" heads the cycle, so the last category wraps to "any". An unrecognised
                // category has index -1, so its next click also lands on "any".
                List<String> categories = new ArrayList<>(List.of("any"));
                categories.addAll(StoryCategory.ids());
                entries.add(entry("Filter: " + filter, "Click to cycle completion filter.", "story|page|" + tab + ";" + FILTERS.get(next) + ";" + category));
                entries.add(entry("Category: " + category, "Click to cycle category filter.",
                        "story|page|" + tab + ";" + filter + ";" + categories.get((categories.indexOf(category) + 1) % categories.size())));
                for (StoryDefinition story : StoryRegistry.all()) {
                    boolean done = data.isCompleted(story.id()), known = done || data.isDiscovered(story.id());
                    // A story is skipped if it has the wrong grade, fails the completion filter,
                    // or lacks the chosen category. SECRET stories are also skipped unless the
                    // player knows them and secret stories are enabled in StoryConfig.
                    if (story.grade() != grade || filter.equals("completed") && !done || filter.equals("incomplete") && done
                            || !category.equals("any") && story.categories().stream().noneMatch(value -> value.id().equals(category))
                            || story.visibility() == StoryDefinition.Visibility.SECRET && (!known || !StoryConfig.secretStoriesEnabled())) continue;
                    // A HIDDEN_UNTIL_PROGRESS story that is neither completed nor discovered shows
                    // only as a non-clickable placeholder. The placeholder uses the story's hint,
                    // or a generic line when the hint is blank.
                    if (!known && story.visibility() == StoryDefinition.Visibility.HIDDEN_UNTIL_PROGRESS) {
                        entries.add(entry("??? Hidden Story", story.hint().isBlank() ? "Its identity appears after progress." : story.hint(), "noop"));
                        continue;
                    }
                    StoryProgress progress = data.progress(story);
                    boolean on = equipped(data).contains(story.id());
                    // The detail shows completion or progress, then the story's categories, an
                    // equipped marker, and the description, falling back to the hint when the
                    // description is blank.
                    String detail = (done ? "Completed" : "Progress " + progress.progress() + "/" + progress.requiredProgress())
                            + " • " + story.categories().stream().map(StoryCategory::display).collect(Collectors.joining(", "))
                            + (on ? " • equipped" : "") + " • " + (story.description().isBlank() ? story.hint() : story.description());
                    // The entry is clickable only if the story is completed or the player holds at
                    // least one of its fragments. The verb flips between equip and unequip from
                    // the current state, and the full context rides along so handle reopens this
                    // exact view.
                    String action = done || data.fragmentCount(story.id()) > 0 ? "story|" + (on ? "unequip|" : "equip|") + context + "|" + story.id() : "noop";
                    entries.add(new TensuraListMenu.Entry(story.name(), detail, action, done ? "minecraft:written_book" : "minecraft:book"));
                }
            }
            case "giant" -> {
                subtitle = "Giant Stories • awaken formed ones, equip one";
                entries.add(entry("Equipped Giant Story", "Authority and fragment feeding.", "story|page|giant_equipped"));
                for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
                    boolean awakened = data.isGiantAwakened(giant.id()), on = giant.id().equals(data.equippedGiant());
                    String cost = giant.awakeningCost().entrySet().stream().map(e -> e.getValue() + " " + e.getKey().display()).collect(Collectors.joining(", "));
                    // Three states: an awakened giant toggles equip; one that
                    // StoryManager.isAvailable accepts offers awakening at its cost; any other
                    // lists what is still missing and cannot be clicked.
                    if (awakened) entries.add(entry(giant.name() + (on ? " (equipped)" : ""), "Authority " + data.authorityGrade(giant.id()).giantDisplay()
                            + " • click to " + (on ? "remove" : "equip"), "story|" + (on ? "giant_unequip" : "giant_equip") + "|giant|" + giant.id()));
                    else if (StoryManager.isAvailable(player, data, giant)) entries.add(entry(giant.name() + " (formed)", "Click to awaken • costs " + cost, "story|awaken|giant|" + giant.id()));
                    else {
                        // The missing list holds uncompleted required stories by name, then the
                        // required category counts, then each condition.
                        List<String> needs = new ArrayList<>(giant.requiredStories().stream().filter(id -> !data.isCompleted(id)).map(StoryArchiveMenus::storyName).toList());
                        giant.requiredCategoryCounts().forEach((value, count) -> needs.add(count + " " + value.display() + " Stories"));
                        // Each condition's current value is capped at its target, so with amount
                        // 10 and a current value of 14 the line reads "10/10".
                        for (StoryObjective condition : giant.conditions()) needs.add(condition.type().replace('_', ' ') + " " + (long) Math.min(condition.amount(),
                                StoryManager.conditionValue(player, data, giant, condition)) + "/" + condition.amount());
                        entries.add(entry(giant.name(), "Forms from " + String.join(", ", needs) + " • contributors " + data.contributors(giant.id()) + "/" + giant.minimumContributors(), "noop"));
                    }
                }
                // Only when StoryEffectManager.showsGiantStoryGrade allows it, every other online
                // player with an equipped giant is listed with that giant's Authority grade.
                // Equipped ids missing from the registry are skipped.
                if (StoryEffectManager.showsGiantStoryGrade(player)) for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
                    ResourceLocation id = PlayerStoryData.get(other).equippedGiant();
                    if (other != player && id != null) GiantStoryRegistry.get(id).ifPresent(giant -> entries.add(entry(other.getGameProfile().getName() + ": " + giant.name(),
                            PlayerStoryData.get(other).authorityGrade(id).giantDisplay(), "noop")));
                }
            }
            case "giant_equipped" -> {
                ResourceLocation id = data.equippedGiant();
                // giant is null both when nothing is equipped and when the equipped id is unknown
                // to the registry. The page then holds only its subtitle and the sidebar.
                GiantStoryDefinition giant = id == null ? null : GiantStoryRegistry.get(id).orElse(null);
                subtitle = giant == null ? "No Giant Story equipped" : giant.name() + " • Authority " + data.authorityGrade(id).giantDisplay();
                if (giant != null) {
                    StoryGrade authority = data.authorityGrade(id);
                    entries.add(entry("Authority points: " + data.authorityPoints(id), "Feed " + authority.display() + " fragments of its categories to raise Authority.", "noop"));
                    for (PlayerStoryData.FragmentRecord record : data.fragmentRecords()) {
                        // A fragment can feed the giant only if its grade equals the current
                        // Authority grade and it shares at least one category with the giant. The
                        // action carries the story id and the original owner's UUID for
                        // StoryFragmentManager.feed.
                        if (record.grade() == authority && !Collections.disjoint(record.categories(), giant.categories())) entries.add(entry("Feed: " + storyName(record.story())
                                + " ×" + record.count(), "Original owner " + owner(player, record.originalOwner()), "story|feed|giant_equipped|" + record.story() + "|" + record.originalOwner()));
                    }
                }
            }
            case "fragments" -> {
                subtitle = "Story Fragments • withdraw your own as items";
                for (StoryCategory value : StoryCategory.values()) entries.add(entry(value.display() + " fragment power: " + data.categoryFragments(value), "Spent to awaken Giant Stories.", "noop"));
                for (PlayerStoryData.FragmentRecord record : data.fragmentRecords()) {
                    // Only fragments whose original owner is this player get a withdraw action;
                    // the others are shown but cannot be clicked.
                    boolean own = record.originalOwner().equals(player.getUUID());
                    entries.add(entry(storyName(record.story()) + " ×" + record.count(), record.grade().display() + " • owner " + owner(player, record.originalOwner())
                            + (own ? " • click to withdraw one" : ""), own ? "story|withdraw|fragments|" + record.story() : "noop"));
                }
            }
            case "titles" -> {
                ResourceLocation shown = data.displayedTitle();
                subtitle = "Titles • displayed: " + (shown == null ? "none" : StoryTitleRegistry.get(shown).map(StoryTitleDefinition::name).orElse("none"));
                // The empty fourth field makes handle pass a null id to StoryManager.requestTitle,
                // which is how this entry hides the title.
                entries.add(entry("Hide title", "Display no Story title.", "story|title|titles|"));
                for (ResourceLocation id : data.titles()) StoryTitleRegistry.get(id).ifPresent(title -> entries.add(entry(title.name() + (id.equals(shown) ? " (displayed)" : ""),
                        title.description(), "story|title|titles|" + id)));
            }
            case "conflicts" -> {
                subtitle = StoryConflictManager.summary(player);
                // The reversal works on a copy, so the list returned by data.conflicts() keeps its
                // order while the page shows it back to front.
                List<CompoundTag> history = new ArrayList<>(data.conflicts());
                Collections.reverse(history);
                // Each conflict tag supplies Result, the RivalPlayer UUID, the Own and Rival giant
                // ids, and OwnScore and OtherScore.
                for (CompoundTag conflict : history) entries.add(entry(conflict.getString("Result") + " against " + owner(player, conflict.getUUID("RivalPlayer")),
                        giantName(conflict.getString("Own")) + " vs " + giantName(conflict.getString("Rival")) + " • " + conflict.getInt("OwnScore") + " : " + conflict.getInt("OtherScore"), "noop"));
                if (history.isEmpty()) entries.add(entry("No Story Conflicts recorded", "Opposed equipped Giant Stories clash in combat.", "noop"));
            }
            default -> {
                // Any tab not matched above, "overview" included, ends up here.
                context = "overview";
                subtitle = "Your Stories • " + data.completedStories().size() + " completed";
                entries.add(entry("Completed Stories: " + data.completedStories().size(), "Awakened Giant Stories: " + data.awakenedGiants().size(), "noop"));
                entries.add(entry("Minor slots: " + data.equippedMinor().size() + "/" + StoryManager.minorSlots(data), "Historical, Legendary and Quasi-Mythical Stories.", "story|page|equipped"));
                entries.add(entry("Mythical slots: " + data.equippedMajor().size() + "/" + StoryManager.majorSlots(data), "Mythical Stories.", "story|page|equipped"));
                entries.add(entry("Giant Story: " + (data.equippedGiant() == null ? "none" : giantName(data.equippedGiant().toString())), "One Giant Story slot.", "story|page|giant_equipped"));
                ResourceLocation title = data.displayedTitle();
                entries.add(entry("Title: " + (title == null ? "none" : StoryTitleRegistry.get(title).map(StoryTitleDefinition::name).orElse("none")), "One displayed title.", "story|page|titles"));
            }
        }
        // Appended after the page content on every page, so the sidebar is always present whatever
        // the tab.
        for (String target : TABS) entries.add(entry(target, "", "story|open|" + target));
        TensuraListMenu.open(player, TensuraListMenu.Kind.STORY, "Story Archive", subtitle, context, entries);
    }

    /** Runs a Story Archive click, then shows the page it came from again. */
    public static boolean handle(ServerPlayer player, String action) {
        // Fields are verb at 1, page at 2, optional id at 3 and optional owner at 4. The limit -1
        // keeps a trailing empty field, as in the hide-title action.
        String[] p = action.split("\\|", -1);
        // id is null when the field is absent, empty, or rejected by ResourceLocation.tryParse.
        ResourceLocation id = p.length > 3 && !p[3].isEmpty() ? ResourceLocation.tryParse(p[3]) : null;
        // Verbs with no case, such as "page" and "open", do nothing here and only reach the open
        // call below, which is how sidebar and in-page links switch pages.
        switch (p[1]) {
            case "equip", "unequip" -> StoryManager.requestStoryEquipment(player, id, p[1].equals("equip"));
            case "giant_equip", "giant_unequip" -> StoryManager.requestGiantEquipment(player, id, p[1].equals("giant_equip"));
            case "awaken" -> StoryManager.requestAwakening(player, id);
            case "title" -> StoryManager.requestTitle(player, id);
            case "withdraw" -> { if (!StoryFragmentManager.withdraw(player, id)) StoryManager.fail(player, "No fragment of that Story could be withdrawn."); }
            // The owner field must be a UUID string; feed actions built on the giant_equipped page
            // always include it.
            case "feed" -> { if (!StoryFragmentManager.feed(player, id, UUID.fromString(p[4]))) StoryManager.fail(player, "That fragment cannot feed your Giant Story."); }
        }
        // Redraws the page named in the action even when the request fails, so the player sees the
        // unchanged state next to the failure message.
        open(player, p[2]);
        return true;
    }

    /**
     * Minor slots come first, then major, matching the order of the equipped page.
     */
    private static List<ResourceLocation> equipped(PlayerStoryData data) {
        List<ResourceLocation> out = new ArrayList<>(data.equippedMinor());
        out.addAll(data.equippedMajor());
        return out;
    }
    /**
     * Falls back to the raw id text when the registry has no such story.
     */
    private static String storyName(ResourceLocation id) { return StoryRegistry.get(id).map(StoryDefinition::name).orElse(id.toString()); }
    private static String giantName(String raw) {
        ResourceLocation id = ResourceLocation.tryParse(raw);
        // Text that does not parse as a ResourceLocation, or names an unknown giant, is returned
        // unchanged.
        return id == null ? raw : GiantStoryRegistry.get(id).map(GiantStoryDefinition::name).orElse(raw);
    }
    private static String owner(ServerPlayer viewer, UUID owner) {
        if (owner.equals(viewer.getUUID())) return "you";
        ServerPlayer online = viewer.server.getPlayerList().getPlayer(owner);
        // Shows "you" for the viewer, an online player's name, and otherwise the first 8
        // characters of the UUID string.
        return online == null ? owner.toString().substring(0, 8) : online.getGameProfile().getName();
    }
    private static TensuraListMenu.Entry entry(String label, String detail, String action) {
        return new TensuraListMenu.Entry(label, detail, action, "");
    }
}

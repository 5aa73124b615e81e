/*
 * Stores up to 24 named scenario drafts per player as a list of compound tags in the player's
 * persistent data. Every operation reads the whole list through all and edits it in memory.
 * Operations that change it write the whole list back through save. Entries stay in insertion
 * order, oldest first, and are addressed by UUID or by a case-insensitive prefix that matches only
 * one id.
 */
package com.jz.jeremistensura.scenario;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Player-owned reusable scenario draft templates. */
public final class ScenarioTemplateManager {
    /**
     * Key of the list in the player's persistent data; changing it would hide every existing
     * template.
     */
    private static final String TAG = "JeremisScenarioTemplates";
    private static final int MAX_TEMPLATES = 24;
    private ScenarioTemplateManager() { }
    /**
     * draft holds the NBT produced by the draft's saveTemplate, and savedAt is wall-clock time in
     * milliseconds.
     */
    public record Template(UUID id, String name, long savedAt, CompoundTag draft) { }

    public static List<Template> all(ServerPlayer owner) {
        List<Template> result = new ArrayList<>();
        ListTag list = owner.getPersistentData().getList(TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            // Entries missing an Id or a compound Draft are skipped. Because remember and delete
            // save only what this returns, such entries are dropped on the next write.
            if (!tag.hasUUID("Id") || !tag.contains("Draft", Tag.TAG_COMPOUND)) continue;
            // The draft is copied, so changes made by callers cannot reach the tag stored on the
            // player.
            result.add(new Template(tag.getUUID("Id"), tag.getString("Name"), tag.getLong("SavedAt"), tag.getCompound("Draft").copy()));
        }
        return result;
    }

    public static UUID remember(ServerPlayer owner, ScenarioDrafts.Draft draft) {
        List<Template> values = all(owner);
        UUID id = UUID.randomUUID();
        // Both parts go through pretty, so an objective of "kill_boss" appears as "Kill Boss"
        // after the dash.
        String name = pretty(draft.type.name()) + " — " + pretty(draft.objective().replace('_',' '));
        values.add(new Template(id, name, System.currentTimeMillis(), draft.saveTemplate()));
        while (values.size() > MAX_TEMPLATES) values.removeFirst();
        save(owner, values);
        return id;
    }

    /** Finds the single template whose id starts with the given prefix; ambiguous prefixes match nothing. */
    public static Template find(ServerPlayer owner, String rawId) {
        // Null or blank input matches nothing, because an empty prefix would otherwise match every
        // template.
        if (rawId == null || rawId.isBlank()) return null;
        Template match = null;
        for (Template t : all(owner)) {
            if (t.id().toString().toLowerCase(Locale.ROOT).startsWith(rawId.toLowerCase(Locale.ROOT))) {
                // A second match ends the search with null, so a prefix such as "3f" shared by two
                // ids selects neither.
                if (match != null) return null;
                match = t;
            }
        }
        return match;
    }

    public static boolean delete(ServerPlayer owner, String rawId) {
        Template t = find(owner, rawId); if (t == null) return false;
        // Removes by full id from a fresh read rather than by record identity, then rewrites the
        // list.
        List<Template> values = all(owner); values.removeIf(value -> value.id().equals(t.id()));
        save(owner, values); return true;
    }

    private static void save(ServerPlayer owner, List<Template> values) {
        ListTag list = new ListTag();
        // Rewrites the whole list each time and copies each draft, so stored tags are not shared
        // with in-memory records.
        for (Template t : values) { CompoundTag out = new CompoundTag(); out.putUUID("Id", t.id()); out.putString("Name", t.name()); out.putLong("SavedAt", t.savedAt()); out.put("Draft", t.draft().copy()); list.add(out); }
        owner.getPersistentData().put(TAG, list);
    }

    private static String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        // Splits on runs of spaces or underscores and capitalises each word: "MAIN_quest " becomes
        // "Main Quest".
        for (String part : raw.toLowerCase(Locale.ROOT).split("[ _]+")) { if (part.isBlank()) continue; if (!out.isEmpty()) out.append(' '); out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)); }
        return out.toString();
    }
}

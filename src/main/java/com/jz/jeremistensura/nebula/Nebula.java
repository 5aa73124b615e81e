/*
 * Holds one player organization's whole state in package-visible mutable fields and converts it to
 * and from NBT. The nested enums parse loose text through normalize and fall back to a default, or
 * to null for permissions, so unknown text does not throw. Roles are keyed by id and ranked by an
 * integer. A member's rank and permissions come from looking up its role string, and the leader
 * and founder pass every permission check. create builds a new instance with default roles and the
 * founder as first member; save writes every field, and load reads them back with clamps and
 * skips, then reinstalls any missing default role.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.skill.DivineBlessingSkill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** A player organization: identity, members and roles, bases, treasury, diplomacy and collective progress. */
public final class Nebula {
    /**
     * Each constant maps to a level key in the jeremis_tensura namespace whose path is nebula_
     * plus the lower-case name, so NETHER resolves to jeremis_tensura:nebula_nether.
     */
    public enum Dimension {
        EARTH("Nebula-Earth"), NETHER("Nebula-Nether"), END("Nebula-End");
        private final String display;
        private final ResourceKey<Level> key;
        Dimension(String display) {
            this.display = display;
            // Calling id() inside the constructor works because the enum name is already set when
            // the constant's constructor body runs.
            this.key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "nebula_" + id()));
        }
        public String display() { return display; }
        public String id() { return name().toLowerCase(Locale.ROOT); }
        public ResourceKey<Level> key() { return key; }
        // Accepts earth|nether|end in any case; EARTH otherwise.
        public static Dimension parse(String raw) {
            // Normalizing first means input such as " End " or "END" matches the id "end".
            String value = normalize(raw);
            for (Dimension dimension : values()) if (dimension.id().equals(value)) return dimension;
            return EARTH;
        }
    }

    /**
     * A Nebula that has no entry for another Nebula reads as NEUTRAL through diplomacy(UUID), so
     * this map only stores relations that differ from the default.
     */
    public enum DiplomacyState { NEUTRAL, ALLIANCE_PENDING, ALLIED, RIVAL, WAR_PREPARING, AT_WAR, RECOVERY }

    public enum Permission {
        INVITE, MANAGE_MEMBERS, MANAGE_ROLES, WITHDRAW, SETTINGS, BUILD, HEADQUARTERS, SCENARIOS, AUTHORITIES,
        STORIES, MODERATE_CHAT, ANNOUNCE, OFFICER_CHAT, MANAGE_DIPLOMACY, DECLARE_WAR, APPROVE_WAR;
        /**
         * Unknown names return null rather than throwing, so callers must filter. "manage members"
         * normalizes to "manage_members" and upper-cases to MANAGE_MEMBERS.
         */
        public static Permission parse(String raw) {
            try { return valueOf(normalize(raw).toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return null; }
        }
    }

    public enum RecruitmentMode {
        CLOSED, APPLICATION, OPEN, HIDDEN;
        public static RecruitmentMode parse(String raw) {
            // Any unreadable value, including an empty string, becomes CLOSED, the most
            // restrictive mode.
            try { return valueOf(normalize(raw).toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return CLOSED; }
        }
    }

    public enum Alignment {
        CONSTELLATIONS, DEMON_LORDS;
        public static Alignment parse(String raw) {
            // Only a "demon" prefix selects DEMON_LORDS, so "demon_lords" and "Demon Lords" both
            // match; all other text becomes CONSTELLATIONS.
            return normalize(raw).startsWith("demon") ? DEMON_LORDS : CONSTELLATIONS;
        }
    }

    /**
     * The manager compares rank values to decide who may kick, mute or assign roles; a higher
     * number outranks a lower one. The permission set is owned by the role and is changed in place
     * when permissions are granted or revoked.
     */
    public static final class Role {
        final String id;
        int rank;
        final EnumSet<Permission> permissions;
        Role(String id, int rank, Collection<Permission> permissions) {
            // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so the
            // empty case builds an empty set directly.
            this.id = id; this.rank = rank; this.permissions = permissions.isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(permissions);
        }
    }

    /**
     * The role field holds a role id that is looked up in the Nebula's role map, so a member whose
     * role id is missing from that map has rank -1 and no role permissions.
     */
    public static final class Member {
        final UUID playerId;
        String name;
        String role;
        final long joinedMillis;
        boolean carryingObjective;
        boolean muted;
        boolean tagHidden;
        /**
         * Coins earned while offline are queued here and paid out by the manager on the next
         * login.
         */
        long pendingCoinRewards;
        long contribution;
        int warVictories;
        Member(UUID playerId, String name, String role, long joinedMillis) {
            this.playerId = playerId; this.name = name; this.role = role; this.joinedMillis = joinedMillis;
        }
        public UUID playerId() { return playerId; }
        public String name() { return name; }
        public String role() { return role; }
    }

    /**
     * Block coordinates of a base; plot is the slot index within its dimension, which the manager
     * uses to derive x and z.
     */
    public static final class Headquarters {
        int plot, x, y, z;
        Headquarters(int plot, int x, int y, int z) { this.plot = plot; this.x = x; this.y = y; this.z = z; }
        public int plot() { return plot; }
        public int x() { return x; }
        public int y() { return y; }
        public int z() { return z; }
    }

    /**
     * The id is random at creation and never changes; other Nebulas refer to this one by it in
     * diplomacy and alliance maps.
     */
    final UUID id;
    String name, shortTag, description, emblem;
    int primaryColor, secondaryColor;
    RecruitmentMode recruitment;
    Alignment alignment;
    UUID founder, leader;
    final long creationDate;
    /**
     * Level starts at 1; load clamps the stored value into 1..5.
     */
    int level = 1;
    /**
     * recoveryUntilMillis and authorityCooldownUntil hold epoch milliseconds; coinReserve is the
     * treasury amount that non-founders may not withdraw below.
     */
    long prestige, coins, storyAuthority, recoveryUntilMillis, coinReserve, authorityCooldownUntil;
    double treasuryEp, treasuryMp;
    int treasuryProbability, headquartersUpgrades, warVictories, warDefeats;
    /**
     * An empty string means no shared Extra Skill has been chosen yet.
     */
    String sharedSkill = "";
    /**
     * day and week store period indices so prestigeToday, prestigeThisWeek and the daily
     * withdrawals can be reset when the period changes.
     */
    long day, week, prestigeToday, prestigeThisWeek;
    /**
     * Linked maps and sets keep insertion order, so the save output, member listings and name
     * lookups follow join order.
     */
    final Map<UUID, Member> members = new LinkedHashMap<>();
    final Map<String, Role> roles = new LinkedHashMap<>();
    final Map<Dimension, Headquarters> headquarters = new EnumMap<>(Dimension.class);
    final Map<UUID, DiplomacyState> diplomacy = new LinkedHashMap<>();
    final Set<UUID> incomingAllianceRequests = new LinkedHashSet<>();
    final Map<UUID, Long> allianceSince = new LinkedHashMap<>();
    final Set<UUID> headquartersGuests = new LinkedHashSet<>();
    final Set<UUID> invitations = new LinkedHashSet<>();
    final Map<UUID, String> applications = new LinkedHashMap<>();
    final Set<String> lockedCategories = new LinkedHashSet<>();
    /**
     * Each entry is a saved item-stack compound, and withdrawal addresses stacks by their
     * one-based position in this list.
     */
    final ListTag items = new ListTag();
    /**
     * Keys combine a Story id and the fragments' original owner as "story|owner", so fragments of
     * one Story from different owners are counted separately.
     */
    final Map<String, Integer> fragments = new LinkedHashMap<>();
    /**
     * Per-player coins withdrawn in the current day; it is cleared when the day index changes.
     */
    final Map<UUID, Long> withdrawnToday = new LinkedHashMap<>();
    final Map<String, Double> taskProgress = new LinkedHashMap<>();
    final Set<String> completedTasks = new LinkedHashSet<>();
    final Map<NebulaStories.Trigger, Long> storyProgress = new EnumMap<>(NebulaStories.Trigger.class);
    final Set<String> unlockedStories = new LinkedHashSet<>();
    /**
     * A list rather than a set because order is shown to players; the manager allows at most three
     * entries.
     */
    final List<String> equippedStories = new ArrayList<>();
    /**
     * Entries have the form millis|actor|action|detail and are capped at 200 by log().
     */
    final List<String> log = new ArrayList<>();

    /**
     * Only create and load construct instances, so every Nebula either has a founder member or
     * came from stored data.
     */
    private Nebula(UUID id, long creationDate) { this.id = id; this.creationDate = creationDate; }

    static Nebula create(String name, String tag, String description, String emblem, int primaryRgb, int secondaryRgb,
                         RecruitmentMode mode, Alignment alignment, UUID founder, String founderName, long createdMillis) {
        // The id is random, so two Nebulas with the same name still differ by id; name uniqueness
        // is checked by the manager before this is called.
        Nebula nebula = new Nebula(UUID.randomUUID(), createdMillis);
        nebula.name = name; nebula.shortTag = tag; nebula.description = description;
        // A blank emblem falls back to the beacon item id; other values are only trimmed.
        nebula.emblem = emblem.isBlank() ? "minecraft:beacon" : emblem.trim();
        nebula.primaryColor = primaryRgb; nebula.secondaryColor = secondaryRgb; nebula.recruitment = mode; nebula.alignment = alignment;
        nebula.founder = founder; nebula.leader = founder;
        nebula.installDefaultRoles();
        // The founder starts with the founder role and is also the leader, so both permission
        // bypasses apply to the same player until leadership moves.
        nebula.members.put(founder, new Member(founder, founderName, "founder", createdMillis));
        nebula.log(createdMillis, founder, "created", name + " [" + tag + "]");
        return nebula;
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public String shortTag() { return shortTag; }
    public String description() { return description; }
    public UUID founder() { return founder; }
    public UUID leader() { return leader; }
    public int level() { return level; }
    public long prestige() { return prestige; }
    public long coins() { return coins; }
    public long creationDate() { return creationDate; }
    public RecruitmentMode recruitment() { return recruitment; }
    /**
     * Returns a copy, so callers can iterate while members are added or removed.
     */
    public Collection<Member> members() { return List.copyOf(members.values()); }
    public Member member(UUID playerId) { return playerId == null ? null : members.get(playerId); }
    /**
     * The requested id is normalized before lookup, so "Executive" finds the "executive" role.
     */
    public Role role(String roleId) { return roleId == null ? null : roles.get(normalize(roleId)); }
    public Set<String> roleIds() { return Set.copyOf(roles.keySet()); }
    public Collection<String> applicantNames() { return List.copyOf(applications.values()); }
    public boolean invited(UUID playerId) { return invitations.contains(playerId); }
    public Headquarters headquarters(Dimension dimension) { return headquarters.get(dimension); }
    /**
     * Absent relations read as NEUTRAL.
     */
    public DiplomacyState diplomacy(UUID other) { return diplomacy.getOrDefault(other, DiplomacyState.NEUTRAL); }

    public int memberLimit() { return NebulaConfig.memberLimit(level); }
    /**
     * Full when the member count reaches the configured limit for the current level; a count above
     * the limit after a level drop also counts as full.
     */
    public boolean isFull() { return members.size() >= memberLimit(); }

    public boolean hasActiveWarState() {
        // Either the preparing or the fighting state toward any other Nebula counts as active.
        return diplomacy.containsValue(DiplomacyState.WAR_PREPARING) || diplomacy.containsValue(DiplomacyState.AT_WAR);
    }

    /**
     * Returns -1 for a non-member or for a member whose role id is not in the role map, so such a
     * player ranks below every real role.
     */
    public int rank(UUID playerId) {
        Member member = member(playerId);
        Role role = member == null ? null : role(member.role);
        return role == null ? -1 : role.rank;
    }

    /**
     * A member passes when they are the leader, the founder or hold the permission through their
     * role; a non-member always fails, even if their id equals the stored leader or founder.
     */
    public boolean hasPermission(UUID playerId, Permission permission) {
        Member member = member(playerId);
        Role role = member == null ? null : role(member.role);
        return member != null && (playerId.equals(leader) || playerId.equals(founder) || role != null && role.permissions.contains(permission));
    }

    // Founder, Leader, Executive, Member and Recruit; missing ones come back on every load.
    void installDefaultRoles() {
        // putIfAbsent keeps any stored or edited version of a default role and only restores ones
        // that are missing. Ranks are founder 100, leader 90, executive 70, member 30, recruit 10,
        // and executives get every permission except MANAGE_ROLES, SETTINGS and DECLARE_WAR.
        Set<Permission> all = EnumSet.allOf(Permission.class);
        Set<Permission> executive = EnumSet.complementOf(EnumSet.of(Permission.MANAGE_ROLES, Permission.SETTINGS, Permission.DECLARE_WAR));
        roles.putIfAbsent("founder", new Role("founder", 100, all));
        roles.putIfAbsent("leader", new Role("leader", 90, all));
        roles.putIfAbsent("executive", new Role("executive", 70, executive));
        roles.putIfAbsent("member", new Role("member", 30, EnumSet.of(Permission.INVITE, Permission.BUILD, Permission.SCENARIOS)));
        roles.putIfAbsent("recruit", new Role("recruit", 10, EnumSet.noneOf(Permission.class)));
    }

    public void log(long millis, UUID actorOrNull, String action, String detail) {
        // A null actor is recorded as "system". After each append the oldest entries are dropped
        // until 200 remain.
        log.add(millis + "|" + (actorOrNull == null ? "system" : actorOrNull) + "|" + action + "|" + detail);
        while (log.size() > 200) log.removeFirst();
    }

    /**
     * Null becomes the empty string. Otherwise the text is trimmed, lower-cased in the root
     * locale, and spaces and hyphens become underscores, so " Manage-Members " gives
     * "manage_members".
     */
    public static String normalize(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Enums are stored by name, and UUID map keys as their string form. The item list is copied so
     * that later changes to the live list do not alter the returned tag.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id); tag.putString("Name", name); tag.putString("Tag", shortTag); tag.putString("Description", description);
        tag.putString("Emblem", emblem); tag.putInt("Primary", primaryColor); tag.putInt("Secondary", secondaryColor);
        tag.putString("Recruitment", recruitment.name()); tag.putString("Alignment", alignment.name());
        tag.putUUID("Founder", founder); tag.putUUID("Leader", leader); tag.putLong("Created", creationDate); tag.putInt("Level", level);
        tag.putLong("Prestige", prestige); tag.putLong("Coins", coins); tag.putLong("StoryAuthority", storyAuthority);
        tag.putLong("RecoveryUntil", recoveryUntilMillis); tag.putLong("CoinReserve", coinReserve); tag.putLong("AuthorityCooldownUntil", authorityCooldownUntil);
        tag.putDouble("TreasuryEp", treasuryEp); tag.putDouble("TreasuryMp", treasuryMp); tag.putInt("TreasuryProbability", treasuryProbability);
        tag.putInt("HeadquartersUpgrades", headquartersUpgrades); tag.putInt("WarVictories", warVictories); tag.putInt("WarDefeats", warDefeats);
        tag.putString("SharedSkill", sharedSkill); tag.putLong("Day", day); tag.putLong("Week", week);
        tag.putLong("PrestigeToday", prestigeToday); tag.putLong("PrestigeThisWeek", prestigeThisWeek);
        // Members are written in map order, so join order survives a save and load.
        ListTag memberList = new ListTag();
        for (Member member : members.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", member.playerId); entry.putString("Name", member.name); entry.putString("Role", member.role);
            entry.putLong("Joined", member.joinedMillis); entry.putBoolean("Carrying", member.carryingObjective); entry.putBoolean("Muted", member.muted);
            entry.putBoolean("TagHidden", member.tagHidden); entry.putLong("PendingCoins", member.pendingCoinRewards);
            entry.putLong("Contribution", member.contribution); entry.putInt("WarVictories", member.warVictories);
            memberList.add(entry);
        }
        tag.put("Members", memberList);
        ListTag roleList = new ListTag();
        for (Role role : roles.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", role.id); entry.putInt("Rank", role.rank); entry.put("Permissions", strings(role.permissions));
            roleList.add(entry);
        }
        tag.put("Roles", roleList);
        CompoundTag bases = new CompoundTag();
        // Base keys are the enum names, such as EARTH, which load turns back into constants
        // through Dimension.parse.
        headquarters.forEach((dimension, hq) -> {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Plot", hq.plot); entry.putInt("X", hq.x); entry.putInt("Y", hq.y); entry.putInt("Z", hq.z);
            bases.put(dimension.name(), entry);
        });
        tag.put("Headquarters", bases);
        CompoundTag relations = new CompoundTag();
        diplomacy.forEach((other, state) -> relations.putString(other.toString(), state.name()));
        tag.put("Diplomacy", relations);
        CompoundTag since = new CompoundTag();
        allianceSince.forEach((other, millis) -> since.putLong(other.toString(), millis));
        tag.put("AllianceSince", since);
        tag.put("AllianceRequests", strings(incomingAllianceRequests)); tag.put("Guests", strings(headquartersGuests));
        tag.put("Invitations", strings(invitations));
        CompoundTag applicants = new CompoundTag();
        applications.forEach((player, playerName) -> applicants.putString(player.toString(), playerName));
        tag.put("Applications", applicants);
        tag.put("LockedCategories", strings(lockedCategories)); tag.put("Items", items.copy());
        CompoundTag fragmentTag = new CompoundTag();
        fragments.forEach(fragmentTag::putInt);
        tag.put("Fragments", fragmentTag);
        CompoundTag withdrawn = new CompoundTag();
        withdrawnToday.forEach((player, amount) -> withdrawn.putLong(player.toString(), amount));
        tag.put("WithdrawnToday", withdrawn);
        CompoundTag tasks = new CompoundTag();
        taskProgress.forEach(tasks::putDouble);
        tag.put("TaskProgress", tasks); tag.put("CompletedTasks", strings(completedTasks));
        CompoundTag stories = new CompoundTag();
        storyProgress.forEach((trigger, value) -> stories.putLong(trigger.name(), value));
        tag.put("StoryProgress", stories); tag.put("UnlockedStories", strings(unlockedStories));
        tag.put("EquippedStories", strings(equippedStories)); tag.put("Log", strings(log));
        return tag;
    }

    /**
     * Returns null when the id, the founder or a non-blank name is missing, so a damaged entry is
     * skipped rather than loaded half-filled. Missing numeric keys read as zero, and the clamps
     * below keep levels, currencies and treasury amounts in range.
     */
    static Nebula load(CompoundTag tag) {
        if (!tag.hasUUID("Id") || !tag.hasUUID("Founder") || tag.getString("Name").isBlank()) return null;
        Nebula nebula = new Nebula(tag.getUUID("Id"), tag.getLong("Created"));
        nebula.name = tag.getString("Name"); nebula.shortTag = tag.getString("Tag"); nebula.description = tag.getString("Description");
        nebula.emblem = tag.getString("Emblem"); nebula.primaryColor = tag.getInt("Primary"); nebula.secondaryColor = tag.getInt("Secondary");
        nebula.recruitment = RecruitmentMode.parse(tag.getString("Recruitment")); nebula.alignment = Alignment.parse(tag.getString("Alignment"));
        // Data with no Leader entry falls back to the founder as leader.
        nebula.founder = tag.getUUID("Founder"); nebula.leader = tag.hasUUID("Leader") ? tag.getUUID("Leader") : nebula.founder;
        // A missing level reads as 0 and is raised to 1; values above 5 are lowered to 5.
        nebula.level = Math.max(1, Math.min(5, tag.getInt("Level")));
        nebula.prestige = Math.max(0L, tag.getLong("Prestige")); nebula.coins = Math.max(0L, tag.getLong("Coins"));
        nebula.storyAuthority = Math.max(0L, tag.getLong("StoryAuthority")); nebula.recoveryUntilMillis = tag.getLong("RecoveryUntil");
        nebula.coinReserve = Math.max(0L, tag.getLong("CoinReserve")); nebula.authorityCooldownUntil = tag.getLong("AuthorityCooldownUntil");
        nebula.treasuryEp = Math.max(0D, tag.getDouble("TreasuryEp")); nebula.treasuryMp = Math.max(0D, tag.getDouble("TreasuryMp"));
        nebula.treasuryProbability = Math.max(0, tag.getInt("TreasuryProbability")); nebula.headquartersUpgrades = tag.getInt("HeadquartersUpgrades");
        nebula.warVictories = tag.getInt("WarVictories"); nebula.warDefeats = tag.getInt("WarDefeats");
        nebula.sharedSkill = tag.getString("SharedSkill"); nebula.day = tag.getLong("Day"); nebula.week = tag.getLong("Week");
        nebula.prestigeToday = tag.getLong("PrestigeToday"); nebula.prestigeThisWeek = tag.getLong("PrestigeThisWeek");
        ListTag memberList = tag.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < memberList.size(); i++) {
            CompoundTag entry = memberList.getCompound(i);
            // Entries without a player id cannot be keyed and are dropped.
            if (!entry.hasUUID("Id")) continue;
            // The stored role is normalized so it matches role lookups, which also normalize.
            Member member = new Member(entry.getUUID("Id"), entry.getString("Name"), normalize(entry.getString("Role")), entry.getLong("Joined"));
            member.carryingObjective = entry.getBoolean("Carrying"); member.muted = entry.getBoolean("Muted"); member.tagHidden = entry.getBoolean("TagHidden");
            member.pendingCoinRewards = Math.max(0L, entry.getLong("PendingCoins")); member.contribution = entry.getLong("Contribution");
            member.warVictories = entry.getInt("WarVictories");
            nebula.members.put(member.playerId, member);
        }
        ListTag roleList = tag.getList("Roles", Tag.TAG_COMPOUND);
        for (int i = 0; i < roleList.size(); i++) {
            CompoundTag entry = roleList.getCompound(i);
            // Permission names that no longer parse are dropped instead of failing the whole role.
            List<Permission> permissions = DivineBlessingSkill.readStringList(entry, "Permissions").stream().map(Permission::parse).filter(p -> p != null).toList();
            if (!entry.getString("Id").isBlank()) nebula.roles.put(entry.getString("Id"), new Role(entry.getString("Id"), entry.getInt("Rank"), permissions));
        }
        // Runs after the stored roles are read so that saved edits win and only deleted defaults
        // come back.
        nebula.installDefaultRoles();
        CompoundTag bases = tag.getCompound("Headquarters");
        for (String key : bases.getAllKeys()) {
            CompoundTag entry = bases.getCompound(key);
            // Dimension.parse lower-cases the stored name, so "NETHER" maps to NETHER; an
            // unrecognized key would map to EARTH.
            nebula.headquarters.put(Dimension.parse(key), new Headquarters(entry.getInt("Plot"), entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z")));
        }
        CompoundTag relations = tag.getCompound("Diplomacy");
        for (String key : relations.getAllKeys()) {
            UUID other = uuid(key);
            // Keys that are not UUIDs and states that are not enum names are skipped individually.
            try { if (other != null) nebula.diplomacy.put(other, DiplomacyState.valueOf(relations.getString(key))); } catch (IllegalArgumentException ignored) {}
        }
        CompoundTag since = tag.getCompound("AllianceSince");
        for (String key : since.getAllKeys()) if (uuid(key) != null) nebula.allianceSince.put(uuid(key), since.getLong(key));
        uuids(tag, "AllianceRequests", nebula.incomingAllianceRequests); uuids(tag, "Guests", nebula.headquartersGuests);
        uuids(tag, "Invitations", nebula.invitations);
        CompoundTag applicants = tag.getCompound("Applications");
        for (String key : applicants.getAllKeys()) if (uuid(key) != null) nebula.applications.put(uuid(key), applicants.getString(key));
        nebula.lockedCategories.addAll(DivineBlessingSkill.readStringList(tag, "LockedCategories"));
        nebula.items.addAll(tag.getList("Items", Tag.TAG_COMPOUND));
        CompoundTag fragmentTag = tag.getCompound("Fragments");
        // Non-positive counts are dropped, so an exhausted fragment entry does not come back as a
        // zero entry.
        for (String key : fragmentTag.getAllKeys()) if (fragmentTag.getInt(key) > 0) nebula.fragments.put(key, fragmentTag.getInt(key));
        CompoundTag withdrawn = tag.getCompound("WithdrawnToday");
        for (String key : withdrawn.getAllKeys()) if (uuid(key) != null) nebula.withdrawnToday.put(uuid(key), withdrawn.getLong(key));
        CompoundTag tasks = tag.getCompound("TaskProgress");
        for (String key : tasks.getAllKeys()) nebula.taskProgress.put(key, tasks.getDouble(key));
        nebula.completedTasks.addAll(DivineBlessingSkill.readStringList(tag, "CompletedTasks"));
        CompoundTag stories = tag.getCompound("StoryProgress");
        // Only keys that match a current trigger are read, so stored counters for unknown triggers
        // are ignored.
        for (NebulaStories.Trigger trigger : NebulaStories.Trigger.values())
            if (stories.contains(trigger.name())) nebula.storyProgress.put(trigger, stories.getLong(trigger.name()));
        nebula.unlockedStories.addAll(DivineBlessingSkill.readStringList(tag, "UnlockedStories"));
        nebula.equippedStories.addAll(DivineBlessingSkill.readStringList(tag, "EquippedStories"));
        // Stored log lines are appended as they are; the 200-entry cap is only applied when log()
        // adds a new line.
        nebula.log.addAll(DivineBlessingSkill.readStringList(tag, "Log"));
        return nebula;
    }

    /**
     * Writes each value's string form, which is how UUIDs, enums and plain strings share one list
     * format.
     */
    private static ListTag strings(Collection<?> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.valueOf(value.toString())));
        return list;
    }

    private static void uuids(CompoundTag tag, String key, Set<UUID> into) {
        // Strings that do not parse as UUIDs are skipped.
        for (String value : DivineBlessingSkill.readStringList(tag, key)) if (uuid(value) != null) into.add(uuid(value));
    }

    static UUID uuid(String raw) {
        // Returns null for null or malformed input instead of throwing, so callers can test the
        // result.
        try { return UUID.fromString(raw); } catch (IllegalArgumentException | NullPointerException ignored) { return null; }
    }
}

/*
 * Holds one group scenario's settings, timing, progress, participant roster, team assignments and
 * per-player contribution tallies, and writes all of it to and reads it from NBT compound tags.
 * The constructor derives the start and end times and the progress target from the type and
 * difficulty. load rebuilds through that constructor and then overwrites the runtime fields with
 * their saved values. Team numbers are handed out lazily by team() through nextTeam, which reads
 * the assignments made so far, so the order of calls shapes the result. The enum parse methods map
 * unrecognised text to a fixed default.
 */
package com.jz.jeremistensura.nebula;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class NebulaScenario {
    public enum Type { DEFENSE("Defense"), CONQUEST("Conquest"), ESCORT("Escort"), SURVIVAL("Survival"),
        HUNT("Hunt"), STORY("Story"), RIVALRY("Rivalry"), INTERNAL_TRIAL("Internal Trial");
        private final String display;
        Type(String display) { this.display = display; }
        public String display() { return display; }
        public static Type parse(String raw) {
            // Any text that does not match a constant name after normalizing and upper-casing
            // falls back to DEFENSE.
            String value = Nebula.normalize(raw).toUpperCase(Locale.ROOT);
            try { return Type.valueOf(value); } catch (IllegalArgumentException ignored) { return DEFENSE; }
        }
    }

    /**
     * Each constant carries a power multiplier used for targets, a duration in game ticks and a
     * coin pool; for example, 6,000 ticks is five minutes at 20 ticks per second.
     */
    public enum Difficulty { HISTORICAL(1, 6_000L, 10_000), LEGENDARY(2, 9_600L, 25_000),
        QUASI_MYTHICAL(3, 14_400L, 50_000), MYTHICAL(4, 18_000L, 100_000);
        final int power;
        final long durationTicks;
        final int coinPool;
        Difficulty(int power, long durationTicks, int coinPool) { this.power = power; this.durationTicks = durationTicks; this.coinPool = coinPool; }
        public String display() { return switch (this) { case HISTORICAL -> "Historical"; case LEGENDARY -> "Legendary"; case QUASI_MYTHICAL -> "Quasi-Mythical"; case MYTHICAL -> "Mythical"; }; }
        public static Difficulty parse(String raw) {
            String value = Nebula.normalize(raw);
            // Aliases are rewritten to real constant names before lookup: "narrative" becomes
            // legendary, and two other spellings become quasi_mythical. Anything still unmatched
            // falls back to HISTORICAL.
            if (value.equals("narrative")) value = "legendary";
            if (value.equals("quasi_myth") || value.equals("quasy_mythical")) value = "quasi_mythical";
            try { return Difficulty.valueOf(value.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return HISTORICAL; }
        }
    }

    public enum RewardMode { EQUAL, CONTRIBUTION, LEADER_SELECTED, TREASURY_FIRST, PERSONAL_PLUS_NEBULA;
        public static RewardMode parse(String raw) {
            // Unmatched text falls back to CONTRIBUTION.
            try { return RewardMode.valueOf(Nebula.normalize(raw).toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { return CONTRIBUTION; }
        }
    }

    public enum TeamStructure {
        COOPERATIVE, BALANCED_SQUADS, FREE_FOR_ALL;

        public static TeamStructure parse(String raw) {
            String value = Nebula.normalize(raw);
            // Short aliases are rewritten to full constant names before the valueOf lookup.
            if (value.equals("squads") || value.equals("teams") || value.equals("balanced")) {
                value = "balanced_squads";
            }
            if (value.equals("ffa") || value.equals("freeforall")) {
                value = "free_for_all";
            }
            try {
                return TeamStructure.valueOf(value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Unmatched text means everyone shares one team.
                return COOPERATIVE;
            }
        }
    }

    public enum State { RECRUITING, ACTIVE, COMPLETED, FAILED, CANCELLED }

    /**
     * Per-player tallies. The fields are package-private and are reached through
     * contribution(UUID), which creates an entry on first use.
     */
    public static final class Contribution {
        double damage;
        double healing;
        double prevented;
        int objectives;
        int revives;
        long buffTicks;
        int control;
        long structureDefenseTicks;
        long survivalTicks;
        int kills;

        /**
         * Non-damage work forms the support sum, and damage is capped relative to it. For example,
         * healing 1,000 and 2 kills give support 1,150 + 500 = 1,650, so the cap is max(1,000,
         * 2,475) = 2,475. Damage of 5,000 therefore counts as 2,475, for a score of 4,125.
         */
        public double score() {
            double support = healing * 1.15
                + prevented
                + objectives * 1_500.0
                + revives * 2_000.0
                + buffTicks * 0.1
                + control * 500.0
                + structureDefenseTicks * 0.1
                + survivalTicks * 0.05
                + kills * 250.0;
            // Damage only counts up to 1.5x the support score (at least 1000)
            double damageShare = Math.min(damage, Math.max(1_000.0, support * 1.5));
            // The 1.0 floor gives even an all-zero tally a positive score.
            return Math.max(1.0, damageShare + support);
        }

        /**
         * The player UUID goes into the same tag, so the loader can key the map by it.
         */
        CompoundTag save(UUID player) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", player);
            tag.putDouble("Damage", this.damage);
            tag.putDouble("Healing", this.healing);
            tag.putDouble("Prevented", this.prevented);
            tag.putInt("Objectives", this.objectives);
            tag.putInt("Revives", this.revives);
            tag.putLong("BuffTicks", this.buffTicks);
            tag.putInt("Control", this.control);
            tag.putLong("StructureDefenseTicks", this.structureDefenseTicks);
            tag.putLong("SurvivalTicks", this.survivalTicks);
            tag.putInt("Kills", this.kills);
            return tag;
        }

        /**
         * Missing keys read as zero through the CompoundTag getters, and negative saved values are
         * clamped to zero.
         */
        static Contribution load(CompoundTag tag) {
            Contribution value = new Contribution();
            value.damage = Math.max(0.0, tag.getDouble("Damage"));
            value.healing = Math.max(0.0, tag.getDouble("Healing"));
            value.prevented = Math.max(0.0, tag.getDouble("Prevented"));
            value.objectives = Math.max(0, tag.getInt("Objectives"));
            value.revives = Math.max(0, tag.getInt("Revives"));
            value.buffTicks = Math.max(0L, tag.getLong("BuffTicks"));
            value.control = Math.max(0, tag.getInt("Control"));
            value.structureDefenseTicks = Math.max(0L, tag.getLong("StructureDefenseTicks"));
            value.survivalTicks = Math.max(0L, tag.getLong("SurvivalTicks"));
            value.kills = Math.max(0, tag.getInt("Kills"));
            return value;
        }
    }

    /**
     * These fields are package-private, so code in this package can read them, and change the
     * non-final ones, without the getters.
     */
    final UUID id;
    final UUID nebulaId;
    final UUID host;
    final Type type;
    final Difficulty difficulty;
    final int minimumMembers;
    final int maximumMembers;
    final long entryCost;
    RewardMode rewardMode;
    TeamStructure teamStructure;
    final boolean npcIncarnationsAllowed;
    final String modifiers;
    final long createdGameTime;

    /**
     * These are set by the constructor and overwritten by load with the saved values.
     */
    long startsGameTime;
    long endsGameTime;
    State state = State.RECRUITING;
    double progress;
    double target;
    UUID selectedRecipient;
    /**
     * Linked collections keep insertion order, which save writes out and load restores.
     */
    final Set<UUID> participants = new LinkedHashSet<>();
    final Map<UUID, Contribution> contributions = new LinkedHashMap<>();
    final Map<UUID, Integer> teamAssignments = new LinkedHashMap<>();

    NebulaScenario(UUID id, UUID nebulaId, UUID host, Type type, Difficulty difficulty, int minimumMembers,
                   int maximumMembers, long entryCost, RewardMode rewardMode, boolean npcIncarnationsAllowed,
                   String modifiers, long createdGameTime) {
        this.id = id;
        this.nebulaId = nebulaId;
        this.host = host;
        this.type = type;
        this.difficulty = difficulty;
        // The minimum is at least 1, and the maximum is never below the minimum: (0, 0) becomes
        // (1, 1), and (5, 3) becomes (5, 5).
        this.minimumMembers = Math.max(1, minimumMembers);
        this.maximumMembers = Math.max(this.minimumMembers, maximumMembers);
        this.entryCost = Math.max(0L, entryCost);
        this.rewardMode = rewardMode;
        // This default depends on the type. load replaces it when a saved structure string is
        // present.
        this.teamStructure = type == Type.RIVALRY || type == Type.INTERNAL_TRIAL
            ? TeamStructure.BALANCED_SQUADS
            : TeamStructure.COOPERATIVE;
        this.npcIncarnationsAllowed = npcIncarnationsAllowed;
        this.modifiers = modifiers == null ? "" : modifiers;
        this.createdGameTime = createdGameTime;
        // The start is 1,200 ticks after creation, which is 60 seconds at 20 ticks per second. The
        // end adds the difficulty's duration, so HISTORICAL ends 7,200 ticks after creation.
        this.startsGameTime = createdGameTime + 1_200L;
        this.endsGameTime = startsGameTime + difficulty.durationTicks;
        // For example, CONQUEST at LEGENDARY gives 600, and HUNT at MYTHICAL gives 100. Other
        // types not listed, such as DEFENSE at HISTORICAL, use the duration in seconds: 6,000 / 20
        // = 300.
        this.target = switch (type) {
            case CONQUEST -> 300.0 * difficulty.power;
            case HUNT -> 25.0 * difficulty.power;
            case STORY -> difficulty.power;
            case RIVALRY, INTERNAL_TRIAL -> 5_000.0 * difficulty.power;
            default -> difficulty.durationTicks / 20.0;
        };
    }

    public UUID id() { return this.id; }
    public UUID nebulaId() { return this.nebulaId; }
    public Type type() { return this.type; }
    public Difficulty difficulty() { return this.difficulty; }
    public State state() { return this.state; }
    public RewardMode rewardMode() { return this.rewardMode; }
    public TeamStructure teamStructure() { return this.teamStructure; }
    public double progress() { return this.progress; }
    public double target() { return this.target; }
    /**
     * These return unmodifiable copies, so callers cannot alter the roster or the map. Set.copyOf
     * does not keep insertion order. The Contribution values in the copied map are the same
     * mutable objects.
     */
    public Set<UUID> participants() { return Set.copyOf(this.participants); }
    public Map<UUID, Contribution> contributions() { return Map.copyOf(this.contributions); }
    /**
     * Even a read-only lookup stores an empty tally for the player, so it then gets saved.
     */
    Contribution contribution(UUID player) { return this.contributions.computeIfAbsent(player, ignored -> new Contribution()); }

    /**
     * Null or non-participant players get -1. A participant is assigned once through nextTeam, and
     * the result is cached.
     */
    int team(UUID player) {
        if (player == null || !participants.contains(player)) return -1;
        return teamAssignments.computeIfAbsent(player, this::nextTeam);
    }

    /**
     * The map must be cleared first because nextTeam counts the existing assignments. Sorting by
     * UUID makes the layout independent of join order.
     */
    void reassignTeams() {
        teamAssignments.clear();
        participants.stream().sorted().forEach(this::team);
    }

    /**
     * The player's contribution tally is kept; only the roster entry and team entry go.
     */
    void removeParticipant(UUID player) {
        participants.remove(player);
        teamAssignments.remove(player);
    }

    /**
     * COOPERATIVE always gives 0. FREE_FOR_ALL gives one past the highest team in use, so an empty
     * map yields 0, then 1, then 2. BALANCED_SQUADS picks whichever of teams 0 and 1 has fewer
     * members, with ties going to 0; counts of 2 and 1 yield 1.
     */
    private int nextTeam(UUID ignored) {
        if (teamStructure == TeamStructure.COOPERATIVE) return 0;
        if (teamStructure == TeamStructure.FREE_FOR_ALL) {
            return teamAssignments.values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
        }
        long first = teamAssignments.values().stream().filter(value -> value == 0).count();
        long second = teamAssignments.values().stream().filter(value -> value == 1).count();
        return first <= second ? 0 : 1;
    }

    /**
     * Enums are stored by constant name, and the optional recipient is written only when set.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", this.id);
        tag.putUUID("Nebula", this.nebulaId);
        tag.putUUID("Host", this.host);
        tag.putString("Type", this.type.name());
        tag.putString("Difficulty", this.difficulty.name());
        tag.putInt("MinimumMembers", this.minimumMembers);
        tag.putInt("MaximumMembers", this.maximumMembers);
        tag.putLong("EntryCost", this.entryCost);
        tag.putString("RewardMode", this.rewardMode.name());
        tag.putString("TeamStructure", this.teamStructure.name());
        tag.putBoolean("NpcIncarnationsAllowed", this.npcIncarnationsAllowed);
        tag.putString("Modifiers", this.modifiers);
        tag.putLong("CreatedGameTime", this.createdGameTime);
        tag.putLong("StartsGameTime", this.startsGameTime);
        tag.putLong("EndsGameTime", this.endsGameTime);
        tag.putString("State", this.state.name());
        tag.putDouble("Progress", this.progress);
        tag.putDouble("Target", this.target);
        if (this.selectedRecipient != null) tag.putUUID("SelectedRecipient", this.selectedRecipient);
        tag.put("Participants", uuidList(this.participants));
        ListTag teams = new ListTag();
        this.teamAssignments.forEach((player, team) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", player);
            entry.putInt("Team", team);
            teams.add(entry);
        });
        tag.put("TeamAssignments", teams);
        ListTag contributionList = new ListTag();
        this.contributions.forEach((player, contribution) -> contributionList.add(contribution.save(player)));
        tag.put("Contributions", contributionList);
        return tag;
    }

    /**
     * Returns null unless all three identifying UUIDs are present. The constructor recomputes the
     * times and target, and the lines after it overwrite them with the saved values.
     */
    static NebulaScenario load(CompoundTag tag) {
        if (!tag.hasUUID("Id") || !tag.hasUUID("Nebula") || !tag.hasUUID("Host")) return null;
        NebulaScenario scenario = new NebulaScenario(tag.getUUID("Id"), tag.getUUID("Nebula"), tag.getUUID("Host"),
            Type.parse(tag.getString("Type")), Difficulty.parse(tag.getString("Difficulty")),
            tag.getInt("MinimumMembers"), tag.getInt("MaximumMembers"), tag.getLong("EntryCost"),
            RewardMode.parse(tag.getString("RewardMode")), tag.getBoolean("NpcIncarnationsAllowed"),
            tag.getString("Modifiers"), tag.getLong("CreatedGameTime"));
        scenario.startsGameTime = tag.getLong("StartsGameTime");
        scenario.endsGameTime = tag.getLong("EndsGameTime");
        // When no structure string is saved, the constructor's type-based default stays.
        if (tag.contains("TeamStructure", Tag.TAG_STRING)) {
            scenario.teamStructure = TeamStructure.parse(tag.getString("TeamStructure"));
        }
        // An unknown or missing state name loads as CANCELLED.
        try { scenario.state = State.valueOf(tag.getString("State")); }
        catch (IllegalArgumentException ignored) { scenario.state = State.CANCELLED; }
        scenario.progress = Math.max(0.0, tag.getDouble("Progress"));
        // A missing target reads as 0 and is raised to 1.0.
        scenario.target = Math.max(1.0, tag.getDouble("Target"));
        scenario.selectedRecipient = tag.hasUUID("SelectedRecipient") ? tag.getUUID("SelectedRecipient") : null;
        scenario.participants.addAll(readUuids(tag.getList("Participants", Tag.TAG_COMPOUND)));
        ListTag teams = tag.getList("TeamAssignments", Tag.TAG_COMPOUND);
        for (int i = 0; i < teams.size(); i++) {
            CompoundTag entry = teams.getCompound(i);
            // Entries for players not on the roster are dropped, and negative team numbers are
            // clamped to 0.
            if (entry.hasUUID("Player") && scenario.participants.contains(entry.getUUID("Player"))) {
                scenario.teamAssignments.put(entry.getUUID("Player"), Math.max(0, entry.getInt("Team")));
            }
        }
        // Every kept entry belongs to a participant, so a size mismatch means some participant has
        // no team. In that case all teams are recomputed rather than filled in piecemeal.
        if (scenario.teamAssignments.size() != scenario.participants.size()) {
            scenario.reassignTeams();
        }
        ListTag contributions = tag.getList("Contributions", Tag.TAG_COMPOUND);
        for (int i = 0; i < contributions.size(); i++) {
            CompoundTag entry = contributions.getCompound(i);
            // Contributions are restored for any saved player, whether or not that player is still
            // a participant.
            if (entry.hasUUID("Player")) scenario.contributions.put(entry.getUUID("Player"), Contribution.load(entry));
        }
        return scenario;
    }

    /**
     * Each UUID is wrapped in its own compound under "Id", the form readUuids expects.
     */
    private static ListTag uuidList(Set<UUID> values) {
        ListTag list = new ListTag();
        for (UUID value : values) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", value);
            list.add(entry);
        }
        return list;
    }

    private static Set<UUID> readUuids(ListTag list) {
        Set<UUID> result = new LinkedHashSet<>();
        // Entries without an "Id" UUID are skipped, and duplicates collapse in the set.
        for (int i = 0; i < list.size(); i++) if (list.getCompound(i).hasUUID("Id")) result.add(list.getCompound(i).getUUID("Id"));
        return result;
    }
}

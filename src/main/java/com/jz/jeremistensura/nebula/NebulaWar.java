/*
 * Holds the state of one war between an attacker and a defender, both identified by UUID, along
 * with per-player contribution tallies, and converts it to and from Minecraft NBT. Fields are
 * package-private and are changed directly by package code; the public accessors return immutable
 * copies of the collections. save writes every field. load rebuilds a war, clamping negative
 * counts to zero and falling back to CANCELLED for an unknown state and CONTROL_POINTS for an
 * unknown objective. It returns null when any of the three identifying UUIDs is absent.
 */
package com.jz.jeremistensura.nebula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class NebulaWar {
    final UUID id;
    final UUID attacker;
    final UUID defender;
    final Nebula.Dimension dimension;
    final long declaredAtMillis;
    /**
     * Unlike declaredAtMillis, the start and end times are not final, so package code can move
     * them after creation.
     */
    long startsAtMillis;
    long endsAtMillis;

    /**
     * activeOrPreparing treats only the first two states as ongoing.
     */
    public enum State { PREPARING, ACTIVE, ATTACKER_VICTORY, DEFENDER_VICTORY, DRAW, CANCELLED }

    public enum Objective {
        CONTROL_POINTS("Capture three control points"),
        STORY_BEACON("Hold the Story Beacon"),
        COMMANDER("Defeat the enemy commander"),
        TEMPORARY_STRUCTURES("Destroy temporary war structures"),
        ESCORT_CORE("Escort a Nebula Core fragment"),
        DEFEND_ENTRANCE("Defend the headquarters entrance"),
        WAR_BOSS("Defeat a summoned war boss");

        private final String display;
        Objective(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }

        /**
         * A null name maps to CONTROL_POINTS. Other names are matched case-insensitively, and any
         * name that matches no constant also falls back to CONTROL_POINTS instead of throwing.
         */
        static Objective parse(String raw) {
            try {
                return valueOf(raw == null ? "CONTROL_POINTS" : raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return CONTROL_POINTS;
            }
        }
    }

    /**
     * One player's running tallies for a single war. The fields are package-private counters
     * updated by package code and persisted by save and load.
     */
    public static final class Contribution {
        double damage;
        double healing;
        double prevented;
        int objectives;
        int revives;
        long buffTicks;
        int control;
        long defenseTicks;
        long survivalTicks;
        int kills;

        /**
         * Example: damage 10,000, healing 1,000 and one objective give support = 1,200 + 1,500 =
         * 2,700. The cap is max(1,000, 3,375) = 3,375, so the score is 3,375 + 2,700 = 6,075. With
         * no support at all, damage counts up to 1,000. The outer max only matters if a field
         * holds a negative value.
         */
        public double score() {
            double support = healing * 1.2D + prevented + objectives * 1_500D
                    + revives * 2_000D + buffTicks * 0.15D + control * 750D
                    + defenseTicks * 0.10D + survivalTicks * 0.05D + kills * 500D;
            // Damage only counts up to a cap that grows with support work.
            return Math.max(0D, Math.min(damage, Math.max(1_000D, support * 1.25D)) + support);
        }

        /**
         * The player id is passed in because a Contribution does not store its owner. Key names
         * must stay in step with load.
         */
        CompoundTag save(UUID player) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", player);
            tag.putDouble("Damage", damage);
            tag.putDouble("Healing", healing);
            tag.putDouble("Prevented", prevented);
            tag.putInt("Objectives", objectives);
            tag.putInt("Revives", revives);
            tag.putLong("BuffTicks", buffTicks);
            tag.putInt("Control", control);
            tag.putLong("DefenseTicks", defenseTicks);
            tag.putLong("SurvivalTicks", survivalTicks);
            tag.putInt("Kills", kills);
            return tag;
        }

        /**
         * Missing keys read as zero from CompoundTag, and negative stored values are clamped to
         * zero. The Player key is read by the caller, not here.
         */
        static Contribution load(CompoundTag tag) {
            Contribution result = new Contribution();
            result.damage = Math.max(0D, tag.getDouble("Damage"));
            result.healing = Math.max(0D, tag.getDouble("Healing"));
            result.prevented = Math.max(0D, tag.getDouble("Prevented"));
            result.objectives = Math.max(0, tag.getInt("Objectives"));
            result.revives = Math.max(0, tag.getInt("Revives"));
            result.buffTicks = Math.max(0L, tag.getLong("BuffTicks"));
            result.control = Math.max(0, tag.getInt("Control"));
            result.defenseTicks = Math.max(0L, tag.getLong("DefenseTicks"));
            result.survivalTicks = Math.max(0L, tag.getLong("SurvivalTicks"));
            result.kills = Math.max(0, tag.getInt("Kills"));
            return result;
        }
    }

    /**
     * New wars start PREPARING; load overwrites this from the saved name.
     */
    State state = State.PREPARING;
    Objective objective;
    int attackerScore;
    int defenderScore;
    int attackerLives;
    int defenderLives;
    int attackerControlTicks;
    int defenderControlTicks;
    long objectiveSeed;
    long surrenderPayment;
    boolean surrenderTermsAccepted;
    UUID winner;
    String conclusion = "";
    /**
     * Insertion-ordered collections keep their order through save and load, because both walk them
     * in iteration order.
     */
    final Set<UUID> participants = new LinkedHashSet<>();
    final Set<UUID> eliminated = new LinkedHashSet<>();
    final Set<UUID> attackerAllies = new LinkedHashSet<>();
    final Set<UUID> defenderAllies = new LinkedHashSet<>();
    final Map<UUID, Contribution> contributions = new LinkedHashMap<>();
    final List<Long> objectivePositions = new ArrayList<>();

    NebulaWar(UUID id, UUID attacker, UUID defender, Nebula.Dimension dimension,
              long declaredAtMillis, long startsAtMillis, long endsAtMillis,
              Objective objective, long objectiveSeed) {
        this.id = id;
        this.attacker = attacker;
        this.defender = defender;
        this.dimension = dimension;
        this.declaredAtMillis = declaredAtMillis;
        this.startsAtMillis = startsAtMillis;
        this.endsAtMillis = endsAtMillis;
        this.objective = objective;
        this.objectiveSeed = objectiveSeed;
    }

    public UUID id() { return id; }
    public UUID attacker() { return attacker; }
    public UUID defender() { return defender; }
    public Nebula.Dimension dimension() { return dimension; }
    public State state() { return state; }
    public Objective objective() { return objective; }
    public int attackerScore() { return attackerScore; }
    public int defenderScore() { return defenderScore; }
    public int attackerLives() { return attackerLives; }
    public int defenderLives() { return defenderLives; }
    public long startsAtMillis() { return startsAtMillis; }
    public long endsAtMillis() { return endsAtMillis; }
    public long surrenderPayment() { return surrenderPayment; }
    public boolean surrenderTermsAccepted() { return surrenderTermsAccepted; }
    /**
     * Set.copyOf and Map.copyOf return unmodifiable snapshots with unspecified iteration order.
     * The contributions copy is shallow and shares the same Contribution objects.
     */
    public Set<UUID> participants() { return Set.copyOf(participants); }
    public Set<UUID> attackerAllies() { return Set.copyOf(attackerAllies); }
    public Set<UUID> defenderAllies() { return Set.copyOf(defenderAllies); }
    public Map<UUID, Contribution> contributions() { return Map.copyOf(contributions); }

    public boolean involves(UUID nebulaId) {
        return attacker.equals(nebulaId) || defender.equals(nebulaId);
    }

    public UUID opponent(UUID nebulaId) {
        // Any id that is not the attacker yields the attacker, including an id outside this war,
        // so call involves first when the input is unchecked.
        return attacker.equals(nebulaId) ? defender : attacker;
    }

    public boolean activeOrPreparing() {
        return state == State.PREPARING || state == State.ACTIVE;
    }

    Contribution contribution(UUID player) {
        // Creates an empty tally on first use. Even a read-only call therefore adds the player to
        // contributions and to the saved data.
        return contributions.computeIfAbsent(player, ignored -> new Contribution());
    }

    /**
     * Enums are stored by constant name, so renaming a constant changes how earlier saves load.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putUUID("Attacker", attacker);
        tag.putUUID("Defender", defender);
        tag.putString("Dimension", dimension.name());
        tag.putLong("DeclaredAtMillis", declaredAtMillis);
        tag.putLong("StartsAtMillis", startsAtMillis);
        tag.putLong("EndsAtMillis", endsAtMillis);
        tag.putString("State", state.name());
        tag.putString("Objective", objective.name());
        tag.putInt("AttackerScore", attackerScore);
        tag.putInt("DefenderScore", defenderScore);
        tag.putInt("AttackerLives", attackerLives);
        tag.putInt("DefenderLives", defenderLives);
        tag.putInt("AttackerControlTicks", attackerControlTicks);
        tag.putInt("DefenderControlTicks", defenderControlTicks);
        tag.putLong("ObjectiveSeed", objectiveSeed);
        tag.putLong("SurrenderPayment", surrenderPayment);
        tag.putBoolean("SurrenderTermsAccepted", surrenderTermsAccepted);
        // Winner is written only when set; load reads its absence as null.
        if (winner != null) {
            tag.putUUID("Winner", winner);
        }
        tag.putString("Conclusion", conclusion);
        tag.put("Participants", uuidList(participants));
        tag.put("Eliminated", uuidList(eliminated));
        tag.put("AttackerAllies", uuidList(attackerAllies));
        tag.put("DefenderAllies", uuidList(defenderAllies));
        tag.putLongArray("ObjectivePositions", objectivePositions.stream()
                .mapToLong(Long::longValue).toArray());
        ListTag contributionList = new ListTag();
        contributions.forEach((player, contribution) ->
                contributionList.add(contribution.save(player)));
        tag.put("Contributions", contributionList);
        return tag;
    }

    /**
     * Callers must handle a null result, which is returned when any of the three identifying UUIDs
     * is missing. Every other missing key falls back to a default.
     */
    static NebulaWar load(CompoundTag tag) {
        if (!tag.hasUUID("Id") || !tag.hasUUID("Attacker") || !tag.hasUUID("Defender")) {
            return null;
        }
        NebulaWar war = new NebulaWar(tag.getUUID("Id"), tag.getUUID("Attacker"),
                tag.getUUID("Defender"), Nebula.Dimension.parse(tag.getString("Dimension")),
                tag.getLong("DeclaredAtMillis"), tag.getLong("StartsAtMillis"),
                tag.getLong("EndsAtMillis"), Objective.parse(tag.getString("Objective")),
                tag.getLong("ObjectiveSeed"));
        try {
            // A missing or unrecognised state name makes valueOf throw, so such a war loads as
            // CANCELLED rather than ACTIVE or PREPARING.
            war.state = State.valueOf(tag.getString("State"));
        } catch (IllegalArgumentException ignored) {
            war.state = State.CANCELLED;
        }
        war.attackerScore = Math.max(0, tag.getInt("AttackerScore"));
        war.defenderScore = Math.max(0, tag.getInt("DefenderScore"));
        war.attackerLives = Math.max(0, tag.getInt("AttackerLives"));
        war.defenderLives = Math.max(0, tag.getInt("DefenderLives"));
        war.attackerControlTicks = Math.max(0, tag.getInt("AttackerControlTicks"));
        war.defenderControlTicks = Math.max(0, tag.getInt("DefenderControlTicks"));
        war.surrenderPayment = Math.max(0L, tag.getLong("SurrenderPayment"));
        war.surrenderTermsAccepted = tag.getBoolean("SurrenderTermsAccepted");
        war.winner = tag.hasUUID("Winner") ? tag.getUUID("Winner") : null;
        war.conclusion = tag.getString("Conclusion");
        // getList returns an empty list when the key is absent or has another element type, so
        // older or damaged data yields empty sets.
        war.participants.addAll(readUuids(tag.getList("Participants", Tag.TAG_COMPOUND)));
        war.eliminated.addAll(readUuids(tag.getList("Eliminated", Tag.TAG_COMPOUND)));
        war.attackerAllies.addAll(readUuids(tag.getList("AttackerAllies", Tag.TAG_COMPOUND)));
        war.defenderAllies.addAll(readUuids(tag.getList("DefenderAllies", Tag.TAG_COMPOUND)));
        for (long position : tag.getLongArray("ObjectivePositions")) {
            war.objectivePositions.add(position);
        }
        ListTag contributions = tag.getList("Contributions", Tag.TAG_COMPOUND);
        // Entries without a Player UUID are dropped. If a player appears twice, the later entry
        // replaces the earlier one.
        for (int i = 0; i < contributions.size(); i++) {
            CompoundTag entry = contributions.getCompound(i);
            if (entry.hasUUID("Player")) {
                war.contributions.put(entry.getUUID("Player"), Contribution.load(entry));
            }
        }
        return war;
    }

    /**
     * Each UUID is wrapped in a compound under "Id" because the list stores compound tags;
     * readUuids reverses this.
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

    /**
     * Entries lacking an Id are skipped, and duplicate ids collapse into a single set member.
     */
    private static Set<UUID> readUuids(ListTag list) {
        Set<UUID> result = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.getCompound(i).hasUUID("Id")) {
                result.add(list.getCompound(i).getUUID("Id"));
            }
        }
        return result;
    }
}

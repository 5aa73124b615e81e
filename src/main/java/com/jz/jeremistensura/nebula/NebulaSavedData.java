/*
 * Keeps the world's persistent record of nebulas, wars, scenarios and the End island chunks
 * already generated, stored as one saved-data file in the overworld's data storage. Package-level
 * mutators change the maps and flag the data dirty so it gets written back, while public readers
 * return sorted or copied views and id lookups. On load each NBT list is rebuilt, entries whose
 * loader returns null are dropped, and repair then prunes dangling references and restores
 * membership, leadership, mutual alliances, unique headquarters plots and war and scenario
 * consistency. write emits the same tag layout that load reads, stamped with DATA_VERSION.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class NebulaSavedData extends SavedData {
    /**
     * Written as DataVersion; a file holding a lower value, or none at all (read as 0), is marked
     * dirty on load so it is rewritten in the current layout.
     */
    public static final int DATA_VERSION = 2;
    private static final String FILE = "jeremis_tensura_nebulas";
    private static final Factory<NebulaSavedData> FACTORY = new Factory<>(NebulaSavedData::new, NebulaSavedData::load);
    /**
     * Linked maps keep insertion order, which fixes the saved list order, which entry first-match
     * lookups return, and which nebula wins ownership conflicts in repair.
     */
    private final Map<UUID, Nebula> nebulas = new LinkedHashMap<>();
    private final Map<UUID, NebulaWar> wars = new LinkedHashMap<>();
    private final Map<UUID, NebulaScenario> scenarios = new LinkedHashMap<>();
    /**
     * Chunk coordinates packed into one long each by ChunkPos.asLong; being a set, a chunk is
     * recorded at most once.
     */
    private final Set<Long> generatedEndIslandChunks = new LinkedHashSet<>();

    public static NebulaSavedData get(MinecraftServer server) {
        // computeIfAbsent either reads the existing file through load or builds an empty instance
        // through the no-argument constructor; using the overworld's storage gives every dimension
        // the same instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /**
     * Sorted case-insensitively by name on every call, into a new list that does not write through
     * to the map.
     */
    public Collection<Nebula> nebulas() { return nebulas.values().stream().sorted(Comparator.comparing(Nebula::name, String.CASE_INSENSITIVE_ORDER)).toList(); }
    public Collection<NebulaWar> wars() { return List.copyOf(wars.values()); }
    public Collection<NebulaScenario> scenarios() { return List.copyOf(scenarios.values()); }

    @Nullable public Nebula byId(@Nullable UUID id) { return id == null ? null : nebulas.get(id); }
    @Nullable public NebulaWar war(@Nullable UUID id) { return id == null ? null : wars.get(id); }
    @Nullable public NebulaScenario scenario(@Nullable UUID id) { return id == null ? null : scenarios.get(id); }

    @Nullable
    public Nebula byName(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // A UUID is tried first; text that parses as a UUID but matches no id still falls through
        // to the name checks below.
        String value = raw.trim();
        try {
            Nebula byId = nebulas.get(UUID.fromString(value));
            if (byId != null) {
                return byId;
            }
        } catch (IllegalArgumentException ignored) {
        }
        // Spaces become underscores, so "Star Fall" and "star_fall" both find a nebula named "Star
        // Fall"; the short tag must match exactly apart from case.
        String normalizedCompact = value.toLowerCase(Locale.ROOT).replace(' ', '_');
        for (Nebula nebula : nebulas.values()) {
            if (nebula.name().equalsIgnoreCase(value)
                    || nebula.shortTag().equalsIgnoreCase(value)
                    || nebula.name().toLowerCase(Locale.ROOT).replace(' ', '_').equals(normalizedCompact)) {
                return nebula;
            }
        }
        return null;
    }

    @Nullable
    public Nebula membership(@Nullable UUID playerId) {
        if (playerId == null) {
            return null;
        }
        // Linear scan returning the first nebula in insertion order that lists the player.
        for (Nebula nebula : nebulas.values()) {
            if (nebula.member(playerId) != null) {
                return nebula;
            }
        }
        return null;
    }

    /**
     * An existing nebula with the same id is replaced.
     */
    void add(Nebula nebula) {
        nebulas.put(nebula.id(), nebula);
        setDirty();
    }

    @Nullable
    Nebula remove(UUID id) {
        Nebula removed = nebulas.remove(id);
        if (removed != null) {
            setDirty();
        }
        return removed;
    }

    void addWar(NebulaWar war) {
        wars.put(war.id(), war);
        setDirty();
    }

    void addScenario(NebulaScenario scenario) {
        scenarios.put(scenario.id(), scenario);
        setDirty();
    }

    void removeScenario(UUID id) {
        if (scenarios.remove(id) != null) {
            setDirty();
        }
    }

    /**
     * Returns the smallest non-negative plot no headquarters in this dimension uses; with plots
     * {0, 1, 3} taken the result is 2.
     */
    int nextPlot(Nebula.Dimension dimension) {
        Set<Integer> used = new HashSet<>();
        for (Nebula nebula : nebulas.values()) {
            Nebula.Headquarters hq = nebula.headquarters(dimension);
            if (hq != null) {
                used.add(hq.plot());
            }
        }
        int plot = 0;
        while (used.contains(plot)) {
            plot++;
        }
        return plot;
    }

    public Optional<NebulaWar> activeWar(UUID nebulaId) {
        // Only the first matching war in insertion order is returned.
        return wars.values().stream().filter(war -> war.involves(nebulaId) && war.activeOrPreparing()).findFirst();
    }

    public Optional<NebulaScenario> activeScenario(UUID nebulaId) {
        return scenarios.values().stream()
                .filter(scenario -> scenario.nebulaId().equals(nebulaId)
                        && (scenario.state() == NebulaScenario.State.RECRUITING || scenario.state() == NebulaScenario.State.ACTIVE))
                .findFirst();
    }

    /**
     * True only the first time a chunk is marked, so callers can act once per chunk.
     */
    public boolean markEndIslandChunk(int chunkX, int chunkZ) {
        boolean added = generatedEndIslandChunks.add(ChunkPos.asLong(chunkX, chunkZ));
        if (added) {
            setDirty();
        }
        return added;
    }

    /**
     * Returns how many fixes were made. The per-nebula pass runs first so the alliance pass below
     * sees diplomacy already cleared of unknown ids.
     */
    int repair() {
        int changes = 0;
        Map<UUID, UUID> ownership = new LinkedHashMap<>();
        for (Nebula nebula : nebulas.values()) {
            // Default roles are installed before the role check below, so members holding a
            // default role name keep it.
            nebula.installDefaultRoles();
            int diplomacyBefore = nebula.diplomacy.size();
            // Drops entries pointing at the nebula itself or at nebulas that no longer exist.
            nebula.diplomacy.entrySet().removeIf(entry -> entry.getKey().equals(nebula.id()) || !nebulas.containsKey(entry.getKey()));
            changes += diplomacyBefore - nebula.diplomacy.size();
            int requestsBefore = nebula.incomingAllianceRequests.size();
            nebula.incomingAllianceRequests.removeIf(id -> id.equals(nebula.id()) || !nebulas.containsKey(id));
            changes += requestsBefore - nebula.incomingAllianceRequests.size();
            int sinceBefore = nebula.allianceSince.size();
            // Keeps an alliance start time only while this side still records the other as allied.
            nebula.allianceSince.entrySet().removeIf(entry -> !nebulas.containsKey(entry.getKey()) || nebula.diplomacy(entry.getKey()) != Nebula.DiplomacyState.ALLIED);
            changes += sinceBefore - nebula.allianceSince.size();
            // Iterates a copy because duplicate members are removed from the live map inside the
            // loop.
            for (Nebula.Member member : new ArrayList<>(nebula.members.values())) {
                // The first nebula in iteration order to list a player claims them; any later
                // nebula listing the same player loses that member.
                UUID owner = ownership.putIfAbsent(member.playerId(), nebula.id());
                if (owner != null && !owner.equals(nebula.id())) {
                    nebula.members.remove(member.playerId());
                    changes++;
                } else if (nebula.role(member.role()) == null) {
                    member.role = "member";
                    changes++;
                }
            }
            if (nebula.members.isEmpty()) {
                // An empty nebula gets its founder back as the only member, with the founder's
                // UUID text as the second field and the creation date as the fourth.
                nebula.members.put(nebula.founder(), new Nebula.Member(nebula.founder(), nebula.founder().toString(), "founder", nebula.creationDate()));
                ownership.put(nebula.founder(), nebula.id());
                changes++;
            }
            if (nebula.member(nebula.leader()) == null) {
                // Leadership falls back to the founder if still a member, otherwise to the first
                // member key; the map is non-empty here because of the step above.
                nebula.leader = nebula.member(nebula.founder()) != null ? nebula.founder() : nebula.members.keySet().iterator().next();
                changes++;
            }
            // The founder always ends with the "founder" role.
            if (nebula.member(nebula.founder()) != null && !"founder".equals(nebula.member(nebula.founder()).role())) {
                nebula.member(nebula.founder()).role = "founder";
                changes++;
            }
        }
        // Make one-sided alliances mutual.
        for (Nebula nebula : nebulas.values()) {
            for (Map.Entry<UUID, Nebula.DiplomacyState> entry : new ArrayList<>(nebula.diplomacy.entrySet())) {
                Nebula other = byId(entry.getKey());
                if (other == null || entry.getValue() != Nebula.DiplomacyState.ALLIED || other.diplomacy(nebula.id()) == Nebula.DiplomacyState.ALLIED) {
                    continue;
                }
                other.diplomacy.put(nebula.id(), Nebula.DiplomacyState.ALLIED);
                // Reuses this side's recorded start time if any, else now, so both sides share one
                // start time.
                long since = nebula.allianceSince.getOrDefault(other.id(), System.currentTimeMillis());
                nebula.allianceSince.putIfAbsent(other.id(), since);
                other.allianceSince.putIfAbsent(nebula.id(), since);
                changes++;
            }
        }
        // Move headquarters that share a plot to the next free one.
        for (Nebula.Dimension dimension : Nebula.Dimension.values()) {
            Set<Integer> plots = new HashSet<>();
            for (Nebula nebula : nebulas.values()) {
                Nebula.Headquarters hq = nebula.headquarters(dimension);
                // add returns false when an earlier nebula already holds the plot; the earlier one
                // keeps it and this one is moved.
                if (hq == null || plots.add(hq.plot())) {
                    continue;
                }
                int replacement = 0;
                while (plots.contains(replacement)) {
                    replacement++;
                }
                hq.plot = replacement;
                int spacing = NebulaConfig.plotSpacing();
                // Plots are laid out in rows of 8: plot 10 gives x = 2 * spacing and z = 1 *
                // spacing.
                hq.x = (replacement % 8) * spacing;
                hq.z = (replacement / 8) * spacing;
                plots.add(replacement);
                changes++;
            }
        }
        for (NebulaWar war : new ArrayList<>(wars.values())) {
            Nebula attacker = byId(war.attacker());
            Nebula defender = byId(war.defender());
            // Wars whose sides or headquarters in the war's dimension are missing are cancelled,
            // but only while still active or preparing; other states are left as they are.
            if (attacker == null || defender == null || attacker.headquarters(war.dimension()) == null || defender.headquarters(war.dimension()) == null) {

                if (war.activeOrPreparing()) {
                    war.state = NebulaWar.State.CANCELLED;
                    war.conclusion = "Repaired invalid shared-base war.";
                    changes++;
                }
            }
        }
        for (NebulaScenario scenario : new ArrayList<>(scenarios.values())) {
            // A live scenario whose nebula is gone is cancelled, so the participant check below
            // then skips it.
            if (byId(scenario.nebulaId()) == null && (scenario.state == NebulaScenario.State.RECRUITING || scenario.state == NebulaScenario.State.ACTIVE)) {
                scenario.state = NebulaScenario.State.CANCELLED;
                changes++;
            }
            if (scenario.state == NebulaScenario.State.RECRUITING || scenario.state == NebulaScenario.State.ACTIVE) {
                int before = scenario.participants.size();
                // Ids are gathered first and removed afterwards, so the participant set is not
                // changed while it is being streamed.
                Set<UUID> remove = new LinkedHashSet<>();
                scenario.participants.stream().filter(playerId -> {
                    Nebula owner = membership(playerId);
                    return owner == null || !owner.id().equals(scenario.nebulaId());
                }).forEach(remove::add);
                remove.forEach(scenario::removeParticipant);
                changes += before - scenario.participants.size();
            }
        }
        // Dirty only when something changed, so a clean load after the version check writes
        // nothing extra.
        if (changes > 0) {
            setDirty();
        }
        return changes;
    }

    /**
     * Builds a fresh tag in the same layout as the saved file.
     */
    public CompoundTag snapshot() {
        return write(new CompoundTag());
    }

    private static NebulaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NebulaSavedData data = new NebulaSavedData();
        // getList yields an empty list when the key is absent or holds another type, so missing
        // sections load as empty.
        ListTag nebulas = tag.getList("Nebulas", Tag.TAG_COMPOUND);
        for (int index = 0; index < nebulas.size(); index++) {
            Nebula nebula = Nebula.load(nebulas.getCompound(index));
            // Entries whose loader returns null are skipped; a later entry with a duplicate id
            // replaces the earlier one.
            if (nebula != null) {
                data.nebulas.put(nebula.id(), nebula);
            }
        }
        ListTag wars = tag.getList("Wars", Tag.TAG_COMPOUND);
        for (int index = 0; index < wars.size(); index++) {
            NebulaWar war = NebulaWar.load(wars.getCompound(index));
            if (war != null) {
                data.wars.put(war.id(), war);
            }
        }
        ListTag scenarios = tag.getList("Scenarios", Tag.TAG_COMPOUND);
        for (int index = 0; index < scenarios.size(); index++) {
            NebulaScenario scenario = NebulaScenario.load(scenarios.getCompound(index));
            if (scenario != null) {
                data.scenarios.put(scenario.id(), scenario);
            }
        }
        for (long chunk : tag.getLongArray("GeneratedEndIslandChunks")) {
            data.generatedEndIslandChunks.add(chunk);
        }
        if (tag.getInt("DataVersion") < DATA_VERSION) {

            data.setDirty();
        }
        // Runs on every load; repair marks the data dirty itself whenever it changes anything.
        data.repair();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return write(tag);
    }

    /**
     * Each collection is written in insertion order under the keys load reads, with the version
     * stamped first.
     */
    private CompoundTag write(CompoundTag tag) {
        tag.putInt("DataVersion", DATA_VERSION);
        ListTag nebulas = new ListTag();
        this.nebulas.values().forEach(nebula -> nebulas.add(nebula.save()));
        tag.put("Nebulas", nebulas);
        ListTag wars = new ListTag();
        this.wars.values().forEach(war -> wars.add(war.save()));
        tag.put("Wars", wars);
        ListTag scenarios = new ListTag();
        this.scenarios.values().forEach(scenario -> scenarios.add(scenario.save()));
        tag.put("Scenarios", scenarios);
        tag.putLongArray("GeneratedEndIslandChunks", generatedEndIslandChunks.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}

/*
 * Creates, registers and removes NPC Incarnations on the server. Every spawn goes through place,
 * which checks the feature flag, lets a setup callback roll or preset the entity, adds it to the
 * level and records it in TRACKED; the entities also re-register themselves from their own tick.
 * TRACKED is a concurrent map keyed by entity UUID and shared by cleanupScenario, which discards
 * bound entities, and by tick, which discards idle natural wanderers, prunes dead ones and now and
 * then spawns a wanderer near a random Overworld player. Natural wanderers are told apart by a
 * persistent-data flag.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Spawns and tracks NPC Incarnations: eggs, presets, Regional parties, natural Overworld wanderers and scenario cleanup. */
public final class NpcIncarnationManager {
    /**
     * Persistent-data flag set only on wanderers spawned by tick; only they are subject to the
     * idle despawn.
     */
    private static final String NATURAL = "JeremisNaturalIncarnation";
    private static final Map<UUID, NpcIncarnationEntity> TRACKED = new ConcurrentHashMap<>();

    private NpcIncarnationManager() {}

    // Creates an Incarnation, lets setup roll it and adds it at pos.
    private static NpcIncarnationEntity place(ServerLevel level, BlockPos pos, Consumer<NpcIncarnationEntity> setup) {
        // Returns null when the feature is off, creation fails or the level rejects the entity, so
        // callers must handle null.
        if (!FeatureConfig.npcIncarnationsEnabled()) return null;
        NpcIncarnationEntity npc = ModEntities.NPC_INCARNATION.get().create(level);
        if (npc == null) return null;
        // Setup runs before moveTo and addFreshEntity, so the entity's stats and identity are
        // final when it joins the level.
        setup.accept(npc);
        // Centres it on the block and gives it a random yaw.
        npc.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, ThreadLocalRandom.current().nextFloat() * 360F, 0F);
        if (!level.addFreshEntity(npc)) return null;
        track(npc);
        return npc;
    }

    public static NpcIncarnationEntity spawn(ServerLevel level, BlockPos pos, WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        return place(level, pos, npc -> {
            npc.generate(grade);
            npc.bindToScenario(grade, scope, scenarioId);
        });
    }

    public static NpcIncarnationEntity spawnPreset(ServerLevel level, BlockPos pos, NpcIncarnationData.CustomPreset preset, WorldScenarioManager.Grade grade,
                                                   NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        return place(level, pos, npc -> npc.applyPreset(preset, grade, scope, scenarioId));
    }

    public static void track(NpcIncarnationEntity npc) { TRACKED.put(npc.getUUID(), npc); }

    /** Overworld Regional scenarios of a joinable grade may receive one more party member (35 % chance). */
    public static Optional<NpcIncarnationEntity> maybeSpawnForRegionalScenario(ServerLevel level, UUID scenarioId, WorldScenarioManager.Grade grade, BlockPos center) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (level.dimension() != Level.OVERWORLD || !NpcIncarnationData.canJoinScenario(grade) || random.nextInt(100) >= 35) return Optional.empty();
        // Offsets up to 8 blocks each way on x and z at the same y, since nextInt(-8, 9) excludes
        // 9.
        return Optional.ofNullable(spawn(level, center.offset(random.nextInt(-8, 9), 0, random.nextInt(-8, 9)), grade, NpcIncarnationData.ScenarioScope.REGIONAL, scenarioId));
    }

    /** Removes every NPC Incarnation bound to the scenario ; no caller asks to {@code announce} it. {@link #tick} then stops tracking them. */
    public static void cleanupScenario(MinecraftServer server, UUID scenarioId, boolean announce) {
        TRACKED.values().stream().filter(npc -> npc.scenarioId().filter(scenarioId::equals).isPresent()).forEach(Entity::discard);
    }

    /** Server tick hook: natural wanderers spawn uncommonly in the Overworld (one nearby, eight in all) and despawn after 10 idle minutes. */
    public static void tick(MinecraftServer server) {
        // Runs every 200 server ticks.
        if (server.getTickCount() % 200 != 0) return;
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        TRACKED.values().removeIf(npc -> {
            // 12,000 game ticks is the ten idle minutes; discard leaves the entity no longer
            // alive, so the same pass drops it from TRACKED.
            if (npc.getPersistentData().getBoolean(NATURAL) && now - npc.lastActive() > 12_000L) npc.discard();
            return !npc.isAlive();
        });
        List<ServerPlayer> players = overworld.players();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // A spawn needs the paid service active, fewer than 8 tracked, a player present and a
        // 1-in-10 roll, so about one attempt per 2,000 ticks.
        if (!PaidServiceManager.isActive(server) || TRACKED.size() >= 8 || players.isEmpty() || random.nextInt(10) != 0) return;
        ServerPlayer player = players.get(random.nextInt(players.size()));
        // Skips the spawn if any living Incarnation is within 96 blocks of the chosen player,
        // which keeps it to one per player area.
        if (!overworld.getEntitiesOfClass(NpcIncarnationEntity.class, player.getBoundingBox().inflate(96D), Entity::isAlive).isEmpty()) return;
        double angle = random.nextDouble() * Math.PI * 2D;
        // Picks one of four consecutive grades starting at C.
        WorldScenarioManager.Grade grade = WorldScenarioManager.Grade.values()[WorldScenarioManager.Grade.C.ordinal() + random.nextInt(4)];
        // Places it 40 blocks away horizontally at a random angle, at the player's height.
        NpcIncarnationEntity npc = spawn(overworld, BlockPos.containing(player.getX() + Math.cos(angle) * 40D, player.getY(), player.getZ() + Math.sin(angle) * 40D),
                grade, NpcIncarnationData.ScenarioScope.REGIONAL, null);
        // A null result means a spawn check failed, so nothing is flagged.
        if (npc != null) npc.getPersistentData().putBoolean(NATURAL, true);
    }
}

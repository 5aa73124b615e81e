/*
 * Manages area-bound scenarios that are held in static maps keyed weakly by server. Each scenario
 * is centred on a block, has a game-rule radius and keeps a chunk ticket while it exists. createAt
 * builds and registers a scenario, adds the ticket, announces it and may attach a newly spawned
 * NPC incarnation. tick discards scenarios that ran out of time, lost their dimension, or were
 * declined with nobody joined; every 10 ticks it also pulls nearby eligible players and NPC
 * incarnations into each scenario. decline and status act on the scenario nearest the player, and
 * discard removes the ticket and cleans up its NPCs.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RegionalScenarioManager {
    /**
     * Because the outer map is weak-keyed, a dropped server's entry can be collected. The inner
     * LinkedHashMap keeps creation order but is not synchronized itself.
     */
    private static final Map<MinecraftServer, Map<UUID, RegionalScenario>> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Stores the game time of the last processed tick for each server, so a second call in the
     * same game tick does nothing.
     */
    private static final Map<MinecraftServer, Long> LAST_TICK = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * 600 ticks is the 30 seconds promised in the decline messages.
     */
    private static final long DEFAULT_NO_ACCEPT_DISCARD_TICKS = 600L;
    /**
     * The ticket's comparator orders chunks by their packed long position.
     */
    private static final TicketType<ChunkPos> REGIONAL_TICKET = TicketType.create("jeremistensura_regional_scenario", Comparator.comparingLong(ChunkPos::toLong));

    private RegionalScenarioManager() {}

    public static UUID create(ServerPlayer player, WorldScenarioManager.Grade grade, String title) {
        if (!FeatureConfig.regionalScenariosEnabled()) return null;
        if (player == null) return null;
        if (!(player.level() instanceof ServerLevel level)) return null;
        return createAt(player, level, player.blockPosition(), grade, title);
    }

    public static UUID createAt(ServerPlayer source, ServerLevel level, BlockPos center, WorldScenarioManager.Grade grade, String title) {
        if (!FeatureConfig.regionalScenariosEnabled()) {
            if (source != null) source.sendSystemMessage(Component.literal("Regional scenarios are disabled by server config.").withStyle(ChatFormatting.RED));
            return null;
        }
        if (source == null || level == null || center == null || grade == null) return null;
        MinecraftServer server = source.getServer();
        long now = level.getGameTime();
        // The lifetime comes from a game rule and is floored at 20 ticks. For example, a rule of 0
        // gives 20 ticks, shown as "expires in 1 seconds".
        long discard = Math.max(20L, server.getGameRules().getInt(ModGameRules.REGIONAL_SCENARIO_DISCARD_TICKS));
        RegionalScenario scenario = new RegionalScenario(grade, title, level, center, now, discard);
        scenarios(server).put(scenario.id, scenario);
        forceLoad(level, scenario, true);
        source.sendSystemMessage(Component.literal("[REGIONAL SCENARIO] " + scenario.title).withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
        source.sendSystemMessage(Component.literal("Center: " + scenario.center.getX() + " " + scenario.center.getY() + " " + scenario.center.getZ() + " | Radius: " + radius(server) + " blocks.").withStyle(ChatFormatting.AQUA));
        source.sendSystemMessage(Component.literal("This scenario is not issued by your Sponsor. Anyone entering " + radius(server) + " blocks may join. It expires in " + Math.max(1, discard / 20) + " seconds.").withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(Component.literal("Declining it starts a 30-second no-accept discard timer.").withStyle(ChatFormatting.YELLOW));
        // If an NPC incarnation is spawned for the scenario, it is counted as joined right away.
        NpcIncarnationManager.maybeSpawnForRegionalScenario(level, scenario.id, grade, scenario.center).ifPresent(npc -> scenario.joinedNpcs.add(npc.getUUID()));
        return scenario.id;
    }

    public static int adminStart(ServerPlayer source, String gradeRaw, String selection) {
        if (!PaidServiceManager.requireActive(source, "Regional Scenarios")) return 0;
        return adminStartAt(source, source.serverLevel(), source.blockPosition(), gradeRaw, selection);
    }

    public static int adminStartAt(ServerPlayer source, ServerLevel level, BlockPos center, String gradeRaw, String selection) {
        // The paid-service check also runs here, so callers that come in directly rather than
        // through adminStart are checked too.
        if (!PaidServiceManager.requireActive(source, "Regional Scenarios")) return 0;
        Optional<WorldScenarioManager.Grade> grade = WorldScenarioManager.Grade.parse(gradeRaw);
        if (grade.isEmpty()) {
            source.sendSystemMessage(Component.literal("Choose f, d, c, b, a, s, historical, narrative or mythical.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // A custom scenario configured under the normalized selection supplies its title.
        // Otherwise the title comes from WorldScenarioManager's description of the grade and
        // selection.
        String title = resolveRegionalTitle(source, gradeRaw, selection);
        UUID id = createAt(source, level, center, grade.get(), title);
        if (id == null) return 0;
        source.sendSystemMessage(Component.literal("Created regional scenario " + id + " at " + center.getX() + " " + center.getY() + " " + center.getZ() + " using selection '" + normalizeSelection(selection) + "'.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private static String resolveRegionalTitle(ServerPlayer source, String gradeRaw, String selection) {
        String normalized = normalizeSelection(selection);
        return HostingConfig.customScenario(normalized).map(HostingConfig.CustomScenarioDefinition::title).orElseGet(() -> WorldScenarioManager.describeChallenge(source.getServer(), gradeRaw, normalized));
    }

    private static String normalizeSelection(String selection) {
        // A null or blank selection becomes "random"; any other selection is trimmed.
        return selection == null || selection.isBlank() ? "random" : selection.trim();
    }

    public static int decline(ServerPlayer player) {
        // Only a scenario within the radius can be declined, and the nearest one is chosen by
        // squared distance.
        RegionalScenario nearest = nearestOffer(player, radius(player.getServer()));
        if (nearest == null) { player.sendSystemMessage(Component.literal("No regional scenario is bound near you.").withStyle(ChatFormatting.RED)); return 0; }
        // Declining restarts the 30-second no-accept window from now and bars this player from
        // auto-join. It also removes them from the joined set, so if they were the only one who
        // joined, tick can discard the scenario once the window ends.
        nearest.declinedByTarget = true;
        nearest.noAcceptDiscardAt = player.level().getGameTime() + DEFAULT_NO_ACCEPT_DISCARD_TICKS;
        nearest.declinedPlayers.add(player.getUUID());
        nearest.joinedPlayers.remove(player.getUUID());
        player.sendSystemMessage(Component.literal("You declined the regional scenario. If nobody accepts within 30 seconds, it will be discarded.").withStyle(ChatFormatting.RED));
        return 1;
    }

    public static int status(ServerPlayer player) {
        // Status searches at least 512 blocks, so it can report a scenario the player is not close
        // enough to decline.
        RegionalScenario nearest = nearestOffer(player, Math.max(radius(player.getServer()), 512));
        if (nearest == null) { player.sendSystemMessage(Component.literal("No regional scenario exists near you.").withStyle(ChatFormatting.RED)); return 0; }
        long now = player.level().getGameTime();
        player.sendSystemMessage(Component.literal("[Regional Scenario] " + nearest.title + " | " + nearest.grade.display()).withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("Center: " + nearest.center.getX() + " " + nearest.center.getY() + " " + nearest.center.getZ() + " | Radius: " + radius(player.getServer())));
        // The seconds until discard are truncated and shown as no less than 0.
        player.sendSystemMessage(Component.literal("Joined players: " + nearest.joinedPlayers.size() + " | NPC Incarnations: " + nearest.joinedNpcs.size() + " | Discards in: " + Math.max(0, (nearest.discardAt - now) / 20) + "s"));
        return 1;
    }

    public static void tick(MinecraftServer server) {
        // Nothing runs without an active paid service, not even the cleanup done when the feature
        // is disabled.
        if (!PaidServiceManager.isActive(server)) return;
        if (server == null) return;
        if (!FeatureConfig.regionalScenariosEnabled()) {
            // Iterates a copy of the keys because discard removes entries from the same map.
            for (UUID id : new ArrayList<>(scenarios(server).keySet())) discard(server, id, "A Regional Scenario ended because Regional Scenarios were disabled by server config.");
            return;
        }
        long now = server.overworld().getGameTime();
        // put returns the previous time; if it equals now, this tick was already processed.
        Long last = LAST_TICK.put(server, now);
        if (last != null && last == now) return;
        Map<UUID, RegionalScenario> map = scenarios(server);
        if (map.isEmpty()) return;
        List<UUID> discard = new ArrayList<>();
        // Iterates a copy and collects ids to discard, then discards them after the loop so the
        // live map is not changed while it is being iterated.
        for (RegionalScenario scenario : new ArrayList<>(map.values())) {
            ServerLevel level = server.getLevel(scenario.dimension);
            if (level == null) { discard.add(scenario.id); continue; }
            // A scenario created at time 1000 with a lifetime of 1200 ticks is discarded on the
            // first tick at or after 2200.
            if (now >= scenario.discardAt) { discard.add(scenario.id); continue; }
            if (scenario.declinedByTarget && scenario.joinedPlayers.isEmpty() && now >= scenario.noAcceptDiscardAt) { discard.add(scenario.id); continue; }
            // Spread auto-join scans across ticks, once every 10 ticks per scenario
            if (Math.floorMod(now + scenario.id.hashCode(), 10L) == 0L) {
                autoJoinPlayers(server, level, scenario);
                autoJoinNpcs(level, scenario);
            }
        }
        for (UUID id : discard) discard(server, id, "Regional scenario expired or was declined.");
    }

    private static void autoJoinPlayers(MinecraftServer server, ServerLevel level, RegionalScenario scenario) {
        double radius = radius(server);
        Vec3 center = new Vec3(scenario.center.getX() + 0.5, scenario.center.getY() + 0.5, scenario.center.getZ() + 0.5);
        // The search area is an axis-aligned cube around the block centre, not a sphere. With a
        // radius of 16 it spans 16 blocks each way on every axis, so a corner can be farther away
        // than the radius.
        AABB box = new AABB(center, center).inflate(radius);
        // Creative, spectator and dead players are never pulled in, and neither is any player who
        // declined this scenario.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, box, p -> !p.isCreative() && !p.isSpectator() && p.isAlive() && !scenario.declinedPlayers.contains(p.getUUID()))) {
            // The set add is true only the first time, so each player gets the entry message once.
            if (scenario.joinedPlayers.add(player.getUUID())) player.sendSystemMessage(Component.literal("You entered a Regional Scenario: " + scenario.title).withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    private static void autoJoinNpcs(ServerLevel level, RegionalScenario scenario) {
        // Grades that NPC incarnations may not join skip the NPC scan entirely.
        if (!NpcIncarnationData.canJoinScenario(scenario.grade)) return;
        double radius = radius(level.getServer());
        Vec3 center = new Vec3(scenario.center.getX() + 0.5, scenario.center.getY() + 0.5, scenario.center.getZ() + 0.5);
        AABB box = new AABB(center, center).inflate(radius);
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class, box, Entity::isAlive)) {
            Optional<UUID> existing = npc.scenarioId();
            // An unbound NPC is bound to this scenario. One already bound here is recorded again,
            // which the set ignores. One bound to another scenario is left alone.
            if (existing.isEmpty()) {
                npc.bindToScenario(scenario.grade, NpcIncarnationData.ScenarioScope.REGIONAL, scenario.id);
                scenario.joinedNpcs.add(npc.getUUID());
            } else if (existing.get().equals(scenario.id)) {
                scenario.joinedNpcs.add(npc.getUUID());
            }
        }
    }

    public static void discard(MinecraftServer server, UUID id, String reason) {
        // The scenario is removed first, and an unknown id returns early, so discarding the same
        // id twice is harmless.
        RegionalScenario scenario = scenarios(server).remove(id);
        if (scenario == null) return;
        ServerLevel level = server.getLevel(scenario.dimension);
        // If the dimension no longer exists, the ticket is not removed.
        if (level != null) forceLoad(level, scenario, false);
        NpcIncarnationManager.cleanupScenario(server, id, false);
        // The reason is broadcast to every player on the server, not only to those who joined.
        if (reason != null && !reason.isBlank()) server.getPlayerList().broadcastSystemMessage(Component.literal(reason).withStyle(ChatFormatting.GRAY), false);
    }

    private static RegionalScenario nearestOffer(ServerPlayer player, double range) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return null;
        // Only scenarios in the player's own dimension within range are considered. Squared
        // distance is compared with range squared, so no square root is needed.
        return scenarios(player.getServer()).values().stream()
                .filter(s -> s.dimension.equals(level.dimension()))
                .filter(s -> distanceSqr(s.center, player.blockPosition()) <= range * range)
                .min(Comparator.comparingDouble(s -> distanceSqr(s.center, player.blockPosition())))
                .orElse(null);
    }

    private static double distanceSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static Map<UUID, RegionalScenario> scenarios(MinecraftServer server) {
        // A server's map is created on first access, so this never returns null.
        return ACTIVE.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
    }

    private static int radius(MinecraftServer server) {
        // The radius game rule is floored at 8 blocks.
        return Math.max(8, server.getGameRules().getInt(ModGameRules.REGIONAL_SCENARIO_RADIUS));
    }

    /**
     * Adds or removes a level-2 region ticket on the centre chunk. If the chunk source throws a
     * RuntimeException, it is swallowed and forceLoaded keeps its old value.
     */
    private static void forceLoad(ServerLevel level, RegionalScenario scenario, boolean on) {
        try {
            if (on) level.getChunkSource().addRegionTicket(REGIONAL_TICKET, scenario.chunk, 2, scenario.chunk);
            else level.getChunkSource().removeRegionTicket(REGIONAL_TICKET, scenario.chunk, 2, scenario.chunk);
            scenario.forceLoaded = on;
        } catch (RuntimeException ignored) {}
    }

    private static final class RegionalScenario {
        final UUID id = UUID.randomUUID();
        final WorldScenarioManager.Grade grade;
        final String title;
        final ResourceKey<Level> dimension;
        final BlockPos center;
        /**
         * The ticket is keyed by the chunk that contains the centre, and the same chunk must be
         * used to remove it.
         */
        final ChunkPos chunk;
        final long createdAt;
        final long discardAt;
        /**
         * Starts at creation time plus 600 ticks but is only checked once declinedByTarget is set;
         * any decline then resets it.
         */
        long noAcceptDiscardAt;
        final Set<UUID> joinedPlayers = new LinkedHashSet<>();
        final Set<UUID> declinedPlayers = new LinkedHashSet<>();
        final Set<UUID> joinedNpcs = new LinkedHashSet<>();
        /**
         * Set by the first decline from any player and never cleared in this class.
         */
        boolean declinedByTarget;
        boolean forceLoaded;

        RegionalScenario(WorldScenarioManager.Grade grade, String title, ServerLevel level, BlockPos center, long now, long discardTicks) {
            this.grade = grade;
            // A null or blank title falls back to "Regional Scenario".
            this.title = title == null || title.isBlank() ? "Regional Scenario" : title;
            this.dimension = level.dimension();
            this.center = center.immutable();
            this.chunk = new ChunkPos(center);
            this.createdAt = now;
            // Repeats the 20-tick floor, so a scenario built with a smaller lifetime still lasts
            // at least one second.
            this.discardAt = now + Math.max(20L, discardTicks);
            this.noAcceptDiscardAt = now + DEFAULT_NO_ACCEPT_DISCARD_TICKS;
        }
    }
}

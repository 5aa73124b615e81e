/*
 * Tracks fights between pairs of players whose equipped giant stories are matched by a conflict
 * rule. Hits from both sides create a candidate, and tick turns it into an active conflict once a
 * delay has passed. While a conflict is active, combat damage and themed story events add score
 * for each side. tick shows the score and ends the conflict on interruption, lasting distance,
 * combat timeout or time limit. finish records the result, sets cooldowns and may give the winner
 * a story fragment. All state is static and is cleared when calls start coming from a different
 * server.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class StoryConflictManager {
    private StoryConflictManager() {
    }

    /**
     * Pending pairs. The key is an order-independent Pair, so A hitting B and B hitting A update
     * the same entry.
     */
    private static final Map<Pair, Candidate> CANDIDATES = new HashMap<>();
    /**
     * Each conflict is stored twice, under both participants' UUIDs, so either side finds the same
     * object; ending a conflict must remove both keys.
     */
    private static final Map<UUID, Conflict> ACTIVE = new HashMap<>();
    /**
     * Game time of the last candidate scan for each server, so the scan in tick runs at most once
     * per game tick even though every player ticks.
     */
    private static final Map<MinecraftServer, Long> LAST_CANDIDATE_TICK = new WeakHashMap<>();
    /**
     * The server whose state the static maps currently hold.
     */
    private static MinecraftServer activeRuntimeServer;

    /**
     * A null server keeps the current state. A new server discards all candidates, conflicts and
     * scan times, so state from an earlier server is never mixed in.
     */
    private static void ensureRuntimeServer(MinecraftServer server) {
        if (server == null || activeRuntimeServer == server) {
            return;
        }
        CANDIDATES.clear();
        ACTIVE.clear();
        LAST_CANDIDATE_TICK.clear();
        activeRuntimeServer = server;
    }

    public static void onCombatDamage(ServerPlayer attacker, ServerPlayer target, double amount) {
        if (!StoryConfig.conflictsEnabled() || attacker == null || target == null || attacker == target
                || attacker.getServer() == null || attacker.getServer() != target.getServer()) {
            return;
        }
        ensureRuntimeServer(attacker.getServer());
        StoryManager.markCombat(attacker);
        StoryManager.markCombat(target);

        // During an ongoing conflict with this target, each hit refreshes the combat timeout and
        // scores floor(amount / 5), at least 1; for example, 12 damage gives 2 points and 3 damage
        // gives 1.
        Conflict active = ACTIVE.get(attacker.getUUID());
        if (active != null && active.includes(target.getUUID())) {
            active.lastCombat = attacker.level().getGameTime();
            addScore(active, attacker.getUUID(), Math.max(1, (int) Math.floor(amount / 5.0D)));
            return;
        }

        if (!eligiblePair(attacker, target)) {
            return;
        }

        // Candidates are tracked by Pair order, not by who struck first: firstHit belongs to the
        // smaller UUID. Each side's first hit time is kept, and lastContact moves on every hit.
        Pair pair = Pair.of(attacker.getUUID(), target.getUUID());
        long now = attacker.level().getGameTime();
        Candidate candidate = CANDIDATES.computeIfAbsent(pair, ignored -> new Candidate(now));
        if (pair.first.equals(attacker.getUUID())) {
            if (candidate.firstHit < 0L) {
                candidate.firstHit = now;
            }
        } else {
            if (candidate.secondHit < 0L) {
                candidate.secondHit = now;
            }
        }
        candidate.lastContact = now;
    }

    public static void onStoryEvent(StoryEventContext context) {
        if (context == null || context.player() == null || context.player().getServer() == null) {
            return;
        }
        ensureRuntimeServer(context.player().getServer());
        // Only players in an active conflict earn thematic points; events that earn no points are
        // ignored.
        Conflict conflict = ACTIVE.get(context.player().getUUID());
        if (conflict == null) {
            return;
        }
        int points = thematicPoints(context);
        if (points > 0) {
            addScore(conflict, context.player().getUUID(), points);
        }
    }

    public static void onDeath(ServerPlayer dead, ServerPlayer killer) {
        if (dead == null || dead.getServer() == null) {
            return;
        }
        ensureRuntimeServer(dead.getServer());
        Conflict conflict = ACTIVE.get(dead.getUUID());
        if (conflict == null) {
            return;
        }
        // The killer wins if they are in the conflict; otherwise, for example an environmental
        // death, the dead player's rival wins.
        UUID winner = killer != null && conflict.includes(killer.getUUID()) ? killer.getUUID() : conflict.other(dead.getUUID());
        finish(dead.getServer(), conflict, winner, "death");
    }

    public static void onLogout(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        ensureRuntimeServer(player.getServer());
        Conflict conflict = ACTIVE.get(player.getUUID());
        if (conflict != null) {
            finish(player.getServer(), conflict, conflict.other(player.getUUID()), "disconnect");
        }
        // Pending candidates with the leaving player are dropped whether or not a conflict was
        // active.
        CANDIDATES.keySet().removeIf(pair -> pair.includes(player.getUUID()));
    }

    /**
     * Unlike finish, this drops the conflict without recording a result, setting cooldowns or
     * giving rewards. It then broadcasts "dissolved", adding the reason in parentheses if one is
     * given.
     */
    public static void cancelTransient(ServerPlayer player, String reason) {
        if (player == null) {
            return;
        }
        if (player.getServer() != null) {
            ensureRuntimeServer(player.getServer());
        }
        CANDIDATES.keySet().removeIf(pair -> pair.includes(player.getUUID()));
        Conflict conflict = ACTIVE.remove(player.getUUID());
        if (conflict == null) {
            return;
        }
        ACTIVE.remove(conflict.first);
        ACTIVE.remove(conflict.second);
        if (player.getServer() != null) {
            player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Story Conflict dissolved"
                    + (reason == null || reason.isBlank() ? "." : " (" + reason + ").")).withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    public static void tick(ServerPlayer player) {
        // Runs once every 20 ticks of each player. Phase one scans candidates once per game tick
        // per server; phase two maintains the active conflict.
        if (!StoryConfig.conflictsEnabled() || player == null || player.tickCount % 20 != 0 || player.getServer() == null) {
            return;
        }
        MinecraftServer server = player.getServer();
        ensureRuntimeServer(server);
        long now = player.level().getGameTime();
        Long lastCandidateTick = LAST_CANDIDATE_TICK.get(server);
        if (lastCandidateTick == null || lastCandidateTick != now) {
            LAST_CANDIDATE_TICK.put(server, now);

        // The loop iterates over a copy because entries are removed as it goes.
        for (Map.Entry<Pair, Candidate> entry : new ArrayList<>(CANDIDATES.entrySet())) {
            Pair pair = entry.getKey();
            Candidate candidate = entry.getValue();
            // 200 ticks (10 seconds) without a hit from either side drops the candidate.
            if (now - candidate.lastContact > 200L) {
                CANDIDATES.remove(pair);
                continue;
            }
            ServerPlayer first = server.getPlayerList().getPlayer(pair.first);
            ServerPlayer second = server.getPlayerList().getPlayer(pair.second);
            if (first == null || second == null || !eligiblePair(first, second)) {
                CANDIDATES.remove(pair);
                continue;
            }
            // Both sides must have landed a hit; a one-sided attack never forms a conflict.
            if (candidate.firstHit < 0L || candidate.secondHit < 0L) {
                continue;
            }
            StoryConflictRule rule = matchingRule(first, second);
            if (rule == null) {
                CANDIDATES.remove(pair);
                continue;
            }
            // The delay is the larger of the configured delay and the rule's minimum, counted from
            // the later of the two first hits. With settings of 5 and 8 seconds, 160 ticks: hits
            // at 1000 and 1040 start the conflict at 1200 or later.
            int formationSeconds = Math.max(StoryConfig.conflictStartDelaySeconds(), rule.minimumCombatSeconds());
            if (now - Math.max(candidate.firstHit, candidate.secondHit) >= formationSeconds * 20L) {
                start(first, second);
                CANDIDATES.remove(pair);
            }
        }
        }

        Conflict conflict = ACTIVE.get(player.getUUID());
        // Only the first participant's tick runs the upkeep, so each conflict is processed once,
        // not once for each player.
        if (conflict == null || !conflict.first.equals(player.getUUID())) {
            return;
        }
        ServerPlayer first = player.getServer().getPlayerList().getPlayer(conflict.first);
        ServerPlayer second = player.getServer().getPlayerList().getPlayer(conflict.second);
        if (first == null || second == null) {
            // The participant who is still online is named the winner.
            finish(player.getServer(), conflict, first == null ? conflict.second : conflict.first, "disconnect");
            return;
        }

        String score = name(conflict.firstStory) + " " + conflict.firstScore + "  ⚔  " + conflict.secondScore + " "
                + name(conflict.secondStory);
        first.displayClientMessage(Component.literal(score).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        second.displayClientMessage(Component.literal(score).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        first.serverLevel().sendParticles(ParticleTypes.WITCH, first.getX(), first.getY() + 1.0D, first.getZ(), 5, 0.45D, 0.8D, 0.45D, 0.01D);
        second.serverLevel().sendParticles(ParticleTypes.ENCHANT, second.getX(), second.getY() + 1.0D, second.getZ(), 5, 0.45D, 0.8D, 0.45D, 0.01D);

        if (ScenarioManager.hasActiveScenario(first) || ScenarioManager.hasActiveScenario(second)
                || WorldScenarioManager.isActiveParticipant(first) || WorldScenarioManager.isActiveParticipant(second)) {
            // The winner is passed as null, so finish still falls back to the score leader; only a
            // tied score ends with no winner.
            finish(player.getServer(), conflict, null, "scenario interruption");
            return;
        }
        if (DomainManager.isInClash(first) || DomainManager.isInClash(second)) {
            finish(player.getServer(), conflict, null, "Domain Clash interruption");
            return;
        }

        double maximum = StoryConfig.conflictMaxDistance();
        // Being out of range must last 400 ticks (20 seconds) without a break before it counts as
        // an escape. outOfRangeSince of 0 means in range and is reset when the players come back
        // within range.
        if (first.distanceToSqr(second) > maximum * maximum) {
            if (conflict.outOfRangeSince == 0L) {
                conflict.outOfRangeSince = now;
            }
            if (now - conflict.outOfRangeSince >= 400L) {
                finish(player.getServer(), conflict, scoreWinner(conflict), "escape");
            }
        } else {
            conflict.outOfRangeSince = 0L;
        }

        // The combat timeout is checked before the time limit, so when both are due the reason
        // given is "combat ended".
        if (now - conflict.lastCombat >= StoryConfig.conflictCombatTimeoutSeconds() * 20L) {
            finish(player.getServer(), conflict, scoreWinner(conflict), "combat ended");
        } else if (now - conflict.started >= StoryConfig.conflictMaximumDurationSeconds() * 20L) {
            finish(player.getServer(), conflict, scoreWinner(conflict), "time limit");
        }
    }

    /**
     * Skips the candidate phase and the conflictsEnabled check. start still requires an eligible
     * pair and a matching rule, so false may also mean there is no rule or there is a cooldown.
     */
    public static boolean forceStart(ServerPlayer first, ServerPlayer second) {
        if (first == null || second == null || first == second || first.getServer() == null
                || first.getServer() != second.getServer()) {
            return false;
        }
        ensureRuntimeServer(first.getServer());
        if (ACTIVE.containsKey(first.getUUID()) || ACTIVE.containsKey(second.getUUID())) {
            return false;
        }
        return start(first, second);
    }

    public static String summary(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return "No active Story Conflict";
        }
        ensureRuntimeServer(player.getServer());
        Conflict conflict = ACTIVE.get(player.getUUID());
        if (conflict == null) {
            return "No active Story Conflict";
        }
        return name(conflict.firstStory) + ": " + conflict.firstScore + " | " + name(conflict.secondStory) + ": "
                + conflict.secondScore;
    }

    public static boolean isActive(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return false;
        }
        ensureRuntimeServer(player.getServer());
        return ACTIVE.containsKey(player.getUUID());
    }

    /**
     * Checks eligibility again and that neither player is in a conflict. The first registry rule
     * that matches is saved in the conflict, and its cooldown applies later. The announcement goes
     * to every player, but the sound goes only to the pair.
     */
    private static boolean start(ServerPlayer first, ServerPlayer second) {
        if (!eligiblePair(first, second) || ACTIVE.containsKey(first.getUUID()) || ACTIVE.containsKey(second.getUUID())) {
            return false;
        }
        ResourceLocation firstStory = PlayerStoryData.get(first).equippedGiant();
        ResourceLocation secondStory = PlayerStoryData.get(second).equippedGiant();
        StoryConflictRule rule = matchingRule(first, second);
        if (rule == null) {
            return false;
        }
        long now = first.level().getGameTime();
        Conflict conflict = new Conflict(first.getUUID(), second.getUUID(), firstStory, secondStory, rule.id(), now);
        ACTIVE.put(first.getUUID(), conflict);
        ACTIVE.put(second.getUUID(), conflict);
        String announcement = "The Giant Story “" + name(firstStory) + "” opposes “" + name(secondStory) + ".”";
        first.getServer().getPlayerList().broadcastSystemMessage(Component.literal(announcement).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        first.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.7F, 1.2F);
        second.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.7F, 1.2F);
        return true;
    }

    private static void finish(MinecraftServer server, Conflict conflict, UUID winner, String reason) {
        // Removing the first key doubles as a guard: if the conflict has already ended (for
        // example death followed by logout), a second call does nothing.
        if (server == null || conflict == null || ACTIVE.remove(conflict.first) == null) {
            return;
        }
        ACTIVE.remove(conflict.second);
        ServerPlayer first = server.getPlayerList().getPlayer(conflict.first);
        ServerPlayer second = server.getPlayerList().getPlayer(conflict.second);
        // If no winner is given, the score decides; a tie leaves winner null, which is recorded as
        // a draw for both.
        if (winner == null) {
            winner = scoreWinner(conflict);
        }
        if (first != null) {
            record(first, conflict, winner == null ? null : conflict.first.equals(winner), conflict.firstScore, conflict.secondScore, conflict.second, conflict.secondStory);
        }
        if (second != null) {
            record(second, conflict, winner == null ? null : conflict.second.equals(winner), conflict.secondScore, conflict.firstScore, conflict.first, conflict.firstStory);
        }
        // Start cooldowns are set only if the rule is still registered, and only for participants
        // who are online.
        StoryConflictRegistry.get(conflict.rule).ifPresent(rule -> {
            if (first != null) {
                markConflictCooldown(first, conflict.second, rule.cooldownTicks());
            }
            if (second != null) {
                markConflictCooldown(second, conflict.first, rule.cooldownTicks());
            }
        });

        // If the winner is offline, there is no reward or loser event, and the broadcast reports
        // an impasse.
        ServerPlayer winningPlayer = winner == null ? null : server.getPlayerList().getPlayer(winner);
        ServerPlayer losingPlayer = winningPlayer == null ? null : (winner.equals(conflict.first) ? second : first);
        // Rewards are limited per rival by their own cooldown, separate from the rule's start
        // cooldown.
        if (winningPlayer != null && canReward(winningPlayer, winner.equals(conflict.first) ? conflict.second : conflict.first)) {
            reward(winningPlayer, winner.equals(conflict.first) ? conflict.firstStory : conflict.secondStory);
            markReward(winningPlayer, winner.equals(conflict.first) ? conflict.second : conflict.first);
        }
        server.getPlayerList().broadcastSystemMessage(Component.literal(
                "Story Conflict ended (" + reason + "). "
                        + (winningPlayer == null ? "The narratives reached an impasse." : winningPlayer.getGameProfile().getName() + " prevailed."))
                .withStyle(ChatFormatting.GOLD), false);
        // The loser gets a PLAYER_DAMAGED story event flagged story_conflict_loss.
        if (losingPlayer != null) {
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.PLAYER_DAMAGED, losingPlayer)
                    .flag("story_conflict_loss", true).build());
        }
    }

    /**
     * won is null for a draw; own and other are the scores from this player's side.
     */
    private static void record(ServerPlayer player, Conflict conflict, Boolean won, int own, int other, UUID rival, ResourceLocation rivalStory) {
        PlayerStoryData data = PlayerStoryData.get(player);
        ResourceLocation ownStory = player.getUUID().equals(conflict.first) ? conflict.firstStory : conflict.secondStory;
        data.recordConflict(ownStory, rivalStory, rival, won, own, other, player.level().getGameTime());
        data.save();
    }

    /**
     * Picks the highest-grade completed story that shares a category with the winning giant and
     * adds one fragment of it. Nothing is given if the giant is not registered or no story
     * matches.
     */
    private static void reward(ServerPlayer winner, ResourceLocation giantId) {
        GiantStoryDefinition giant = GiantStoryRegistry.get(giantId).orElse(null);
        if (giant == null) {
            return;
        }
        StoryDefinition source = PlayerStoryData.get(winner).completedStories().stream()
                .map(StoryRegistry::get)
                .flatMap(Optional::stream)
                .filter(story -> !Collections.disjoint(story.categories(), giant.categories()))
                .max(Comparator.comparingInt(story -> story.grade().power()))
                .orElse(null);
        if (source == null) {
            return;
        }
        PlayerStoryData data = PlayerStoryData.get(winner);
        data.addStoryFragments(source.id(), winner.getUUID(), source.grade(), source.categories(), 1, true);
        data.save();
        StoryEffectManager.reapply(winner);
    }

    private static boolean canReward(ServerPlayer winner, UUID rival) {
        PlayerStoryData data = PlayerStoryData.get(winner);
        // Keyed per rival UUID; a reward is allowed once the stored time is at or before now.
        return data.cooldown("ConflictReward_" + rival) <= winner.level().getGameTime();
    }

    private static void markReward(ServerPlayer winner, UUID rival) {
        PlayerStoryData data = PlayerStoryData.get(winner);
        data.setCooldown("ConflictReward_" + rival, winner.level().getGameTime() + StoryConfig.sameOpponentRewardCooldownSeconds() * 20L);
        data.save();
    }

    /**
     * Eligible means: same level, within 32 blocks (1024 is 32 squared), neither in a Domain
     * Clash, no start cooldown in either direction, and a matching rule.
     */
    private static boolean eligiblePair(ServerPlayer first, ServerPlayer second) {
        if (first == null || second == null || first.level() != second.level()) {
            return false;
        }
        if (first.distanceToSqr(second) > 1024.0D) {
            return false;
        }
        if (DomainManager.isInClash(first) || DomainManager.isInClash(second)) {
            return false;
        }
        long now = first.level().getGameTime();
        if (PlayerStoryData.get(first).cooldown(conflictCooldownKey(second.getUUID())) > now
                || PlayerStoryData.get(second).cooldown(conflictCooldownKey(first.getUUID())) > now) {
            return false;
        }
        return matchingRule(first, second) != null;
    }

    private static void markConflictCooldown(ServerPlayer player, UUID rival, int ticks) {
        PlayerStoryData data = PlayerStoryData.get(player);
        // A negative cooldown is clamped to 0, so the cooldown ends immediately.
        data.setCooldown(conflictCooldownKey(rival), player.level().getGameTime() + Math.max(0, ticks));
        data.save();
    }

    private static String conflictCooldownKey(UUID rival) {
        return "ConflictStart_" + rival;
    }

    /**
     * Returns null if the first player has no giant or both have the same giant. Otherwise it
     * returns the first rule, in registry order, where both authority grades meet the rule minimum
     * and opposes accepts the two category sets.
     */
    private static StoryConflictRule matchingRule(ServerPlayer first, ServerPlayer second) {
        PlayerStoryData firstData = PlayerStoryData.get(first);
        PlayerStoryData secondData = PlayerStoryData.get(second);
        ResourceLocation firstId = firstData.equippedGiant();
        ResourceLocation secondId = secondData.equippedGiant();
        if (firstId == null || firstId.equals(secondId)) {
            return null;
        }
        GiantStoryDefinition a = GiantStoryRegistry.get(firstId).orElse(null);
        GiantStoryDefinition b = GiantStoryRegistry.get(secondId).orElse(null);
        if (a == null || b == null) {
            return null;
        }
        for (StoryConflictRule rule : StoryConflictRegistry.all()) {
            if (firstData.authorityGrade(firstId).power() >= rule.minimumGrade().power()
                    && secondData.authorityGrade(secondId).power() >= rule.minimumGrade().power()
                    && rule.opposes(a.categories(), b.categories())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Only the first branch that matches both the giant's category and the event type counts. base
     * = ceil(max(1, value) / 10), at least 1. For example, a SACRIFICE giant healing with value 25
     * scores 3 + 2 = 5, and a value of 0 gives base 1.
     */
    private static int thematicPoints(StoryEventContext context) {
        PlayerStoryData data = PlayerStoryData.get(context.player());
        GiantStoryDefinition giant = GiantStoryRegistry.get(data.equippedGiant()).orElse(null);
        if (giant == null) {
            return 0;
        }
        StoryEventType type = context.type();
        int base = Math.max(1, (int) Math.ceil(Math.max(1.0D, context.value()) / 10.0D));
        if ((giant.categories().contains(StoryCategory.SACRIFICE) || giant.categories().contains(StoryCategory.LEADERSHIP))
                && (type == StoryEventType.PLAYER_PROTECTED || type == StoryEventType.PLAYER_HEALED || type == StoryEventType.PLAYER_REVIVED)) {
            return base + 2;
        }
        if ((giant.categories().contains(StoryCategory.DESTRUCTION) || giant.categories().contains(StoryCategory.COMBAT))
                && (type == StoryEventType.DAMAGE_DEALT || type == StoryEventType.BLOCK_DESTROYED || type == StoryEventType.ENTITY_KILLED)) {
            return base;
        }
        if (giant.categories().contains(StoryCategory.SURVIVAL) && (type == StoryEventType.FATAL_DAMAGE_SURVIVED || type == StoryEventType.PLAYER_DAMAGED)) {
            return base + 1;
        }
        if (giant.categories().contains(StoryCategory.KNOWLEDGE) && (type == StoryEventType.APPRAISAL_USED || type == StoryEventType.HIDDEN_STAT_REVEALED)) {
            return base + 1;
        }
        if (giant.categories().contains(StoryCategory.DOMAIN) && type == StoryEventType.DOMAIN_BARRIER_BROKEN) {
            return base + 3;
        }
        return 0;
    }

    private static void addScore(Conflict conflict, UUID player, int amount) {
        // Negative amounts add nothing. The sum is done as a long and capped at Integer.MAX_VALUE
        // so the score cannot overflow. A UUID outside the conflict changes nothing.
        long added = Math.max(0L, amount);
        if (player.equals(conflict.first)) {
            conflict.firstScore = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, conflict.firstScore) + added);
        } else if (player.equals(conflict.second)) {
            conflict.secondScore = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, conflict.secondScore) + added);
        }
    }

    private static UUID scoreWinner(Conflict conflict) {
        // Equal scores mean no winner.
        if (conflict.firstScore == conflict.secondScore) {
            return null;
        }
        return conflict.firstScore > conflict.secondScore ? conflict.first : conflict.second;
    }

    private static String name(ResourceLocation id) {
        // Falls back to the raw id, or to "Unknown Story" when the id is null.
        return GiantStoryRegistry.get(id).map(GiantStoryDefinition::name).orElse(id == null ? "Unknown Story" : id.toString());
    }

    /**
     * of orders the UUIDs with compareTo, so both argument orders give equal keys.
     */
    private record Pair(UUID first, UUID second) {
        private static Pair of(UUID a, UUID b) {
            return a.compareTo(b) <= 0 ? new Pair(a, b) : new Pair(b, a);
        }

        private boolean includes(UUID id) {
            return first.equals(id) || second.equals(id);
        }
    }

    private static final class Candidate {
        private final long started;
        /**
         * -1 means that side has not hit yet.
         */
        private long firstHit = -1L;
        private long secondHit = -1L;
        private long lastContact;

        private Candidate(long started) {
            this.started = started;
            this.lastContact = started;
        }
    }

    private static final class Conflict {
        private final UUID first;
        private final UUID second;
        private final ResourceLocation firstStory;
        private final ResourceLocation secondStory;
        private final ResourceLocation rule;
        private final long started;
        private long lastCombat;
        /**
         * 0 means the players are within range.
         */
        private long outOfRangeSince;
        private int firstScore;
        private int secondScore;

        private Conflict(UUID first, UUID second, ResourceLocation firstStory, ResourceLocation secondStory,
                         ResourceLocation rule, long started) {
            this.first = first;
            this.second = second;
            this.firstStory = firstStory;
            this.secondStory = secondStory;
            this.rule = rule;
            this.started = started;
            this.lastCombat = started;
        }

        private boolean includes(UUID id) {
            return first.equals(id) || second.equals(id);
        }

        /**
         * Returns second when given first; for any other id it returns first.
         */
        private UUID other(UUID id) {
            return first.equals(id) ? second : first;
        }
    }
}

/*
 * Runs one server-wide scenario at a time. start creates an offer, either by command or
 * automatically from tick after an idle delay; the first accept begins it by setting a deadline
 * and spawning challengers; tick then checks it once a second until end pays out or withdraws it.
 * All state is static and shared by every method: current holds the running World, owner ties it
 * to one MinecraftServer, and nextAutoOffer schedules the next automatic offer. Each entry point
 * reads through current(server) first, so state from a previous server is dropped before use. The
 * kill and death hooks feed progress and the fallen set while the scenario runs.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Global (World) scenarios: offered to everyone, begun by the first acceptance, with one shared objective and a reward pool split among survivors. */
public final class WorldScenarioManager {
    /**
     * Declaration order matters. ordinal() indexes EP_POOL and PROBABILITY_POOL, arena() treats A
     * and later as arena grades, and automatic offers draw only from F through S, so inserting or
     * moving a constant changes rewards and rules.
     */
    public enum Grade {
        F, D, C, B, A, S, HISTORICAL, NARRATIVE, MYTHICAL;

        /**
         * Yields an empty Optional whenever Scenario.grade returns null, which start and
         * describeChallenge treat as an unknown grade.
         */
        public static Optional<Grade> parse(String raw) { return Optional.ofNullable(Scenario.grade(Grade.class, raw)); }

        public String display() { return Scenario.pretty(name()) + "-Grade"; }
    }

    /**
     * Decides how a challenge is won. KILL and PLAYERS count World.progress through onKill, and
     * BOSS counts dead recorded challengers. SURVIVE and LOW_HEALTH clear only when the deadline
     * passes with someone still standing.
     */
    private enum Kind { KILL, PLAYERS, SURVIVE, LOW_HEALTH, BOSS }

    /** count = entities, players, seconds or bosses; minEp filters defeated players; boss names the challengers spawned. */
    private record Challenge(String id, Grade grade, Kind kind, int count, double minEp, String boss) {
        /**
         * For the survival kinds count is in seconds and is divided with integer division, so 900
         * becomes "Survive 15 minutes".
         */
        String title() {
            return switch (kind) {
                case KILL -> "Defeat " + count + " entities";
                // minEp is cast to long and printed with grouping, so 500_000 reads "with at least
                // 500,000 EP"; a minEp of 0 drops the clause.
                case PLAYERS -> "Defeat " + count + " player" + (count > 1 ? "s" : "") + (minEp > 0 ? " with at least " + String.format(Locale.ROOT, "%,d", (long) minEp) + " EP" : "");
                case SURVIVE -> "Survive " + count / 60 + " minutes";
                case LOW_HEALTH -> "Survive " + count / 60 + " minutes at 10% health without healing";
                // A count of 1 omits the number, so (1, "the Orc Lord") reads "Defeat the Orc
                // Lord" and (2, "Orc Disasters") reads "Defeat 2 Orc Disasters".
                case BOSS -> "Defeat " + (count > 1 ? count + " " : "") + boss;
            };
        }
    }

    /**
     * Every grade has at least one entry here, which start relies on because it picks with
     * nextInt(pool.size()). Ids should stay unique since describeChallenge returns the first
     * case-insensitive match.
     */
    private static final List<Challenge> CHALLENGES = List.of(
            new Challenge("f_defeat_50", Grade.F, Kind.KILL, 50, 0, ""), new Challenge("f_survive", Grade.F, Kind.SURVIVE, 900, 0, ""),
            new Challenge("f_defeat_player", Grade.F, Kind.PLAYERS, 1, 0, ""),
            new Challenge("d_low_health", Grade.D, Kind.LOW_HEALTH, 900, 0, ""), new Challenge("d_orc_lord", Grade.D, Kind.BOSS, 1, 0, "the Orc Lord"),
            new Challenge("d_defeat_100", Grade.D, Kind.KILL, 100, 0, ""), new Challenge("d_elemental_colossus", Grade.D, Kind.BOSS, 1, 0, "the Elemental Colossus"),
            new Challenge("d_defeat_players", Grade.D, Kind.PLAYERS, 2, 0, ""),
            new Challenge("c_orc_lord", Grade.C, Kind.BOSS, 1, 0, "the Orc Lord"), new Challenge("c_otherworlders", Grade.C, Kind.BOSS, 2, 0, "Otherworlders"),
            new Challenge("c_player_500k", Grade.C, Kind.PLAYERS, 1, 500_000, ""),
            new Challenge("b_rimuru", Grade.B, Kind.BOSS, 1, 0, "Rimuru"), new Challenge("b_orc_disasters", Grade.B, Kind.BOSS, 2, 0, "Orc Disasters"),
            new Challenge("b_player_1m", Grade.B, Kind.PLAYERS, 1, 1_000_000, ""),
            new Challenge("a_carrion", Grade.A, Kind.BOSS, 1, 0, "Carrion"), new Challenge("a_hinata", Grade.A, Kind.BOSS, 1, 0, "Hinata"),
            new Challenge("a_rimuru_challengers", Grade.A, Kind.BOSS, 5, 0, "Rimuru challengers"), new Challenge("a_players_1m", Grade.A, Kind.PLAYERS, 3, 1_000_000, ""),
            new Challenge("s_luminous", Grade.S, Kind.BOSS, 1, 0, "Luminous"), new Challenge("s_historical", Grade.S, Kind.BOSS, 1, 0, "a Historical-grade Constellation"),
            new Challenge("s_hinata_challengers", Grade.S, Kind.BOSS, 3, 0, "Hinata challengers"), new Challenge("s_players_1m", Grade.S, Kind.PLAYERS, 5, 1_000_000, ""),
            new Challenge("historical_pair", Grade.HISTORICAL, Kind.BOSS, 2, 0, "Historical-grade Constellations"), new Challenge("historical_luminous", Grade.HISTORICAL, Kind.BOSS, 1, 0, "Luminous"),
            new Challenge("narrative_six", Grade.NARRATIVE, Kind.BOSS, 6, 0, "Historical-grade Constellations"), new Challenge("narrative_one", Grade.NARRATIVE, Kind.BOSS, 1, 0, "a hostile Narrative-grade Constellation"),
            new Challenge("mythical_one", Grade.MYTHICAL, Kind.BOSS, 1, 0, "a Myth-grade Constellation"), new Challenge("mythical_pair", Grade.MYTHICAL, Kind.BOSS, 2, 0, "Narrative-grade Constellations"));

    /**
     * Dimension used for grades A and above; begin and enterArena fall back or skip when the
     * server has no level for this key.
     */
    public static final ResourceKey<Level> ARENA = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "world_scenario_arena"));
    /**
     * ORIGIN is the persistent-data key under which TheatreDungeonManager saves a participant's
     * return point. BOSS_TAG marks spawned challengers so isScenarioBoss can recognise them.
     */
    private static final String ORIGIN = "JeremisWorldScenarioOrigin", BOSS_TAG = "JeremisWorldScenarioBoss";
    /**
     * At 20 ticks a second, 2400 ticks is the two-minute acceptance window (start prints
     * OFFER_TICKS / 1200 = 2). 25 * 1200 = 30000 ticks is a 25-minute wait between automatic
     * offers.
     */
    private static final long OFFER_TICKS = 2400, AUTO_DELAY_TICKS = 25 * 1200;
    /**
     * Both pools have one entry per Grade constant, indexed by ordinal. The whole amount is split
     * evenly among survivors in end.
     */
    private static final double[] EP_POOL = {10_000, 50_000, 200_000, 500_000, 1_000_000, 5_000_000, 20_000_000, 100_000_000, 500_000_000};
    private static final double[] PROBABILITY_POOL = {100, 500, 1_000, 5_000, 10_000, 50_000, 200_000, 1_000_000, 5_000_000};

    /**
     * State of one offered or running scenario. accepted keeps join order, and fallen only
     * receives ids that were accepted, through tick's arena rule or onDeath.
     */
    private static final class World {
        /**
         * Random id passed to every NPC spawn and to cleanupScenario, tying this scenario's spawns
         * together.
         */
        final UUID id = UUID.randomUUID();
        final Challenge challenge;
        final long offerEnds;
        /**
         * Absolute game time set once by begin; it stays 0 while the scenario is only offered.
         */
        long deadline;
        /**
         * Counted only for KILL and PLAYERS; progress() ignores it for BOSS.
         */
        int progress;
        boolean started;
        final Set<UUID> accepted = new LinkedHashSet<>(), declined = new LinkedHashSet<>(), fallen = new LinkedHashSet<>(), bosses = new LinkedHashSet<>();

        World(Challenge challenge, long now) { this.challenge = challenge; this.offerEnds = now + OFFER_TICKS; }
        /**
         * True for A, S, HISTORICAL, NARRATIVE and MYTHICAL. These grades put participants in the
         * arena and fail anyone who leaves it.
         */
        boolean arena() { return challenge.grade.ordinal() >= Grade.A.ordinal(); }
    }

    private static World current;
    private static MinecraftServer owner;
    /**
     * -1 means no automatic offer is scheduled. tick sets it on the first idle second, and end
     * sets it after every finish or withdrawal.
     */
    private static long nextAutoOffer = -1;

    private WorldScenarioManager() {}

    /** This server's World Scenario: one left over from another world of the same session is dropped with its schedule. */
    private static World current(MinecraftServer server) {
        // Compared by identity: a different MinecraftServer instance clears the scenario and the
        // schedule.
        if (owner != server) { owner = server; current = null; nextAutoOffer = -1; }
        return current;
    }

    public static int start(MinecraftServer server, String gradeRaw, ServerPlayer source) {
        // && binds tighter than ||, so a player source must pass its own paid check. Automatic
        // offers with a null source only need the server to be active.
        if (source != null && !PaidServiceManager.requireActive(source, "World Scenarios") || !PaidServiceManager.isActive(server)) return 0;
        if (!FeatureConfig.worldScenariosEnabled()) return say(source, "World Scenarios are disabled on this server.", false);
        // current(server) is called before the field is read directly, so a leftover scenario from
        // another server does not block a new one.
        if (current(server) != null) return say(source, "A World Scenario is already running: " + current.challenge.title() + ".", false);
        Optional<Grade> grade = Grade.parse(gradeRaw);
        if (grade.isEmpty()) return say(source, "Choose f, d, c, b, a, s, historical, narrative or mythical.", false);
        List<Challenge> pool = CHALLENGES.stream().filter(c -> c.grade == grade.get()).toList();
        // The offer clock starts at the overworld's game time, which tick and status compare
        // against later.
        current = new World(pool.get(server.overworld().getRandom().nextInt(pool.size())), server.overworld().getGameTime());
        server.getPlayerList().broadcastSystemMessage(Component.literal("[WORLD SCENARIO] " + current.challenge.title() + " (" + grade.get().display() + "). Accept it within "
                + OFFER_TICKS / 1200 + " minutes from J → Scenarios. Reward pool: " + pool(current)).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        // With a null source the message goes nowhere, but 1 is still returned.
        return say(source, "World Scenario offered: " + current.challenge.id + ".", true);
    }

    /** Admin recovery: withdraws the running or offered World Scenario without success or failure. */
    public static int cancel(MinecraftServer server, ServerPlayer source) {
        if (current(server) == null) return say(source, "No World Scenario is running.", false);
        // Passing null as success skips rewards, penalties and story events. Survivors are still
        // sent home, the spawns' cleanup still runs and the next automatic offer is scheduled.
        end(server, current, null, "The World Scenario was cancelled by an administrator.");
        return say(source, "World Scenario cancelled.", true);
    }

    public static int accept(ServerPlayer player) {
        if (!PaidServiceManager.requireActive(player, "World Scenarios")) return 0;
        World w = current(player.getServer());
        if (w == null) return say(player, "No World Scenario is on offer.", false);
        // Set.add returns false for a repeat, so nobody joins twice, including a fallen
        // participant trying to rejoin. The offer window and earlier declines are not checked
        // here.
        if (!w.accepted.add(player.getUUID())) return say(player, "You already took part in this World Scenario.", false);
        MinecraftServer server = player.getServer();
        // begin runs before enterArena so the arena floor exists and bosses are spawned before the
        // first player is teleported in; later joiners skip it.
        if (!w.started) begin(server, w, player);
        if (w.arena()) enterArena(server, player);
        // Drops the player to 10% of max health at once; tick then clamps it there every second.
        if (w.challenge.kind == Kind.LOW_HEALTH) player.setHealth(player.getMaxHealth() * 0.1F);
        return say(player, "You joined the World Scenario: " + w.challenge.title() + ".", true);
    }

    public static int decline(ServerPlayer player) {
        if (current(player.getServer()) == null) return say(player, "No World Scenario is on offer.", false);
        // Declining only records the choice for status; it does not stop a later accept.
        if (current.accepted.contains(player.getUUID())) return say(player, "You already accepted this World Scenario.", false);
        current.declined.add(player.getUUID());
        return say(player, "You declined the World Scenario.", true);
    }

    public static int status(ServerPlayer player) {
        World w = current(player.getServer());
        if (w == null) return say(player, "No World Scenario is running.", false);
        long now = player.getServer().overworld().getGameTime();
        player.sendSystemMessage(Component.literal("[World Scenario] " + w.challenge.title() + " | " + w.challenge.grade.display()).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        // Remaining ticks are shown in whole seconds, clamped at zero: 1230 ticks left prints 61s.
        player.sendSystemMessage(Component.literal(w.started ? "Active: " + Math.max(0, (w.deadline - now) / 20) + "s left | progress " + progress(player.getServer(), w) + "/" + w.challenge.count
                : "Offered: " + Math.max(0, (w.offerEnds - now) / 20) + "s left to accept"));
        player.sendSystemMessage(Component.literal("Participants: " + w.accepted.size() + " (" + w.fallen.size() + " fallen) | Reward pool: " + pool(w)));
        player.sendSystemMessage(Component.literal(w.accepted.contains(player.getUUID()) ? "You are a participant." : w.declined.contains(player.getUUID()) ? "You declined it." : "You may accept it.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    public static boolean isActiveParticipant(ServerPlayer player) {
        World w = current(player.getServer());
        // True only after the scenario has begun, and only for accepted players who have not
        // fallen; onKill and onDeath rely on it.
        return w != null && w.started && w.accepted.contains(player.getUUID()) && !w.fallen.contains(player.getUUID());
    }

    public static boolean isScenarioBoss(LivingEntity entity) { return entity.getTags().contains(BOSS_TAG); }

    /** The title of the challenge picked by id, or of a random challenge of that grade. */
    public static String describeChallenge(MinecraftServer server, String gradeRaw, String selection) {
        // An exact id wins regardless of grade. Otherwise a random challenge of the grade is drawn
        // independently of start's own pick, and an unknown grade yields the generic title.
        Optional<Challenge> exact = CHALLENGES.stream().filter(c -> c.id.equalsIgnoreCase(selection)).findFirst();
        if (exact.isPresent()) return exact.get().title();
        List<Challenge> pool = Grade.parse(gradeRaw).map(g -> CHALLENGES.stream().filter(c -> c.grade == g).toList()).orElse(List.of());
        return pool.isEmpty() ? "World Scenario" : pool.get(server.overworld().getRandom().nextInt(pool.size())).title();
    }

    private static void begin(MinecraftServer server, World w, ServerPlayer first) {
        w.started = true;
        // Survival kinds last count seconds, so 900 gives 18000 ticks. Every other kind gets 20 *
        // 1200 = 24000 ticks, twenty minutes.
        w.deadline = server.overworld().getGameTime() + (w.challenge.kind == Kind.SURVIVE || w.challenge.kind == Kind.LOW_HEALTH ? w.challenge.count * 20L : 20 * 1200L);
        // Non-arena grades, or an arena dimension the server lacks, play out in the first player's
        // own level around their position.
        ServerLevel level = w.arena() ? server.getLevel(ARENA) : first.serverLevel();
        if (level == null) level = first.serverLevel();
        boolean arena = level.dimension().equals(ARENA);
        BlockPos center = arena ? new BlockPos(0, 64, 0) : first.blockPosition();
        // Called on every arena begin; buildArena returns early when the floor already exists.
        if (arena) buildArena(level);
        for (int i = 0; w.challenge.kind == Kind.BOSS && i < w.challenge.count; i++) {
            // Challengers line up at z + 8, three blocks apart starting from x + 8: a count of 6
            // places them at x offsets 8, 5, 2, -1, -4 and -7. A spawn that returns null is
            // skipped and not recorded in bosses.
            NpcIncarnationEntity boss = NpcIncarnationManager.spawn(level, center.offset(8 - i * 3, 0, 8), w.challenge.grade, NpcIncarnationData.ScenarioScope.GLOBAL, w.id);
            if (boss == null) continue;
            boss.addTag(BOSS_TAG);
            // Strips a leading "the " or "a " for the nameplate, so "the Orc Lord" is named "Orc
            // Lord".
            boss.setCustomName(Component.literal(w.challenge.boss.replaceFirst("^(the |a )", "")).withStyle(ChatFormatting.DARK_RED));
            TensuraStorages.getExistenceFrom(boss).setSkippingEPDrop(true);
            w.bosses.add(boss.getUUID());
        }
        // Only overworld scenarios add 4 to 7 extra NPCs within 16 blocks on each axis. These
        // carry the scenario id but are neither tagged nor counted as bosses.
        if (level.dimension().equals(Level.OVERWORLD))
            for (int i = 4 + level.getRandom().nextInt(4); i > 0; i--) NpcIncarnationManager.spawn(level, center.offset(level.getRandom().nextInt(33) - 16, 0, level.getRandom().nextInt(33) - 16), w.challenge.grade, NpcIncarnationData.ScenarioScope.GLOBAL, w.id);
        server.getPlayerList().broadcastSystemMessage(Component.literal("[WORLD SCENARIO] " + first.getName().getString() + " accepted. The scenario has begun: " + w.challenge.title() + ".")
                .withStyle(ChatFormatting.DARK_RED), false);
    }

    private static void enterArena(MinecraftServer server, ServerPlayer player) {
        ServerLevel arena = server.getLevel(ARENA);
        // Nothing happens without a loaded arena or when the player is already inside it, so this
        // call does not overwrite the saved origin with an arena position.
        if (arena == null || player.level() == arena) return;
        TheatreDungeonManager.saveOrigin(player, ORIGIN);
        // Lands the player at y 64 with x between -10.5 and 9.5 and z at -12.5, inside the
        // 61-block floor.
        player.teleportTo(arena, player.getRandom().nextInt(21) - 10.5, 64, -12.5, 0F, 0F);
    }

    /** A 61x61 floor at y 63 walled in by barriers. */
    private static void buildArena(ServerLevel arena) {
        // Dark oak planks at the centre serve as the built marker, so the fill runs once per arena
        // level.
        if (arena.getBlockState(new BlockPos(0, 63, 0)).is(Blocks.DARK_OAK_PLANKS)) return;
        TheatreDungeonManager.fill(arena, -30, 63, -30, 30, 63, 30, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        // Barrier columns stand at x and z of ±31, just outside the floor's ±30, from y 63 to 80.
        // Flag 2 sends the change to clients without neighbour updates.
        for (int i = -31; i <= 31; i++) for (int y = 63; y <= 80; y++) for (BlockPos pos : List.of(new BlockPos(i, y, -31), new BlockPos(i, y, 31), new BlockPos(-31, y, i), new BlockPos(31, y, i)))
            arena.setBlock(pos, Blocks.BARRIER.defaultBlockState(), 2);
    }

    /** Hook (server tick): automatic offers, expiry, the participants' display and arena rule, the Mythical cataclysm, clear and failure. */
    public static void tick(MinecraftServer server) {
        // Everything below runs once every 20 ticks, and nothing advances while the paid service
        // is inactive.
        if (server.getTickCount() % 20 != 0 || !PaidServiceManager.isActive(server)) return;
        long now = server.overworld().getGameTime();
        World w = current(server);
        if (w == null) {
            if (nextAutoOffer < 0) nextAutoOffer = now + AUTO_DELAY_TICKS;
            // Picks one of F to S with nextInt(6). The schedule is cleared first, so if start
            // refuses, the next idle second schedules another wait.
            if (now >= nextAutoOffer) { nextAutoOffer = -1; start(server, Grade.values()[server.overworld().getRandom().nextInt(Grade.S.ordinal() + 1)].name(), null); }
            return;
        }
        if (!w.started) {
            // An offer nobody accepted is withdrawn as soon as its window passes, with success
            // null.
            if (now >= w.offerEnds) end(server, w, null, "Nobody accepted the World Scenario. It has been withdrawn.");
            return;
        }
        // Computed once per pass for the action-bar display and the clear check below.
        int progress = progress(server, w);
        for (UUID id : w.accepted) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Offline participants are neither marked fallen nor updated. They do not fail the
            // scenario, and they get no reward unless online when it ends.
            if (p == null || w.fallen.contains(id)) continue;
            // In arena grades, being in any other dimension counts as leaving: the player falls,
            // gets Weakness II for two minutes and loses the saved origin.
            if (w.arena() && p.level().dimension() != ARENA) {
                w.fallen.add(id);
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 2400, 1));
                p.getPersistentData().remove(ORIGIN);
                say(p, "You left the arena and failed the World Scenario.", false);
                continue;
            }
            p.displayClientMessage(Component.literal("[WORLD] " + w.challenge.title() + " • " + Math.max(0, (w.deadline - now) / 20) + "s • " + progress + "/" + w.challenge.count).withStyle(ChatFormatting.RED), true);
            // Any healing above 10% of max health is undone on the next one-second pass.
            if (w.challenge.kind == Kind.LOW_HEALTH && p.getHealth() > p.getMaxHealth() * 0.1F) p.setHealth(p.getMaxHealth() * 0.1F);
            if (w.challenge.grade == Grade.MYTHICAL) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
                // tick only gets here on multiples of 20, so this fires every tenth pass, every 10
                // seconds: Wither II for 5 seconds plus magic damage of 5% of max health. The
                // 3-second Darkness and Weakness above are renewed each second.
                if (server.getTickCount() % 200 == 0) { p.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1)); p.hurt(p.damageSources().magic(), p.getMaxHealth() * 0.05F); }
            }
        }
        // Forces overworld midnight (18000) and a thunderstorm every second while a Mythical
        // scenario runs.
        if (w.challenge.grade == Grade.MYTHICAL) { server.overworld().setDayTime(18000); server.overworld().setWeatherParameters(0, 1200, true, true); }
        boolean survive = w.challenge.kind == Kind.SURVIVE || w.challenge.kind == Kind.LOW_HEALTH;
        // Checked in this order: everyone fallen fails first, then a kill or boss goal clears as
        // soon as progress reaches count. At the deadline, survival kinds clear and the others
        // fail.
        if (w.fallen.containsAll(w.accepted)) end(server, w, false, "Every participant fell. The World Scenario failed.");
        else if (!survive && progress >= w.challenge.count) end(server, w, true, "The World Scenario was cleared!");
        else if (now >= w.deadline) end(server, w, survive, survive ? "The survivors endured. The World Scenario was cleared!" : "Time ran out. The World Scenario failed.");
    }

    /** Hook (a living entity killed by a player): kills and defeated players count for participants. */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        World w = current(killer.getServer());
        // Only a started, non-fallen participant scores, and killing oneself is ignored; any other
        // victim counts, including another participant.
        if (w == null || !isActiveParticipant(killer) || victim == killer) return;
        // KILL counts any non-player victim. PLAYERS counts players whose EP is at least minEp, so
        // a minEp of 0 accepts any player. BOSS and the survival kinds ignore kills here.
        if (w.challenge.kind == Kind.KILL && !(victim instanceof ServerPlayer)
                || w.challenge.kind == Kind.PLAYERS && victim instanceof ServerPlayer && TensuraStorages.getExistenceFrom(victim).getEP() >= w.challenge.minEp) w.progress++;
    }

    /** Hook (a player died): a fallen participant gets no share but the others continue. */
    public static void onDeath(ServerPlayer player) {
        World w = current(player.getServer());
        if (w == null || !isActiveParticipant(player)) return;
        w.fallen.add(player.getUUID());
        // Clears the saved origin, as tick does when a player leaves the arena.
        player.getPersistentData().remove(ORIGIN);
        say(player, "You fell in the World Scenario and receive no share of its reward.", false);
    }

    private static int progress(MinecraftServer server, World w) {
        // For BOSS, counts recorded challengers that ScenarioManager.alive no longer reports
        // alive; other kinds return the stored counter.
        return w.challenge.kind != Kind.BOSS ? w.progress : (int) w.bosses.stream().filter(id -> !ScenarioManager.alive(server, id)).count();
    }

    /** success null = withdrawn offer. Survivors split the pool; arena participants go home; challengers are removed. */
    private static void end(MinecraftServer server, World w, Boolean success, String message) {
        // current is cleared first, so tick and the hooks see no scenario while rewards are handed
        // out.
        current = null;
        nextAutoOffer = server.overworld().getGameTime() + AUTO_DELAY_TICKS;
        server.getPlayerList().broadcastSystemMessage(Component.literal("[WORLD SCENARIO] " + message).withStyle(Boolean.TRUE.equals(success) ? ChatFormatting.GOLD : ChatFormatting.RED), false);
        List<ServerPlayer> survivors = new ArrayList<>();
        // Survivors are accepted players who are online now and have not fallen; their count is
        // the divisor below.
        for (UUID id : w.accepted) { ServerPlayer p = server.getPlayerList().getPlayer(id); if (p != null && !w.fallen.contains(id)) survivors.add(p); }
        String grade = w.challenge.grade.name().toLowerCase(Locale.ROOT);
        for (ServerPlayer p : survivors) {
            if (Boolean.TRUE.equals(success)) {
                // Grade C with 4 survivors: 200,000 / 4 = 50,000 EP and 1,000 / 4 = 250
                // Probability each. Coins are not split.
                double ep = EP_POOL[w.challenge.grade.ordinal()] / survivors.size(), probability = PROBABILITY_POOL[w.challenge.grade.ordinal()] / survivors.size();
                ScenarioStatRewardHelper.addExistencePoints(p, ep);
                ConstellationData.addProbability(p, probability);
                int coins = CoinManager.scenarioReward(grade);
                CoinManager.add(p, coins);
                NebulaManager.onScenarioCompleted(p);
                say(p, "Your share: " + (long) ep + " EP, " + (long) probability + " Probability and " + coins + " Coins.", true);
            } else if (success != null) p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 2400, 0));
            // Story events fire only for a real outcome. last_alive is set when one survivor
            // remains out of more than one participant.
            if (success != null) StoryEventDispatcher.dispatch(StoryEventContext.builder(success ? StoryEventType.SCENARIO_COMPLETED : StoryEventType.SCENARIO_FAILED, p).grade(grade)
                    .text("scenario", w.challenge.id).flag("global", true).flag("last_alive", survivors.size() == 1 && w.accepted.size() > 1).build());
            // Only survivors are returned; fallen and offline participants are skipped by this
            // loop.
            TheatreDungeonManager.returnToOrigin(p, ORIGIN);
        }
        // Hands this scenario's id to NpcIncarnationManager, the same id begin used for every
        // spawn.
        NpcIncarnationManager.cleanupScenario(server, w.id, false);
    }

    private static String pool(World w) {
        // Grade F prints "10,000 EP + 100 Probability".
        return String.format(Locale.ROOT, "%,d EP + %,d Probability", (long) EP_POOL[w.challenge.grade.ordinal()], (long) PROBABILITY_POOL[w.challenge.grade.ordinal()]);
    }

    private static int say(ServerPlayer player, String text, boolean ok) {
        // A null player, as in automatic offers, only gets the return code: 1 for ok, 0 otherwise.
        if (player != null) player.sendSystemMessage(Component.literal(text).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
        return ok ? 1 : 0;
    }
}

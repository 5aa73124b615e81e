/*
 * Runs a timed arena event around the admin who starts it: start places up to six 3x3 concrete
 * platforms inside a square around the admin. It records them, the centre, the end time and the
 * players inside in one CompoundTag held by GreenZoneScenarioData. tick works once a second on
 * that tag: it pulls participants back inside, enforces each platform, spawns tagged monster
 * waves, switches to the emergency phase when no platform is left, and calls finish on timeout or
 * when no participant remains. onDeath removes dead participants from the same tag. Per-platform
 * entrance order lives only in the static ENTRANTS map, which is not saved with the tag and is
 * cleared by finish.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Main Scenario #3 - Green Zone: a sealed arena around the administrator with capacity-limited safe platforms and nightly waves for seven days;
 * destroying every zone reveals the hidden Emergency Defense. State lives in GreenZoneScenarioData.
 */
public final class GreenZoneScenarioManager {
    /**
     * Coin rewards paid per survivor by finish: GREEN_COINS for the normal phase and
     * EMERGENCY_COINS once the emergency phase has begun.
     */
    private static final int RADIUS = 48, ZONES = 6, GREEN_COINS = 1000, EMERGENCY_COINS = 2000;
    /**
     * Durations in game ticks at 20 per second: DAYS is 168000 ticks, and EMERGENCY_TICKS is 24000
     * ticks, or twenty minutes.
     */
    private static final long DAYS = 7 * 24000L, EMERGENCY_TICKS = 20 * 1200L;
    /**
     * Scoreboard tag put on every wave monster, so that zone pushing and finish's cleanup touch
     * only monsters this code spawned.
     */
    private static final String MONSTER_TAG = "JeremisGreenZoneMonster";
    private static final List<String> WAVE = List.of("tensura:phantaspore", "tensura:beast_gnome", "tensura:evil_centipede", "tensura:tempest_serpent");
    private static final String RARE = "tensura:war_gnome";
    /** Entrance order of each zone's occupants (the newest entrant is targeted when a zone overflows). */
    private static final Map<BlockPos, List<UUID>> ENTRANTS = new HashMap<>();

    /**
     * Static-only holder; all state is in GreenZoneScenarioData and ENTRANTS.
     */
    private GreenZoneScenarioManager() {}

    public static void start(ServerPlayer admin) {
        // Nothing is placed or stored when the paid-service check returns false.
        if (!PaidServiceManager.requireActive(admin, "Green Zone")) return;
        GreenZoneScenarioData data = GreenZoneScenarioData.get(admin.getServer());
        // Only one scenario can run per server, because the whole state is a single tag.
        if (data.state().getBoolean("Active")) { say(admin, "Main Scenario #3 — Green Zone is already running.", false); return; }
        ServerLevel level = admin.serverLevel();
        BlockPos center = admin.blockPosition();
        ListTag zones = new ListTag();
        for (int attempt = 0; attempt < 80 && zones.size() < ZONES; attempt++) {
            // nextInt(89) gives 0..88, so each offset is -44..44; a 3x3 platform centred there
            // stays within the 48-block half-width of the arena square.
            BlockPos surface = surface(level, center.offset(level.getRandom().nextInt(2 * RADIUS - 7) - RADIUS + 4, 0, level.getRandom().nextInt(2 * RADIUS - 7) - RADIUS + 4));
            // Positions with no usable surface are skipped, as are centres closer than 10 blocks
            // to an existing zone (squared distance under 100); after 80 attempts fewer than six
            // zones may exist.
            if (surface == null || zones.stream().anyMatch(z -> pos((CompoundTag) z).distSqr(surface) < 100)) continue;
            CompoundTag zone = new CompoundTag();
            zone.putInt("X", surface.getX()); zone.putInt("Y", surface.getY()); zone.putInt("Z", surface.getZ());
            // Capacity is 1 to 4 non-monster occupants before the platform turns red.
            zone.putInt("Capacity", 1 + level.getRandom().nextInt(4));
            zones.add(zone);
            paint(level, surface, Blocks.LIME_CONCRETE.defaultBlockState());
        }
        if (zones.isEmpty()) { say(admin, "No valid Green Zone surface was found around you.", false); return; }
        CompoundTag state = new CompoundTag(), participants = new CompoundTag();
        state.putBoolean("Active", true);
        state.putString("Level", level.dimension().location().toString());
        state.putInt("X", center.getX()); state.putInt("Y", center.getY()); state.putInt("Z", center.getZ());
        state.putLong("Ends", level.getGameTime() + DAYS);
        state.put("Zones", zones);
        // Only players already in this dimension and inside the square at start become
        // participants; anyone arriving later is never added.
        for (ServerPlayer p : level.players()) {
            if (!inside(state, p)) continue;
            participants.putBoolean(p.getUUID().toString(), true);
            TensuraListMenu.open(p, TensuraListMenu.Kind.SCENARIO_POPUP, "MAIN SCENARIO #3 — GREEN ZONE", "[ OCCUPY A GREEN ZONE AND SURVIVE FOR SEVEN DAYS. ]", "green_zone", List.of(
                    ScenarioTensuraMenus.info("CATEGORY", "MAIN"), ScenarioTensuraMenus.info("DIFFICULTY", "C"), ScenarioTensuraMenus.info("TIME LIMIT", "7 DAYS"),
                    ScenarioTensuraMenus.info("CLEAR CONDITION", "SURVIVE THE NIGHTLY MONSTERS"), ScenarioTensuraMenus.info("REWARD", GREEN_COINS + " COINS"),
                    ScenarioTensuraMenus.info("ZONES", zones.size() + " • CAPACITY 1-4 EACH")));
        }
        state.put("Participants", participants);
        data.store(state);
        say(admin, "Green Zone started with " + zones.size() + " zones and " + participants.getAllKeys().size() + " participants.", true);
    }

    public static void status(ServerPlayer player) {
        CompoundTag state = GreenZoneScenarioData.get(player.getServer()).state();
        if (!state.getBoolean("Active")) { say(player, "No Green Zone scenario is running.", false); return; }
        // Remaining ticks are clamped at zero and turned into seconds; for example, 2400 ticks
        // left gives 120 s, shown as "2m 0s".
        long left = Math.max(0, state.getLong("Ends") - player.level().getGameTime()) / 20;
        boolean emergency = state.getBoolean("Emergency");
        player.sendSystemMessage(Component.literal(emergency ? "[Hidden Scenario] Emergency Defense | B-" : "[Main Scenario #3] Green Zone | C").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("Time left: " + left / 60 + "m " + left % 60 + "s | Zones: " + state.getList("Zones", Tag.TAG_COMPOUND).size()
                + " | Participants: " + state.getCompound("Participants").getAllKeys().size()));
        player.sendSystemMessage(Component.literal(state.getCompound("Participants").contains(player.getUUID().toString()) ? "You are a participant." : "You are not a participant.").withStyle(ChatFormatting.GRAY));
    }

    /** Hook (server tick): the seal, zone capacity and protection, waves, Emergency Defense and the end. */
    public static void tick(MinecraftServer server) {
        // Once a second on the world's clock, which the modifiers and waves count in.
        if (server.overworld().getGameTime() % 20 != 0) return;
        GreenZoneScenarioData data = GreenZoneScenarioData.get(server);
        CompoundTag state = data.state();
        if (!state.getBoolean("Active")) return;
        ResourceLocation levelId = ResourceLocation.tryParse(state.getString("Level"));
        ServerLevel level = levelId == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, levelId));
        // If the stored dimension cannot be resolved, the scenario is dropped without rewards or
        // cleanup.
        if (level == null) { data.clear(); return; }
        long now = level.getGameTime();
        CompoundTag participants = state.getCompound("Participants");
        List<ServerPlayer> alive = new ArrayList<>();
        for (String id : participants.getAllKeys()) {
            ServerPlayer p = server.getPlayerList().getPlayer(UUID.fromString(id));
            // Offline participants, those in another dimension and dead ones are kept in the tag
            // but skipped for this second.
            if (p == null || p.level() != level || !p.isAlive()) continue;
            alive.add(p);
            // The barrier is the square test in inside, which ignores height; a player outside it
            // is moved to the centre block at the recorded Y.
            if (!inside(state, p)) { p.teleportTo(state.getInt("X") + 0.5, state.getInt("Y"), state.getInt("Z") + 0.5); say(p, "The scenario barrier holds you inside.", false); }
        }
        boolean emergency = state.getBoolean("Emergency");
        ListTag zones = state.getList("Zones", Tag.TAG_COMPOUND), kept = new ListTag();
        for (int i = 0; i < zones.size(); i++) {
            CompoundTag zone = zones.getCompound(i);
            BlockPos pos = pos(zone);
            BlockState block = level.getBlockState(pos);
            // A zone counts as destroyed as soon as its centre block is neither lime nor red
            // concrete; it is dropped from the list and its entrance order is forgotten.
            if (!block.is(Blocks.LIME_CONCRETE) && !block.is(Blocks.RED_CONCRETE)) { ENTRANTS.remove(pos); continue; }
            kept.add(zone);
            zone(level, pos, zone.getInt("Capacity"));
        }
        state.put("Zones", kept);
        // This runs once: the Emergency flag stops it from firing again, and Ends is reset so the
        // phase lasts twenty minutes from now.
        if (!emergency && kept.isEmpty()) {
            emergency = true;
            state.putBoolean("Emergency", true);
            state.putLong("Ends", now + EMERGENCY_TICKS);
            for (ServerPlayer p : alive) p.sendSystemMessage(Component.literal("[HIDDEN SCENARIO] Every Green Zone is gone. Emergency Defense (B-): survive the horde for twenty minutes.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        long dayTime = level.getDayTime() % 24000;
        // Emergency stage counts elapsed five-minute blocks: right after the switch it is 0, and
        // with 4000 ticks left it is (24000-4000)/6000 = 3.
        int stage = emergency ? (int) ((EMERGENCY_TICKS - (state.getLong("Ends") - now)) / 6000) : 0;
        // During the emergency phase a wave spawns every 10 s, sized 5, 8, 11 or 14 by stage;
        // otherwise a wave spawns every 30 s during night day-time 13000-22999, with 2 plus the
        // number of present participants, e.g. 5 for three players.
        if (!alive.isEmpty() && (emergency ? now % 200 == 0 : dayTime >= 13000 && dayTime < 23000 && now % 600 == 0))
            wave(level, state, alive, emergency ? 5 + 3 * stage : 2 + alive.size());
        // Participants only disappear through onDeath, so an empty set means everyone died; this
        // fails the scenario with no survivors.
        if (participants.isEmpty()) { finish(level, data, state, List.of(), false); return; }
        // With participants absent but not dead, the timer keeps running and the end check waits
        // until one of them is back in the level.
        if (alive.isEmpty()) { data.store(state); return; }
        // Only participants present and alive at this moment are paid; absent ones get nothing.
        if (now >= state.getLong("Ends")) { finish(level, data, state, alive, true); return; }
        for (ServerPlayer p : alive) p.displayClientMessage(Component.literal((emergency ? "EMERGENCY DEFENSE • " : "GREEN ZONE • ") + (state.getLong("Ends") - now) / 20 + "s • " + kept.size() + " zones")
                .withStyle(ChatFormatting.GREEN), true);
        data.store(state);
    }

    /** Hook (a player died): the fallen participant leaves the scenario. */
    public static void onDeath(ServerPlayer player) {
        GreenZoneScenarioData data = GreenZoneScenarioData.get(player.getServer());
        CompoundTag state = data.state();
        if (!state.getBoolean("Active") || !state.getCompound("Participants").contains(player.getUUID().toString())) return;
        state.getCompound("Participants").remove(player.getUUID().toString());
        data.store(state);
    }

    /** Counts non-hostile occupants; within capacity the zone is green and repels scenario monsters, overcrowded it turns red and NPCs inside turn on the newest entrant. */
    private static void zone(ServerLevel level, BlockPos pos, int capacity) {
        // The box is the centre block widened by 1.5 on each side horizontally (covering the 3x3
        // platform) and raised by 3 blocks; any living non-Monster counts, including animals and
        // NPCs.
        List<LivingEntity> occupants = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(1.5, 0, 1.5).expandTowards(0, 3, 0), e -> e.isAlive() && !(e instanceof Monster));
        List<UUID> order = ENTRANTS.computeIfAbsent(pos, k -> new ArrayList<>());
        // Occupants who left are dropped and new ones appended, so the list stays in entrance
        // order and its last entry is the newest occupant still on the platform.
        order.removeIf(id -> occupants.stream().noneMatch(e -> e.getUUID().equals(id)));
        for (LivingEntity e : occupants) if (!order.contains(e.getUUID())) order.add(e.getUUID());
        // Red means overfull; e.g. capacity 2 with three occupants.
        boolean red = occupants.size() > capacity;
        paint(level, pos, (red ? Blocks.RED_CONCRETE : Blocks.LIME_CONCRETE).defaultBlockState());
        if (red) {
            // Red implies at least two occupants and the order list was just synced, so the last
            // entry matches someone here.
            LivingEntity newest = occupants.stream().filter(e -> e.getUUID().equals(order.get(order.size() - 1))).findFirst().orElse(null);
            // Only NPC incarnations react; players and other occupants are unaffected.
            for (LivingEntity e : occupants) if (e instanceof NpcIncarnationEntity npc && npc != newest) npc.setTarget(newest);
            return;
        }
        // Only a green zone repels: tagged monsters within 6 blocks lose any target standing on
        // the platform and are pushed 4 blocks straight away from the zone's corner coordinate.
        for (Mob monster : level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(6), m -> m.getTags().contains(MONSTER_TAG))) {
            if (occupants.contains(monster.getTarget())) monster.setTarget(null);
            // The 0.1 floor avoids dividing by zero for a monster right on the zone; e.g. dx 3, dz
            // 4 gives length 5 and a shift of (2.4, 3.2).
            double dx = monster.getX() - pos.getX(), dz = monster.getZ() - pos.getZ(), length = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
            monster.teleportTo(monster.getX() + dx / length * 4, monster.getY(), monster.getZ() + dz / length * 4);
        }
    }

    private static void wave(ServerLevel level, CompoundTag state, List<ServerPlayer> alive, int count) {
        for (int i = 0; i < count; i++) {
            // One spawn in twenty is the rare type; otherwise one of the four wave types is picked
            // evenly.
            String id = level.getRandom().nextInt(20) == 0 ? RARE : WAVE.get(level.getRandom().nextInt(WAVE.size()));
            Entity entity = EntityType.byString(id).map(type -> type.create(level)).orElse(null);
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Spawn columns lie on a circle of radius 44 around the centre, searched from the
            // centre's Y.
            BlockPos spot = surface(level, new BlockPos(state.getInt("X") + (int) (Math.cos(angle) * (RADIUS - 4)), state.getInt("Y"), state.getInt("Z") + (int) (Math.sin(angle) * (RADIUS - 4))));
            // Unknown ids, non-Mob entities and columns without usable ground are skipped, so a
            // wave can be smaller than count.
            if (!(entity instanceof Mob mob) || spot == null) continue;
            mob.moveTo(spot.getX() + 0.5, spot.getY() + 1, spot.getZ() + 0.5, 0F, 0F);
            mob.addTag(MONSTER_TAG);
            // The caller only spawns while alive is non-empty, so this random index is always
            // valid.
            mob.setTarget(alive.get(level.getRandom().nextInt(alive.size())));
            level.addFreshEntity(mob);
        }
    }

    private static void finish(ServerLevel level, GreenZoneScenarioData data, CompoundTag state, List<ServerPlayer> survivors, boolean success) {
        boolean emergency = state.getBoolean("Emergency");
        // The payout and grade depend only on the phase at the end.
        int coins = emergency ? EMERGENCY_COINS : GREEN_COINS;
        for (ServerPlayer p : survivors) {
            CoinManager.add(p, coins);
            NebulaManager.onScenarioCompleted(p);
            p.sendSystemMessage(Component.literal((emergency ? "[Hidden Scenario Cleared] Emergency Defense — " : "[Main Scenario #3 Cleared] Green Zone — ") + coins + " Coins.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, p).grade(emergency ? "b" : "c").text("scenario", emergency ? "emergency_defense" : "main_3_green_zone").build());
        }
        // The failure notice goes to every player on the server, not just participants.
        if (!success) level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Main Scenario #3 — Green Zone failed: every participant fell.").withStyle(ChatFormatting.RED), false);
        // Tagged monsters are removed within 64 blocks of the centre (RADIUS + 16); any that
        // wandered farther remain.
        for (Entity e : level.getEntitiesOfClass(Mob.class, new AABB(pos(state)).inflate(RADIUS + 16), m -> m.getTags().contains(MONSTER_TAG))) e.discard();
        ListTag zones = state.getList("Zones", Tag.TAG_COMPOUND);
        // Only zones still in the list are cleared to air; destroyed ones were already dropped.
        for (int i = 0; i < zones.size(); i++) paint(level, pos(zones.getCompound(i)), Blocks.AIR.defaultBlockState());
        // ENTRANTS is cleared here because it is not part of the stored tag that data.clear
        // removes.
        ENTRANTS.clear();
        data.clear();
    }

    /** The highest exposed block at that X/Z (scanning 64 above to 64 below), rejecting water, lava, trees and giant mushrooms. */
    private static BlockPos surface(ServerLevel level, BlockPos column) {
        // Scans from 64 above the column's Y down to 63 below; the first non-air block decides the
        // result.
        for (int y = column.getY() + 64; y > column.getY() - 64; y--) {
            BlockPos pos = new BlockPos(column.getX(), y, column.getZ());
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            // Fluids count as non-air, so a column topped by water or lava is rejected rather than
            // searched below; logs, leaves, wood, stems and mushroom blocks are rejected too.
            return path.matches("water|lava|.*_log|.*_leaves|.*_wood|.*mushroom.*|.*_stem") ? null : pos;
        }
        return null;
    }

    private static void paint(ServerLevel level, BlockPos center, BlockState state) {
        // Passes the 3x3 square at the centre's height, the same area the occupant box in zone
        // covers.
        TheatreDungeonManager.fill(level, center.getX() - 1, center.getY(), center.getZ() - 1, center.getX() + 1, center.getY(), center.getZ() + 1, state);
    }

    /**
     * Axis-aligned square test with half-width RADIUS around the stored centre; height is ignored.
     */
    private static boolean inside(CompoundTag state, Entity e) { return Math.abs(e.getX() - state.getInt("X")) <= RADIUS && Math.abs(e.getZ() - state.getInt("Z")) <= RADIUS; }

    /**
     * Reads X/Y/Z from either a zone entry or the main state, since both store their position
     * under the same keys.
     */
    private static BlockPos pos(CompoundTag tag) { return new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z")); }

    /**
     * Green for success messages and red for refusals and warnings.
     */
    private static void say(ServerPlayer player, String text, boolean ok) { player.sendSystemMessage(Component.literal(text).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED)); }
}

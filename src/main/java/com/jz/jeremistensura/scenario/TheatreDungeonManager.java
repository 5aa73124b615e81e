/*
 * Runs one shared theatre arena in its own dimension. start checks access, builds the arena if its
 * marker block is missing, saves where the player came from, records them as a participant and
 * teleports them in. tick runs each second: it prunes participants who left, spawns the Master
 * once one of them nears the stage, and every fifth second debuffs, shifts and drains those near
 * it. onDeath recognises the Master by its tag, and clear then pays and returns each participant
 * still inside. PARTICIPANTS and master are static, in-memory state shared by all players.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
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
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Hidden Scenario - Theatre Dungeon: an isolated theatre whose Master appears when approached; clearing it pays every participant. */
public final class TheatreDungeonManager {
    public static final ResourceKey<Level> THEATRE = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "subtheatredungeon"));
    /**
     * ORIGIN names the return point stored in player persistent data; MASTER_TAG marks the boss
     * entity so it can be found again.
     */
    private static final String ORIGIN = "JeremisTheatreOrigin", MASTER_TAG = "JeremisTheatreMaster";
    /**
     * Stands on the stage that build lays at y 24 across x 65–79 and z 22–38, one block above its
     * planks.
     */
    private static final Vec3 BOSS_POINT = new Vec3(70.5, 25, 30.5);
    private static final int COINS = 4000;
    /**
     * The set keeps insertion order and ignores a player who starts twice.
     */
    private static final Set<UUID> PARTICIPANTS = new LinkedHashSet<>();
    private static final List<Holder<MobEffect>> MIND_EFFECTS = List.of(MobEffects.DARKNESS, MobEffects.WEAKNESS, MobEffects.CONFUSION, MobEffects.BLINDNESS);
    /**
     * The Master's entity UUID, or null when none is known; tick clears it when the entity can no
     * longer be found.
     */
    private static UUID master;

    private TheatreDungeonManager() {}

    public static boolean isTheatreDimension(ServerLevel level) { return level.dimension().equals(THEATRE); }

    public static void start(ServerPlayer player) {
        if (!PaidServiceManager.requireActive(player, "The Theatre Dungeon")) return;
        if (!FeatureConfig.theatreDungeonEnabled()) { player.sendSystemMessage(Component.literal("The Theatre Dungeon is disabled on this server.").withStyle(ChatFormatting.RED)); return; }
        ServerLevel theatre = player.getServer().getLevel(THEATRE);
        if (theatre == null) { player.sendSystemMessage(Component.literal("The Theatre Dungeon dimension is not loaded.").withStyle(ChatFormatting.RED)); return; }
        // The origin is saved only when entering from outside, so starting again from inside keeps
        // the original way home.
        if (!isTheatreDimension(player.serverLevel())) saveOrigin(player, ORIGIN);
        build(theatre);
        PARTICIPANTS.add(player.getUUID());
        // The entry point is on the floor at the west end; a yaw of -90 faces +X, toward the stair
        // and stage.
        player.teleportTo(theatre, 3.5, 3, 30.5, -90F, 0F);
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, "HIDDEN SCENARIO — THEATRE DUNGEON", "[ DEFEAT THE MASTER OF THEATRE DUNGEON. ]", "theatre_dungeon", List.of(
                ScenarioTensuraMenus.info("CATEGORY", "HIDDEN"), ScenarioTensuraMenus.info("DIFFICULTY", "A-"), ScenarioTensuraMenus.info("TIME LIMIT", "NONE"),
                ScenarioTensuraMenus.info("CLEAR CONDITION", "DEFEAT THE MASTER OF THEATRE DUNGEON"), ScenarioTensuraMenus.info("REWARD", COINS + " COINS"),
                ScenarioTensuraMenus.info("PENALTY FOR FAILURE", "NONE")));
    }

    /** Hook (server tick): the Master appears when someone comes within 5 blocks of its point and harries the participants. */
    public static void tick(MinecraftServer server) {
        // Runs once every 20 ticks, and does nothing while nobody is taking part.
        if (PARTICIPANTS.isEmpty() || server.getTickCount() % 20 != 0) return;
        ServerLevel theatre = server.getLevel(THEATRE);
        if (theatre == null) return;
        // Offline players and those in another dimension are dropped first, so the lookup below
        // finds every remaining participant.
        PARTICIPANTS.removeIf(id -> { ServerPlayer p = server.getPlayerList().getPlayer(id); return p == null || p.level() != theatre; });
        List<ServerPlayer> players = PARTICIPANTS.stream().map(server.getPlayerList()::getPlayer).toList();
        // theatre.getEntity gives null when the Master has died or is not loaded, and that null
        // resets master.
        Entity boss = master == null ? null : theatre.getEntity(master);
        if (boss == null) {
            master = null;
            // Reaching within 5 blocks of the stage point triggers the spawn.
            if (players.stream().anyMatch(p -> p.position().distanceTo(BOSS_POINT) <= 5)) spawnMaster(theatre, players);
            return;
        }
        // Harassment runs every 100 ticks, once every five seconds; 100 is a multiple of 20, so
        // this is checked on the same ticks.
        if (server.getTickCount() % 100 != 0) return;
        for (ServerPlayer p : players) {
            if (p.distanceTo(boss) > 32) continue;
            // Each player within 32 blocks gets one random effect from the list for 100 ticks at
            // the lowest level, which lasts until the next round.
            p.addEffect(new MobEffectInstance(MIND_EFFECTS.get(p.getRandom().nextInt(MIND_EFFECTS.size())), 100, 0));
            // There is a one in three chance of a shift of -4 to 4 blocks on X and Z, with height
            // unchanged.
            if (p.getRandom().nextInt(3) == 0) p.teleportTo(p.getX() + p.getRandom().nextInt(9) - 4, p.getY(), p.getZ() + p.getRandom().nextInt(9) - 4);
            IExistence existence = TensuraStorages.getExistenceFrom(p);
            // Spiritual health drops by 50 but not below 1, so 30 becomes 1.
            existence.setSpiritualHealth(Math.max(1, existence.getSpiritualHealth() - 50));
            existence.markDirty();
        }
    }

    /** Hook (a living entity died): the Master's death clears the scenario for everyone in the theatre. */
    public static void onDeath(LivingEntity dead) {
        MinecraftServer server = dead.getServer();
        if (server == null || !dead.getTags().contains(MASTER_TAG)) return;
        // Only participants who are online and still in the theatre dimension are paid.
        clear(PARTICIPANTS.stream().map(server.getPlayerList()::getPlayer).filter(p -> p != null && isTheatreDimension(p.serverLevel())).toList());
    }

    private static void spawnMaster(ServerLevel theatre, List<ServerPlayer> players) {
        // master starts null and is reset whenever the entity is not found, so a living tagged
        // Master within 64 blocks of the point is adopted instead of spawning a second one.
        LivingEntity existing = theatre.getEntitiesOfClass(LivingEntity.class, new AABB(BOSS_POINT, BOSS_POINT).inflate(64), e -> e.getTags().contains(MASTER_TAG) && e.isAlive()).stream().findFirst().orElse(null);
        if (existing != null) { master = existing.getUUID(); return; }
        NpcIncarnationEntity boss = NpcIncarnationManager.spawnPreset(theatre, BlockPos.containing(BOSS_POINT), NpcIncarnationData.CustomPreset.MASTER_OF_THE_THEATRE,
                WorldScenarioManager.Grade.A, NpcIncarnationData.ScenarioScope.PERSONAL, UUID.randomUUID());
        // If the preset spawn returns null, master stays null and the next tick tries again.
        if (boss == null) return;
        boss.addTag(MASTER_TAG);
        boss.getPersistentData().putBoolean(ScenarioManager.BOSS_TAG, true);
        master = boss.getUUID();
        for (ServerPlayer p : players) p.sendSystemMessage(Component.literal("The curtain rises. The Master of the Theatre has appeared!").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
    }

    private static void clear(List<ServerPlayer> players) {
        // State is reset before payouts, so every participant is cleared, including any not in the
        // list, and the next start begins fresh.
        master = null;
        PARTICIPANTS.clear();
        for (ServerPlayer p : players) {
            CoinManager.add(p, COINS);
            NebulaManager.onScenarioCompleted(p);
            p.sendSystemMessage(Component.literal("[Hidden Scenario Cleared] Theatre Dungeon — " + COINS + " Coins.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, p).grade("a").text("scenario", "hidden_theatre_dungeon").build());
            returnToOrigin(p, ORIGIN);
        }
    }

    /** The fixed theatre (a rotation-zero 110x56x61 volume from 0,0,0): floor, a stair to the stage at the Master's point and a barrier shell one block outside. */
    private static void build(ServerLevel theatre) {
        // The barrier at the corner marks a finished build, so later starts skip rebuilding.
        if (theatre.getBlockState(new BlockPos(-1, -1, -1)).is(Blocks.BARRIER)) return;
        BlockState barrier = Blocks.BARRIER.defaultBlockState(), planks = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        // Every position in the padded box is visited, but only the six outer faces get barriers.
        // Flag 2 sends the change to clients without neighbour updates.
        for (int x = -1; x <= 110; x++) for (int y = -1; y <= 56; y++) for (int z = -1; z <= 61; z++)
            if (x == -1 || x == 110 || y == -1 || y == 56 || z == -1 || z == 61) theatre.setBlock(new BlockPos(x, y, z), barrier, 2);
        fill(theatre, 0, 2, 0, 109, 2, 60, planks);
        // Column i spans x = 43+i from y 3 up to 3+i, so the top step at x 64, y 24 meets the
        // stage edge at x 65.
        for (int i = 0; i < 22; i++) fill(theatre, 43 + i, 3, 27, 43 + i, 3 + i, 33, planks);
        fill(theatre, 65, 24, 22, 79, 24, 38, planks);
    }

    /**
     * Both corners are inclusive on every axis.
     */
    static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) level.setBlock(new BlockPos(x, y, z), state, 2);
    }

    /**
     * Saves the dimension and position only; rotation is not recorded.
     */
    static void saveOrigin(ServerPlayer player, String key) {
        CompoundTag origin = new CompoundTag();
        origin.putString("Level", player.level().dimension().location().toString());
        origin.putDouble("X", player.getX()); origin.putDouble("Y", player.getY()); origin.putDouble("Z", player.getZ());
        player.getPersistentData().put(key, origin);
    }

    /**
     * A player without a saved origin is left where they are. An unreadable or unloaded dimension
     * falls back to the overworld, and the current rotation is kept. The key is removed, so a
     * second call does nothing.
     */
    static void returnToOrigin(ServerPlayer player, String key) {
        if (!player.getPersistentData().contains(key)) return;
        CompoundTag origin = player.getPersistentData().getCompound(key);
        ResourceLocation id = ResourceLocation.tryParse(origin.getString("Level"));
        ServerLevel level = id == null ? null : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        player.teleportTo(level == null ? player.getServer().overworld() : level, origin.getDouble("X"), origin.getDouble("Y"), origin.getDouble("Z"), player.getYRot(), player.getXRot());
        player.getPersistentData().remove(key);
    }
}

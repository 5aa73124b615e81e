// Stand-in for Minecraft's MinecraftServer (not served): the levels, players, rules, commands and data of one world; tickServer() is one tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Completes at once, so each listener prepares and applies before the next starts; the game
     * holds every apply until all listeners have prepared.
     */
    private static final PreparableReloadListener.PreparationBarrier NO_WAIT = new PreparableReloadListener.PreparationBarrier() {
        @Override public <T> CompletableFuture<T> wait(T backgroundResult) { return CompletableFuture.completedFuture(backgroundResult); }
    };

    private final Path worldDir;
    /**
     * A fresh seed on each start, even for a saved world; the game keeps the seed in the world's
     * data.
     */
    private final long seed = new java.util.Random().nextLong();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final Commands commands;
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();
    private int tickCount;

    /**
     * Stand-in internal: the world in {@code worldDir}: loads the data files (reloadData), makes the overworld, nether, end
     * and the levels the data names, and reads back what each level saved (a new world when nothing was).
     */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        createLevel(Level.OVERWORLD);
        createLevel(Level.NETHER);
        createLevel(Level.END);
        this.commands = new Commands();
        reloadData();
        // The levels the data names (data/<namespace>/dimension/<name>.json); then what each level saved.
        getResourceManager().listResources("dimension", id -> id.getPath().endsWith(".json")).keySet().forEach(file ->
                createLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                        file.getPath().substring("dimension/".length(), file.getPath().length() - ".json".length())))));
        levels.values().forEach(ServerLevel::load);
    }

    /** Stand-in internal: the level for {@code key}, made on first use (the dimensions the data names). */
    public ServerLevel createLevel(ResourceKey<Level> key) { return levels.computeIfAbsent(key, k -> new ServerLevel(this, k, seed)); }

    public PlayerList getPlayerList() { return playerList; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }
    public GameRules getGameRules() { return gameRules; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        return new CommandSourceStack(this, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), level, 4, "Server", this, null);
    }

    /** The op level of a profile (0 = none). */
    public int getProfilePermissions(GameProfile profile) { return opLevels.getOrDefault(profile.getId(), 0); }

    /** Stand-in internal: makes a profile an operator of {@code level} (0 removes it). */
    public void setOpLevel(GameProfile profile, int level) { opLevels.put(profile.getId(), level); }

    /** The server's data: the mod's own and the world's datapacks (datapacks/<pack>/data). */
    public ResourceManager getResourceManager() { return MultiPackResourceManager.serverData(getWorldPath(LevelResource.DATAPACK_DIR)); }

    /** Stand-in for stopping the server (the launcher's quit): every player leaves and is saved, then each level saves. */
    public void stopServer() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : levels.values()) level.save();
    }

    /** Queued; runs at the start of the next tick. */
    public void execute(Runnable task) { pendingTasks.add(task); }

    /** Stand-in internal: one tick: ServerTickEvent.Pre, the queued tasks, each level's tick, ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // Tasks queued inside this loop wait for the next tick; the game runs a task at once when
        // execute is called on the server thread.
        for (int n = pendingTasks.size(); n > 0; n--) pendingTasks.poll().run();
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stand-in internal (vanilla /reload): collects the reload listeners (AddReloadListenerEvent) and runs each over the data files. */
    public void reloadData() {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        ResourceManager resources = getResourceManager();
        Executor direct = Runnable::run;
        for (PreparableReloadListener listener : event.getListeners()) {
            try {
                listener.reload(NO_WAIT, resources, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, direct, direct).join();
            } catch (RuntimeException e) {
                LOGGER.error("Failed to reload {}", listener.getName(), e);
            }
        }
    }

    @Override public void sendSystemMessage(Component component) { LOGGER.info(component.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
}

// Stand-in for the game's launcher (the host's part, not served): boots the mod as NeoForge would and plays a single-player game on the console.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.CharacterResetHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Drives the game from the console instead of the windowed client loop the game's launcher runs:
 * start boots the mod once per JVM and opens the world, then each input line goes to act, which
 * carries it out as the local or a named player and runs the ticks, until input ends or a line
 * reads quit and the server stops.
 */
public final class Main {
    private static boolean booted;
    private static IEventBus modBus;

    public final MinecraftServer server;
    private UUID local;
    private final Map<UUID, List<Entity>> listed = new HashMap<>();

    private Main(MinecraftServer server) { this.server = server; }

    public static void main(String[] args) throws IOException {
        List<String> options = Arrays.asList(args);
        int at = options.indexOf("--username");
        // Reads only --username, falling back to Dev when it is absent or has no value after it,
        // whereas the game's launcher parses many more options.
        String username = at >= 0 && at + 1 < options.size() ? options.get(at + 1) : "Dev";
        ServerGamePacketListenerImpl.OUTPUT = (player, line) -> System.out.println("[" + player.getGameProfile().getName() + "] " + line);
        Main game = start(Path.of("run"), username);
        System.out.println("Joined as " + username + ". One action a line: /command, chat, tick <n>, hud, key <name>, click <n>, rclick <n>, slot <a> <b>, "
                + "use <item> [x y z], break <x y z>, skill <id> [mode], release, toggle <id>, learn <skill>, ep|mp|aura <n>, awaken true_hero|true_demon_lord, reset, "
                + "race <id>, evolve <id>, ability, sneak on|off, sprint on|off, look <x y z>, tp <x y z>, type <n> <text>, press <label>, scroll <n>, close, "
                + "entities, attack <n>, interact <n>, join <name>, as <name> <line>, quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                game.act(line.trim());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        game.server.stopServer();
    }

    /**
     * The host's part: constructs the @Mod classes with the mod bus, registers the @EventBusSubscriber classes, posts the
     * registry fill and the setup events, with the config folder in {@code runDir} (once per JVM, as a game starts once),
     * then starts the world in {@code runDir}/world (the one saved there, else a new one) and joins the local player
     * {@code username} as an operator.
     */
    public static Main start(Path runDir, String username) {
        if (!booted) {
            booted = true;
            FMLPaths.setConfigDir(runDir.resolve("config"));
            Bootstrap.bootStrap();
            FMLEnvironment.dist = Dist.CLIENT;
            modBus = BusBuilder.builder().build();
            loadMods();
            modBus.post(new RegisterEvent());
            modBus.post(new EntityAttributeCreationEvent());
            modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
            modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new RegisterMenuScreensEvent(MenuScreens.SCREENS));
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            CreativeModeTabs.keys().forEach(tab -> modBus.post(new BuildCreativeModeTabContentsEvent(tab)));
        }
        MinecraftServer server = new MinecraftServer(runDir.resolve("world"));
        Main game = new Main(server);
        ServerPlayer player = game.join(username);
        server.setOpLevel(player.getGameProfile(), 4);
        Minecraft.getInstance().join(player);
        return game;
    }

    /** Constructs every @Mod class found in the class folder (the mod last: it depends on the others) and registers the subscribers. */
    private static void loadMods() {
        List<Class<?>> classes = scanClasses();
        String ownId = ownModId();
        // Sorting on a boolean puts false first, so the mod whose id matches the modId in
        // mods.toml is constructed last; NeoForge instead orders mods by their declared
        // dependencies.
        classes.stream().filter(type -> type.isAnnotationPresent(Mod.class))
                .sorted(Comparator.comparing(type -> type.getAnnotation(Mod.class).value().equals(ownId)))
                .forEach(Main::construct);
        classes.stream().filter(type -> type.isAnnotationPresent(EventBusSubscriber.class)
                        && Arrays.asList(type.getAnnotation(EventBusSubscriber.class).value()).contains(FMLEnvironment.dist))
                .forEach(NeoForge.EVENT_BUS::register);
    }

    private static void construct(Class<?> type) {
        try {
            Constructor<?> withBus = Arrays.stream(type.getConstructors()).filter(c -> c.getParameterCount() == 1 && c.getParameterTypes()[0] == IEventBus.class)
                    .findFirst().orElse(null);
            if (withBus != null) withBus.newInstance(modBus); else type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + type.getName(), e);
        }
    }

    private static String ownModId() {
        try (var in = Main.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) return "";
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // Takes the text between the first and last double quote of the first line
                // starting with modId, and gives an empty id if the file or that line is missing.
                if (line.trim().startsWith("modId")) return line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
            }
            return "";
        } catch (IOException e) {
            return "";
        }
    }

    private static List<Class<?>> scanClasses() {
        try {
            Path root = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root)) {
                List<Class<?>> out = new ArrayList<>();
                // Nested classes (a $ in the name) are skipped, classes that fail to load are
                // dropped, and passing false defers their initialization; NeoForge instead finds
                // annotated classes from its mod scan data.
                for (Path file : files.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().contains("$")).toList()) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                    try {
                        out.add(Class.forName(name, false, Main.class.getClassLoader()));
                    } catch (ClassNotFoundException | LinkageError ignored) {
                    }
                }
                return out;
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not scan the mod's classes", e);
        }
    }

    /** A player joins the world (the first one is the local player). */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        server.getPlayerList().placeNewPlayer(player);
        if (local == null) local = player.getUUID();
        return player;
    }

    /** The current object of a joined player (respawning makes a new one). */
    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    /** The local player. */
    public ServerPlayer player() { return server.getPlayerList().getPlayer(local); }

    /** One console action as the local player, then one tick. */
    public void act(String line) {
        act(player(), line);
    }

    private void act(ServerPlayer player, String line) {
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+");
        int ticks = 1;
        switch (words[0]) {
            case "tick" -> ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
            case "hud" -> Minecraft.getInstance().renderHud();
            case "key" -> {
                KeyMapping key = KeyMapping.get(words[1]);
                if (key == null) throw new IllegalArgumentException("No key mapping " + words[1]);
                key.click();
            }
            case "click", "rclick" -> click(player, Integer.parseInt(words[1]), words[0].equals("rclick"));
            case "slot" -> { // drags the stack of the open menu's slot a onto slot b (the two change places)
                Slot from = player.containerMenu.slots.get(Integer.parseInt(words[1])), to = player.containerMenu.slots.get(Integer.parseInt(words[2]));
                ItemStack moved = from.getItem();
                from.set(to.getItem());
                to.set(moved);
            }
            case "use" -> use(player, words);
            case "skill" -> {
                if (!SkillAPI.getSkillsFrom(player).pressSkill(ResourceLocation.parse(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0)) {
                    player.connection.show("(" + words[1] + " did not activate)");
                }
            }
            case "release" -> SkillAPI.getSkillsFrom(player).releaseSkills();
            case "toggle" -> {
                if (!SkillAPI.getSkillsFrom(player).toggleSkill(ResourceLocation.parse(words[1]))) player.connection.show("(" + words[1] + " did not toggle)");
            }
            case "entities" -> listEntities(player);
            case "attack" -> player.attack(listed(player, words[1]));
            case "interact" -> player.interactOn(listed(player, words[1]), InteractionHand.MAIN_HAND);
            case "learn" -> {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(words[1]));
                if (skill == null) throw new IllegalArgumentException("No skill " + words[1]);
                if (!SkillAPI.getSkillsFrom(player).learnSkill(skill.createDefaultInstance(), Component.literal("You learned " + skill.getName().getString() + ".")))
                    player.connection.show("(" + words[1] + " was not learned)");
            }
            case "ep", "mp", "aura" -> energy(player, words[0], Double.parseDouble(words[1]));
            case "awaken" -> {
                if (words[1].equals("true_hero")) TensuraStorages.getExistenceFrom(player).setTrueHero(true);
                else if (words[1].equals("true_demon_lord")) TensuraStorages.getExistenceFrom(player).setTrueDemonLord(true);
                else throw new IllegalArgumentException("awaken true_hero|true_demon_lord");
                player.connection.show("(awakened: " + words[1] + ")");
                TensuraEntityEvents.AWAKENING.invoker().awaken(player, words[1].equals("true_hero"));
            }
            case "reset" -> {
                CharacterResetHelper.resetCharacter(player);
                player.connection.show("(character reset: " + SkillAPI.getSkillsFrom(player).getLearnedSkills().size() + " skills, no race, EP "
                        + (long) TensuraStorages.getExistenceFrom(player).getEP() + ")");
            }
            case "race" -> RaceAPI.getRaceFrom(player).setRace(race(words[1]));
            case "evolve" -> evolve(player, race(words[1]));
            case "ability" -> {
                ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElseThrow(() -> new IllegalStateException("No race"));
                race.getRace().onActivateAbility(race, player);
            }
            case "sneak" -> player.setShiftKeyDown(words[1].equals("on"));
            case "sprint" -> player.setSprinting(words[1].equals("on"));
            case "look" -> {
                // Faces the point from the eyes (the mouse turns the view; yaw 0 looks along +Z).
                double dx = Double.parseDouble(words[1]) - player.getX(), dy = Double.parseDouble(words[2]) - player.getEyeY(), dz = Double.parseDouble(words[3]) - player.getZ();
                // Yaw is atan2(-dx, dz) in degrees: a point along +Z gives 0 and one along +X
                // gives -90; a point above the eyes gives a negative pitch, which looks up.
                player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                player.setXRot((float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz))));
            }
            case "tp" -> {
                // As the /tp command: the teleport event first; a canceled one leaves the player where it is.
                EntityTeleportEvent.TeleportCommand event = NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(player,
                        Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
                if (!event.isCanceled()) player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
            }
            case "type", "press", "scroll", "close" -> screen(words, line);
            case "break" -> {
                // Mining: outside creative mode a block of negative hardness (unbreakable) never finishes breaking.
                BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                if (player.isCreative() || player.level().getBlockState(pos).getDestroySpeed(player.level(), pos) >= 0) player.gameMode.destroyBlock(pos);
            }
            case "join" -> join(words[1]);
            case "as" -> {
                // Runs the rest of the line as the named player and returns at once, so the ticks
                // run only in the inner call.
                act(player(words[1]), line.substring(line.indexOf(words[1]) + words[1].length()).trim());
                return;
            }
            default -> {
                if (line.startsWith("/")) player.connection.handleChatCommand(line.substring(1));
                else player.connection.handleChat(line);
            }
        }
        for (int i = 0; i < ticks; i++) tick();
    }

    /** One game tick: the server, then the client; a dead player respawns. */
    public void tick() {
        server.tickServer();
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            if (player.isDeadOrDying()) server.getPlayerList().respawn(player, false);
        }
        Minecraft.getInstance().tick();
    }

    /**
     * Entry n of the open menu, as the client's screen sends it (handleInventoryButtonClick); a right click is sent offset
     * by the number of entries, as list screens send right clicks on Rule entries.
     */
    private void click(ServerPlayer player, int entry, boolean right) {
        int id = entry;
        if (right) {
            try {
                // Right-click ids follow the left-click ones: with 4 entries, a right click on
                // entry 1 sends id 5.
                id += ((List<?>) player.containerMenu.getClass().getMethod("entries").invoke(player.containerMenu)).size();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The open menu has no entries", e);
            }
        }
        if (player == Minecraft.getInstance().player) Minecraft.getInstance().gameMode.handleInventoryButtonClick(player.containerMenu.containerId, id);
        else if (player.containerMenu.clickMenuButton(player, id)) player.containerMenu.broadcastChanges();
    }

    /** Takes the item into the main hand (the player's own stack if the inventory holds one, else a new one) and uses it (on the block at x y z). */
    private static void use(ServerPlayer player, String[] words) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[1]));
        Inventory inventory = player.getInventory();
        int slot = 0;
        while (slot < 36 && !inventory.getItem(slot).is(item)) slot++;
        ItemStack stack = slot < 36 ? inventory.getItem(slot) : new ItemStack(item);
        if (slot < 36) inventory.setItem(slot, player.getMainHandItem());
        player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        if (words.length >= 5) {
            BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos)).isCanceled())
                stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, pos, Direction.UP));
        } else {
            stack.use(player.level(), player, InteractionHand.MAIN_HAND);
        }
    }

    /** The admin's energy commands: the EP, or the maximum and current magicule or aura; then shows them. */
    private static void energy(ServerPlayer player, String kind, double value) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        switch (kind) {
            case "ep" -> existence.setEP(value);
            case "mp" -> {
                EnergyHelper.setMaxMagicule(player, value);
                existence.setMagicule(value);
            }
            default -> {
                EnergyHelper.setMaxAura(player, value);
                existence.setAura(value);
            }
        }
        player.connection.show(String.format(Locale.ROOT, "(EP %,.0f, MP %,.0f/%,.0f, Aura %,.0f/%,.0f)", existence.getEP(), existence.getMagicule(),
                EnergyHelper.getMaxMagicule(player), existence.getAura(), EnergyHelper.getMaxAura(player)));
    }

    private static ManasRace race(String id) {
        ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocation.parse(id));
        if (race == null) throw new IllegalArgumentException("No race " + id);
        return race;
    }

    /** The race evolution: into one of the race's next evolutions once the race's own progress toward it is complete, else its requirements are shown. */
    private static void evolve(ServerPlayer player, ManasRace target) {
        ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElseThrow(() -> new IllegalStateException("No race"));
        if (!race.getRace().getNextEvolutions(race, player).contains(target)) {
            player.connection.show("(" + target.getName().getString() + " is not a next evolution of " + race.getRace().getName().getString() + ")");
        } else if (race.getRace() instanceof DefaultRace template && template.getEvolutionProgress(race, player, target) < 100F) {
            template.getEvolutionRequirements(race, player).forEach((requirement, progress) ->
                    player.connection.show(requirement.getRequirementComponent(race, player).getString() + " (" + Math.round(progress) + "%)"));
        } else {
            RaceAPI.getRaceFrom(player).evolveRace(target);
            player.connection.show("(evolved into " + target.getName().getString() + ")");
        }
    }

    /**
     * Input on the local client's open screen, as the mouse and keyboard give it: typing into the n-th text field (clicked,
     * emptied, then typed), pressing the button with that label, scrolling the list n rows, Esc; the screen is drawn again.
     */
    private static void screen(String[] words, String line) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        switch (words[0]) {
            case "type" -> {
                EditBox field = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList().get(Integer.parseInt(words[1]));
                screen.mouseClicked(field.getX() + 1, field.getY() + 1, 0);
                screen.keyPressed(GLFW.GLFW_KEY_END, 0, 0);
                // End first puts the cursor after the text, so one Backspace per character empties
                // it, e.g. three for abc.
                for (int i = field.getValue().length(); i > 0; i--) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
                for (char c : (words.length > 2 ? line.split("\\s+", 3)[2] : "").toCharArray()) screen.charTyped(c, 0);
            }
            case "press" -> {
                String label = line.split("\\s+", 2)[1];
                Button button = screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().startsWith(label)).map(Button.class::cast)
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("No button " + label));
                screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
            }
            case "scroll" -> {
                int rows = Integer.parseInt(words[1]);
                // Each row is one wheel step at the screen centre with scrollY opposite to the
                // sign of n, so scroll 2 sends two steps of -1, which scroll down.
                for (int i = 0; i < Math.abs(rows); i++) screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, -Math.signum(rows));
            }
            default -> screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        }
        if (minecraft.screen == screen) minecraft.drawScreen();
    }

    /** Entry n of the player's own last `entities` list. */
    private Entity listed(ServerPlayer player, String n) { return listed.getOrDefault(player.getUUID(), List.of()).get(Integer.parseInt(n)); }

    private void listEntities(ServerPlayer player) {
        // Lists living entities other than the player within 64 blocks of its box, nearest first;
        // the printed indexes are what attack and interact take.
        List<Entity> listed = player.level().getEntities(player, player.getBoundingBox().inflate(64.0), Entity::isAlive).stream()
                .sorted(Comparator.comparingDouble(player::distanceTo)).toList();
        this.listed.put(player.getUUID(), listed);
        for (int i = 0; i < listed.size(); i++) {
            Entity entity = listed.get(i);
            player.connection.show(i + ": " + entity.getName().getString() + " (" + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + ") at "
                    + (int) entity.getX() + " " + (int) entity.getY() + " " + (int) entity.getZ());
        }
        if (listed.isEmpty()) player.connection.show("No entities nearby.");
    }
}

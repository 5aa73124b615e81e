package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.gui.TensuraListMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.loading.FMLPaths;

/** Boots the mod through the launcher's own start (Main.start) into a new world, then acts as the player would; and the steps the tests share. */
public class GameFixture {
    /**
     * Numbers the worlds world1, world2 and so on, so each fixture gets its own folder inside the
     * shared run folder.
     */
    private static final AtomicInteger WORLDS = new AtomicInteger();
    private static Path runDir;

    public final Main game;

    public GameFixture() { this("Dev"); }

    public GameFixture(String username) { this(runDir().resolve("world" + WORLDS.incrementAndGet()), username); }

    /** The launcher's start on {@code runDir}: the world saved in its world folder, else a new one there. */
    public GameFixture(Path runDir, String username) { game = Main.start(runDir, username); }

    /** A new world whose Paid Service has begun. */
    public static GameFixture paidWorld() { return paidWorld("Dev"); }

    public static GameFixture paidWorld(String username) {
        GameFixture game = new GameFixture(username);
        // Every later action assumes the Paid Service is running, so it starts before the fixture
        // is returned.
        game.act("/jeremistensura admin StartPaidService");
        return game;
    }

    // One folder per test run (the first world's config folder serves the whole run).
    private static synchronized Path runDir() {
        try {
            // Created on the first call and then reused; synchronized so concurrent fixtures share
            // one folder.
            if (runDir == null) runDir = Files.createTempDirectory("jeremis-tensura-test");
            return runDir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerPlayer player() { return game.player(); }

    public ServerPlayer player(String name) { return game.player(name); }

    /** One console action as the local player; returns the lines the player was shown by it. */
    public List<String> act(String line) { return act(player(), () -> game.act(line)); }

    /** One console action as another joined player; returns the lines that player was shown by it. */
    public List<String> actAs(String name, String line) { return act(player(name), () -> game.act("as " + name + " " + line)); }

    /** The lines the local player was shown by all of the given actions. */
    public String shown(String... lines) { return shownAs(null, lines); }

    /** The lines the named player (null: the local one) was shown by all of the given actions. */
    public String shownAs(String name, String... lines) {
        StringBuilder out = new StringBuilder();
        // Each action's lines end with a newline, so lines from different actions never merge.
        for (String line : lines) out.append(String.join("\n", name == null ? act(line) : actAs(name, line))).append('\n');
        return out.toString();
    }

    /** The lines the local player was shown while the action ran (input on the open screen, an event posted...). */
    public String during(Runnable action) { return during(player(), action); }

    /** The lines the player was shown while the action ran outside a console action. */
    public static String during(ServerPlayer player, Runnable action) { return String.join("\n", act(player, action)); }

    /** Everything the player was shown so far. */
    public static String seen(ServerPlayer player) { return String.join("\n", player.connection.seen); }

    private static List<String> act(ServerPlayer player, Runnable action) {
        // Lines are taken by position: whatever was appended to seen while the action ran.
        List<String> seen = player.connection.seen;
        int from = seen.size();
        action.run();
        // A copy, because subList is a view that would change as later lines arrive.
        return List.copyOf(seen.subList(from, seen.size()));
    }

    /** The labels of the player's open list menu. */
    public static List<String> labels(ServerPlayer player) {
        return ((TensuraListMenu) player.containerMenu).entries().stream().map(TensuraListMenu.Entry::label).toList();
    }

    /** Clicks the entry of the open list menu with that label, else the first whose label starts, else ends, with it; returns what was shown. */
    public String click(String label) { return click(null, label); }

    /** As {@link #click(String)} for the named player (null: the local one). */
    public String click(String name, String label) {
        List<String> labels = labels(name == null ? player() : player(name));
        int i = labels.indexOf(label);
        // These loops stop once a match is set, so an exact label beats a prefix and a prefix
        // beats a suffix. Within each pass, the first entry wins.
        for (int j = 0; i < 0 && j < labels.size(); j++) if (labels.get(j).startsWith(label)) i = j;
        for (int j = 0; i < 0 && j < labels.size(); j++) if (labels.get(j).endsWith(label)) i = j;
        // The failure lists every label, so a renamed entry shows up in the message.
        if (i < 0) throw new AssertionError("No entry " + label + " in " + labels);
        // Clicks by the entry's index through the console, e.g. "click 3".
        return shownAs(name, "click " + i);
    }

    /** A player joins and stands `ahead` blocks in front of Dev (who looks along +Z), facing Dev. */
    public ServerPlayer rival(String name, double ahead) {
        act("join " + name);
        ServerPlayer dev = player(), rival = player(name);
        // Yaw 0 faces +Z, so a positive ahead puts the rival in front of Dev; its yaw of 180 turns
        // it back toward Dev.
        dev.moveTo(dev.getX(), dev.getY(), dev.getZ(), 0F, 0F);
        rival.moveTo(dev.getX(), dev.getY(), dev.getZ() + ahead, 180F, 0F);
        return rival;
    }

    /** A native lesser daemon {@code dz} blocks in front of the player (who looks along +Z). */
    public static LivingEntity daemon(ServerPlayer player, double dz) {
        // Throws if the tensura:lesser_daemon entity type is not registered.
        LivingEntity daemon = (LivingEntity) EntityType.byString("tensura:lesser_daemon").orElseThrow().create(player.level());
        daemon.moveTo(player.getX(), player.getY(), player.getZ() + dz);
        player.level().addFreshEntity(daemon);
        return daemon;
    }

    /** Enough health (10,000) to stand in front of Kyrgios or in the Demon Lord's fight. */
    public static void sturdy(ServerPlayer player) {
        // The maximum is raised first because setHealth clamps to the current maximum health.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10_000);
        player.setHealth(10_000F);
    }

    /** Learns the skill (an id, in jeremis_tensura unless it names its namespace); returns the entity's instance of it, null if refused. */
    public static ManasSkillInstance learn(LivingEntity entity, String id) { return learn(entity, SkillAPI.getSkillRegistry().get(id(id))); }

    public static ManasSkillInstance learn(LivingEntity entity, Supplier<? extends ManasSkill> skill) { return learn(entity, skill.get()); }

    private static ManasSkillInstance learn(LivingEntity entity, ManasSkill skill) {
        SkillAPI.getSkillsFrom(entity).learnSkill(skill.createDefaultInstance(), null);
        // Reads the skill back after learning, so a refused skill gives null.
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
    }

    /** The entity's instance of the skill, or null. */
    public static ManasSkillInstance skill(LivingEntity entity, String id) { return SkillAPI.getSkillsFrom(entity).getSkill(id(id)).orElse(null); }

    public static ManasSkillInstance skill(LivingEntity entity, Supplier<? extends ManasSkill> skill) { return SkillAPI.getSkillsFrom(entity).getSkill(skill.get()).orElse(null); }

    public static boolean has(LivingEntity entity, String id) { return skill(entity, id) != null; }

    /**
     * An id without a colon is put in the jeremis_tensura namespace, so "restless_gambler" becomes
     * jeremis_tensura:restless_gambler.
     */
    private static ResourceLocation id(String id) { return id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.fromNamespaceAndPath("jeremis_tensura", id); }

    /** Sets the entity's maximum and current magicule. */
    public static void magicule(LivingEntity entity, double amount) {
        EnergyHelper.setMaxMagicule(entity, amount);
        TensuraStorages.getExistenceFrom(entity).setMagicule(amount);
    }

    public static double magicule(LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity).getMagicule(); }

    public static void setEp(LivingEntity entity, double ep) { TensuraStorages.getExistenceFrom(entity).setEP(ep); }

    /** Asserts that every expected line was shown. */
    public static void saw(String shown, String... expected) { for (String line : expected) assertTrue(shown.contains(line), shown); }

    /** The text of a config file. */
    public static String config(String name) {
        try {
            return Files.readString(FMLPaths.CONFIGDIR.get().resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Edits a config file for the body, then restores it; reload (run first too) loads the file. */
    public static void editConfig(String name, UnaryOperator<String> edit, Runnable reload, Runnable body) {
        Path file = FMLPaths.CONFIGDIR.get().resolve(name);
        try {
            // Runs before the file is read, as the doc comment requires.
            reload.run();
            String original = Files.readString(file);
            try {
                Files.writeString(file, edit.apply(original));
                body.run();
            } finally {
                // Restored in finally, so later tests see the original file even when the body
                // fails.
                Files.writeString(file, original);
                reload.run();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

package com.jz.jeremistensura;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

/** Boots the mod through the launcher's own start (Main.start) into a new world, then acts as the player would. */
public class GameFixture {
    private static final AtomicInteger WORLDS = new AtomicInteger();
    private static Path runDir;

    public final Main game;

    public GameFixture() { this("Dev"); }

    public GameFixture(String username) {
        game = Main.start(runDir().resolve("world" + WORLDS.incrementAndGet()), username);
    }

    // One folder per test run (the first world's config folder serves the whole run).
    private static synchronized Path runDir() {
        try {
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

    /** The lines the local player was shown while the action ran (input on the open screen, an event posted...). */
    public List<String> during(Runnable action) { return act(player(), action); }

    /** The lines the local player was shown by all of the given actions. */
    public String shown(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(String.join("\n", act(line))).append('\n');
        return out.toString();
    }

    private static List<String> act(ServerPlayer player, Runnable action) {
        List<String> seen = player.connection.seen;
        int from = seen.size();
        action.run();
        return List.copyOf(seen.subList(from, seen.size()));
    }
}

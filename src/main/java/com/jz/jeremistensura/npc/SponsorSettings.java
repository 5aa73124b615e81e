/*
 * Keeps two sponsorship cooldowns per running server, one for automatic scenarios and one for
 * requested ones, in a properties file in the world folder. Getters read through a per-server
 * cache that loads the file on first use, or falls back to config defaults when there is no server
 * or no readable file. Setters clamp the value, replace the cached pair and write the file at
 * once. The cache lock covers lookup, load, update and save, so the in-memory pair and the file
 * change together.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.config.HostingConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class SponsorSettings {
    private static final String FILE_NAME = "jeremis_tensura_sponsor.properties";
    private static final String AUTO_COOLDOWN_KEY = "scenarioCooldownSeconds";
    private static final String REQUEST_COOLDOWN_KEY = "requestCooldownSeconds";
    private static final String SETTINGS_VERSION_KEY = "settingsVersion";
    private static final int SETTINGS_VERSION = 4;
    private static final int DEFAULT_AUTO_COOLDOWN_SECONDS = 600;
    private static final int DEFAULT_REQUEST_COOLDOWN_SECONDS = 180;
    /**
     * Keyed weakly by server, so an entry is dropped once nothing else holds that server; the
     * synchronized wrapper uses the map itself as its lock, which is the monitor the methods below
     * synchronize on.
     */
    private static final Map<MinecraftServer, Settings> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private SponsorSettings() {
    }

    public static int scenarioCooldownSeconds(MinecraftServer server) {
        return settings(server).automaticSeconds();
    }

    /**
     * Converts at 20 ticks per second and widens to long before multiplying, e.g. 600 seconds
     * gives 12000 ticks.
     */
    public static long scenarioCooldownTicks(MinecraftServer server) {
        return scenarioCooldownSeconds(server) * 20L;
    }

    public static int requestCooldownSeconds(MinecraftServer server) {
        return settings(server).requestSeconds();
    }

    public static long requestCooldownTicks(MinecraftServer server) {
        return requestCooldownSeconds(server) * 20L;
    }

    /**
     * Returns the clamped value even with a null server, in which case nothing is cached or saved;
     * the request cooldown of the current pair is kept unchanged.
     */
    public static int setScenarioCooldownSeconds(MinecraftServer server, int seconds) {
        int clamped = clamp(seconds);
        if (server == null) {
            return clamped;
        }

        // Holding the lock across read, replace and save stops two concurrent setters from each
        // rebuilding the pair from the same old value and losing the other's change; the nested
        // lock taken in settings() is reentrant.
        synchronized (CACHE) {
            Settings old = settings(server);
            Settings updated = new Settings(clamped, old.requestSeconds());
            CACHE.put(server, updated);
            save(server, updated);
        }
        return clamped;
    }

    public static int setRequestCooldownSeconds(MinecraftServer server, int seconds) {
        int clamped = clamp(seconds);
        if (server == null) {
            return clamped;
        }

        synchronized (CACHE) {
            Settings old = settings(server);
            Settings updated = new Settings(old.automaticSeconds(), clamped);
            CACHE.put(server, updated);
            save(server, updated);
        }
        return clamped;
    }

    /**
     * A null server always gets fresh defaults and is never cached; otherwise the first call per
     * server loads from disk and later calls reuse that pair until a setter replaces it.
     */
    private static Settings settings(MinecraftServer server) {
        if (server == null) {
            return defaults();
        }

        synchronized (CACHE) {
            Settings cached = CACHE.get(server);
            if (cached != null) {
                return cached;
            }

            Settings loaded = load(server);
            CACHE.put(server, loaded);
            return loaded;
        }
    }

    private static Settings defaults() {
        return new Settings(
                HostingConfig.automaticScenarioCooldownSeconds(),
                HostingConfig.requestScenarioCooldownSeconds()
        );
    }

    /**
     * Bounds seconds to 1 through 86400 (one day), e.g. 0 becomes 1 and 100000 becomes 86400.
     */
    private static int clamp(int seconds) {
        return Math.max(1, Math.min(24 * 60 * 60, seconds));
    }

    /**
     * A missing key falls back to its config default, but an unparsable number anywhere, or a read
     * error, discards the whole file and returns defaults.
     */
    private static Settings load(MinecraftServer server) {
        Path path = settingsPath(server);
        if (!Files.isRegularFile(path)) {
            return defaults();
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
            // A file without a version key is treated as version 1, so it goes through the upgrade
            // steps below.
            int version = Integer.parseInt(properties.getProperty(SETTINGS_VERSION_KEY, "1"));
            int automatic = clamp(Integer.parseInt(properties.getProperty(
                    AUTO_COOLDOWN_KEY,
                    Integer.toString(HostingConfig.automaticScenarioCooldownSeconds())
            )));
            int request = clamp(Integer.parseInt(properties.getProperty(
                    REQUEST_COOLDOWN_KEY,
                    Integer.toString(HostingConfig.requestScenarioCooldownSeconds())
            )));
            // Only for files older than the current version, an automatic value of exactly 300 or
            // 2400 is replaced with 600; any other stored value is kept.
            if (version < SETTINGS_VERSION && (automatic == 300 || automatic == 2400)) {
                automatic = DEFAULT_AUTO_COOLDOWN_SECONDS;
            }
            Settings loaded = new Settings(automatic, request);
            // Rewriting the file stamps it with the current version, so the replacement above runs
            // once per file rather than on every load.
            if (version < SETTINGS_VERSION) {
                save(server, loaded);
            }
            return loaded;
        } catch (IOException | NumberFormatException ignored) {
            return defaults();
        }
    }

    /**
     * Writes all three keys each time, overwriting the whole file; parent folders are created
     * first in case the world root is missing them.
     */
    private static void save(MinecraftServer server, Settings settings) {
        Path path = settingsPath(server);
        Properties properties = new Properties();
        properties.setProperty(AUTO_COOLDOWN_KEY, Integer.toString(settings.automaticSeconds()));
        properties.setProperty(REQUEST_COOLDOWN_KEY, Integer.toString(settings.requestSeconds()));
        properties.setProperty(SETTINGS_VERSION_KEY, Integer.toString(SETTINGS_VERSION));
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "Harlow's Tensura Sponsorship settings");
            }
        } catch (IOException ignored) {
            // The in-memory setting still works for this server session.
        }
    }

    /**
     * Resolved against the world's root folder, so each world keeps its own settings file.
     */
    private static Path settingsPath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }

    private record Settings(int automaticSeconds, int requestSeconds) {
    }
}

// Stand-in for FML's FMLPaths (not served): the game's folders; the config folder is created on demand.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static Path configDir = Path.of("run", "config");

    /** Stand-in-internal: the launcher points the config folder at its run folder. */
    public static void setConfigDir(Path dir) { configDir = dir; }

    public Path get() {
        try {
            return Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

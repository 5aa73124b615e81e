// Stand-in for Minecraft's MultiPackResourceManager (not served): the server's data files, from every classpath root's data/ folder and the world's datapacks.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.ResourceLocationException;
import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> dataFolders;

    /** Stand-in internal: each path is a {@code data} folder (holding one folder per namespace); later ones win. */
    public MultiPackResourceManager(List<Path> dataFolders) { this.dataFolders = dataFolders; }

    /**
     * Stand-in internal: the data folders of the classpath's class folders (the mod's resources, the tests' data), then
     * those of the world's datapacks ({@code datapacks/<pack>/data}, by pack name).
     */
    public static MultiPackResourceManager serverData(Path datapacks) {
        List<Path> folders = new ArrayList<>();
        try {
            for (URL url : Collections.list(MultiPackResourceManager.class.getClassLoader().getResources("data"))) folders.add(Paths.get(url.toURI()));
            if (Files.isDirectory(datapacks)) try (Stream<Path> packs = Files.list(datapacks)) {
                packs.map(pack -> pack.resolve("data")).filter(Files::isDirectory).sorted().forEach(folders::add);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the data folders on the classpath", e);
        }
        return new MultiPackResourceManager(folders);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path data : dataFolders) {
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                    Path folder = namespace.resolve(path);
                    if (!Files.isDirectory(folder)) continue;
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String rest = folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                            ResourceLocation id;
                            try {
                                id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(), path + "/" + rest);
                            } catch (ResourceLocationException e) {
                                continue;
                            }
                            if (filter.test(id)) found.put(id, new Resource(() -> Files.newInputStream(file)));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}

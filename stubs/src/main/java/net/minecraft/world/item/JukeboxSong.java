// Stand-in for Minecraft's JukeboxSong (not served): a music disc's song (its sound and description), defined by data files (data/<namespace>/jukebox_song/<name>.json).
package net.minecraft.world.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(SoundEvent soundEvent, Component description) {
    /** Stand-in internal (the game keeps the songs in a registry filled from the data files): the song's data file read, if there is one. */
    public static Optional<JukeboxSong> fromData(ResourceManager resources, ResourceKey<JukeboxSong> key) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(key.location().getNamespace(), "jukebox_song/" + key.location().getPath() + ".json");
        Resource resource = resources.listResources("jukebox_song", file::equals).get(file);
        if (resource == null) return Optional.empty();
        try (Reader reader = resource.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Only a literal "text" description is read; the game's own songs give theirs as a
            // translate key.
            return Optional.of(new JukeboxSong(SoundEvent.createVariableRangeEvent(ResourceLocation.parse(json.getAsJsonObject("sound_event").get("sound_id").getAsString())),
                    Component.literal(json.getAsJsonObject("description").get("text").getAsString())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

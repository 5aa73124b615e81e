/*
 * Defines resource keys for four jukebox songs in the mod namespace. The items in ModItems refer
 * to these keys, and the songs themselves are defined in data.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.JukeboxSong;

public final class ModJukeboxSongs {
    private ModJukeboxSongs() {}

    public static final ResourceKey<JukeboxSong> FINAL_NIGHT_VAULT =
            key("final_night_vault");
    public static final ResourceKey<JukeboxSong> THE_SKY_KNEELS =
            key("the_sky_kneels");
    public static final ResourceKey<JukeboxSong> FINAL_RECORD =
            key("final_record");
    public static final ResourceKey<JukeboxSong> HEAVEN_CANNOT_CHAIN_ME =
            key("heaven_cannot_chain_me");

    /**
     * Builds a key in the jukebox song registry. For example, "final_record" becomes that path
     * under the mod namespace.
     */
    private static ResourceKey<JukeboxSong> key(String path) {
        return ResourceKey.create(Registries.JUKEBOX_SONG, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path));
    }
}

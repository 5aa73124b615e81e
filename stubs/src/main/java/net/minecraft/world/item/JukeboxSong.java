// Stand-in for Minecraft's JukeboxSong (not served): a music disc's song, named by data files (never played here).
package net.minecraft.world.item;

public final class JukeboxSong {
    private JukeboxSong() {}
}

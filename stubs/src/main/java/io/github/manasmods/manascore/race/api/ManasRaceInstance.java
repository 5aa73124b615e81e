// Stand-in for ManasCore's ManasRaceInstance (not served): an entity's race with its own tag.
package io.github.manasmods.manascore.race.api;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class ManasRaceInstance {
    private final ManasRace race;
    @Nullable private CompoundTag tag;

    public ManasRaceInstance(ManasRace race) { this.race = race; }

    public ManasRace getRace() { return race; }
    @Nullable public ResourceLocation getRaceId() { return race.getRegistryName(); }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** Marks the instance changed (the game syncs it to the client; the stand-in has no client copy to update). */
    public void markDirty() {}
}

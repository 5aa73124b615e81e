// Stand-in for Minecraft's SoundEvent (not served): a named sound (sounds are dropped; the registry keeps the name).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private SoundEvent() {}

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(); }
}

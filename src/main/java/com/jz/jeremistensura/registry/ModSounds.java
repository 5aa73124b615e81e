/*
 * Registers the mod's sound events in the jeremis_tensura namespace through a NeoForge
 * DeferredRegister. Each public holder is created through sound(), and init attaches the register
 * to the mod event bus.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    private ModSounds() {}

    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "jeremis_tensura");

    public static final DeferredHolder<SoundEvent, SoundEvent> HEART_STOPPER_SUCCESS = sound("heart_stopper_success");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAKARI_SONG = sound("hakari_song");
    public static final DeferredHolder<SoundEvent, SoundEvent> TSSOT_SONG = sound("tssot_song");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_TIME_STOP_START = sound("the_world_time_stop_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_TIME_STOP_END = sound("the_world_time_stop_end");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHRONOS_TIME_STOP_START = sound("chronos_time_stop_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHRONOS_TIME_STOP_END = sound("chronos_time_stop_end");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_OVER_HEAVEN_TIME_STOP_START = sound("the_world_over_heaven_time_stop_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_OVER_HEAVEN_TIME_STOP_END = sound("the_world_over_heaven_time_stop_end");

    /**
     * Each path serves as both the registry name and the sound id jeremis_tensura:<path>. The
     * supplier runs only when registration fires.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // A variable-range event lets its hearing distance grow with the volume it is played at.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path)));
    }

    /**
     * Call once, so that all holders above are registered.
     */
    public static void init(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }
}

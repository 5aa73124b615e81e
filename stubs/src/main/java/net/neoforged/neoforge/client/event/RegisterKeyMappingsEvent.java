// Stand-in for NeoForge's RegisterKeyMappingsEvent (not served): mods register their key mappings, which then take input.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) { KeyMapping.register(key); }
}

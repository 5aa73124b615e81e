// Stand-in for NeoForge's RegisterKeyMappingsEvent (not served): mods add their key mappings; the client stand-in reads them.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) { mappings.add(key); }

    /** Stand-in-internal: the mappings registered, in order. */
    public List<KeyMapping> getMappings() { return mappings; }
}

// Stand-in for NeoForge's AddReloadListenerEvent (not served): collects the data reload listeners the server runs at start and on /reload.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    /** Stand-in-internal: the listeners added, in order (the server stand-in runs them). */
    public List<PreparableReloadListener> getListeners() { return listeners; }
}

// Stand-in for NeoForge's RegisterEvent (not served): the registries' fill, posted once on the mod bus by the launcher; DeferredRegisters fill on it.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

/**
 * Carries no registry key, unlike NeoForge's.
 */
public class RegisterEvent extends Event {}

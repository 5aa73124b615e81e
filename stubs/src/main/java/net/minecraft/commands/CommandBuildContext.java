// Stand-in for Minecraft's CommandBuildContext (not served): registry access for argument types; none of the kept types needs it.
package net.minecraft.commands;

public interface CommandBuildContext {
}

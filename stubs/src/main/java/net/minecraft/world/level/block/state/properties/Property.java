// Stand-in for Minecraft's Property (not served): a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> clazz) { this.name = name; }

    public String getName() { return name; }
    public abstract String getName(T value);
    /** The value of that name, if the property has one. */
    public abstract Optional<T> getValue(String value);

    @Override public String toString() { return name; }
}

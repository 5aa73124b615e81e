// Stand-in for Minecraft's Property (not served): a named block state property.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> clazz) { this.name = name; }

    public String getName() { return name; }
    public abstract String getName(T value);

    @Override public String toString() { return name; }
}

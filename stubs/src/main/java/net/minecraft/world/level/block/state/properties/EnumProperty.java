// Stand-in for Minecraft's EnumProperty (not served): a block state property over an enum's constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz) { super(name, clazz); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); }

    @Override public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}

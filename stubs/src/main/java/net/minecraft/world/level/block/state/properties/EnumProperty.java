// Stand-in for Minecraft's EnumProperty (not served): a block state property over an enum's constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final Class<T> clazz;

    protected EnumProperty(String name, Class<T> clazz) {
        super(name, clazz);
        this.clazz = clazz;
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); }

    /**
     * This uses the lowercased constant name; Minecraft uses getSerializedName.
     */
    @Override public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
    @Override public Optional<T> getValue(String value) { return Arrays.stream(clazz.getEnumConstants()).filter(v -> getName(v).equals(value)).findFirst(); }
}

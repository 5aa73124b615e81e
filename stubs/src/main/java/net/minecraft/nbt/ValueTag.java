// Stand-in for Minecraft's numeric and array NBT tags (not served): a plain value with its type id.
package net.minecraft.nbt;

import java.util.Arrays;

record ValueTag(byte getId, Object value) implements Tag {
    @Override
    public Tag copy() {
        if (value instanceof int[] ints) return new ValueTag(getId, ints.clone());
        if (value instanceof long[] longs) return new ValueTag(getId, longs.clone());
        return this;
    }

    @Override
    public String getAsString() {
        if (value instanceof int[] ints) return Arrays.toString(ints);
        if (value instanceof long[] longs) return Arrays.toString(longs);
        return String.valueOf(value);
    }

    Number number() {
        return value instanceof Number n ? n : 0;
    }
}

// Stand-in for Minecraft's CompoundTag (not served): typed key/value storage.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (out.length() > 1) out.append(',');
            out.append(key).append(':').append(value instanceof StringTag s ? s.toString() : value.getAsString());
        });
        return out.append('}').toString();
    }

    @Override
    public boolean equals(Object other) {
        // Equality and the hash both go through the printed form, whereas vanilla compares the two
        // tag maps.
        return other instanceof CompoundTag tag && tag.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Tag put(String key, Tag value) {
        // A null value is stored as given, whereas vanilla throws IllegalArgumentException for a
        // null tag.
        return values.put(key, value);
    }

    public Tag get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = values.get(key);
        if (tag == null) return false;
        int id = tag.getId();
        return id == type || (type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE);
    }

    public CompoundTag merge(CompoundTag other) {
        other.values.forEach((key, value) -> {
            if (value instanceof CompoundTag inner && values.get(key) instanceof CompoundTag mine) mine.merge(inner);
            else values.put(key, value.copy());
        });
        return this;
    }

    private void putValue(String key, byte id, Object value) {
        values.put(key, new ValueTag(id, value));
    }

    private Number number(String key) {
        return values.get(key) instanceof ValueTag tag ? tag.number() : 0;
    }

    public void putBoolean(String key, boolean value) { putValue(key, TAG_BYTE, (byte) (value ? 1 : 0)); }
    public void putInt(String key, int value) { putValue(key, TAG_INT, value); }
    public void putLong(String key, long value) { putValue(key, TAG_LONG, value); }
    public void putFloat(String key, float value) { putValue(key, TAG_FLOAT, value); }
    public void putDouble(String key, double value) { putValue(key, TAG_DOUBLE, value); }
    public void putString(String key, String value) { values.put(key, StringTag.valueOf(value)); }
    public void putLongArray(String key, long[] value) { putValue(key, TAG_LONG_ARRAY, value); }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        putValue(key, TAG_INT_ARRAY, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }

    public String getString(String key) {
        return values.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public long[] getLongArray(String key) {
        return values.get(key) instanceof ValueTag tag && tag.value() instanceof long[] longs ? longs : new long[0];
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof ValueTag tag && tag.value() instanceof int[] ints && ints.length == 4;
    }

    public UUID getUUID(String key) {
        if (!(values.get(key) instanceof ValueTag tag && tag.value() instanceof int[] ints && ints.length == 4)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        }
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag list && (list.isEmpty() || list.getFirst().getId() == elementType)) return list;
        return new ListTag();
    }
}

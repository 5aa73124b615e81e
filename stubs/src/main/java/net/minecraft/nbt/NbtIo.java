// Stand-in for Minecraft's NbtIo (not served): reads and writes a compound as gzipped binary NBT, the game's file format.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes a compound as gzipped binary NBT under a root with an empty name, recursing
 * through nested compounds and lists with one private switch per direction.
 */
public final class NbtIo {
    private NbtIo() {}

    /** The file's compound; an empty one when there is no such file (stand-in: failures are unchecked). */
    public static CompoundTag readCompressed(Path file) {
        if (!Files.exists(file)) return new CompoundTag();
        try {
            return readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file's compound (Minecraft's form; the accounter's budget is not counted here). */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag in " + file);
            in.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    /** Writes the file, making its folder if need be. */
    public static void writeCompressed(CompoundTag tag, Path file) {
        // Failures leave as UncheckedIOException in this stub, unlike Minecraft's writeCompressed,
        // which declares IOException.
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
                out.writeByte(Tag.TAG_COMPOUND);
                out.writeUTF("");
                write(tag, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        // Only compound, list, string and the value kinds below are written here, unlike
        // Minecraft, which writes every NBT type, short and byte array included.
        switch (tag) {
            case CompoundTag compound -> {
                for (String key : compound.getAllKeys()) {
                    out.writeByte(compound.get(key).getId());
                    out.writeUTF(key);
                    write(compound.get(key), out);
                }
                out.writeByte(0);
            }
            case ListTag list -> {
                out.writeByte(list.isEmpty() ? 0 : list.getFirst().getId());
                out.writeInt(list.size());
                for (Tag element : list) write(element, out);
            }
            case StringTag string -> out.writeUTF(string.getAsString());
            case ValueTag value -> {
                switch (value.value()) {
                    case Byte b -> out.writeByte(b);
                    case Integer i -> out.writeInt(i);
                    case Long l -> out.writeLong(l);
                    case Float f -> out.writeFloat(f);
                    case Double d -> out.writeDouble(d);
                    case int[] ints -> { out.writeInt(ints.length); for (int i : ints) out.writeInt(i); }
                    case long[] longs -> { out.writeInt(longs.length); for (long l : longs) out.writeLong(l); }
                    default -> throw new IOException("Unknown tag value " + value);
                }
            }
            default -> throw new IOException("Unknown tag " + tag);
        }
    }

    private static Tag read(byte id, DataInput in) throws IOException {
        return switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte type; (type = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    compound.put(key, read(type, in));
                }
                yield compound;
            }
            case Tag.TAG_LIST -> {
                byte type = in.readByte();
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) list.add(read(type, in));
                yield list;
            }
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE -> new ValueTag(id, in.readByte());
            case Tag.TAG_INT -> new ValueTag(id, in.readInt());
            case Tag.TAG_LONG -> new ValueTag(id, in.readLong());
            case Tag.TAG_FLOAT -> new ValueTag(id, in.readFloat());
            case Tag.TAG_DOUBLE -> new ValueTag(id, in.readDouble());
            case Tag.TAG_INT_ARRAY -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                yield new ValueTag(id, ints);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                yield new ValueTag(id, longs);
            }
            // Type ids not listed, such as short or byte array, throw here, unlike Minecraft,
            // which reads every NBT type.
            default -> throw new IOException("Unknown tag type " + id);
        };
    }
}

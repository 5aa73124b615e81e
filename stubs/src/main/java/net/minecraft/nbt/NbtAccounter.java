// Stand-in for Minecraft's NbtAccounter (not served): the memory budget of an NBT read; only the unlimited one is made here.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}

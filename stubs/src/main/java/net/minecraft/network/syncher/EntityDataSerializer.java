// Stand-in for Minecraft's EntityDataSerializer (not served): the kind of a synched value; no wire format here.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}

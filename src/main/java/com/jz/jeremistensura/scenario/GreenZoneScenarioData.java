/*
 * Persists one compound tag of green-zone scenario state in the overworld's saved-data storage,
 * under a single file name. Callers fetch the shared instance with get, read a copy through state,
 * and replace or empty it with store or clear, which mark the data dirty so the next world save
 * writes it through save under a "State" key.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class GreenZoneScenarioData extends SavedData {
    private static final String FILE = "jeremis_tensura_green_zone";
    private static final Factory<GreenZoneScenarioData> FACTORY = new Factory<>(GreenZoneScenarioData::new, GreenZoneScenarioData::load);
    private CompoundTag state = new CompoundTag();
    public static GreenZoneScenarioData get(MinecraftServer s){return s.overworld().getDataStorage().computeIfAbsent(FACTORY,FILE);}
    public CompoundTag state(){return state.copy();}
    public void store(CompoundTag value){state=value==null?new CompoundTag():value.copy();setDirty();}
    /**
     * Returns early when already empty, so clearing twice does not mark the data dirty or force a
     * needless write.
     */
    public void clear(){if(state.isEmpty())return;state=new CompoundTag();setDirty();}
    private static GreenZoneScenarioData load(CompoundTag tag,HolderLookup.Provider lookup){GreenZoneScenarioData d=new GreenZoneScenarioData();if(tag.contains("State",Tag.TAG_COMPOUND))d.state=tag.getCompound("State").copy();return d;}
    /**
     * An empty state writes no "State" key; load then finds none and keeps its fresh empty tag, so
     * an empty state survives a save and load unchanged.
     */
    @Override public CompoundTag save(CompoundTag tag,HolderLookup.Provider lookup){if(!state.isEmpty())tag.put("State",state.copy());return tag;}
}

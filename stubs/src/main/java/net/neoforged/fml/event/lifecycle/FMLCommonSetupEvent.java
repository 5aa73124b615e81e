// Stand-in for FML's FMLCommonSetupEvent (not served): common setup, posted on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}

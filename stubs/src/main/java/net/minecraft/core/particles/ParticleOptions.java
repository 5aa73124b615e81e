// Stand-in for Minecraft's ParticleOptions (not served): what a particle call sends (particles are dropped).
package net.minecraft.core.particles;

public interface ParticleOptions {}

// Stand-in for Minecraft's ParticleType (not served): a registered kind of particle (particles are not drawn).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {}

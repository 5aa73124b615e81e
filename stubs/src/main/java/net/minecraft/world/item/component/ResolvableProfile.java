// Stand-in for Minecraft's ResolvableProfile (not served): a player profile held by a skin-bearing entity or item.
package net.minecraft.world.item.component;

public record ResolvableProfile(com.mojang.authlib.GameProfile gameProfile) {}

// Stand-in for NeoForge's Dist (not served): which side of the game this process is.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }

// Stand-in for Tensura's player data (not served): per-player Tensura settings (the analysis display mode).
package io.github.manasmods.tensura.storage.player;

public interface ITensuraPlayerData {
    /** The analysis skill's display mode (0 = default). */
    int getAnalysisMode();
}

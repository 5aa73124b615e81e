// Stand-in for Minecraft's ServerPlayerGameMode (not served): a player's current game mode and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        gameModeForPlayer = gameType;
        return true;
    }

    /** The player breaks a block: NeoForge's BreakEvent may cancel it; nothing drops (there are no loot tables here). */
    public boolean destroyBlock(BlockPos pos) {
        // Adventure and spectator players may break blocks in this stub, unlike Minecraft, which
        // refuses them.
        BlockState state = player.level().getBlockState(pos);
        return !state.isAir() && !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(pos, state, player)).isCanceled() && player.level().removeBlock(pos, false);
    }
}

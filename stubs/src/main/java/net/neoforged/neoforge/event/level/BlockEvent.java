// Stand-in for NeoForge's BlockEvent (not served): a player breaks a block (BreakEvent) or an entity places one (EntityPlaceEvent); canceling stops it.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Holds no level, unlike NeoForge, whose BlockEvent also gives getLevel().
 */
public abstract class BlockEvent extends Event {
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(BlockPos pos, BlockState state, Player player) {
            super(pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        /** Stand-in internal (the real one takes a BlockSnapshot): {@code entity} places {@code state} at {@code pos}. */
        public EntityPlaceEvent(BlockPos pos, BlockState state, Entity entity) {
            super(pos, state);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }
}

// Stand-in for Minecraft's BlockState (not served): a block with values for its state properties (immutable; setValue makes a new one).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    /** Stand-in internal: blocks make their states (Block.defaultBlockState, setValue). */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean isAir() { return owner == Blocks.AIR; }
    /** Whether placing a block here may replace this one (only air here). */
    public boolean canBeReplaced() { return isAir(); }

    /** The block's hardness (its strength's destroy time); -1 for an unbreakable block. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }

    /** A full, opaque block (not air, not made with noOcclusion). */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return !isAir() && owner.properties.canOcclude; }

    /** Whether entities stand on it and stop against it (not air, not made with noCollission). */
    public boolean blocksMotion() { return !isAir() && owner.properties.hasCollision; }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        // Any value is accepted here; Minecraft throws for one the property doesn't allow.
        changed.put(property, value);
        return new BlockState(owner, changed);
    }

    /**
     * States are compared by value here; Minecraft shares one state object per combination, so
     * identity is enough there.
     */
    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.owner == owner && s.values.equals(values); }
    @Override public int hashCode() { return 31 * owner.hashCode() + values.hashCode(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public String toString() {
        if (values.isEmpty()) return owner.toString();
        return owner + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}

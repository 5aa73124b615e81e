// Stand-in for Minecraft's BlockBehaviour (not served): a block's properties and the hooks block classes override.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;

public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;

    public BlockBehaviour(BlockBehaviour.Properties properties) { this.properties = properties; }

    protected abstract MapCodec<? extends Block> codec();

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    public static class Properties {
        float destroyTime;
        boolean canOcclude = true, hasCollision = true;

        public static BlockBehaviour.Properties of() { return new Properties(); }

        // Only the hardness, occlusion and collision are read here (no explosions, loot tables, tools or light).
        public BlockBehaviour.Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; return this; }
        /**
         * Records nothing, while Minecraft's makes the block drop only when mined with the correct
         * tool.
         */
        public BlockBehaviour.Properties requiresCorrectToolForDrops() { return this; }
        public BlockBehaviour.Properties noLootTable() { return this; }
        public BlockBehaviour.Properties noOcclusion() { canOcclude = false; return this; }
        public BlockBehaviour.Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        /**
         * The function is dropped; Minecraft's sets each state's light emission from it.
         */
        public BlockBehaviour.Properties lightLevel(ToIntFunction<BlockState> lightEmission) { return this; }
    }
}

/*
 * A block whose hardness, blast resistance and constant light level come from constructor
 * arguments; it requires the correct tool but has no loot table.
 */
package com.jz.jeremistensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class RestlessDomainBlock extends Block {
    public RestlessDomainBlock(float strength, float explosionResistance, int lightLevel) {
        super(BlockBehaviour.Properties.of()
                .strength(strength, explosionResistance)
                .requiresCorrectToolForDrops()
                .noLootTable()
                .lightLevel(state -> lightLevel)
                .noOcclusion());
    }
}

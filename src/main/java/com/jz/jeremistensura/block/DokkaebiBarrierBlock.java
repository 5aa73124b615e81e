/*
 * A hardness of -1 is what makes this block unbreakable, and the very large blast resistance keeps
 * explosions from clearing it.
 */
package com.jz.jeremistensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * An unbreakable, non-occluding barrier block that drops nothing.
 */
public class DokkaebiBarrierBlock extends Block {

    public DokkaebiBarrierBlock() {
        super(BlockBehaviour.Properties.of()
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .noOcclusion());
    }
}

// Stand-in for Minecraft's DoorBlock (not served): a two-block-high door with a facing and a half.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.create("facing");
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    /** Stand-in: the real constructor also takes the door's BlockSetType (sounds, who may open it). */
    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Only facing and half exist here; Minecraft's door also has open, hinge and powered.
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        values.put(FACING, Direction.NORTH);
        values.put(HALF, DoubleBlockHalf.LOWER);
        registerDefaultState(new BlockState(this, values));
    }
}

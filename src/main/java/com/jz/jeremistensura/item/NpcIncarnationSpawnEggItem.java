/*
 * Spawns an NPC incarnation beside the clicked block, either a random one or one built from a
 * named custom preset. Both paths use grade B and REGIONAL scope through NpcIncarnationManager,
 * and a null result fails the use. On success the player is told the incarnation's name and loses
 * one item unless in creative mode.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;

public class NpcIncarnationSpawnEggItem extends Item {
    private final String presetId;

    public NpcIncarnationSpawnEggItem(String presetId) {
        // A null preset gives an UNCOMMON egg for random incarnations, while any preset id gives
        // RARE.
        super(new Properties().stacksTo(64).rarity(presetId == null ? Rarity.UNCOMMON : Rarity.RARE));
        // Null is stored as an empty string, so useOn only needs the isBlank check.
        this.presetId = presetId == null ? "" : presetId;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        // The new NPC appears in the block next to the clicked face.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        // An unknown preset id yields null and fails below
        NpcIncarnationEntity npc = presetId.isBlank()
                ? NpcIncarnationManager.spawn(level, pos, WorldScenarioManager.Grade.B, NpcIncarnationData.ScenarioScope.REGIONAL, null)
                : NpcIncarnationData.CustomPreset.byId(presetId)
                .map(preset -> NpcIncarnationManager.spawnPreset(level, pos, preset,
                        WorldScenarioManager.Grade.B, NpcIncarnationData.ScenarioScope.REGIONAL, null))
                .orElse(null);
        // The item is only used up when the manager actually returned an incarnation.
        if (npc == null) {
            return InteractionResult.FAIL;
        }
        if (context.getPlayer() != null) {
            context.getPlayer().sendSystemMessage(Component.literal("Spawned NPC Incarnation " + npc.incarnationName() + ".")
                    .withStyle(ChatFormatting.DARK_AQUA));
            // Creative players keep the egg, and when no player is present the stack is never
            // shrunk.
            if (!context.getPlayer().getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.CONSUME;
    }
}

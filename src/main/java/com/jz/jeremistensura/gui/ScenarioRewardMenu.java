package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioDrafts;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** The quest builder's reward selector: the selected stack (with its data) becomes the draft's item reward; the stack itself stays with the sponsor. */
public class ScenarioRewardMenu extends AbstractContainerMenu {
    private final UUID target;

    public ScenarioRewardMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) { this(id, buf.readUUID()); }

    private ScenarioRewardMenu(int id, UUID target) {
        super(ModMenus.SCENARIO_REWARD_MENU.get(), id);
        this.target = target;
    }

    public static void open(ServerPlayer sponsor, ServerPlayer target) {
        sponsor.openMenu(new SimpleMenuProvider((id, inv, p) -> new ScenarioRewardMenu(id, target.getUUID()), Component.literal("Scenario Reward")), buf -> buf.writeUUID(target.getUUID()));
    }

    /** Button 0, "Use selected stack": records the sponsor's selected stack and reopens the editor. */
    @Override public boolean clickMenuButton(Player player, int id) {
        ServerPlayer target = player instanceof ServerPlayer sp ? sp.getServer().getPlayerList().getPlayer(this.target) : null;
        if (id != 0 || target == null) return false;
        ServerPlayer sponsor = (ServerPlayer) player;
        ItemStack stack = sponsor.getMainHandItem();
        if (stack.isEmpty()) sponsor.sendSystemMessage(Component.literal("Hold the reward stack in your main hand.").withStyle(ChatFormatting.RED));
        else {
            ScenarioDrafts.Draft draft = ScenarioDrafts.get(sponsor, target);
            draft.rewardStack = stack.copy();
            draft.rewardType = Scenario.RewardType.ITEM;
            sponsor.sendSystemMessage(Component.literal("Reward set: " + stack.getCount() + "x " + stack.getHoverName().getString() + ". It is taken when the scenario is issued.").withStyle(ChatFormatting.GREEN));
        }
        ScenarioTensuraMenus.open(sponsor, target);
        return true;
    }

    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}

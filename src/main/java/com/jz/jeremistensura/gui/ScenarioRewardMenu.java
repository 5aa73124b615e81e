/*
 * A one-slot container menu in which a sponsor places an item stack to serve as the item reward of
 * the draft scenario for one target player. The client-side constructor reads the target UUID from
 * the buffer that open writes, so both sides build the same slot layout. Button 0 copies the
 * slot's stack into the sponsor's draft, switches the reward type to ITEM and reopens the quest
 * editor.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioDrafts;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The quest builder's reward selector: the stack placed in its one slot (with its data) becomes the draft's item reward; the stack itself returns to the sponsor when the menu closes. */
public class ScenarioRewardMenu extends AbstractContainerMenu {
    /**
     * UUID of the Incarnation whose draft is edited; it is looked up among online players on each
     * button click, so a target who has left makes the click return false.
     */
    private final UUID target;
    /**
     * Holds the chosen stack only while the menu is open; removed() empties it.
     */
    private final SimpleContainer reward = new SimpleContainer(1);

    /**
     * Client-side constructor: the UUID must be the first value in the buffer, matching the writer
     * passed to openMenu in open.
     */
    public ScenarioRewardMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) { this(id, inventory, buf.readUUID()); }

    private ScenarioRewardMenu(int id, Inventory inventory, UUID target) {
        super(ModMenus.SCENARIO_REWARD_MENU.get(), id);
        this.target = target;
        addSlot(new Slot(reward, 0, 80, 24));
        // Menu slot 0 is the reward slot and inventory slot i becomes menu slot i+1; hotbar slots
        // 0-8 sit at y 124 and slots 9-35 at 48 + row*18, so slot 9 lands at (8, 66) and slot 35
        // at (152, 102).
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 124 : 48 + i / 9 * 18));
    }

    public static void open(ServerPlayer sponsor, ServerPlayer target) {
        // The server-side factory takes the UUID directly, while the extra-data writer sends the
        // same UUID to the client constructor.
        sponsor.openMenu(new SimpleMenuProvider((id, inv, p) -> new ScenarioRewardMenu(id, inv, target.getUUID()), Component.literal("Scenario Reward")), buf -> buf.writeUUID(target.getUUID()));
    }

    /** Button 0, "Use selected stack": records the slot's stack and reopens the editor, which returns the stack. */
    @Override public boolean clickMenuButton(Player player, int id) {
        // On a non-server player the target stays null, so the click is refused.
        ServerPlayer target = player instanceof ServerPlayer sp ? sp.getServer().getPlayerList().getPlayer(this.target) : null;
        if (id != 0 || target == null) return false;
        // The cast holds because target is only non-null when player is a ServerPlayer.
        ServerPlayer sponsor = (ServerPlayer) player;
        ItemStack stack = reward.getItem(0);
        if (stack.isEmpty()) sponsor.sendSystemMessage(Component.literal("Place the reward stack in the slot.").withStyle(ChatFormatting.RED));
        else {
            ScenarioDrafts.Draft draft = ScenarioDrafts.get(sponsor, target);
            // A copy, so the draft keeps its own snapshot while the slot's stack goes back to the
            // sponsor on close.
            draft.rewardStack = stack.copy();
            draft.rewardType = Scenario.RewardType.ITEM;
            sponsor.sendSystemMessage(Component.literal("Reward set: " + stack.getCount() + "x " + stack.getHoverName().getString() + ". It is taken when the scenario is issued.").withStyle(ChatFormatting.GREEN));
        }
        // Also runs after the empty-slot warning, so the sponsor lands back in the editor in both
        // cases.
        ScenarioTensuraMenus.open(sponsor, target);
        return true;
    }

    /**
     * clearContainer hands the slot's stack back to the player.
     */
    @Override public void removed(Player player) { clearContainer(player, reward); }
    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}

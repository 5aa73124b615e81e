/*
 * Follows Story fragments as blocks and items. A Story holder's death can leave a fragment block;
 * mining it gives a fragment item whose tooltip names the Story, its grade, categories and
 * original owner, and using the item stores the fragment in the user's record. The tests also
 * withdraw an equipped Story's fragment as an item, which ends the Story's effect, let another
 * player take and lose it, and feed a matching fragment to an equipped Giant Story to raise its
 * authority. Effects are read through max health and the archive pages' text.
 */
package com.jz.jeremistensura.story;

import static com.jz.jeremistensura.GameFixture.paidWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

class StoryFragmentTest {
    private static final ResourceLocation KING = ResourceLocation.parse("jeremis_tensura:king_of_a_kingless_world");
    private final GameFixture game = paidWorld();

    /**
     * Returns the first fragment stack in slot order, or null; it is the stack the inventory
     * holds, so shrinking or using it changes the inventory.
     */
    private static ItemStack fragmentItem(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.STORY_FRAGMENT.get())) return player.getInventory().getItem(slot);
        }
        return null;
    }

    @Test
    void storyHoldersDeathLeavesAFragmentBlockWhoseItemStoresTheFragment() {
        game.act("join Bob");
        game.act("/jeremistensura admin story complete Bob King of a Kingless World");
        BlockPos found = null;
        // Bob is killed up to 30 times; after each death a 7 × 4 × 7 box around where he stood is
        // searched for a block holding the King's fragment.
        for (int death = 0; death < 30 && found == null; death++) {
            ServerPlayer bob = game.player("Bob");
            // The position is read before the hit because Bob respawns elsewhere.
            BlockPos at = bob.blockPosition();
            bob.hurt(game.player().damageSources().playerAttack(game.player()), 1000F);
            game.act("tick");
            for (int x = -3; x <= 3; x++) for (int y = -1; y <= 2; y++) for (int z = -3; z <= 3; z++) {
                // The King's fragment (Bob's hits may also complete another Story whose fragment can drop).
                if (game.player().level().getBlockEntity(at.offset(x, y, z)) instanceof StoryFragmentBlockEntity block
                        && block.record().story().equals(KING)) found = at.offset(x, y, z);
            }
        }
        assertNotNull(found, "no Story Fragment block after Bob's deaths");
        // The dropped fragment has left Bob's own record.
        assertEquals(0, PlayerStoryData.get(game.player("Bob")).fragmentCount(KING));

        // Dev mines the found block, which should put the fragment item in Dev's inventory.
        game.act("break " + found.getX() + " " + found.getY() + " " + found.getZ());
        ItemStack item = fragmentItem(game.player());
        assertNotNull(item, "mining the block gave no fragment");
        List<Component> tooltip = new ArrayList<>();
        // Collects the tooltip lines as shown with the normal tooltip flag.
        item.getItem().appendHoverText(item, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        String lines = String.join("\n", tooltip.stream().map(Component::getString).toList());
        // The tooltip gives the Story, its grade and categories, and Bob's UUID as original owner.
        assertTrue(lines.contains("King of a Kingless World\nMythical • Combat, Leadership\nOriginal owner: " + game.player("Bob").getUUID()), lines);

        assertTrue(game.shown("use jeremis_tensura:story_fragment").contains("You consumed a fragment of “King of a Kingless World.”"));
        // Using the item consumes its single fragment, leaving the stack empty.
        assertTrue(item.isEmpty());
        PlayerStoryData.FragmentRecord stored = PlayerStoryData.get(game.player()).fragmentRecords().iterator().next();
        // The stored record keeps the Story, Bob as original owner and a count of 1.
        assertEquals(List.of(KING, game.player("Bob").getUUID(), 1), List.of(stored.story(), stored.originalOwner(), stored.count()));
    }

    @Test
    void withdrawnFragmentsEndTheBorrowedEffectAndTheOwnerRecoversAStolenOne() {
        game.act("join Bob");
        game.act("/jeremistensura admin story complete Dev The Last One Standing");
        game.act("/jeremistensura story");
        game.click("quasi_mythical");
        game.click("The Last One Standing");
        game.act("tick 60");
        // With The Last One Standing equipped, max health is 21.2 against the base 20.
        assertEquals(21.2F, game.player().getMaxHealth(), 0.01F);

        game.act("/jeremistensura story");
        game.click("fragments");
        // Clicking withdraws the fragment as an item, which ends the borrowed effect and returns
        // max health to 20.
        game.click("The Last One Standing ×1");
        assertEquals(20F, game.player().getMaxHealth(), 0.01F);

        ServerPlayer bob = game.player("Bob");
        ItemStack withdrawn = fragmentItem(game.player());
        bob.setItemSlot(EquipmentSlot.MAINHAND, withdrawn.copy());
        // Bob gets a copy while Dev's stack shrinks, so exactly one fragment moves to Bob.
        withdrawn.shrink(1);
        bob.getMainHandItem().use(bob.level(), bob, InteractionHand.MAIN_HAND);
        // Using it stores the fragment in Bob's record.
        assertEquals(1, PlayerStoryData.get(bob).fragmentCount(ResourceLocation.parse("jeremis_tensura:the_last_one_standing")));
        // Bob dies to Dev, the original owner, and the stolen fragment returns to Dev with its
        // health bonus.
        String recovered = game.during(() -> game.player("Bob").hurt(game.player().damageSources().playerAttack(game.player()), 1000F));
        assertTrue(recovered.contains("A stolen piece of your Story returned before another could be claimed."), recovered);
        assertEquals(21.2F, game.player().getMaxHealth(), 0.01F);
    }

    @Test
    void feedingAMatchingFragmentRaisesTheEquippedGiantStorysAuthority() {
        // Completing Hunter of Giants gives Dev the one fragment offered on the feed line.
        game.act("/jeremistensura admin story complete Dev Hunter of Giants");
        game.act("/jeremistensura admin story giantstory grant Dev The Kingless Crown");
        // At 24 points the Giant Story still reads Legendary-Giant.
        game.act("/jeremistensura admin story authority set Dev the_kingless_crown 24");
        game.act("/jeremistensura story");
        game.click("giant");
        game.click("The Kingless Crown");
        assertTrue(game.shown("tick 60").contains("Giant Story equipped."));
        String page = game.click("Equipped Giant Story");
        assertTrue(page.contains("The Kingless Crown • Authority Legendary-Giant") && page.contains("Authority points: 24")
                && page.contains("Feed: Hunter of Giants ×1"), page);
        // Feeding the single fragment adds one point, 24 + 1 = 25, which reaches Quasi-Mythical
        // and spends the fragment, so no feed entry remains.
        page = game.click("Feed: Hunter of Giants");
        assertTrue(page.contains("The authority of “The Kingless Crown” rose to Quasi-Mythical.")
                && page.contains("Authority points: 25") && !page.contains("Feed:"), page);
    }
}

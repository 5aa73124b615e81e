/*
 * Drives the Star Stream Shop end to end through GameFixture's scripted input and checks balances,
 * inventories, effects and menu entries after each step. Each test starts from
 * Scenarios.paidWorld(), sets a currency directly, then walks the shop, where "click N" picks
 * entry N of whichever list screen the previous step left open. The entry indices used here
 * therefore depend on the order in which the shop builds its pages. Assertions that rely on an
 * edited config file sit inside the block passed to editConfig, after an explicit reload.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.GameFixture.editConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.CoinManager;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The Star Stream Shop: Coin items under the shop config files, Coin training, Probability services and the Player Shop. */
class ScenarioShopTest {
    @Test
    void coinItemsAreBoughtWithCoinsAndListedByTheItemRules() {
        GameFixture game = Scenarios.paidWorld();
        ServerPlayer dev = game.player();
        // 150 Coins buys exactly one 100-Coin egg and leaves 50, so the second identical purchase
        // must be refused.
        CoinManager.set(dev, 150);
        // Entry 0 of the shop opens the Coin Items page; shown returns the text the player saw.
        String items = game.shown("/jeremistensura shop", "click 0");
        assertTrue(items.contains("[screen] Coin Items") && items.contains("100 Coins • minecraft:egg") && items.contains("minecraft:chicken"), items);
        // The default item rules hide minecraft:air and every id under the mod's own namespace.
        assertFalse(items.contains("minecraft:air") || items.contains("jeremis_tensura:"), "blocked items and unknown namespaces stay hidden");
        // With the inventory emptied, the bought egg lands in slot 0, which the next assertions
        // read.
        dev.getInventory().clearContent();
        assertTrue(game.shown("click 5").contains("for 100 Coins."));
        assertEquals(50, CoinManager.balance(dev));
        assertEquals(Items.EGG, dev.getInventory().getItem(0).getItem());
        assertTrue(game.shown("click 5").contains("You need 100 Coins."));

        // Puts the guidebook on the allow list and adds chicken to the block list beside air; the
        // list only changes after the admin reload inside the block.
        editConfig(ScenarioShop.ITEMS_FILE, text -> text.replace("allow = []", "allow = [\"jeremis_tensura:guidebook\"]")
                .replace("\"minecraft:air\", ", "\"minecraft:air\", \"minecraft:chicken\", "), ScenarioShop::load, () -> {
            game.act("/jeremistensura admin config reload");
            game.shown("/jeremistensura shop", "click 0");
            // Reads the menu entries' action strings ("buy|<item id>") instead of rendered text,
            // so hidden items can be checked exactly.
            List<String> ruled = ((TensuraListMenu) dev.containerMenu).entries().stream().map(TensuraListMenu.Entry::action).toList();
            assertTrue(ruled.contains("buy|jeremis_tensura:guidebook") && !ruled.contains("buy|minecraft:chicken"), ruled.toString());
        });
    }

    @Test
    void coinTrainingAndProbabilityServicesSpendTheirCurrencies() {
        GameFixture game = Scenarios.paidWorld();
        ServerPlayer dev = game.player();
        // 5000 Coins matches the price of the training entry, so training leaves the balance at
        // exactly 0.
        CoinManager.set(dev, 5000);
        String training = game.shown("/jeremistensura shop", "click 1");
        assertTrue(training.contains("[screen] Coin Training") && training.contains("5000 Coins • tensura:"), training);
        String trained = game.shown("click 5");
        assertTrue(trained.contains("Trained ") && trained.contains("Learned"), trained);
        assertEquals(0, CoinManager.balance(dev));

        // Health is lowered so that Full Restoration has something to restore.
        dev.setHealth(5F);
        // With no Probability, the 1000-Probability service is refused.
        assertTrue(game.shown("click 2", "click 5").contains("You need 1000 Probability."));
        // 1500 Probability covers Full Restoration (1000) and leaves 500; Probability ending at 0
        // shows that Cleansing spends those remaining 500.
        ConstellationData.addProbability(dev, 1500);
        assertTrue(game.shown("click 5").contains("The Star Stream granted Full Restoration."));
        assertEquals(dev.getMaxHealth(), dev.getHealth());
        // A 600-tick Poison gives Cleansing an effect to remove.
        dev.addEffect(new MobEffectInstance(MobEffects.POISON, 600, 0));
        assertTrue(game.shown("click 6").contains("The Star Stream granted Cleansing."));
        assertFalse(dev.hasEffect(MobEffects.POISON));
        assertEquals(0, ConstellationData.probability(dev), 0.001);
    }

    @Test
    void playerShopSalesPayOnlineSellersAtOnceAndOfflineSellersOnTheirReturn() {
        GameFixture game = Scenarios.paidWorld();
        game.act("join Bob");
        ServerPlayer dev = game.player(), bob = game.player("Bob");
        // Listing takes the whole main-hand stack, so the hand must be empty afterwards.
        dev.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CHICKEN, 4));
        assertTrue(game.shown("/jeremistensura shop", "click 3", "click 5").contains("Listed 4x"));
        assertTrue(dev.getMainHandItem().isEmpty());
        // Bob pays 100 of his 150 Coins and keeps 50, while Dev, who is online, is credited 100 at
        // once.
        CoinManager.set(bob, 150);
        assertTrue(game.shownAs("Bob", "/jeremistensura shop", "click 3", "click 8").contains("Bought 4x"));
        assertEquals(50, CoinManager.balance(bob));
        assertEquals(100, CoinManager.balance(dev));

        // Bob lists 2 eggs and is then removed from the player list, so he is an offline seller
        // when Dev buys.
        bob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.EGG, 2));
        game.shownAs("Bob", "click 5");
        game.game.server.getPlayerList().remove(bob);
        // Dev spends the 100 Coins just earned, and Bob's 100 Coins are held until he returns.
        assertTrue(game.shown("click 3", "click 8").contains("Bought 2x"));
        assertEquals(0, CoinManager.balance(dev));
        game.act("join Bob");
        // Opening the shop after rejoining announces the pending earnings.
        assertTrue(game.shownAs("Bob", "/jeremistensura shop").contains("Your Player Shop sales earned 100 Coins."));

        dev.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.EGG, 1));
        // The same entry that bought other sellers' listings withdraws one the player listed
        // themselves.
        assertTrue(game.shown("click 5", "click 8").contains("Withdrew 1x"), "a seller takes back an own listing");
    }
}

/*
 * Tests the /nebula commands and their /jeremistensura admin counterparts from start to finish:
 * founding, invitations and applications, roles and kicks, the treasury and coin wallets, scoped
 * chats, headquarters protection, admin management and the nebula selector option. Most tests
 * start from founded(), where Dev alone leads Star Keepers [SK]. sk() looks that Nebula up by tag
 * so assertions can read stored fields as well as chat text. Steps in a test build on one another,
 * because membership, balances and settings stay on the fixture's server between commands.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.GameFixture.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class NebulaCommandTest {
    /** Dev founds "Star Keepers" [SK] through the admin console; Bob and Cy are online without a Nebula. */
    static GameFixture founded() {
        GameFixture game = new GameFixture();
        game.act("join Bob");
        game.act("join Cy");
        // The name is quoted because it contains a space; the tag is the final bare word.
        game.act("/jeremistensura admin nebula create Dev \"Star Keepers\" SK");
        return game;
    }

    /**
     * Lookup is by tag; other tests expect null when no Nebula has that tag.
     */
    static Nebula sk(GameFixture game) { return NebulaManager.find(game.game.server, "SK"); }

    @Test
    void nebulaCommandOpensTheLandingPageOrTheOverview() {
        GameFixture game = new GameFixture();
        String landing = game.shown("/nebula");
        // Without a membership, /nebula opens the landing page, where the unmet 10,000,000 EP
        // founding requirement is marked "[missing]".
        assertTrue(landing.contains("[screen] Nebulas") && landing.contains("Found a Nebula") && landing.contains("[missing] 10,000,000 EP"), landing);
        game.act("/jeremistensura admin nebula create Dev \"Star Keepers\" SK");
        // The long form under /jeremistensura opens the same overview; a new Nebula has one member
        // out of a limit of 5.
        String overview = game.shown("/jeremistensura nebula");
        assertTrue(overview.contains("[screen] Star Keepers [SK]") && overview.contains("Members 1/5"), overview);
    }

    @Test
    void invitationsApplicationsAndTheirRefusals() {
        GameFixture game = founded();
        game.act("/nebula invite Bob");
        assertTrue(game.shownAs("Bob", "/nebula accept SK").contains("Bob joined Star Keepers."));
        game.actAs("Bob", "hello");
        assertTrue(seen(game.player("Cy")).contains("<[SK] Bob> hello"), "the Nebula's tag in chat");
        // Under the starting recruitment mode, applications are refused, and accepting without an
        // invitation is refused too.
        assertTrue(game.shownAs("Cy", "/nebula apply SK").contains("Star Keepers is closed to applications."));
        assertTrue(game.shownAs("Cy", "/nebula accept SK").contains("You have no invitation from that Nebula."));
        game.act("/nebula settings recruitment application");
        assertTrue(game.shownAs("Cy", "/nebula apply SK").contains("Application sent to Star Keepers."));
        // Bob, as a plain member, lacks the role right to accept applications; Dev, the leader,
        // has it.
        assertTrue(game.shownAs("Bob", "/nebula accept Cy").contains("Your role cannot accept applications."));
        assertTrue(game.shown("/nebula accept Cy").contains("Cy joined Star Keepers."));
        // Dev, Bob and Cy make three members.
        assertEquals(3, sk(game).members().size());
        assertTrue(game.shownAs("Bob", "/nebula leave").contains("You left Star Keepers."));
        // The leader cannot leave without first handing over leadership, unlike Bob.
        assertTrue(game.shown("/nebula leave").contains("A Leader must transfer leadership before leaving."));
    }

    @Test
    void rolesRanksKicksAndLeadership() {
        GameFixture game = founded();
        for (String name : new String[] {"Bob", "Cy"}) { game.act("/nebula invite " + name); game.actAs(name, "/nebula accept SK"); }
        // Even as executive, Bob cannot assign roles or kick the leader.
        assertTrue(game.shown("/nebula role set Bob executive").contains("Bob is now executive."));
        assertTrue(game.shownAs("Bob", "/nebula role set Cy member").contains("Your role cannot assign roles."));
        assertTrue(game.shownAs("Bob", "/nebula kick Dev").contains("You can only remove lower-ranked members."));
        // shown runs both commands and returns their combined output: it creates a custom role
        // "medic" with the value 20 and assigns it to Cy.
        assertTrue(game.shown("/nebula role create medic 20", "/nebula role set Cy medic").contains("Cy is now medic."));
        assertEquals("medic", sk(game).member(game.player("Cy").getUUID()).role());
        // Bob the executive may kick Cy the medic, so the new role ranks below executive.
        assertTrue(game.shownAs("Bob", "/nebula kick Cy").contains("Removed Cy."));
        assertTrue(NebulaManager.membership(game.player("Cy")) == null);
        assertTrue(game.shown("/nebula transfer Bob").contains("Bob is now the Leader of Star Keepers."));
        assertEquals(game.player("Bob").getUUID(), sk(game).leader());
        // After the transfer Dev is no longer the leader, so a second transfer is refused.
        assertTrue(game.shown("/nebula transfer Bob").contains("Only the Leader can transfer leadership."));
    }

    @Test
    void treasuryDepositsWithdrawalsReserveAndItems() {
        GameFixture game = founded();
        game.act("/nebula invite Bob");
        game.actAs("Bob", "/nebula accept SK");
        game.act("/jeremistensura admin nebula coins add Dev 5000");
        // Dev holds 5000 coins; depositing 2000 leaves 3000, so a deposit of 4000 is refused.
        assertTrue(game.shown("/nebula contribute coins 2000").contains("Deposited 2000 Coins into the Star Keepers treasury."));
        assertTrue(game.shown("/nebula contribute coins 4000").contains("You do not have 4000 Coins."));
        assertEquals(2000, sk(game).coins());
        // The 2000-coin deposit also earned 200 prestige.
        assertEquals(200, sk(game).prestige());
        game.act("/nebula settings reserve 1500");
        game.act("/nebula role permission member withdraw true");
        game.act("/nebula role set Bob member");
        // With 2000 in the treasury and a 1500 reserve, a member may take at most 2000 - 1500 =
        // 500, so 600 fails and 500 succeeds.
        assertTrue(game.shownAs("Bob", "/nebula withdraw coins 600").contains("The treasury cannot pay 600 Coins above its protected reserve."));
        assertTrue(game.shownAs("Bob", "/nebula withdraw coins 500").contains("Withdrew 500 Coins from the treasury."));
        // Dev then draws the remaining 1500 below the reserve, which Bob could not, and his wallet
        // becomes 3000 + 1500 = 4500.
        assertTrue(game.shown("/nebula withdraw coins 1500").contains("Withdrew 1500 Coins"));
        assertTrue(game.shown("/nebula coins").contains("Wallet: 4500 Coins."));
        game.player().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.EGG, 3));
        // The whole three-egg stack is deposited and the hand is emptied.
        assertTrue(game.shown("/nebula contribute item").contains("Deposited 3x"));
        assertTrue(game.player().getMainHandItem().isEmpty());
        game.act("/nebula settings lock egg");
        // Index 1 picks the stored eggs; the egg lock stops Bob but not Dev, who gets all three
        // back.
        assertTrue(game.shownAs("Bob", "/nebula withdraw item 1").contains("The Founder locked that item category."));
        assertTrue(game.shown("/nebula withdraw item 1").contains("Withdrew 3x"));
        assertEquals(3, game.player().getMainHandItem().getCount());
    }

    @Test
    void coinsArePaidBetweenPlayers() {
        GameFixture game = founded();
        game.act("/jeremistensura admin nebula coins set Dev 1500");
        // Paying 1200 out of 1500 leaves Dev with 300, so 301 is refused and so is paying himself.
        assertTrue(game.shown("/nebula coins pay Bob 1200").contains("Paid 1200 Coins to Bob."));
        assertTrue(game.shownAs("Bob", "/nebula coins balance").contains("Wallet: 1200 Coins."));
        assertTrue(game.shown("/nebula coins pay Bob 301").contains("You cannot pay 301 Coins to that player."));
        assertTrue(game.shown("/nebula coins pay Dev 10").contains("You cannot pay 10 Coins to that player."));
        // An admin removal above the balance fails and leaves the balance unchanged at 300.
        assertTrue(game.shown("/jeremistensura admin nebula coins remove Dev 301").contains("Coins remove failed"));
        assertEquals(300, CoinManager.balance(game.player()));
    }

    @Test
    void nebulaAllianceAndOfficerChatReachOnlyTheirAudience() {
        GameFixture game = founded();
        game.act("/nebula invite Bob");
        game.actAs("Bob", "/nebula accept SK");
        // Cy founds Dawn Order, so Cy leads a separate Nebula, which is the audience for alliance
        // chat.
        game.act("/jeremistensura admin nebula create Cy \"Dawn Order\" DO");
        game.act("/nebula chat hello all");
        game.act("/nebula officerchat plans");
        game.act("/nebula alliancechat friends");
        assertTrue(seen(game.player("Bob")).contains("[SK nebula] Dev: hello all"));
        // Bob, a plain member, does not see officer chat, and Cy does not see alliance chat while
        // the two Nebulas are not allied.
        assertFalse(seen(game.player("Bob")).contains("plans") || seen(game.player("Cy")).contains("friends"));
        game.act("/nebula diplomacy ally DO");
        game.actAs("Cy", "/nebula diplomacy accept SK");
        game.act("/nebula alliancechat friends");
        // Once DO accepts the alliance, the same alliance message reaches Cy.
        assertTrue(seen(game.player("Cy")).contains("[SK alliance] Dev: friends"));
        game.act("/nebula mute Bob true");
        assertTrue(game.shownAs("Bob", "/nebula chat hi").contains("You are muted in Nebula chat."));
        assertTrue(game.shown("/nebula announce Meeting at dawn").contains("[SK Announcement] Meeting at dawn"));
    }

    @Test
    void headquartersFieldProtectsBlocksAndClosesToStrangers() {
        GameFixture game = founded();
        ServerLevel earth = game.game.server.getLevel(Nebula.Dimension.EARTH.key());
        // Founding places a headquarters in Nebula-Earth with a lodestone at 0,64,0.
        assertTrue(game.shown("/nebula home").contains("Returned to the Star Keepers headquarters in Nebula-Earth."));
        assertTrue(earth.getBlockState(new BlockPos(0, 64, 0)).is(Blocks.LODESTONE));
        earth.setBlock(new BlockPos(10, 64, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        earth.setBlock(new BlockPos(100, 64, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        game.act("break 10 64 0");
        assertTrue(game.shown("break 100 64 0").contains("This Nebula headquarters is protected."));
        // Dev may break the gold block at x=10 but is refused at x=100, which stays in place.
        assertTrue(earth.getBlockState(new BlockPos(10, 64, 0)).isAir() && !earth.getBlockState(new BlockPos(100, 64, 0)).isAir());
        game.player("Cy").teleportTo(earth, 5, 65, 5, 0, 0);
        earth.setBlock(new BlockPos(10, 64, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        // Cy is a stranger to SK. On the tick Cy is both refused the block and pushed outside
        // FIELD_RADIUS, since the field is closed.
        String stranger = game.shownAs("Cy", "break 10 64 0", "tick");
        assertTrue(stranger.contains("This Nebula headquarters is protected.") && stranger.contains("The headquarters field of Star Keepers is closed."), stranger);
        assertTrue(game.player("Cy").getX() > NebulaProtectionManager.FIELD_RADIUS);
        assertTrue(game.shown("/nebula headquarters guest add Bob").contains("Bob may now enter the headquarters."));
        game.player("Bob").teleportTo(earth, 5, 65, 5, 0, 0);
        game.actAs("Bob", "tick");
        // Bob, added as a guest, is not moved and stays at x=5.
        assertEquals(5, game.player("Bob").getX(), 0.01);
        // At Level 1 a second base in the Nether is refused with the Level 4 unlock message.
        assertTrue(game.shown("/nebula headquarters establish nether").contains("A second base unlocks at Level 4"));
    }

    @Test
    void adminConsoleManagesNebulas() {
        GameFixture game = founded();
        assertTrue(game.shown("/jeremistensura admin nebula create Bob \"Star Keepers\" XX").contains("Create failed"));
        // The console only reports "Create failed"; the reason for reusing the name "Star Keepers"
        // goes to the named founder, Bob.
        assertTrue(seen(game.player("Bob")).contains("That Nebula name or tag already exists."));
        assertTrue(game.shown("/jeremistensura admin nebula addmember Bob SK", "/jeremistensura admin nebula setleader Bob SK").contains("Set leader: done."));
        assertEquals(game.player("Bob").getUUID(), sk(game).leader());
        // 5000 prestige lifts SK to Level 3, with a member limit of 10.
        assertTrue(game.shown("/jeremistensura admin nebula prestige add SK 5000").contains("Your Nebula reached Level 3. Member limit: 10."));
        assertTrue(game.shown("/jeremistensura admin nebula rename SK \"Sky Keepers\" SKY").contains("Rename: done."));
        // After the rename, the Nebula is found only under the new tag SKY.
        assertTrue(game.shown("/nebula info").contains("Sky Keepers [SKY] - Level 3, 5000 Prestige"));
        assertTrue(game.shown("/jeremistensura admin nebula relocate SKY nether").contains("Relocation: done."));
        assertTrue(NebulaManager.find(game.game.server, "SKY").headquarters(Nebula.Dimension.NETHER) != null);
        // Removing Bob fails while he is the Nebula's leader.
        assertTrue(game.shown("/jeremistensura admin nebula removemember Bob").contains("Remove member failed"));
        assertTrue(game.shown("/jeremistensura admin nebula delete SKY").contains("Delete: done."));
        // Deleting the Nebula clears Dev's membership, so /nebula info finds none.
        assertTrue(NebulaManager.membership(game.player()) == null && game.shown("/nebula info").contains("No such Nebula."));
    }

    @Test
    void nebulaSelectorMatchesMembersByTagOrNone() {
        GameFixture game = founded();
        game.act("/jeremistensura admin nebula create Bob \"Dawn Order\" DO");
        game.act("/jeremistensura admin nebula coins add @a[nebula=DO,limit=1] 5");
        // Each selector is limited to one player: DO matches Bob, and "none" matches Cy, the only
        // player without a Nebula.
        game.act("/jeremistensura admin nebula coins add @a[nebula=none,limit=1] 7");
        game.act("/jeremistensura admin nebula coins add @a[nebula=sk false,nebula=!none,limit=1] 11");
        // The third selector matches Bob and not Dev, so Bob ends with 5 + 11 = 16 and Dev with 0.
        assertEquals(16, CoinManager.balance(game.player("Bob")));
        assertEquals(7, CoinManager.balance(game.player("Cy")));
        assertEquals(0, CoinManager.balance(game.player()));
    }
}

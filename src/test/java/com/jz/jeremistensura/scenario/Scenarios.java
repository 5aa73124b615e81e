package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.constellation.ConstellationData;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;

/** Shared steps of the scenario tests. */
final class Scenarios {
    private Scenarios() {}

    /** A GameFixture.paidWorld() whose player made a kill, so Main Scenario #1 ends cleared rather than killing them. */
    static GameFixture paidWorld() {
        GameFixture game = GameFixture.paidWorld();
        // A non-hostile kill only counts toward Main Scenario #1 and does not fight back.
        slay(game.player(), false);
        return game;
    }

    /** The player strikes down an Iron Golem at 1 HP beside them; a hostile one is targeting them. */
    static void slay(ServerPlayer killer, boolean hostile) {
        IronGolem golem = EntityType.IRON_GOLEM.create(killer.level());
        golem.moveTo(killer.getX() + 1, killer.getY(), killer.getZ(), 0F, 0F);
        // At 1 HP the single attack below kills the golem.
        golem.setHealth(1F);
        TensuraStorages.getExistenceFrom(golem).setSkippingEPDrop(true); // only the scenarios' EP is counted
        if (hostile) golem.setTarget(killer);
        killer.serverLevel().addFreshEntity(golem);
        killer.attack(golem);
    }

    /** The saved permanent player-Sponsor contract (the state a contract command leaves). */
    static void contract(ServerPlayer sponsor, ServerPlayer incarnation) {
        // The sponsor's UUID is written straight into the incarnation's saved data, with no
        // command involved.
        CompoundTag data = ConstellationData.data(incarnation);
        data.putUUID(ConstellationData.CONTRACT_SPONSOR, sponsor.getUUID());
        ConstellationData.save(incarnation, data);
    }
}

package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.GameFixture;
import com.jz.jeremistensura.constellation.ConstellationData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.neoforged.fml.loading.FMLPaths;

/** Shared steps of the scenario tests. */
final class Scenarios {
    private Scenarios() {}

    /** A new world whose Paid Service has begun; its player made a kill, so Main Scenario #1 ends cleared rather than killing them. */
    static GameFixture paidWorld() {
        GameFixture game = new GameFixture();
        game.act("/jeremistensura admin StartPaidService");
        slay(game.player(), false);
        return game;
    }

    /** The player strikes down an Iron Golem at 1 HP beside them; a hostile one is targeting them. */
    static void slay(ServerPlayer killer, boolean hostile) {
        IronGolem golem = EntityType.IRON_GOLEM.create(killer.level());
        golem.moveTo(killer.getX() + 1, killer.getY(), killer.getZ(), 0F, 0F);
        golem.setHealth(1F);
        if (hostile) golem.setTarget(killer);
        killer.serverLevel().addFreshEntity(golem);
        killer.attack(golem);
    }

    /** Lines another player was shown by the actions. */
    static String as(GameFixture game, String name, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(String.join("\n", game.actAs(name, line))).append('\n');
        return out.toString();
    }

    /** Lines the player was shown while something happened to them outside a console action. */
    static String during(ServerPlayer player, Runnable event) {
        java.util.List<String> seen = player.connection.seen;
        int from = seen.size();
        event.run();
        return String.join("\n", seen.subList(from, seen.size()));
    }

    /** The saved permanent player-Sponsor contract (the state a contract command leaves). */
    static void contract(ServerPlayer sponsor, ServerPlayer incarnation) {
        CompoundTag data = ConstellationData.data(incarnation);
        data.putUUID(ConstellationData.CONTRACT_SPONSOR, sponsor.getUUID());
        ConstellationData.save(incarnation, data);
    }

    /** Edits a config file for the body, then restores it (the config folder serves the whole test run). */
    static void editConfig(String name, UnaryOperator<String> edit, Runnable reload, Runnable body) {
        Path file = FMLPaths.CONFIGDIR.get().resolve(name);
        try {
            reload.run();
            String original = Files.readString(file);
            try {
                Files.writeString(file, edit.apply(original));
                body.run();
            } finally {
                Files.writeString(file, original);
                reload.run();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

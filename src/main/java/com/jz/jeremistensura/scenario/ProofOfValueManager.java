/*
 * Runs a one-minute, one-time kill challenge for each player and keeps its progress in a compound
 * tag inside the player's persistent data. offer moves a player from state 0 to 1, sets a deadline
 * and shows an info card. onKill adds kills and banked coins while a run is active. tick, once per
 * second, shows a countdown and at the deadline either pays the banked coins through CoinManager
 * or marks failure and kills the player. onActualDeath and abandon end an active run with no
 * payout. Each step reads a copy through data and changes nothing until it writes the copy back
 * with save.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

// "State": 0 = not offered, 1 = active, 2 = cleared, 3 = failed, 4 = abandoned
public final class ProofOfValueManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisProofOfValue";
    /**
     * 1200 game ticks is 60 seconds at the standard 20 ticks per second, which matches the "1
     * MINUTE" shown on the card.
     */
    private static final long DURATION = 1200L;

    private ProofOfValueManager() {}

    /**
     * Calling this more than once is harmless, because offer skips any player whose state is no
     * longer 0.
     */
    public static void offerAll(MinecraftServer s){if(s!=null&&FeatureConfig.proofOfValueEnabled())for(ServerPlayer p:s.getPlayerList().getPlayers())offer(p);}

    public static void offer(ServerPlayer player){
        if (player == null || !FeatureConfig.proofOfValueEnabled()) return;
        CompoundTag d=data(player);
        // A missing tag reads as 0, so only a player who was never offered can start, and any
        // later state blocks a second run.
        if(d.getInt("State")!=0)return;
        d.putInt("State",1);
        // The deadline is measured in this player's own level time, and tick compares it against
        // that same clock.
        d.putLong("Deadline",player.level().getGameTime()+DURATION);
        d.putInt("Kills",0);
        d.putLong("Coins",0L);
        save(player,d);
        openCard(player);
    }

    private static void openCard(ServerPlayer player){
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "MAIN"),
                info("DIFFICULTY", "F"),
                info("TIME LIMIT", "1 MINUTE"),
                info("CLEAR CONDITION", "KILL ONE OR MORE LIVING ORGANISMS"),
                info("REWARD", "COINS BASED ON EVERY VALID KILL"),
                info("PENALTY FOR FAILURE", "DEATH"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
                "MAIN SCENARIO #1 — PROVE YOUR VALUE",
                "[ KILL ONE OR MORE LIVING ORGANISMS. ]",
                "proof_of_value", entries);
    }

    private static TensuraListMenu.Entry info(String label, String value) {
        return new TensuraListMenu.Entry(label + ": " + value, value, "noop", "minecraft:paper");
    }

    public static void onKill(ServerPlayer killer,LivingEntity victim){
        if (!FeatureConfig.proofOfValueEnabled()) return;
        // Self-kills do not count.
        if(killer==null||victim==null||victim==killer)return;
        CompoundTag d=data(killer);
        if(d.getInt("State")!=1)return;
        int kills=d.getInt("Kills");
        // The reward is chosen before the kill counter goes up, so only the kill made at zero
        // kills gets the first-kill rate. For example, a zombie followed by a cow banks 100 + 25 =
        // 125 coins.
        long coins=d.getLong("Coins")+reward(victim,kills==0);
        d.putInt("Kills",kills+1);
        d.putLong("Coins",coins);
        save(killer,d);
        killer.displayClientMessage(Component.literal("Proof of Value: "+(kills+1)+" kill(s) • "+coins+" Coins banked").withStyle(ChatFormatting.AQUA),true);
    }

    private static int reward(LivingEntity victim,boolean first){
        // Players and NPC incarnations pay 300 for the first kill and 150 for each kill after it.
        if(victim instanceof Player||victim instanceof NpcIncarnationEntity)return first?300:150;
        // A mob counts as hostile if it is a Monster or a NeutralMob, or if it is any Mob that
        // currently has a target. Hostile mobs pay 100 and then 50; all other creatures pay 50 and
        // then 25.
        boolean hostile=victim instanceof Monster||victim instanceof NeutralMob||(victim instanceof Mob m&&m.getTarget()!=null);
        return hostile?first?100:50:first?50:25;
    }

    /** An active Main Scenario #1 ends without its penalty (the Returner's journey abandons active scenarios). */
    public static void abandon(ServerPlayer player){CompoundTag d=data(player);if(d.getInt("State")==1){d.putInt("State",4);save(player,d);}}

    public static void onActualDeath(ServerPlayer player){
        if(!FeatureConfig.proofOfValueEnabled()) return;
        CompoundTag d=data(player);
        // Only an active run can fail, so dying after the run is cleared, failed or abandoned
        // changes nothing.
        if(d.getInt("State")!=1)return;
        d.putInt("State",3);save(player,d);
        player.sendSystemMessage(Component.literal("Main Scenario #1 failed: you died before proving your value.").withStyle(ChatFormatting.RED,ChatFormatting.BOLD));
    }

    public static void tick(MinecraftServer s){
        if(s==null||!FeatureConfig.proofOfValueEnabled())return;
        long t=s.overworld().getGameTime();
        // The check runs only when overworld time is a multiple of 20, so the loop runs once per
        // second.
        if(t%20!=0)return;
        for(ServerPlayer p:s.getPlayerList().getPlayers()){
            CompoundTag d=data(p);
            if(d.getInt("State")!=1)continue;
            // The time left is clamped at 0, and the display rounds up: 21 ticks shows 2s, 20
            // ticks shows 1s, 0 shows 0s.
            long left=Math.max(0,d.getLong("Deadline")-p.level().getGameTime());
            p.displayClientMessage(Component.literal("MAIN SCENARIO #1 • "+((left+19)/20)+"s • "+d.getInt("Kills")+" kill(s) • "+d.getLong("Coins")+" Coins").withStyle(ChatFormatting.AQUA),true);
            if(left>0)continue;
            // At the deadline, a single kill is enough to clear the run. With no kills, state 3 is
            // saved before the player is killed, so if onActualDeath runs for that death it finds
            // the run inactive and sends no second failure message.
            if(d.getInt("Kills")>0)complete(p,d);
            else {d.putInt("State",3);save(p,d);p.sendSystemMessage(Component.literal("Main Scenario #1 failed. The Star Stream exacts its penalty.").withStyle(ChatFormatting.RED,ChatFormatting.BOLD));p.kill();}
        }
    }

    /**
     * State 2 is saved before the coins are paid, and negative totals are clamped to 0.
     */
    private static void complete(ServerPlayer p,CompoundTag d){long coins=Math.max(0,d.getLong("Coins"));d.putInt("State",2);save(p,d);CoinManager.add(p,coins);p.sendSystemMessage(Component.literal("Main Scenario #1 cleared — "+coins+" Coins awarded.").withStyle(ChatFormatting.GOLD,ChatFormatting.BOLD));}

    /**
     * Returns a copy, so changes need save. If either compound is missing it returns an empty tag,
     * whose State reads as 0.
     */
    private static CompoundTag data(ServerPlayer p){CompoundTag top=p.getPersistentData();CompoundTag pp=top.contains(PLAYER_PERSISTED,Tag.TAG_COMPOUND)?top.getCompound(PLAYER_PERSISTED):new CompoundTag();return pp.contains(DATA,Tag.TAG_COMPOUND)?pp.getCompound(DATA).copy():new CompoundTag();}
    /**
     * Copies the PlayerPersisted compound, replaces its entry with the new data, and writes it
     * back so other entries in it are kept.
     */
    private static void save(ServerPlayer p,CompoundTag d){CompoundTag top=p.getPersistentData();CompoundTag pp=top.contains(PLAYER_PERSISTED,Tag.TAG_COMPOUND)?top.getCompound(PLAYER_PERSISTED).copy():new CompoundTag();pp.put(DATA,d);top.put(PLAYER_PERSISTED,pp);}
}

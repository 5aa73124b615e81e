/*
 * Runs wars between two Nebulas: declaring them after eligibility checks and a coin cost, letting
 * allies and players join, moving each war from preparation to active to a finished or cancelled
 * state, scoring objectives and combat, and paying rewards and penalties. War records come from
 * NebulaManager.data and are changed in place, with setDirty marking the data for saving.
 * Per-player death, respawn, spectator and protected-inventory state lives in the player's
 * persisted tag under the key constants below, so the death, respawn and enforcement handlers read
 * and clear the same keys. Only tick moves a preparing war to active, and it also ends wars whose
 * time is up.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Holds only static methods; the private constructor stops instances from being made.
 */
public final class NebulaWarManager {
    /**
     * Keys in the player's persisted tag: the war the player died in, when they may re-enter,
     * whether they are held as a spectator, and the game mode to restore afterwards.
     */
    private static final String WAR_RESPAWN = "JeremisNebulaWarRespawn";
    private static final String WAR_REENTRY_AT = "JeremisNebulaWarReentryAt";
    private static final String WAR_SPECTATOR = "JeremisNebulaWarSpectator";
    private static final String WAR_ORIGINAL_GAMEMODE = "JeremisNebulaWarOriginalGameMode";
    /**
     * Together these two keys give a per-player, per-war cooldown on scoring an objective by
     * interaction.
     */
    private static final String WAR_OBJECTIVE_ID = "JeremisNebulaWarObjectiveId";
    private static final String WAR_OBJECTIVE_READY_AT = "JeremisNebulaWarObjectiveReadyAt";
    /**
     * Inventory and experience saved at death, plus the flag that marks them as saved, so they can
     * be put back on respawn.
     */
    private static final String WAR_PROTECTED_INVENTORY = "JeremisNebulaWarProtectedInventory";
    private static final String WAR_PROTECTED_XP_LEVEL = "JeremisNebulaWarProtectedXpLevel";
    private static final String WAR_PROTECTED_XP_TOTAL = "JeremisNebulaWarProtectedXpTotal";
    private static final String WAR_PROTECTED_XP_PROGRESS = "JeremisNebulaWarProtectedXpProgress";
    private static final String WAR_PROTECT_DROPS = "JeremisNebulaWarProtectDrops";

    private NebulaWarManager() {}

    /**
     * Walks the dimensions in enum order and returns the first where both Nebulas have a
     * headquarters. Returns null if either Nebula is null or they share no dimension; declare uses
     * that null to refuse the war.
     */
    public static Nebula.Dimension sharedBaseDimension(Nebula first, Nebula second) {
        if (first == null || second == null) return null;
        for (Nebula.Dimension dimension : Nebula.Dimension.values())
            if (first.headquarters(dimension)!=null && second.headquarters(dimension)!=null) return dimension;
        return null;
    }

    /**
     * Player-facing declaration that uses the configured war length.
     */
    public static int declare(ServerPlayer actor,String rawDefender,int preparationHours){
        return declare(actor,rawDefender,preparationHours,NebulaConfig.warDurationMinutes());
    }

    /**
     * Resolves the attacker from the actor's own membership and the defender from the raw name;
     * either may be null, and the shared declare rejects that.
     */
    public static int declare(ServerPlayer actor,String rawDefender,int preparationHours,int durationMinutes){
        Nebula attacker=NebulaManager.membership(actor); Nebula defender=NebulaManager.find(actor.getServer(),rawDefender);
        return declare(actor.getServer(),actor,attacker,defender,preparationHours,durationMinutes,false);
    }

    /**
     * Administrator start: skips the role check and the coin cost, and with immediate set uses
     * zero preparation hours, so the first tick after declaring activates the war.
     */
    public static int adminStart(MinecraftServer server,ServerPlayer feedback,String rawAttacker,String rawDefender,boolean immediate){
        Nebula attacker=NebulaManager.find(server,rawAttacker), defender=NebulaManager.find(server,rawDefender);
        return declare(server,feedback,attacker,defender,immediate?0:NebulaConfig.preparationHours(),NebulaConfig.warDurationMinutes(),true);
    }

    /**
     * Validates in order and returns through NebulaManager.fail at the first broken rule. On
     * success it charges the attacker, schedules the war, marks both Nebulas WAR_PREPARING, logs,
     * stores the war and announces it. actor may be null here, which the log calls allow for.
     */
    private static int declare(MinecraftServer server,ServerPlayer actor,Nebula attacker,Nebula defender,int preparationHours,int durationMinutes,boolean administrator){
        if(!NebulaConfig.warsEnabled()) return NebulaManager.fail(actor,"Nebula wars are disabled.");
        if(attacker==null||defender==null||attacker.id().equals(defender.id())) return NebulaManager.fail(actor,"Choose two different existing Nebulas.");
        if(!administrator && !attacker.hasPermission(actor.getUUID(),Nebula.Permission.DECLARE_WAR)) return NebulaManager.fail(actor,"Your role cannot declare war.");
        if(attacker.level()<NebulaConfig.minimumWarLevel()||defender.level()<NebulaConfig.minimumWarLevel()) return NebulaManager.fail(actor,"Both Nebulas must be Level "+NebulaConfig.minimumWarLevel()+"+.");
        // recoveryUntilMillis is set on the loser by finish for 24 hours, so a defeated Nebula can
        // neither declare nor be declared on during that time.
        if(System.currentTimeMillis()<attacker.recoveryUntilMillis||System.currentTimeMillis()<defender.recoveryUntilMillis) return NebulaManager.fail(actor,"One Nebula is still under war recovery protection.");
        // With forced war enabled, an alliance or a pending treaty no longer blocks a declaration.
        if(!NebulaConfig.forcedWarEnabled() && (attacker.diplomacy(defender.id())==Nebula.DiplomacyState.ALLIED||attacker.diplomacy(defender.id())==Nebula.DiplomacyState.ALLIANCE_PENDING)) return NebulaManager.fail(actor,"End the alliance or pending treaty before declaring war.");
        // Hours turned into milliseconds; for example 48 hours gives 48 × 3,600,000 = 172,800,000
        // ms that must have passed since each Nebula was created.
        long protection=NebulaConfig.newNebulaProtectionHours()*60L*60L*1000L;
        if(System.currentTimeMillis()-attacker.creationDate()<protection || System.currentTimeMillis()-defender.creationDate()<protection) return NebulaManager.fail(actor,"One Nebula is still under new-Nebula protection.");
        // Either side already having an active or preparing war blocks a second one.
        if(NebulaManager.data(server).activeWar(attacker.id()).isPresent()||NebulaManager.data(server).activeWar(defender.id()).isPresent()) return NebulaManager.fail(actor,"One side already has an active or preparing war.");
        Nebula.Dimension dimension=sharedBaseDimension(attacker,defender);
        if(dimension==null) return NebulaManager.fail(actor,"A Nebula war may only be held when both Nebulas possess a base in the same Nebula dimension.");

        // Administrators pay nothing; otherwise the configured cost must be covered by the
        // attacker's treasury.
        long cost=administrator?0L:NebulaConfig.declarationCoinCost();
        if(attacker.coins<cost) return NebulaManager.fail(actor,"The attacking treasury needs "+cost+" Coins.");
        // A backup is taken before any state changes, and the cost is deducted only after it.
        NebulaManager.backup(server,"war_start_"+attacker.id()+"_"+defender.id(),null); attacker.coins-=cost;
        // Negative preparation hours are clamped to zero, so the war starts at once; for example 2
        // hours puts the start 7,200,000 ms after now.
        long now=System.currentTimeMillis(); long start=now+Math.max(0,preparationHours)*60L*60L*1000L;
        // The length is clamped to 5..1440 minutes: 2 becomes 5, 3000 becomes 1440. The end is
        // that many minutes after the start.
        int duration=Math.max(5,Math.min(1440,durationMinutes)); long end=start+duration*60L*1000L;
        // The seed mixes the world seed, both Nebula ids and the current time. It picks the
        // objective here and the jitter of the objective positions later.
        long seed=server.overworld().getSeed()^attacker.id().getMostSignificantBits()^defender.id().getLeastSignificantBits()^now;
        NebulaWar.Objective[] values=NebulaWar.Objective.values();
        // Folds the 64-bit seed into an int by XORing its high and low halves; floorMod keeps the
        // index non-negative even when the folded value is negative.
        NebulaWar.Objective objective=values[Math.floorMod((int)(seed^(seed>>>32)),values.length)];
        NebulaWar war=new NebulaWar(UUID.randomUUID(),attacker.id(),defender.id(),dimension,now,start,end,objective,seed);
        // Both directions of the diplomacy map are set, so each side sees the other as preparing
        // for war.
        attacker.diplomacy.put(defender.id(),Nebula.DiplomacyState.WAR_PREPARING);
        defender.diplomacy.put(attacker.id(),Nebula.DiplomacyState.WAR_PREPARING);
        attacker.log(now,actor==null?null:actor.getUUID(),"war_declared",defender.name()+" in "+dimension.display());
        defender.log(now,actor==null?null:actor.getUUID(),"war_declared_against",attacker.name()+" in "+dimension.display());
        NebulaManager.data(server).addWar(war);
        server.getPlayerList().broadcastSystemMessage(Component.literal("[NEBULA WAR] "+attacker.name()+" declared war on "+defender.name()+". The battle will be held in "+dimension.display()+" after "+Math.max(0,preparationHours)+" preparation hour(s) for "+duration+" minute(s). Objective: "+objective.display()+".").withStyle(ChatFormatting.RED,ChatFormatting.BOLD),false);
        // Only Nebulas marked ALLIED in the principal's own diplomacy map are told; they then opt
        // in through joinAsAlly.
        notifyAllies(server,attacker,"Your ally "+attacker.name()+" is preparing for war. Officers may opt in with /jeremistensura nebula war ally "+attacker.shortTag()+".");
        notifyAllies(server,defender,"Your ally "+defender.name()+" is preparing for war. Officers may opt in with /jeremistensura nebula war ally "+defender.shortTag()+".");
        return 1;
    }

    /**
     * Commits the caller's Nebula to the side of an allied principal's preparing war. Joining is
     * possible only while the war is PREPARING, and it needs a mutual alliance plus a base in the
     * war's dimension.
     */
    public static int joinAsAlly(ServerPlayer actor,String rawPrincipal){
        Nebula ally=NebulaManager.membership(actor), principal=NebulaManager.find(actor.getServer(),rawPrincipal);
        if(ally==null||principal==null||ally.id().equals(principal.id())) return NebulaManager.fail(actor,"Choose an allied principal Nebula.");
        // Either the APPROVE_WAR or the MANAGE_DIPLOMACY permission is enough.
        if(!ally.hasPermission(actor.getUUID(),Nebula.Permission.APPROVE_WAR)&&!ally.hasPermission(actor.getUUID(),Nebula.Permission.MANAGE_DIPLOMACY)) return NebulaManager.fail(actor,"Your role cannot commit the Nebula to an allied war.");
        // The alliance must be ALLIED in both directions; a one-sided entry is refused.
        if(ally.diplomacy(principal.id())!=Nebula.DiplomacyState.ALLIED||principal.diplomacy(ally.id())!=Nebula.DiplomacyState.ALLIED) return NebulaManager.fail(actor,"The two Nebulas must have an active alliance.");
        // Takes the first preparing war that names the principal as attacker or defender.
        NebulaWar war=NebulaManager.data(actor.getServer()).wars().stream().filter(value->value.state()==NebulaWar.State.PREPARING&&value.involves(principal.id())).findFirst().orElse(null);
        if(war==null) return NebulaManager.fail(actor,"That ally has no preparing war.");
        // Being already committed to this same war is allowed, so the duplicate check below can
        // return success.
        NebulaWar current=activeForNebulaOrAlly(actor.getServer(),ally); if(current!=null&&current!=war) return NebulaManager.fail(actor,"Your Nebula is already committed to another active or preparing war.");
        if(ally.headquarters(war.dimension())==null) return NebulaManager.fail(actor,"An allied Nebula must also possess a base in the scheduled Nebula dimension before joining.");
        // Joining twice succeeds without adding a duplicate or sending another broadcast.
        if(war.attackerAllies.contains(ally.id())||war.defenderAllies.contains(ally.id())) return 1;
        // The ally lands on the attacker side only when the principal is the attacker; in any
        // other case it is added to the defender allies.
        if(principal.id().equals(war.attacker())) war.attackerAllies.add(ally.id()); else war.defenderAllies.add(ally.id());
        ally.log(System.currentTimeMillis(),actor.getUUID(),"war_alliance_join",principal.name()); NebulaManager.data(actor.getServer()).setDirty();
        NebulaManager.broadcast(ally,actor.getServer(),Component.literal("Your Nebula committed to support "+principal.name()+" in the upcoming war.").withStyle(ChatFormatting.RED));
        return 1;
    }

    /**
     * Enters a player into the active war of their Nebula or their Nebula's ally and sends them to
     * their side's staging spot.
     */
    public static int join(ServerPlayer player){
        Nebula membership=NebulaManager.membership(player); NebulaWar war=activeForNebulaOrAlly(player.getServer(),membership);
        if(membership==null||war==null||war.state()!=NebulaWar.State.ACTIVE) return NebulaManager.fail(player,"Your Nebula is not participating in an active war.");
        // For an ally Nebula, side is the principal it supports, not its own id.
        UUID side=sideFor(player.getServer(),membership,war); if(side==null) return NebulaManager.fail(player,"Your alliance has not joined either side.");
        // A side whose shared-life pool is already empty cannot send in more players.
        if((side.equals(war.attacker())?war.attackerLives:war.defenderLives)<=0) return NebulaManager.fail(player,"That side has no shared lives remaining.");
        // Being in participants is what activeForPlayer checks, so damage, kill, death and
        // objective tracking count only after this join.
        war.participants.add(player.getUUID()); war.contribution(player.getUUID());
        teleportToStaging(player,war,side); NebulaManager.data(player.getServer()).setDirty();
        player.sendSystemMessage(Component.literal("Joined the war in "+war.dimension().display()+". Shared lives: "+(side.equals(war.attacker())?war.attackerLives:war.defenderLives)+".").withStyle(ChatFormatting.RED));
        return 1;
    }

    /**
     * Scores an interaction objective for the player's side when they stand near an objective
     * point, subject to a 5-second per-war cooldown.
     */
    public static int objective(ServerPlayer player){
        NebulaWar war=activeForPlayer(player); if(war==null||war.state()!=NebulaWar.State.ACTIVE) return NebulaManager.fail(player,"You are not in an active Nebula war.");
        if(!player.level().dimension().equals(war.dimension().key())) return NebulaManager.fail(player,"War objectives only exist in the scheduled Nebula dimension.");
        CompoundTag persisted=NebulaManager.persisted(player);
        // The cooldown applies only if the stored id matches this war, so a timestamp left over
        // from an earlier war is ignored.
        if(war.id().toString().equals(persisted.getString(WAR_OBJECTIVE_ID)) && persisted.getLong(WAR_OBJECTIVE_READY_AT)>System.currentTimeMillis()) return NebulaManager.fail(player,"Hold the objective before scoring it again.");
        List<BlockPos> points=objectivePositions(player.getServer(),war);
        // Picks the objective point closest to the player by squared distance.
        BlockPos nearest=points.stream().min(Comparator.comparingDouble(point->point.distSqr(player.blockPosition()))).orElse(null);
        // 144 is 12 squared, so the player must be within 12 blocks of the nearest point.
        if(nearest==null||nearest.distSqr(player.blockPosition())>144.0) return NebulaManager.fail(player,"Move within 12 blocks of a war objective.");
        UUID side=sideFor(player.getServer(),NebulaManager.membership(player),war);
        // Points for each interaction: 15 for temporary structures, 10 for escort core, 5 for the
        // other three, and 0 for commander and war boss, which score through kills in recordKill
        // instead.
        int points_award=switch(war.objective()){case TEMPORARY_STRUCTURES->15; case ESCORT_CORE->10; case CONTROL_POINTS,STORY_BEACON,DEFEND_ENTRANCE->5; case COMMANDER,WAR_BOSS->0;};
        if(points_award<=0) return NebulaManager.fail(player,"That objective advances through combat rather than interaction.");
        // Scoring also reports one OBJECTIVE task event and a WAR_POINT event equal to the points
        // to the side's principal Nebula.
        addScore(war,side,points_award); war.contribution(player.getUUID()).objectives++; Nebula nebula=NebulaManager.data(player.getServer()).byId(side); if(nebula!=null){NebulaManager.recordTaskEvent(player.getServer(),nebula,NebulaTasks.Event.OBJECTIVE,1);NebulaManager.recordTaskEvent(player.getServer(),nebula,NebulaTasks.Event.WAR_POINT,points_award);}
        // For escort core the player is marked as carrying and given a core fragment, dropped at
        // their feet if the inventory is full. tickObjective pays 50 points when a carrier reaches
        // the enemy headquarters.
        if(war.objective()==NebulaWar.Objective.ESCORT_CORE){ NebulaManager.membership(player).member(player.getUUID()).carryingObjective=true; if(!player.getInventory().add(new ItemStack(ModItems.NEBULA_CORE_FRAGMENT.get()))) player.drop(new ItemStack(ModItems.NEBULA_CORE_FRAGMENT.get()),false); }
        // Starts the 5-second cooldown for this war and saves the tag.
        persisted.putString(WAR_OBJECTIVE_ID,war.id().toString()); persisted.putLong(WAR_OBJECTIVE_READY_AT,System.currentTimeMillis()+5_000L); NebulaManager.savePersisted(player,persisted);
        NebulaManager.data(player.getServer()).setDirty(); return 1;
    }

    /**
     * Lets an authorized officer of either principal concede an active war; the opponent is
     * declared the winner through finish.
     */
    public static int surrender(ServerPlayer actor){
        Nebula nebula=NebulaManager.membership(actor); NebulaWar war=activeForNebulaOrAlly(actor.getServer(),nebula);
        // Ally Nebulas cannot surrender; only the attacker or defender with APPROVE_WAR can.
        if(nebula==null||war==null||(!nebula.id().equals(war.attacker())&&!nebula.id().equals(war.defender()))||!nebula.hasPermission(actor.getUUID(),Nebula.Permission.APPROVE_WAR)) return NebulaManager.fail(actor,"Only an authorized principal Nebula may surrender.");
        if(war.state()!=NebulaWar.State.ACTIVE) return NebulaManager.fail(actor,"A Nebula may surrender only after the battle begins.");
        UUID winner=war.opponent(nebula.id()); finish(actor.getServer(),war,winner,"Surrender accepted."); return 1;
    }

    /**
     * Negotiates a surrender payment during preparation. The attacker proposes an amount and the
     * defender accepts by sending that exact amount; finish pays it from the loser to the winner.
     */
    public static int setSurrenderTerms(ServerPlayer actor,long coins){
        Nebula nebula=NebulaManager.membership(actor); NebulaWar war=activeForNebulaOrAlly(actor.getServer(),nebula); if(nebula==null||war==null||war.state()!=NebulaWar.State.PREPARING||!war.involves(nebula.id())||!nebula.hasPermission(actor.getUUID(),Nebula.Permission.APPROVE_WAR)) return NebulaManager.fail(actor,"Surrender terms require an authorized principal officer during preparation.");
        if(coins<0L) return NebulaManager.fail(actor,"Surrender terms cannot be negative.");
        Nebula attacker=NebulaManager.data(actor.getServer()).byId(war.attacker()), defender=NebulaManager.data(actor.getServer()).byId(war.defender()); if(attacker==null||defender==null) return NebulaManager.fail(actor,"The preparing war is no longer valid.");
        // A new proposal from the attacker always resets acceptance, so the defender must accept
        // again. If the caller is not the attacker, they are treated as the defender.
        if(nebula.id().equals(war.attacker())){ war.surrenderPayment=coins; war.surrenderTermsAccepted=false; NebulaManager.broadcast(defender,actor.getServer(),Component.literal(attacker.name()+" proposed a "+coins+" Coin surrender payment. An authorized defender accepts with /jeremistensura nebula war terms "+coins+".").withStyle(ChatFormatting.YELLOW)); }
        else { if(war.surrenderPayment!=coins) return NebulaManager.fail(actor,"Accept the attacker's exact proposed amount: "+war.surrenderPayment+" Coins."); war.surrenderTermsAccepted=true; NebulaManager.broadcast(attacker,actor.getServer(),Component.literal("The defender accepted the "+coins+" Coin surrender terms.").withStyle(ChatFormatting.GREEN)); NebulaManager.broadcast(defender,actor.getServer(),Component.literal("Surrender terms accepted: "+coins+" Coins will pass from the loser to the winner when affordable.").withStyle(ChatFormatting.GREEN)); }
        NebulaManager.data(actor.getServer()).setDirty(); return 1;
    }

    /**
     * Cancels the first active or preparing war involving both named Nebulas; returns 0 without
     * any message when a name or the war is not found.
     */
    public static int adminStop(MinecraftServer server,String rawFirst,String rawSecond){
        Nebula first=NebulaManager.find(server,rawFirst),second=NebulaManager.find(server,rawSecond); if(first==null||second==null)return 0;
        NebulaWar war=NebulaManager.data(server).wars().stream().filter(value->value.activeOrPreparing()&&value.involves(first.id())&&value.involves(second.id())).findFirst().orElse(null); if(war==null)return 0;
        cancel(server,war,"Stopped by an administrator."); return 1;
    }

    /**
     * Advances every active or preparing war: cancels wars whose sides lost their shared base,
     * drops allies that are no longer eligible, activates wars whose start time has passed, runs
     * objectives, and ends wars whose time is up.
     */
    public static void tick(MinecraftServer server){
        long now=System.currentTimeMillis();
        // Iterates a copy, so the loop does not depend on the stored list staying unchanged while
        // wars are cancelled or finished.
        for(NebulaWar war:new ArrayList<>(NebulaManager.data(server).wars())){
            if(!war.activeOrPreparing()) continue;
            Nebula attacker=NebulaManager.data(server).byId(war.attacker()),defender=NebulaManager.data(server).byId(war.defender());
            // A war needs both principals to exist and to keep a base in its dimension; otherwise
            // it is cancelled for good.
            if(attacker==null||defender==null||attacker.headquarters(war.dimension())==null||defender.headquarters(war.dimension())==null){ cancel(server,war,"War cancelled because both Nebulas no longer possess a base in the same war dimension."); continue; }
            // An ally is dropped once its alliance with the principal is no longer ALLIED, once it
            // no longer exists, or once it has no base in the war dimension.
            war.attackerAllies.removeIf(id->{ Nebula ally=NebulaManager.data(server).byId(id); return attacker.diplomacy(id)!=Nebula.DiplomacyState.ALLIED||ally==null||ally.headquarters(war.dimension())==null; });
            war.defenderAllies.removeIf(id->{ Nebula ally=NebulaManager.data(server).byId(id); return defender.diplomacy(id)!=Nebula.DiplomacyState.ALLIED||ally==null||ally.headquarters(war.dimension())==null; });
            // A war that activates here is checked for ACTIVE on the next line and gets its first
            // objective update in the same pass.
            if(war.state==NebulaWar.State.PREPARING&&now>=war.startsAtMillis) activate(server,war,attacker,defender);
            if(war.state!=NebulaWar.State.ACTIVE) continue;
            tickObjective(server,war,attacker,defender);
            // Time-up result by score: equal scores give a draw (winner null); otherwise the
            // higher side wins. For example 40 to 35 makes the attacker the winner.
            if(now>=war.endsAtMillis){ UUID winner=war.attackerScore==war.defenderScore?null:war.attackerScore>war.defenderScore?war.attacker():war.defender(); finish(server,war,winner,winner==null?"The battle ended in a draw.":"The scheduled war hours ended."); }
        }
        // Marks the data dirty on every call, because objective and contribution counters change
        // on most passes.
        NebulaManager.data(server).setDirty();
    }

    /**
     * Switches a preparing war to active: sets AT_WAR both ways, sizes the life pools, takes enemy
     * guest access away, and builds the objective blocks.
     */
    private static void activate(MinecraftServer server,NebulaWar war,Nebula attacker,Nebula defender){
        if(attacker.headquarters(war.dimension())==null||defender.headquarters(war.dimension())==null){ cancel(server,war,"War cancelled: the two Nebulas no longer share the scheduled base dimension."); return; }
        war.state=NebulaWar.State.ACTIVE; attacker.diplomacy.put(defender.id(),Nebula.DiplomacyState.AT_WAR); defender.diplomacy.put(attacker.id(),Nebula.DiplomacyState.AT_WAR);
        // Lives equal the principal's member count times the configured lives per member, with at
        // least one; for example 4 members × 3 gives 12. With shared lives off the pool is
        // Integer.MAX_VALUE, so it never runs out.
        war.attackerLives=NebulaConfig.sharedLivesEnabled()?Math.max(1,attacker.members.size()*NebulaConfig.sharedLivesPerMember()):Integer.MAX_VALUE;
        war.defenderLives=NebulaConfig.sharedLivesEnabled()?Math.max(1,defender.members.size()*NebulaConfig.sharedLivesPerMember()):Integer.MAX_VALUE;
        // Objectives are built only after the state becomes ACTIVE.
        removeEnemyGuestAccess(server,war,attacker,defender); buildObjectives(server,war);
        server.getPlayerList().broadcastSystemMessage(Component.literal("[NEBULA WAR ACTIVE] "+attacker.name()+" vs "+defender.name()+" in "+war.dimension().display()+". Objective: "+war.objective().display()+".").withStyle(ChatFormatting.DARK_RED,ChatFormatting.BOLD),false);
        NebulaManager.broadcast(attacker,server,Component.literal("Use /jeremistensura nebula war join to enter the staging area.").withStyle(ChatFormatting.YELLOW)); NebulaManager.broadcast(defender,server,Component.literal("Use /jeremistensura nebula war join to enter the staging area.").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Removes every player on the opposing side, allies' members included, from each principal's
     * headquarters guest list, so guest access can't be used to enter an enemy base. Allies' own
     * guest lists are left as they are.
     */
    private static void removeEnemyGuestAccess(MinecraftServer server,NebulaWar war,Nebula attacker,Nebula defender){
        Set<UUID> attackingPlayers=new LinkedHashSet<>(attacker.members.keySet()); Set<UUID> defendingPlayers=new LinkedHashSet<>(defender.members.keySet());
        for(UUID allyId:war.attackerAllies){Nebula ally=NebulaManager.data(server).byId(allyId); if(ally!=null)attackingPlayers.addAll(ally.members.keySet());}
        for(UUID allyId:war.defenderAllies){Nebula ally=NebulaManager.data(server).byId(allyId); if(ally!=null)defendingPlayers.addAll(ally.members.keySet());}
        attacker.headquartersGuests.removeAll(defendingPlayers); defender.headquartersGuests.removeAll(attackingPlayers);
    }

    /**
     * One objective update: counts control of the points, checks escort-core deliveries, and adds
     * survival, buff and defense time to the participants' contributions.
     */
    private static void tickObjective(MinecraftServer server,NebulaWar war,Nebula attacker,Nebula defender){
        ServerLevel level=server.getLevel(war.dimension().key()); if(level==null)return;
        List<BlockPos> points=objectivePositions(server,war); if(points.isEmpty())return;
        // Each point where one side has more nearby players than the other adds to that side's
        // control counter, and every 30th increment adds 1 point. The counter is shared by all
        // points, so holding three points counts three times as fast. A tie counts for nobody.
        for(BlockPos point:points){ int attackers=nearbySide(server,war,point,war.attacker()),defenders=nearbySide(server,war,point,war.defender()); if(attackers>defenders){ war.attackerControlTicks++; if(war.attackerControlTicks%30==0)addScore(war,war.attacker(),1); } else if(defenders>attackers){ war.defenderControlTicks++; if(war.defenderControlTicks%30==0)addScore(war,war.defender(),1); } }
        // A carrier is checked against the headquarters of the opposing principal in the war
        // dimension.
        if(war.objective()==NebulaWar.Objective.ESCORT_CORE)
            for(UUID uuid:new ArrayList<>(war.participants)){ ServerPlayer player=server.getPlayerList().getPlayer(uuid); if(player==null)continue; Nebula own=NebulaManager.membership(player); Nebula.Member member=own==null?null:own.member(player.getUUID()); if(member!=null&&member.carryingObjective){ UUID side=sideFor(server,own,war); UUID enemy=side==null?null:war.opponent(side); Nebula enemyNebula=NebulaManager.data(server).byId(enemy); Nebula.Headquarters destination=enemyNebula==null?null:enemyNebula.headquarters(war.dimension()); if(destination!=null&&player.blockPosition().distSqr(new BlockPos(destination.x(),destination.y(),destination.z()))<=144){ member.carryingObjective=false; removeCore(player); addScore(war,side,50); war.contribution(player.getUUID()).objectives++; } } }
        // Each call adds 20 survival ticks for every live, non-spectating online participant. Buff
        // ticks are added while they have resistance, strength or regeneration, and defense ticks
        // while they stand inside a protected plot.
        for(UUID uuid:war.participants){ ServerPlayer player=server.getPlayerList().getPlayer(uuid); if(player==null||!player.isAlive()||player.isSpectator())continue; NebulaWar.Contribution contribution=war.contribution(uuid); contribution.survivalTicks+=20; if(player.hasEffect(MobEffects.DAMAGE_RESISTANCE)||player.hasEffect(MobEffects.DAMAGE_BOOST)||player.hasEffect(MobEffects.REGENERATION))contribution.buffTicks+=20; NebulaProtectionManager.ProtectedPlot plot=NebulaProtectionManager.plotAt(player.level(),player.blockPosition()); if(plot!=null)contribution.defenseTicks+=20; }
    }

    /**
     * Fixes the objective positions once: each raw position is moved up to the first spot with two
     * air blocks. Positions found are stored as packed longs, and positions with no such spot are
     * skipped. Each point gets obsidian below it and a beacon (first point) or white wool. For war
     * boss, an iron golem with 2000 health is spawned at the first point and tagged with this
     * war's id, which isWarConstruct and cleanupObjectives look for.
     */
    private static void buildObjectives(MinecraftServer server,NebulaWar war){ ServerLevel level=server.getLevel(war.dimension().key()); if(level==null)return; if(war.objectivePositions.isEmpty()) for(BlockPos desired:rawObjectivePositions(server,war)){ BlockPos safe=findEmptyObjectivePair(level,desired); if(safe!=null)war.objectivePositions.add(safe.asLong()); } List<BlockPos> points=objectivePositions(server,war); for(int i=0;i<points.size();i++){ BlockPos point=points.get(i); level.setBlock(point.below(),Blocks.OBSIDIAN.defaultBlockState(),3); level.setBlock(point,i==0?Blocks.BEACON.defaultBlockState():Blocks.WHITE_WOOL.defaultBlockState(),3); } if(war.objective()==NebulaWar.Objective.WAR_BOSS&&!points.isEmpty()){ IronGolem boss=EntityType.IRON_GOLEM.create(level); if(boss!=null){ BlockPos point=points.getFirst(); boss.moveTo(point.getX()+0.5,point.getY()+1,point.getZ()+0.5,0,0); boss.setCustomName(Component.literal("Nebula War Construct")); boss.setCustomNameVisible(true); boss.getPersistentData().putBoolean("JeremisNebulaWarConstruct",true); boss.getPersistentData().putUUID("JeremisNebulaWarId",war.id()); boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(2000.0); boss.setHealth(2000f); level.addFreshEntity(boss); } } }

    /**
     * Removes marker blocks only if they are still the beacon, wool or obsidian that was placed,
     * so blocks the players changed are left alone. It then discards iron golems tagged with this
     * war's id within 96 blocks of any objective point.
     */
    private static void cleanupObjectives(MinecraftServer server,NebulaWar war){ ServerLevel level=server.getLevel(war.dimension().key()); if(level==null)return; for(BlockPos point:objectivePositions(server,war)){ if(level.getBlockState(point).is(Blocks.BEACON)||level.getBlockState(point).is(Blocks.WHITE_WOOL))level.removeBlock(point,false); if(level.getBlockState(point.below()).is(Blocks.OBSIDIAN))level.removeBlock(point.below(),false); } for(BlockPos point:objectivePositions(server,war)) for(var golem:level.getEntitiesOfClass(IronGolem.class,new AABB(point).inflate(96),entity->entity.getPersistentData().hasUUID("JeremisNebulaWarId")&&war.id().equals(entity.getPersistentData().getUUID("JeremisNebulaWarId")))) golem.discard(); }

    /**
     * Adds damage to the attacker's contribution only inside the war dimension. A hit counts if
     * the target is this war's construct, or if the target is a participant on the opposite side;
     * any other target is ignored.
     */
    public static void recordDamage(ServerPlayer attacker, LivingEntity target, double amount){ NebulaWar war=activeForPlayer(attacker); if(war==null||war.state()!=NebulaWar.State.ACTIVE||!attacker.level().dimension().equals(war.dimension().key())||!target.level().dimension().equals(war.dimension().key()))return; boolean eligible=isWarConstruct(target,war); if(target instanceof ServerPlayer victim){ UUID attackerSide=sideFor(attacker.getServer(),NebulaManager.membership(attacker),war),targetSide=sideFor(attacker.getServer(),NebulaManager.membership(victim),war); eligible=attackerSide!=null&&targetSide!=null&&!attackerSide.equals(targetSide)&&war.participants.contains(victim.getUUID()); } if(!eligible)return; war.contribution(attacker.getUUID()).damage+=amount; }
    /**
     * Healing, prevented damage and revives count only while the player is a participant in an
     * active war and stands in its dimension.
     */
    public static void recordHealing(ServerPlayer player,double amount){ NebulaWar war=activeForPlayer(player); if(war!=null&&war.state()==NebulaWar.State.ACTIVE&&player.level().dimension().equals(war.dimension().key()))war.contribution(player.getUUID()).healing+=amount; }
    public static void recordPrevented(ServerPlayer player,double amount){ NebulaWar war=activeForPlayer(player); if(war!=null&&war.state()==NebulaWar.State.ACTIVE&&player.level().dimension().equals(war.dimension().key()))war.contribution(player.getUUID()).prevented+=amount; }
    public static void recordRevive(ServerPlayer player){ NebulaWar war=activeForPlayer(player); if(war!=null&&war.state()==NebulaWar.State.ACTIVE&&player.level().dimension().equals(war.dimension().key()))war.contribution(player.getUUID()).revives++; }

    /**
     * A kill of this war's construct scores 100 and counts as an objective. A kill of an enemy
     * participant scores 5, and 100 more in a commander war when the victim leads the enemy
     * principal. Other victims change nothing. A counted kill also reports one WAR_POINT task
     * event to the killer's principal.
     */
    public static void recordKill(ServerPlayer killer,LivingEntity victim){ NebulaWar war=activeForPlayer(killer); if(war==null||war.state()!=NebulaWar.State.ACTIVE||!killer.level().dimension().equals(war.dimension().key())||!victim.level().dimension().equals(war.dimension().key()))return; UUID side=sideFor(killer.getServer(),NebulaManager.membership(killer),war); if(side==null)return; NebulaWar.Contribution contribution=war.contribution(killer.getUUID()); if(isWarConstruct(victim,war)){ contribution.kills++; addScore(war,side,100); contribution.objectives++; } else if(victim instanceof ServerPlayer enemy){ Nebula enemyNebula=NebulaManager.membership(enemy); UUID enemySide=sideFor(killer.getServer(),enemyNebula,war); if(enemySide==null||enemySide.equals(side)||!war.participants.contains(enemy.getUUID()))return; contribution.kills++; addScore(war,side,5); Nebula principal=NebulaManager.data(killer.getServer()).byId(enemySide); if(war.objective()==NebulaWar.Objective.COMMANDER&&principal!=null&&enemy.getUUID().equals(principal.leader())){ addScore(war,side,100); contribution.objectives++; } } else return; Nebula own=NebulaManager.data(killer.getServer()).byId(side); if(own!=null)NebulaManager.recordTaskEvent(killer.getServer(),own,NebulaTasks.Event.WAR_POINT,1); NebulaManager.data(killer.getServer()).setDirty(); }
    /**
     * A target counts only if it carries both the construct flag and this war's id, so a construct
     * from another war is not counted.
     */
    private static boolean isWarConstruct(LivingEntity target,NebulaWar war){ return target!=null&&war!=null&&target.getPersistentData().getBoolean("JeremisNebulaWarConstruct")&&target.getPersistentData().hasUUID("JeremisNebulaWarId")&&war.id().equals(target.getPersistentData().getUUID("JeremisNebulaWarId")); }

    /**
     * Handles a participant's death in the war dimension. It spends one shared life, saves
     * inventory and experience, and records the war, a re-entry time 10 seconds ahead and the
     * current game mode. If the side's pool is now empty, the player is marked eliminated and held
     * as a spectator. The carried core is dropped from the objective and removed, and the war ends
     * when either pool is empty. The tag is saved before finish runs, because finish clears
     * participants' war keys.
     */
    public static void onPlayerDeath(ServerPlayer player){ NebulaWar war=activeForPlayer(player); if(war==null||war.state()!=NebulaWar.State.ACTIVE||!player.level().dimension().equals(war.dimension().key()))return; UUID side=sideFor(player.getServer(),NebulaManager.membership(player),war); if(side==null)return; if(NebulaConfig.sharedLivesEnabled()){ if(side.equals(war.attacker()))war.attackerLives=Math.max(0,war.attackerLives-1); else war.defenderLives=Math.max(0,war.defenderLives-1); } CompoundTag persisted=NebulaManager.persisted(player); snapshotPersonalResources(player,persisted); persisted.putUUID(WAR_RESPAWN,war.id()); persisted.putLong(WAR_REENTRY_AT,System.currentTimeMillis()+10_000L); persisted.putString(WAR_ORIGINAL_GAMEMODE,player.gameMode.getGameModeForPlayer().getName()); if((side.equals(war.attacker())?war.attackerLives:war.defenderLives)<=0){ war.eliminated.add(player.getUUID()); persisted.putBoolean(WAR_SPECTATOR,true); } NebulaManager.savePersisted(player,persisted); Nebula own=NebulaManager.membership(player); if(own!=null&&own.member(player.getUUID())!=null)own.member(player.getUUID()).carryingObjective=false; removeCore(player); if(war.attackerLives<=0)finish(player.getServer(),war,war.defender(),"The attacking shared-life pool was exhausted."); else if(war.defenderLives<=0)finish(player.getServer(),war,war.attacker(),"The defending shared-life pool was exhausted."); NebulaManager.data(player.getServer()).setDirty(); }

    /**
     * Puts back saved inventory on every respawn, even after the war ended, since clearWarPlayer
     * leaves those keys in place. If the death war is still active, the player respawns as a
     * spectator at their side's staging spot; enforceWarPlayer later returns them to play.
     */
    public static void onRespawn(ServerPlayer player){ CompoundTag persisted=NebulaManager.persisted(player); restorePersonalResources(player,persisted); if(!persisted.hasUUID(WAR_RESPAWN))return; NebulaWar war=NebulaManager.data(player.getServer()).war(persisted.getUUID(WAR_RESPAWN)); if(war==null||war.state()!=NebulaWar.State.ACTIVE){ clearWarPlayer(player,persisted); return; } player.setGameMode(GameType.SPECTATOR); persisted.putBoolean(WAR_SPECTATOR,true); NebulaManager.savePersisted(player,persisted); UUID side=sideFor(player.getServer(),NebulaManager.membership(player),war); if(side!=null)teleportToStaging(player,war,side); }

    /**
     * True while inventory and experience are saved from a war death and not yet restored.
     */
    public static boolean protectDeathDrops(ServerPlayer player){ return player!=null&&NebulaManager.persisted(player).getBoolean(WAR_PROTECT_DROPS); }

    /**
     * Copies every war key present from one tag to another with copy(), so the two tags share no
     * nested tag.
     */
    static void copyPlayerData(CompoundTag original,CompoundTag clone){ for(String key:List.of(WAR_RESPAWN,WAR_REENTRY_AT,WAR_SPECTATOR,WAR_ORIGINAL_GAMEMODE,WAR_OBJECTIVE_ID,WAR_OBJECTIVE_READY_AT,WAR_PROTECTED_INVENTORY,WAR_PROTECTED_XP_LEVEL,WAR_PROTECTED_XP_TOTAL,WAR_PROTECTED_XP_PROGRESS,WAR_PROTECT_DROPS))if(original.contains(key))clone.put(key,original.get(key).copy()); }

    /**
     * With keepInventory on, nothing is saved and the drop flag stays unset. Otherwise every
     * non-empty stack except core fragments is stored with its slot; a stack that fails to save is
     * skipped. Experience is stored, then the flag is set.
     */
    private static void snapshotPersonalResources(ServerPlayer player,CompoundTag persisted){ if(player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY))return; ListTag inventory=new ListTag(); for(int slot=0;slot<player.getInventory().getContainerSize();slot++){ ItemStack stack=player.getInventory().getItem(slot); if(stack.isEmpty()||stack.is(ModItems.NEBULA_CORE_FRAGMENT.get()))continue; try{ Tag serialized=stack.copy().save(player.registryAccess()); if(serialized instanceof CompoundTag stackTag){ CompoundTag entry=new CompoundTag(); entry.putInt("Slot",slot); entry.put("Stack",stackTag.copy()); inventory.add(entry); } }catch(RuntimeException ignored){} } persisted.put(WAR_PROTECTED_INVENTORY,inventory); persisted.putInt(WAR_PROTECTED_XP_LEVEL,player.experienceLevel); persisted.putInt(WAR_PROTECTED_XP_TOTAL,player.totalExperience); persisted.putFloat(WAR_PROTECTED_XP_PROGRESS,player.experienceProgress); persisted.putBoolean(WAR_PROTECT_DROPS,true); }

    /**
     * Runs only when the flag is set. It clears the inventory, puts each saved stack back in its
     * slot, and skips slots out of range and stacks that fail to load. Experience is clamped to
     * non-negative values, with progress kept in 0..1. All saved keys are removed and saved, so a
     * second respawn restores nothing.
     */
    private static void restorePersonalResources(ServerPlayer player,CompoundTag persisted){ if(!persisted.getBoolean(WAR_PROTECT_DROPS))return; player.getInventory().clearContent(); ListTag inventory=persisted.getList(WAR_PROTECTED_INVENTORY,Tag.TAG_COMPOUND); for(int i=0;i<inventory.size();i++){ CompoundTag entry=inventory.getCompound(i); int slot=entry.getInt("Slot"); if(slot<0||slot>=player.getInventory().getContainerSize())continue; try{ ItemStack stack=ItemStack.parseOptional(player.registryAccess(),entry.getCompound("Stack").copy()); if(!stack.isEmpty())player.getInventory().setItem(slot,stack); }catch(RuntimeException ignored){} } player.experienceLevel=Math.max(0,persisted.getInt(WAR_PROTECTED_XP_LEVEL)); player.totalExperience=Math.max(0,persisted.getInt(WAR_PROTECTED_XP_TOTAL)); player.experienceProgress=Math.max(0f,Math.min(1f,persisted.getFloat(WAR_PROTECTED_XP_PROGRESS))); persisted.remove(WAR_PROTECTED_INVENTORY); persisted.remove(WAR_PROTECTED_XP_LEVEL); persisted.remove(WAR_PROTECTED_XP_TOTAL); persisted.remove(WAR_PROTECTED_XP_PROGRESS); persisted.remove(WAR_PROTECT_DROPS); NebulaManager.savePersisted(player,persisted); }

    /**
     * Acts only on players held as spectators after a war death; if their war is no longer active,
     * their state is cleared. They stay spectators while their side has no lives or before the
     * re-entry time. After that they get their saved game mode back (survival if the name is
     * unknown), are sent to staging, and get resistance level V for 100 ticks.
     */
    public static void enforceWarPlayer(ServerPlayer player){ CompoundTag persisted=NebulaManager.persisted(player); if(!persisted.hasUUID(WAR_RESPAWN)||!persisted.getBoolean(WAR_SPECTATOR))return; NebulaWar war=NebulaManager.data(player.getServer()).war(persisted.getUUID(WAR_RESPAWN)); if(war==null||war.state()!=NebulaWar.State.ACTIVE){ clearWarPlayer(player,persisted); return; } UUID side=sideFor(player.getServer(),NebulaManager.membership(player),war); boolean noLives=side==null||(side.equals(war.attacker())?war.attackerLives:war.defenderLives)<=0; if(noLives||System.currentTimeMillis()<persisted.getLong(WAR_REENTRY_AT)){ if(!player.isSpectator())player.setGameMode(GameType.SPECTATOR); return; } player.setGameMode(GameType.byName(persisted.getString(WAR_ORIGINAL_GAMEMODE),GameType.SURVIVAL)); persisted.putBoolean(WAR_SPECTATOR,false); NebulaManager.savePersisted(player,persisted); teleportToStaging(player,war,side); player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,100,4)); }

    /**
     * Entry needs an active war in that dimension that names the headquarters owner as a
     * principal, and the player must be a participant who has not been eliminated.
     */
    public static boolean canEnterEnemyHeadquarters(ServerPlayer player,Nebula headquartersOwner,Nebula.Dimension dimension){ NebulaWar war=activeForPlayer(player); return war!=null&&war.state()==NebulaWar.State.ACTIVE&&war.dimension()==dimension&&war.involves(headquartersOwner.id())&&war.participants.contains(player.getUUID())&&!war.eliminated.contains(player.getUUID()); }
    /**
     * Returns the player's war only once they have joined it; membership alone is not enough.
     */
    public static NebulaWar activeForPlayer(ServerPlayer player){ if(player==null)return null; Nebula nebula=NebulaManager.membership(player); NebulaWar war=activeForNebulaOrAlly(player.getServer(),nebula); return war!=null&&war.participants.contains(player.getUUID())?war:null; }
    /**
     * True when the side's remaining lives are at most its principal's member count, with at least
     * 1. For example 5 members and 5 lives gives true, 6 lives gives false.
     */
    public static boolean lastStandEligible(ServerPlayer player,Nebula nebula){ NebulaWar war=activeForPlayer(player); if(war==null||nebula==null||war.state()!=NebulaWar.State.ACTIVE)return false; UUID side=sideFor(player.getServer(),nebula,war); if(side==null)return false; int lives=side.equals(war.attacker())?war.attackerLives():war.defenderLives(); Nebula principal=NebulaManager.data(player.getServer()).byId(side); return lives<=Math.max(1,principal==null?1:principal.members().size()); }

    /**
     * Returns the first active or preparing war in list order where the Nebula is a principal or
     * is listed as an ally of either side.
     */
    public static NebulaWar activeForNebulaOrAlly(MinecraftServer server,Nebula nebula){ if(nebula==null)return null; for(NebulaWar war:NebulaManager.data(server).wars()) if(war.activeOrPreparing()&&(war.involves(nebula.id())||war.attackerAllies.contains(nebula.id())||war.defenderAllies.contains(nebula.id())))return war; return null; }
    /**
     * Maps a Nebula to the principal it fights for: a principal maps to itself, an ally to its
     * principal, and anyone else to null.
     */
    private static UUID sideFor(MinecraftServer server,Nebula nebula,NebulaWar war){ if(nebula==null||war==null)return null; if(nebula.id().equals(war.attacker())||nebula.id().equals(war.defender()))return nebula.id(); if(war.attackerAllies.contains(nebula.id()))return war.attacker(); if(war.defenderAllies.contains(nebula.id()))return war.defender(); return null; }
    /**
     * Sends the message to each Nebula the principal marks ALLIED in its own diplomacy map.
     */
    private static void notifyAllies(MinecraftServer server,Nebula principal,String message){ if(server==null||principal==null)return; for(Map.Entry<UUID,Nebula.DiplomacyState> entry:principal.diplomacy.entrySet()) if(entry.getValue()==Nebula.DiplomacyState.ALLIED){ Nebula ally=NebulaManager.data(server).byId(entry.getKey()); if(ally!=null)NebulaManager.broadcast(ally,server,Component.literal(message).withStyle(ChatFormatting.YELLOW)); } }
    /**
     * Places attackers 8.5 blocks east and defenders 8.5 blocks west of their own side's base, at
     * the base's height and centred on its z. Does nothing if the base or level is missing.
     */
    private static void teleportToStaging(ServerPlayer player,NebulaWar war,UUID side){ Nebula nebula=NebulaManager.data(player.getServer()).byId(side); Nebula.Headquarters base=nebula==null?null:nebula.headquarters(war.dimension()); ServerLevel level=player.getServer().getLevel(war.dimension().key()); if(base==null||level==null)return; int direction=side.equals(war.attacker())?1:-1; player.teleportTo(level,base.x()+direction*8.5,base.y(),base.z()+0.5,player.getYRot(),player.getXRot()); }
    /**
     * Counts online, non-spectating participants of the given side in the war dimension within 10
     * blocks (100 squared) of the point.
     */
    private static int nearbySide(MinecraftServer server,NebulaWar war,BlockPos point,UUID side){ int count=0; for(UUID uuid:war.participants){ ServerPlayer player=server.getPlayerList().getPlayer(uuid); if(player!=null&&!player.isSpectator()&&player.level().dimension().equals(war.dimension().key())&&player.blockPosition().distSqr(point)<=100&&side.equals(sideFor(server,NebulaManager.membership(player),war)))count++; } return count; }
    /**
     * Uses the stored positions once buildObjectives has found any, and otherwise computes the raw
     * positions again.
     */
    private static List<BlockPos> objectivePositions(MinecraftServer server,NebulaWar war){ if(!war.objectivePositions.isEmpty())return war.objectivePositions.stream().map(BlockPos::of).toList(); return rawObjectivePositions(server,war); }
    /**
     * Objective points come from the line between the two bases. Jitter is seed mod 21 minus 10,
     * giving -10..10, and the offset is 48 blocks perpendicular to the line; all points sit at y
     * 65. For bases at x 0 and x 100 on z 0, the midpoint is (50, 0), the perpendicular offset is
     * (0, 48), and control points become (50, 0), (50+jitter, 48) and (50, -48+jitter). Defend
     * entrance uses the two bases; other objectives use one jittered midpoint.
     */
    private static List<BlockPos> rawObjectivePositions(MinecraftServer server,NebulaWar war){ Nebula attacker=NebulaManager.data(server).byId(war.attacker()),defender=NebulaManager.data(server).byId(war.defender()); Nebula.Headquarters first=attacker==null?null:attacker.headquarters(war.dimension()),second=defender==null?null:defender.headquarters(war.dimension()); if(first==null||second==null)return List.of(); int midX=(first.x()+second.x())/2,midZ=(first.z()+second.z())/2; int dx=second.x()-first.x(),dz=second.z()-first.z(); double length=Math.max(1,Math.sqrt((double)dx*dx+(double)dz*dz)); int px=(int)Math.round(-dz/length*48),pz=(int)Math.round(dx/length*48); int jitter=(int)Math.floorMod(war.objectiveSeed,21L)-10; if(war.objective()==NebulaWar.Objective.CONTROL_POINTS)return List.of(new BlockPos(midX,65,midZ),new BlockPos(midX+px+jitter,65,midZ+pz),new BlockPos(midX-px,65,midZ-pz+jitter)); if(war.objective()==NebulaWar.Objective.DEFEND_ENTRANCE)return List.of(new BlockPos(first.x(),65,first.z()),new BlockPos(second.x(),65,second.z())); return List.of(new BlockPos(midX+jitter,65,midZ-jitter)); }
    /**
     * Scans from the desired spot up to 48 blocks higher for a block that is air with air below
     * it, stopping at the build height; returns null if none is found.
     */
    private static BlockPos findEmptyObjectivePair(ServerLevel level,BlockPos desired){ for(int offset=0;offset<=48;offset++){ BlockPos marker=desired.above(offset); if(marker.getY()>=level.getMaxBuildHeight())break; if(level.getBlockState(marker).isAir()&&level.getBlockState(marker.below()).isAir())return marker; } return null; }
    /**
     * Ignores a null side and amounts of zero or less, and adds only to the attacker or defender
     * score.
     */
    private static void addScore(NebulaWar war,UUID side,int amount){ if(side==null||amount<=0)return; if(side.equals(war.attacker()))war.attackerScore=Math.min(Integer.MAX_VALUE,war.attackerScore+amount); else if(side.equals(war.defender()))war.defenderScore=Math.min(Integer.MAX_VALUE,war.defenderScore+amount); }

    /**
     * Ends an active war once; other states return at once, so a second call does nothing. A null
     * winner gives a draw and RIVAL relations; otherwise both sides move to RECOVERY. Alliance
     * requests and alliance dates between the two are removed either way. The winner gets 50,000
     * treasury coins, treasury probability, story authority, 100,000 prestige, a story trigger and
     * a player coin pool.
     */
    private static void finish(MinecraftServer server,NebulaWar war,UUID winnerId,String reason){ if(war==null||war.state()!=NebulaWar.State.ACTIVE)return; Nebula attacker=NebulaManager.data(server).byId(war.attacker()),defender=NebulaManager.data(server).byId(war.defender()),winner=NebulaManager.data(server).byId(winnerId),loser=winner==null?null:winner.id().equals(war.attacker())?defender:attacker; if(winner==null)war.state=NebulaWar.State.DRAW; else if(winner.id().equals(war.attacker()))war.state=NebulaWar.State.ATTACKER_VICTORY; else war.state=NebulaWar.State.DEFENDER_VICTORY; war.winner=winnerId; war.conclusion=reason; if(attacker!=null&&defender!=null){ attacker.diplomacy.put(defender.id(),winner==null?Nebula.DiplomacyState.RIVAL:Nebula.DiplomacyState.RECOVERY); defender.diplomacy.put(attacker.id(),winner==null?Nebula.DiplomacyState.RIVAL:Nebula.DiplomacyState.RECOVERY); attacker.incomingAllianceRequests.remove(defender.id());defender.incomingAllianceRequests.remove(attacker.id());attacker.allianceSince.remove(defender.id());defender.allianceSince.remove(attacker.id()); } if(winner!=null){ winner.warVictories++; winner.coins=NebulaManager.safeAdd(winner.coins,50_000L); winner.treasuryProbability=(int)Math.min(Integer.MAX_VALUE,Math.max(0,winner.treasuryProbability+25_000L)); winner.storyAuthority=NebulaManager.safeAdd(winner.storyAuthority,100L); NebulaManager.addPrestige(server,winner,100_000L,false,"Nebula war victory"); NebulaManager.recordStoryTrigger(server,winner,NebulaStories.Trigger.WAR_VICTORIES,1);
            // 100,000 coins are split among the winning side's participants by contribution.
            distributeWarCoinRewards(server,war,winner,100_000L);
            // Each online winning participant gets a trophy (dropped if the inventory is full) and
            // a personal victory. A gold block is placed 3 blocks east of the winner's base at y
            // 65, only if that spot is air.
            for(UUID uuid:war.participants){ ServerPlayer player=server.getPlayerList().getPlayer(uuid); if(player!=null&&winner.id().equals(sideFor(server,NebulaManager.membership(player),war))){ if(!player.getInventory().add(new ItemStack(ModItems.NEBULA_WAR_TROPHY.get())))player.drop(new ItemStack(ModItems.NEBULA_WAR_TROPHY.get()),false); Nebula.Member member=NebulaManager.membership(player).member(player.getUUID());if(member!=null)member.warVictories++; } } Nebula.Headquarters base=winner.headquarters(war.dimension()); ServerLevel level=server.getLevel(war.dimension().key()); if(base!=null&&level!=null){ BlockPos decoration=new BlockPos(base.x()+3,65,base.z()); if(level.getBlockState(decoration).isAir())level.setBlock(decoration,Blocks.GOLD_BLOCK.defaultBlockState(),3); } } if(loser!=null){ loser.warDefeats++; long loss=Math.min(loser.prestige,Math.max(1000,loser.prestige/20)); loser.prestige=Math.max(0,loser.prestige-loss); loser.recoveryUntilMillis=System.currentTimeMillis()+24*60L*60L*1000L; NebulaManager.recordStoryTrigger(server,loser,NebulaStories.Trigger.SURVIVED_DEFEATS,1); if(war.surrenderTermsAccepted&&war.surrenderPayment>0&&loser.coins>=war.surrenderPayment&&winner!=null){loser.coins-=war.surrenderPayment;winner.coins=NebulaManager.safeAdd(winner.coins,war.surrenderPayment);} } cleanupObjectives(server,war); clearAllParticipants(server,war); server.getPlayerList().broadcastSystemMessage(Component.literal("[NEBULA WAR ENDED] "+(winner==null?"Draw":winner.name()+" is victorious")+". "+reason+" Final score: "+war.attackerScore+"-"+war.defenderScore+".").withStyle(ChatFormatting.GOLD,ChatFormatting.BOLD),false); NebulaManager.data(server).setDirty(); }
    /**
     * Splits the pool by contribution score among participants now on the winning side. Each share
     * is floored, and the last player takes what is left, so the whole pool is paid out: scores 30
     * and 10 out of 100,000 give 75,000 and 25,000. With a total of zero, earlier players get an
     * equal share each and the last the rest: 33,333, 33,333 and 33,334 for three. Offline
     * players' shares are added to their pending rewards.
     */
    private static void distributeWarCoinRewards(MinecraftServer server,NebulaWar war,Nebula winner,long pool){ List<UUID> eligible=war.participants.stream().filter(id->{ Nebula own=NebulaManager.membership(server,id);return own!=null&&winner.id().equals(sideFor(server,own,war));}).toList(); if(eligible.isEmpty()||pool<=0)return; double total=eligible.stream().mapToDouble(id->war.contributions.getOrDefault(id,new NebulaWar.Contribution()).score()).sum(); long distributed=0; for(int i=0;i<eligible.size();i++){ UUID id=eligible.get(i); double score=war.contributions.getOrDefault(id,new NebulaWar.Contribution()).score(); long share=i==eligible.size()-1?pool-distributed:(total<=0?pool/eligible.size():Math.min(pool-distributed,Math.max(0,(long)Math.floor(pool*score/total)))); distributed+=share; ServerPlayer online=server.getPlayerList().getPlayer(id); if(online!=null)CoinManager.add(online,share); else { Nebula own=NebulaManager.membership(server,id); Nebula.Member member=own==null?null:own.member(id); if(member!=null)member.pendingCoinRewards=NebulaManager.safeAdd(member.pendingCoinRewards,share); } } }

    /**
     * Cancels a preparing or active war with no winner or rewards, resets both principals to
     * NEUTRAL, and clears objectives and participants' war state.
     */
    private static void cancel(MinecraftServer server,NebulaWar war,String reason){ if(war==null||!war.activeOrPreparing())return; war.state=NebulaWar.State.CANCELLED; war.conclusion=reason; Nebula attacker=NebulaManager.data(server).byId(war.attacker()),defender=NebulaManager.data(server).byId(war.defender()); if(attacker!=null)attacker.diplomacy.put(war.defender(),Nebula.DiplomacyState.NEUTRAL); if(defender!=null)defender.diplomacy.put(war.attacker(),Nebula.DiplomacyState.NEUTRAL); cleanupObjectives(server,war); clearAllParticipants(server,war); server.getPlayerList().broadcastSystemMessage(Component.literal("[NEBULA WAR CANCELLED] "+reason).withStyle(ChatFormatting.GRAY),false); NebulaManager.data(server).setDirty(); }
    /**
     * Only online participants are cleared here.
     */
    private static void clearAllParticipants(MinecraftServer server,NebulaWar war){ for(UUID uuid:war.participants){ ServerPlayer player=server.getPlayerList().getPlayer(uuid); if(player==null)continue; removeCore(player); clearWarPlayer(player,NebulaManager.persisted(player)); } }
    /**
     * Gives back the saved game mode if the player was held as a spectator, then removes the
     * respawn keys. The protected-inventory keys are kept for onRespawn to restore.
     */
    private static void clearWarPlayer(ServerPlayer player,CompoundTag persisted){ if(persisted.getBoolean(WAR_SPECTATOR)||player.isSpectator())player.setGameMode(GameType.byName(persisted.getString(WAR_ORIGINAL_GAMEMODE),GameType.SURVIVAL)); persisted.remove(WAR_RESPAWN); persisted.remove(WAR_REENTRY_AT); persisted.remove(WAR_SPECTATOR); persisted.remove(WAR_ORIGINAL_GAMEMODE); NebulaManager.savePersisted(player,persisted); }
    /**
     * Empties every slot holding a core fragment, whatever the stack size.
     */
    private static void removeCore(ServerPlayer player){ for(int slot=0;slot<player.getInventory().getContainerSize();slot++){ ItemStack stack=player.getInventory().getItem(slot); if(stack.is(ModItems.NEBULA_CORE_FRAGMENT.get()))player.getInventory().setItem(slot,ItemStack.EMPTY); } }

}

/*
 * Runs a personal combat trial in which a player fights a spawned NPC incarnation with the KYRGIOS
 * preset to earn the Electrification skill. Starting the trial does four things: it spawns and
 * strengthens the NPC, records an active SKILL_TRIAL scenario, and stores the NPC and scenario
 * UUIDs in the player's persistent data. Those two markers are the shared state that later steps
 * check through ownsTrial. The tick and the damage and death hooks decide the outcome. The NPC
 * dropping to 1,000 HP or 5,000 spiritual health completes the trial, the player nearing death
 * fails it, and a lost NPC cancels it. Each of these outcomes updates the scenario and clears the
 * markers.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ElectrificationTrainingManager {
    /**
     * Story id that applyBeatenByDwarfPenalty checks and that the scenario records as its penalty
     * id; built in this mod's namespace through id().
     */
    public static final ResourceLocation BEATEN_BY_A_DWARF = id("beaten_by_a_dwarf");
    /**
     * Item id in the tensura namespace; equipMoonlight leaves the NPC unarmed when the item
     * registry lacks it.
     */
    private static final ResourceLocation MOONLIGHT = ResourceLocation.fromNamespaceAndPath("tensura", "moonlight");
    /**
     * Player key holding the trial NPC's UUID; while it exists a trial counts as running, and
     * ownsTrial compares NPCs against it.
     */
    private static final String TAG_ENTITY = "JeremisElectrificationTrainingEntity";
    /**
     * Player key holding the scenario UUID that finishScenario looks up to set the final status.
     */
    private static final String TAG_SCENARIO = "JeremisElectrificationTrainingScenario";
    /**
     * NPC key holding the student's UUID, so hooks that only see the NPC can find the player it
     * belongs to.
     */
    private static final String TAG_STUDENT = "JeremisKyrgiosStudent";

    private ElectrificationTrainingManager() {
    }

    /**
     * Requires permission level 2 on the source and a non-null target, otherwise returns 0; else
     * returns startInternal's result (1 when a trial starts or is resumed, 0 on failure).
     */
    public static int startAdmin(CommandSourceStack source, ServerPlayer target) {
        if (source == null || !source.hasPermission(2) || target == null) {
            return 0;
        }
        return startInternal(target);
    }

    /**
     * The paid-service gate, the config switch and the already-owned-skill check all run before
     * anything is spawned, so a refused start leaves no entity, scenario or marker behind.
     */
    private static int startInternal(ServerPlayer red) {
        if (red == null || !PaidServiceManager.requireActive(red, "Electrification training")) {
            return 0;
        }
        if (!FeatureConfig.electrificationTrainingEnabled()) {
            return fail(red, "Kyrgios's Electrification training is disabled by server config.");
        }
        if (SkillAPI.getSkillsFrom(red).getSkill(ModSkills.ELECTRIFICATION.get()).isPresent()) {
            return fail(red, "You already possess Electrification.");
        }
        // If the marker names a living NPC, the running trial is resumed instead of spawning a
        // second one: the NPC is moved 3 blocks off on X and Z and retargeted. If the marker names
        // a dead entity or one that can't be found, the markers are dropped and a fresh trial is
        // built below.
        if (red.getPersistentData().hasUUID(TAG_ENTITY)) {
            Entity existing = findEntity(red.getServer(), red.getPersistentData().getUUID(TAG_ENTITY));
            if (existing instanceof NpcIncarnationEntity entity && entity.isAlive()) {
                entity.teleportTo(red.getX() + 3, red.getY(), red.getZ() + 3);
                entity.setTarget(red);
                red.sendSystemMessage(Component.literal("Your Energy Training trial is already active.")
                        .withStyle(ChatFormatting.YELLOW));
                ScenarioTensuraMenus.openInbox(red);
                return 1;
            }
            clearMarkers(red);
        }

        ServerLevel level = red.serverLevel();
        // Generated before the NPC so that the preset and the Scenario share the same scenario id.
        UUID scenarioId = UUID.randomUUID();
        NpcIncarnationEntity kyrgios = ModEntities.NPC_INCARNATION.get().create(level);
        if (kyrgios == null) {
            return fail(red, "Kyrgios could not enter this world.");
        }
        kyrgios.applyPreset(NpcIncarnationData.CustomPreset.KYRGIOS, WorldScenarioManager.Grade.S,
                NpcIncarnationData.ScenarioScope.PERSONAL, scenarioId);
        // Tagging the student and requiring persistence keeps the NPC tied to this player and
        // stops it from despawning mid-trial.
        kyrgios.getPersistentData().putUUID(TAG_STUDENT, red.getUUID());
        kyrgios.setPersistenceRequired();
        // Places the NPC 4 blocks off on X and Z, facing opposite the player's yaw (player yaw +
        // 180).
        kyrgios.moveTo(red.getX() + 4, red.getY(), red.getZ() + 4, red.getYRot() + 180F, 0F);
        equipMoonlight(kyrgios);
        // Failing here returns before any scenario or marker is written, so nothing points at an
        // NPC that never entered the level.
        if (!level.addFreshEntity(kyrgios)) {
            return fail(red, "Kyrgios could not find a safe training position.");
        }
        // Stats and skills are applied only once the spawn has succeeded; tracking registers the
        // NPC with the incarnation manager.
        initializeKyrgios(kyrgios, red);
        NpcIncarnationManager.track(kyrgios);

        // The target text mirrors the checks in tick and resolveIncomingDamage. Health starts at
        // 2,000, so 1,000 damage wins. Spiritual health starts at 10,000 and must fall to 5,000.
        // finishScenario later overwrites status and progress (1 on success, 0 otherwise).
        Scenario scenario = new Scenario();
        scenario.id = scenarioId;
        scenario.incarnation = red.getUUID();
        scenario.sponsorSnapshot = "Kyrgios Rodgraim";
        scenario.rankSnapshot = "S-Grade Scenario";
        scenario.type = Scenario.Type.SKILL_TRIAL;
        scenario.objective = "defeat_kyrgios";
        scenario.target = "Reduce Kyrgios to 1,000 HP or 5,000 SHP";
        scenario.amount = 1;
        scenario.progress = 0;
        scenario.timeLimitTicks = 0L;
        scenario.createdGameTime = level.getGameTime();
        scenario.acceptedGameTime = scenario.createdGameTime;
        scenario.deadlineGameTime = 0L;
        scenario.difficulty = Scenario.Difficulty.S;
        scenario.status = Scenario.Status.ACTIVE;
        scenario.scope = Scenario.Scope.PERSONAL;
        scenario.rewardType = Scenario.RewardType.PERMANENT_ABILITY;
        scenario.rewardId = ModSkills.ELECTRIFICATION.get().getRegistryName().toString();
        scenario.penaltyType = Scenario.PenaltyType.DEBUFF;
        scenario.penaltyId = BEATEN_BY_A_DWARF.toString();
        scenario.trackedEntity = kyrgios.getUUID();
        scenario.customName = "energy_training";
        scenario.customTitle = "Sub Scenario \u2013 Energy Training";
        // The scenario is saved to the player's list before the markers are set, so finishScenario
        // can always find it by id.
        List<Scenario> scenarios = ScenarioManager.scenarios(red);
        scenarios.add(scenario);
        ScenarioManager.save(red, scenarios);

        // From this point ownsTrial accepts this NPC for this player.
        red.getPersistentData().putUUID(TAG_ENTITY, kyrgios.getUUID());
        red.getPersistentData().putUUID(TAG_SCENARIO, scenario.id);
        red.sendSystemMessage(Component.literal("Kyrgios Rodgraim: Survive my current, then prove you can conduct it.")
                .withStyle(ChatFormatting.AQUA));
        ScenarioTensuraMenus.openScenario(red, scenario.shortId());
        return 1;
    }

    /**
     * setHealth follows the MAX_HEALTH change so the 2,000 isn't capped by the old maximum. SCALE
     * 0.25 makes the NPC a quarter of its normal size.
     */
    private static void initializeKyrgios(NpcIncarnationEntity kyrgios, ServerPlayer red) {
        setAttribute(kyrgios, Attributes.MAX_HEALTH, 2_000D);
        setAttribute(kyrgios, Attributes.ATTACK_DAMAGE, 42D);
        setAttribute(kyrgios, Attributes.FOLLOW_RANGE, 96D);
        setAttribute(kyrgios, Attributes.SCALE, 0.25D);
        kyrgios.setHealth(2_000F);
        // The energy setup is wrapped so that a RuntimeException from the storage helpers skips
        // the remaining energy values without aborting the spawn.
        try {
            EnergyHelper.setMaxMagicule(kyrgios, 2_000_000D);
            EnergyHelper.setMaxAura(kyrgios, 1_000_000D);
            IExistence existence = TensuraStorages.getExistenceFrom(kyrgios);
            existence.setMagicule(2_000_000D);
            existence.setAura(1_000_000D);
            existence.setSpiritualHealth(10_000D);
            existence.markDirty();
        } catch (RuntimeException ignored) {
            // Continue without the custom energy values.
        }
        // Scans the whole skill registry and grants every skill that RegressorCommand classifies
        // as a resistance ability.
        for (ResourceLocation skillId : SkillAPI.getSkillRegistry().getIds()) {
            if (RegressorCommand.isResistanceAbility(skillId)) {
                kyrgios.grantScenarioSkill(skillId, "Kyrgios resistance");
            }
        }
        // The NPC fights with Electrification itself. It is granted, then onToggleOn runs and it
        // is marked toggled at mastery 0; a failure in that step is swallowed and the skill is
        // left as granted.
        kyrgios.grantScenarioSkill(ModSkills.ELECTRIFICATION.get().getRegistryName(),
                "Kyrgios training");
        try {
            SkillAPI.getSkillsFrom(kyrgios).getSkill(ModSkills.ELECTRIFICATION.get()).ifPresent(instance -> {
                instance.setMastery(0D);
                instance.onToggleOn(kyrgios);
                instance.setToggled(true);
                instance.markDirty();
            });
        } catch (RuntimeException ignored) {
            // Continue without toggling the skill.
        }
        // Forces aggression on the student right away; tick reasserts this target each time it
        // runs.
        kyrgios.setTarget(red);
    }

    private static void equipMoonlight(NpcIncarnationEntity kyrgios) {
        // Both checks are needed. The item registry hands back air for unknown ids, so the AIR
        // comparison guards the lookup as well.
        if (!BuiltInRegistries.ITEM.containsKey(MOONLIGHT)) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(MOONLIGHT);
        if (item != Items.AIR) {
            kyrgios.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
    }

    /**
     * Runs only while the paid service is active server-wide. It visits every online player
     * holding an NPC marker.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || !PaidServiceManager.isActive(server)) {
            return;
        }
        for (ServerPlayer red : server.getPlayerList().getPlayers()) {
            if (!red.getPersistentData().hasUUID(TAG_ENTITY)) {
                continue;
            }
            Entity entity = findEntity(server, red.getPersistentData().getUUID(TAG_ENTITY));
            // Any NPC that is missing, dead or carries another preset cancels the trial.
            // findEntity only sees loaded entities, so an NPC in an unloaded area also counts as
            // missing.
            if (!(entity instanceof NpcIncarnationEntity kyrgios) || !kyrgios.isAlive() || !"kyrgios".equals(kyrgios.customPresetId())) {
                cancelMissing(red);
                continue;
            }
            kyrgios.setTarget(red);
            // Leash: if the NPC is in another level or farther than 128 blocks (squared distance
            // above 16,384), it is teleported to the player's coordinates offset by 4 on X and Z.
            if (kyrgios.level() != red.level() || kyrgios.distanceToSqr(red) > 128D * 128D) {
                kyrgios.teleportTo(red.getX() + 4, red.getY(), red.getZ() + 4);
            }
            IExistence redExistence = TensuraStorages.getExistenceFrom(red);
            // Failure is tested first, so if the player is at 1 HP or less (or at 1 spiritual
            // health or less) on the same pass that the NPC reaches its threshold, the trial
            // fails.
            if (red.getHealth() <= 1F || redExistence.getSpiritualHealth() <= 1D) {
                failTraining(red, kyrgios);
            } else if (kyrgios.getHealth() <= 1_000F || TensuraStorages.getExistenceFrom(kyrgios).getSpiritualHealth() <= 5_000D) {
                complete(red, kyrgios);
            }
        }
    }

    /**
     * While the student is online, this cancels every hit on their trial NPC whose source entity
     * isn't the student. That includes sources with no entity, since null never equals the player.
     * If the student is offline, getPlayer returns null and the damage goes through. Returns true
     * only when it cancels.
     */
    public static boolean blockOutsideInterference(LivingIncomingDamageEvent event) {
        if (event == null || event.getEntity().level().isClientSide()) {
            return false;
        }
        if (event.getEntity() instanceof NpcIncarnationEntity kyrgios && "kyrgios".equals(kyrgios.customPresetId())
                && kyrgios.getPersistentData().hasUUID(TAG_STUDENT)) {
            ServerPlayer red = kyrgios.getServer() == null ? null : kyrgios.getServer().getPlayerList()
                    .getPlayer(kyrgios.getPersistentData().getUUID(TAG_STUDENT));
            if (red != null && event.getSource().getEntity() != red) {
                event.setCanceled(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Already-cancelled events are skipped, so hits removed by blockOutsideInterference never
     * count. Example: NPC at 1,300 HP takes 400, and 1,300 − 400 = 900 ≤ 1,000, so the hit is
     * cancelled, health is pinned at 1,000 and the trial completes.
     */
    public static boolean resolveIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled() || event.getEntity().level().isClientSide()) {
            return false;
        }
        if (event.getEntity() instanceof NpcIncarnationEntity kyrgios && "kyrgios".equals(kyrgios.customPresetId())
                && kyrgios.getPersistentData().hasUUID(TAG_STUDENT)) {
            ServerPlayer red = kyrgios.getServer() == null ? null : kyrgios.getServer().getPlayerList()
                    .getPlayer(kyrgios.getPersistentData().getUUID(TAG_STUDENT));
            if (red != null && kyrgios.getHealth() - event.getAmount() <= 1_000F) {
                event.setCanceled(true);
                kyrgios.setHealth(1_000F);
                complete(red, kyrgios);
                return true;
            }
        }
        // A hit from the student's own trial NPC that would bring them to 0 HP or below is
        // cancelled and turned into failTraining, so the trial never kills the player.
        if (event.getEntity() instanceof ServerPlayer red && event.getSource().getEntity() instanceof NpcIncarnationEntity kyrgios
                && "kyrgios".equals(kyrgios.customPresetId()) && kyrgios.getPersistentData().hasUUID(TAG_STUDENT)
                && kyrgios.getPersistentData().getUUID(TAG_STUDENT).equals(red.getUUID())
                && red.getHealth() - event.getAmount() <= 0F) {
            event.setCanceled(true);
            failTraining(red, kyrgios);
            return true;
        }
        return false;
    }

    /**
     * Both branches always cancel the death, whether or not complete or failTraining accepts the
     * pair. For the NPC, the trial completes only when its student is online. The player branch
     * matches any NPC with the kyrgios preset, and failTraining then checks that it is this
     * player's trial NPC.
     */
    public static boolean handleDeath(LivingDeathEvent event) {
        if (event == null) {
            return false;
        }
        if (event.getEntity() instanceof NpcIncarnationEntity kyrgios && "kyrgios".equals(kyrgios.customPresetId())
                && kyrgios.getPersistentData().hasUUID(TAG_STUDENT)) {
            ServerPlayer red = kyrgios.getServer() == null ? null : kyrgios.getServer().getPlayerList()
                    .getPlayer(kyrgios.getPersistentData().getUUID(TAG_STUDENT));
            if (red != null) {
                complete(red, kyrgios);
            }
            event.setCanceled(true);
            return true;
        }
        if (event.getEntity() instanceof ServerPlayer red && event.getSource().getEntity() instanceof NpcIncarnationEntity kyrgios
                && "kyrgios".equals(kyrgios.customPresetId())) {
            failTraining(red, kyrgios);
            event.setCanceled(true);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when it has handled the hit itself, so the caller can skip normal
     * spiritual damage. Example: at 50 spiritual health, an amount of 49 leaves 1 ≤ 1, so
     * spiritual health is pinned at 1 and the trial fails; an amount of 48 leaves 2 and returns
     * false.
     */
    public static boolean interceptTrainingSpiritualDamage(LivingEntity attacker, LivingEntity target, double amount) {
        if (amount <= 0D || !(target instanceof ServerPlayer red)
                || !(attacker instanceof NpcIncarnationEntity kyrgios)
                || !"kyrgios".equals(kyrgios.customPresetId())
                || !ownsTrial(red, kyrgios)) {
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(red);
        if (existence.getSpiritualHealth() - amount <= 1D) {
            existence.setSpiritualHealth(1D);
            existence.markDirty();
            failTraining(red, kyrgios);
            return true;
        }
        return false;
    }

    /**
     * Applies only to a player hit by some other living entity whose bounding box is under 1 block
     * tall, with stories enabled and the service active. Once the BEATEN_BY_A_DWARF story is
     * completed, damage is multiplied by 1.5, e.g. 10 becomes 15; otherwise the amount is returned
     * unchanged.
     */
    public static float applyBeatenByDwarfPenalty(LivingEntity victim, Entity source, float amount) {
        if (!(victim instanceof ServerPlayer red) || !(source instanceof LivingEntity attacker) || attacker == victim
                || attacker.getBbHeight() >= 1F || !FeatureConfig.storiesEnabled()
                || !PaidServiceManager.isActive(red)) {
            return amount;
        }
        return PlayerStoryData.get(red).isCompleted(BEATEN_BY_A_DWARF) ? amount * 1.5F : amount;
    }

    private static void complete(ServerPlayer red, NpcIncarnationEntity kyrgios) {
        // The ownsTrial guard makes repeat triggers from the tick and damage hooks do nothing once
        // the markers are cleared below.
        if (!ownsTrial(red, kyrgios)) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(red);
        Optional<ManasSkillInstance> existing = storage.getSkill(ModSkills.ELECTRIFICATION.get());
        // A player who already holds the skill gets a remove time of -1 and mastery reset to 0,
        // and is not taught it a second time.
        if (existing.isPresent()) {
            existing.get().setRemoveTime(-1);
            existing.get().setMastery(0D);
            existing.get().markDirty();
        } else {
            storage.learnSkill(ModSkills.ELECTRIFICATION.get().createDefaultInstance(),
                    Component.literal("Completed Kyrgios's Energy Training"));
        }
        storage.markDirty();
        // Must run before clearMarkers, because finishScenario reads the scenario marker.
        finishScenario(red, Scenario.Status.COMPLETED, 1D);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, red)
                .grade("s").text("scenario", "energy_training").build());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SKILL_OBTAINED, red)
                .resource(ModSkills.ELECTRIFICATION.get().getRegistryName()).build());
        // discard removes the NPC without passing through a death, so handleDeath is not
        // re-entered.
        kyrgios.discard();
        clearMarkers(red);
        red.sendSystemMessage(Component.literal("Energy Training complete. Electrification has become yours.")
                .withStyle(ChatFormatting.AQUA));
    }

    private static void failTraining(ServerPlayer red, NpcIncarnationEntity kyrgios) {
        if (!ownsTrial(red, kyrgios)) {
            return;
        }
        // Health is set to exactly 1, even if the player had more; spiritual health is only raised
        // to at least 1.
        red.setHealth(1F);
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(red);
            existence.setSpiritualHealth(Math.max(1D, existence.getSpiritualHealth()));
            existence.markDirty();
        } catch (RuntimeException ignored) {
            // Continue without adjusting spiritual health.
        }
        // Same ordering as complete: the scenario is finished while its marker still exists.
        finishScenario(red, Scenario.Status.FAILED, 0D);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_FAILED, red)
                .grade("s").text("scenario", "energy_training").build());
        kyrgios.discard();
        clearMarkers(red);
        red.sendSystemMessage(Component.literal("Kyrgios stopped the fatal blow. The Story 'Beaten by a dwarf' now follows you.")
                .withStyle(ChatFormatting.RED));
    }

    /**
     * No ownsTrial check and no discard, since the NPC could not be found; the markers go
     * regardless.
     */
    private static void cancelMissing(ServerPlayer red) {
        finishScenario(red, Scenario.Status.CANCELLED, 0D);
        clearMarkers(red);
        red.sendSystemMessage(Component.literal("Energy Training was cancelled because Kyrgios could not be restored.")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Does nothing without a scenario marker. It updates the first scenario whose id matches and
     * saves the list even when none matched.
     */
    private static void finishScenario(ServerPlayer red, Scenario.Status status, double progress) {
        if (!red.getPersistentData().hasUUID(TAG_SCENARIO)) {
            return;
        }
        UUID id = red.getPersistentData().getUUID(TAG_SCENARIO);
        List<Scenario> scenarios = ScenarioManager.scenarios(red);
        for (Scenario scenario : scenarios) {
            if (scenario.id.equals(id)) {
                scenario.status = status;
                scenario.progress = progress;
                break;
            }
        }
        ScenarioManager.save(red, scenarios);
    }

    /**
     * The NPC belongs to the player's trial only if the player's entity marker holds exactly this
     * NPC's UUID.
     */
    private static boolean ownsTrial(ServerPlayer red, NpcIncarnationEntity kyrgios) {
        return red != null && kyrgios != null && red.getPersistentData().hasUUID(TAG_ENTITY)
                && red.getPersistentData().getUUID(TAG_ENTITY).equals(kyrgios.getUUID());
    }

    /**
     * Checks each server level in turn and returns the first loaded entity with the id, or null.
     */
    private static Entity findEntity(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private static void clearMarkers(ServerPlayer red) {
        red.getPersistentData().remove(TAG_ENTITY);
        red.getPersistentData().remove(TAG_SCENARIO);
    }

    /**
     * Attributes the entity doesn't have are skipped silently instead of failing.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Returns 0 so command callers can pass the value straight back as a failed result.
     */
    private static int fail(ServerPlayer red, String message) {
        red.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}

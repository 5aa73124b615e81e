/*
 * Runs the server-side life of a player's Avatar bodies: creating them from a share of the owner's
 * energy and resistance Skills, designating them by sealing one of the owner's Skills, ordering
 * attacks, spawning temporary Harem swarms, and returning sealed Skills when a body ends.
 * Persistent per-avatar records in AvatarSavedData hold the owner, generation and any sealed Skill
 * tag, while LOADED_BY_OWNER indexes which bodies are currently loaded. A record is written only
 * after a body is spawned and fully copied. A Skill is stored in its record before the owner
 * forgets it. A sealed record is marked pending before the Skill is given back and removed only
 * once the owner has it again, so an offline or failed return is retried at the next login or
 * respawn.
 */
package com.jz.jeremistensura.avatar;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.AvatarSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AvatarManager {
    /**
     * In-memory index from owner UUID to the UUIDs of that owner's Avatars currently loaded on the
     * server; it is not saved, so it starts empty and is filled by trackLoaded. The inner sets are
     * concurrent key sets, and readers iterate over copies of them.
     */
    private static final Map<UUID, Set<UUID>> LOADED_BY_OWNER = new ConcurrentHashMap<>();

    private AvatarManager() {}

    /**
     * Spawns one Avatar 1.8 blocks ahead of the owner, gives it the owner's current generation,
     * copies 10% of the owner's energy and their resistances, then records it. Every failure after
     * creation discards the entity before any record exists, so saved data never points at a
     * half-built body.
     */
    public static boolean createAvatar(ManasSkillInstance skill, ServerPlayer owner) {
        MinecraftServer server = owner.getServer();
        if (server == null) return false;
        AvatarSavedData data = AvatarSavedData.get(server);
        int maximum = FeatureConfig.avatarMaximumBodies();
        // With a maximum of 3, an owner with 3 active Avatars is refused; a maximum of 0 refuses
        // every attempt.
        if (data.activeCount(owner.getUUID()) >= maximum) {
            send(owner, "You already maintain the configured maximum of " + maximum + " Avatars.", ChatFormatting.RED);
            return false;
        }

        AvatarEntity avatar = ModEntities.AVATAR.get().create(owner.serverLevel());
        if (avatar == null) {
            send(owner, "The Avatar body could not be formed.", ChatFormatting.RED);
            return false;
        }
        // Zeroing the Y component keeps the body at the owner's height; facing straight along -Z
        // gives an offset of (0, 0, -1.8), while looking straight up leaves almost no horizontal
        // offset.
        Vec3 look = owner.getLookAngle().multiply(1.8, 0, 1.8);
        avatar.moveTo(owner.getX() + look.x, owner.getY(), owner.getZ() + look.z, owner.getYRot(), owner.getXRot());
        avatar.configureBody(owner, data.generation(owner.getUUID()));
        if (!owner.serverLevel().addFreshEntity(avatar)) {
            avatar.discardManaged();
            send(owner, "There was no safe place to create the Avatar.", ChatFormatting.RED);
            return false;
        }
        // Short-circuit order means resistances are copied only after the energy copy succeeded.
        if (!applyTenPercentExistence(owner, avatar) || !copyResistances(owner, avatar)) {
            avatar.discardManaged();
            send(owner, "The Avatar could not copy your existence safely; no body was created.", ChatFormatting.RED);
            return false;
        }
        data.addAvatar(avatar.getUUID(), owner.getUUID(), avatar.ownerGeneration());
        trackLoaded(avatar);
        skill.addMasteryPoint(owner);
        skill.setCoolDown(2, AvatarSkill.MODE_CREATE_AVATAR);
        send(owner, "An unconscious Avatar has been created. It will remain completely still until designated.",
                ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    public static boolean openDesignation(ServerPlayer owner) {
        // Only a living entity within 12 blocks and inside the gaze cone qualifies; conscious,
        // Harem or foreign Avatars are rejected before the appearance menu opens.
        AvatarEntity avatar = lookedAtAvatar(owner, 12);
        if (avatar == null || !avatar.controlledBy(owner) || avatar.isConscious() || avatar.isHaremAvatar()) {
            send(owner, "Look directly at one of your unconscious Avatars.", ChatFormatting.RED);
            return false;
        }
        AvatarMenus.openAppearance(owner, avatar);
        return true;
    }

    /**
     * Handles the menu's answer, so every condition is checked again here because the avatar, the
     * chosen player or the Skill may have changed since the menu opened. The Skill's tag is
     * attached to the record before the owner forgets it, and if forgetting did not take effect
     * the seal is cleared, keeping the Skill in exactly one place.
     */
    public static boolean designate(ServerPlayer owner, UUID avatarId, UUID appearanceId, ResourceLocation skillId) {
        AvatarEntity avatar = ownedAvatar(owner, avatarId);
        if (avatar == null || avatar.isConscious() || avatar.isHaremAvatar() || avatar.isRogue()) {
            send(owner, "That unconscious Avatar is no longer available.", ChatFormatting.RED);
            return false;
        }
        // The appearance must be a player online on this server; otherwise the menu reopens for
        // another choice.
        ServerPlayer appearance = owner.getServer() == null ? null : owner.getServer().getPlayerList().getPlayer(appearanceId);
        if (appearance == null) {
            send(owner, "That appearance is no longer online. Choose another player.", ChatFormatting.RED);
            AvatarMenus.openAppearance(owner, avatar);
            return false;
        }
        if (skillId == null || skillId.equals(ModSkills.AVATAR.get().getRegistryName())) {
            send(owner, "Avatar itself cannot be used as the consciousness seal.", ChatFormatting.RED);
            return false;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(owner);
        ManasSkillInstance sealed = skills.getSkill(skillId).orElse(null);
        if (!isSealable(sealed)) {
            send(owner, "That Skill is not available to seal.", ChatFormatting.RED);
            return false;
        }

        AvatarSavedData data = AvatarSavedData.get(owner.getServer());
        AvatarSavedData.AvatarRecord record = data.record(avatarId);
        // A pending record is already waiting to return a Skill, and a record with a seal is
        // already designated, so neither may take a second Skill.
        if (record == null || record.pendingReturn() || record.hasSealedSkill()) {
            send(owner, "That Avatar's consciousness record is invalid or already occupied.", ChatFormatting.RED);
            return false;
        }
        // Storing a copy of the tag keeps the saved seal independent of the live instance that is
        // about to be forgotten.
        CompoundTag exactSkill = sealed.toNBT().copy();
        if (!data.attachSeal(avatarId, exactSkill, skillId.toString())) return false;
        skills.forgetSkill(skillId);
        skills.markDirty();
        // Checks that forgetting really removed the Skill; otherwise the seal is dropped so the
        // Skill is not duplicated when the Avatar ends.
        if (skills.getSkill(skillId).isPresent()) {
            data.clearSeal(avatarId);
            send(owner, "That Skill could not be sealed.", ChatFormatting.RED);
            return false;
        }
        // nextDouble lies in [0, 1), so a chance of 0 never makes a rogue Avatar and a chance of 1
        // always does.
        boolean rogue = owner.getRandom().nextDouble() < FeatureConfig.avatarRogueChance();
        avatar.awaken(appearance.getGameProfile(), rogue);
        awardMastery(owner);
        if (rogue) {
            send(owner, "The Avatar became sentient. It rejected your order and is running away to begin its own story!",
                    ChatFormatting.DARK_RED);
        } else {
            send(owner, appearance.getGameProfile().getName() + "'s consciousness was designated. The Avatar will now follow you.",
                    ChatFormatting.LIGHT_PURPLE);
        }
        return true;
    }

    /**
     * Sneaking while looking at one of the owner's own Avatars dismisses it; otherwise every
     * loaded conscious, loyal, non-Harem Avatar in the owner's level is sent after the mob in view
     * within 48 blocks.
     */
    public static boolean useOrder(ManasSkillInstance skill, ServerPlayer owner) {
        LivingEntity lookedAt = lookedAtLiving(owner, 48);
        if (owner.isShiftKeyDown() && lookedAt instanceof AvatarEntity avatar) {
            if (!avatar.controlledBy(owner) || avatar.isHaremAvatar()) {
                send(owner, "That Avatar does not answer to you.", ChatFormatting.RED);
                return false;
            }
            dismiss(owner, avatar);
            skill.addMasteryPoint(owner);
            return true;
        }
        // The pattern variable target is bound only when the entity is a Mob, and Avatars are
        // excluded so bodies cannot be ordered against each other.
        if (!(lookedAt instanceof Mob target) || lookedAt instanceof AvatarEntity || !lookedAt.isAlive()) {
            send(owner, "Look directly at a mob to order your conscious Avatars to attack it.", ChatFormatting.RED);
            return false;
        }
        int ordered = 0;
        for (AvatarEntity avatar : loadedOwned(owner)) {
            if (!avatar.isConscious() || avatar.isRogue() || avatar.isHaremAvatar() || !avatar.isAlive()) continue;
            // Clearing the static flag lets a body that was standing still move toward the target.
            avatar.setStatic(false);
            avatar.setTarget(target);
            avatar.getNavigation().moveTo(target, 1.85D);
            ordered++;
        }
        if (ordered == 0) {
            send(owner, "You have no conscious Avatars nearby to receive the order.", ChatFormatting.RED);
            return false;
        }
        skill.addMasteryPoint(owner);
        send(owner, ordered + (ordered == 1 ? " Avatar attacks " : " Avatars attack ") + target.getName().getString() + ".",
                ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    /**
     * Needs mastery and no active Harem cooldown, then spawns the configured number of short-lived
     * Avatars around the mob in view. Harem bodies are tracked in memory but never recorded in
     * saved data, so they hold no seal, and the cooldown starts only if at least one body spawned.
     */
    public static boolean useHarem(ManasSkillInstance skill, ServerPlayer owner) {
        if (!skill.isMastered(owner)) {
            send(owner, "Harem requires Avatar mastery.", ChatFormatting.RED);
            return false;
        }
        if (skill.onCoolDown(AvatarSkill.MODE_HAREM)) return false;
        LivingEntity lookedAt = lookedAtLiving(owner, 48);
        if (!(lookedAt instanceof Mob target) || lookedAt instanceof AvatarEntity || !lookedAt.isAlive()) {
            send(owner, "Look directly at a mob for the Harem to swarm.", ChatFormatting.RED);
            return false;
        }
        int wanted = FeatureConfig.avatarHaremCount();
        // Seconds become ticks at 20 per second, so 15 seconds gives 300 ticks.
        int durationTicks = FeatureConfig.avatarHaremDurationSeconds() * 20;
        int generation = AvatarSavedData.get(owner.getServer()).generation(owner.getUUID());
        int spawned = 0;
        for (int index = 0; index < wanted; index++) {
            AvatarEntity avatar = ModEntities.AVATAR.get().create(owner.serverLevel());
            if (avatar == null) continue;
            // Spread the bodies in a ring around the target, alternating between three radii
            double angle = (Math.PI * 2.0 * index) / Math.max(1, wanted);
            // With 6 bodies the angle steps by 60 degrees and indices 0 to 5 get radii 2.2, 2.85,
            // 3.5, 2.2, 2.85, 3.5; each body's yaw is set to its angle in degrees.
            double radius = 2.2 + (index % 3) * 0.65;
            avatar.moveTo(target.getX() + Math.cos(angle) * radius, target.getY(),
                    target.getZ() + Math.sin(angle) * radius, (float) Math.toDegrees(angle), 0);
            avatar.configureHarem(owner, generation, target, durationTicks);
            if (owner.serverLevel().addFreshEntity(avatar)) {
                trackLoaded(avatar);
                spawned++;
            } else {
                avatar.discardManaged();
            }
        }
        if (spawned == 0) {
            send(owner, "The Harem could not form here.", ChatFormatting.RED);
            return false;
        }
        skill.setCoolDown(FeatureConfig.avatarHaremCooldownSeconds(), AvatarSkill.MODE_HAREM);
        send(owner, "Harem! " + spawned + " harmless Avatars flood " + target.getName().getString()
                + "'s view and attacks.", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    /**
     * Zeroes the body's EP and sets it to skip the EP drop, so killing a copy yields no energy; a
     * failure to reach its existence storage is ignored so the equipment clearing and record
     * handling still run. Harem bodies stop after their six equipment slots are emptied.
     */
    public static void onAvatarDeath(AvatarEntity avatar, DamageSource source) {
        if (avatar == null || avatar.level().isClientSide()) return;
        try {
            IExistence copiedExistence = TensuraStorages.getExistenceFrom(avatar);
            copiedExistence.setSkippingEPDrop(true);
            copiedExistence.setEP(0);
            copiedExistence.markDirty();
        } catch (RuntimeException ignored) {}
        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            avatar.setItemSlot(slot, ItemStack.EMPTY);
        }
        if (avatar.isHaremAvatar()) return;
        // A death message is broadcast only for conscious Avatars and only when the death-message
        // game rule is on.
        if (avatar.isConscious() && avatar.level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)
                && avatar.getServer() != null) {
            avatar.getServer().getPlayerList().broadcastSystemMessage(avatar.getCombatTracker().getDeathMessage(), false);
        }
        releaseOrQueue(avatar);
    }

    /**
     * Covers removals other than death; Harem bodies have no record, so they are skipped.
     */
    public static void onUnexpectedRemoval(AvatarEntity avatar) {
        if (avatar == null || avatar.level().isClientSide() || avatar.isHaremAvatar()) return;
        releaseOrQueue(avatar);
    }

    /**
     * A record without a seal is simply deleted. A sealed record is marked pending first, so if
     * the owner is offline or the return fails, onOwnerLoginOrRespawn finds it later; the record
     * is looked up again after marking so the restore sees the new state.
     */
    private static void releaseOrQueue(AvatarEntity avatar) {
        MinecraftServer server = avatar.getServer();
        if (server == null) return;
        AvatarSavedData data = AvatarSavedData.get(server);
        AvatarSavedData.AvatarRecord record = data.record(avatar.getUUID());
        if (record == null) return;
        if (!record.hasSealedSkill()) {
            data.remove(record.avatarId());
            return;
        }
        data.markPending(record.avatarId());
        ServerPlayer owner = server.getPlayerList().getPlayer(record.ownerId());
        if (owner != null) restoreRecord(owner, data.record(record.avatarId()));
    }

    /**
     * Death only invalidates; the sealed Skills stay pending and are returned by
     * onOwnerLoginOrRespawn.
     */
    public static void onOwnerActualDeath(ServerPlayer owner) {
        invalidateAll(owner, false);
    }

    public static void onAvatarSkillForgotten(ServerPlayer owner) {
        invalidateAll(owner, true);
    }

    /**
     * Advancing the generation lets bodies created under the old generation be told apart from
     * newer ones. Loaded bodies are searched in every level and discarded, iterating a copy so the
     * loop is unaffected by changes to the set during discards; the owner's index entry is then
     * dropped.
     */
    private static void invalidateAll(ServerPlayer owner, boolean restoreImmediately) {
        MinecraftServer server = owner.getServer();
        if (server == null) return;
        AvatarSavedData data = AvatarSavedData.get(server);
        data.advanceGeneration(owner.getUUID());
        data.ownerDied(owner.getUUID());
        for (UUID avatarId : new LinkedHashSet<>(LOADED_BY_OWNER.getOrDefault(owner.getUUID(), Set.of()))) {
            AvatarEntity avatar = findLoaded(server, avatarId);
            if (avatar != null) avatar.discardManaged();
        }
        LOADED_BY_OWNER.remove(owner.getUUID());
        if (!restoreImmediately) return;

        // Iterates a copy because each successful restore removes a record from the pending
        // collection.
        for (AvatarSavedData.AvatarRecord record : new ArrayList<>(data.pendingFor(owner.getUUID()))) {
            restoreRecord(owner, record);
        }
    }

    public static void onOwnerLoginOrRespawn(ServerPlayer owner) {
        MinecraftServer server = owner.getServer();
        if (server == null) return;
        AvatarSavedData data = AvatarSavedData.get(server);
        for (AvatarSavedData.AvatarRecord record : new ArrayList<>(data.pendingFor(owner.getUUID()))) {
            restoreRecord(owner, record);
        }
    }

    /**
     * Marks the record pending without returning the Skill, leaving that to the owner's next login
     * or respawn; Harem bodies are discarded with no record work.
     */
    public static void expireAfterOwnerDeath(AvatarEntity avatar) {
        if (avatar == null || avatar.level().isClientSide()) return;
        MinecraftServer server = avatar.getServer();
        if (server != null && !avatar.isHaremAvatar()) {
            AvatarSavedData.get(server).markPending(avatar.getUUID());
        }
        avatar.discardManaged();
    }

    /**
     * A sealed Skill is queued and returned at once; an unsealed record is deleted. The body is
     * discarded either way.
     */
    private static void dismiss(ServerPlayer owner, AvatarEntity avatar) {
        MinecraftServer server = owner.getServer();
        if (server == null) return;
        AvatarSavedData data = AvatarSavedData.get(server);
        AvatarSavedData.AvatarRecord record = data.record(avatar.getUUID());
        if (record != null && record.hasSealedSkill()) {
            data.markPending(record.avatarId());
            restoreRecord(owner, data.record(record.avatarId()));
        } else if (record != null) {
            data.remove(record.avatarId());
        }
        avatar.discardManaged();
        send(owner, "The selected Avatar disappeared.", ChatFormatting.GRAY);
    }

    /**
     * Returns true once the owner holds the Skill again. If the owner already has a Skill with
     * that id, the record is deleted and the sealed copy is not restored. An unparsable id, a
     * mismatched or rejected instance, or an exception all return false and keep the record
     * pending for a later attempt.
     */
    private static boolean restoreRecord(ServerPlayer owner, AvatarSavedData.AvatarRecord record) {
        if (record == null || !record.hasSealedSkill()) return false;
        AvatarSavedData data = AvatarSavedData.get(owner.getServer());
        ResourceLocation skillId = ResourceLocation.tryParse(record.sealedSkillId());
        if (skillId == null) return false;
        SkillStorage skills = SkillAPI.getSkillsFrom(owner);
        if (skills.getSkill(skillId).isPresent()) {
            data.remove(record.avatarId());
            return true;
        }
        try {
            ManasSkillInstance exact = ManasSkillInstance.fromNBT(record.sealedSkill().copy());
            if (exact == null || !skillId.equals(exact.getSkillId()) || !skills.learnSkill(exact)) return false;
            skills.markDirty();
            data.remove(record.avatarId());
            send(owner, exact.getDisplayName().getString() + " returned when the Avatar ended.", ChatFormatting.LIGHT_PURPLE);
            return true;
        } catch (RuntimeException ignored) {
            send(owner, "A sealed Avatar Skill is waiting to return; re-enable its registry and reconnect.", ChatFormatting.RED);
            return false;
        }
    }

    /**
     * Lists the owner's learned Skills that pass isSealable, sorted by display name ignoring case,
     * so "aura" sorts before "Barrier".
     */
    public static Collection<ManasSkillInstance> sealableSkills(ServerPlayer owner) {
        return SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream()
                .filter(AvatarManager::isSealable)
                .sorted(Comparator.comparing(instance -> instance.getDisplayName().getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Excludes the Avatar Skill itself, Skills protected by TheOldestDreamSkill, temporary Skills
     * and sub-instances, as well as null instances or ids.
     */
    private static boolean isSealable(ManasSkillInstance instance) {
        return instance != null && instance.getSkillId() != null
                && !instance.getSkillId().equals(ModSkills.AVATAR.get().getRegistryName())
                && !TheOldestDreamSkill.isProtectedSkill(instance.getSkillId())
                && !instance.isTemporarySkill() && !instance.isSubInstance();
    }

    /**
     * Looks only in the owner's current level, so an Avatar in another dimension gives null.
     */
    public static AvatarEntity ownedAvatar(ServerPlayer owner, UUID avatarId) {
        if (owner == null || avatarId == null) return null;
        return owner.serverLevel().getEntity(avatarId) instanceof AvatarEntity avatar && avatar.controlledBy(owner) ? avatar : null;
    }

    private static AvatarEntity lookedAtAvatar(ServerPlayer owner, double range) {
        return lookedAtLiving(owner, range) instanceof AvatarEntity avatar ? avatar : null;
    }

    /**
     * Gathers live, non-spectator entities in the owner's box swept along the gaze and widened by
     * 1.5 blocks, then keeps those whose eyes lie within range and whose direction from the
     * owner's eyes has a cosine above 0.88 with the look vector. The zero-length check avoids
     * normalizing a zero vector, and the candidate nearest the owner wins.
     */
    private static LivingEntity lookedAtLiving(ServerPlayer owner, double range) {
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle().normalize();
        AABB area = owner.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        return owner.level().getEntitiesOfClass(LivingEntity.class, area,
                        entity -> entity != owner && entity.isAlive() && !entity.isSpectator()).stream()
                .filter(entity -> {
                    Vec3 to = entity.getEyePosition().subtract(eye);
                    return to.lengthSqr() <= range * range && to.lengthSqr() > 0
                            && to.normalize().dot(look) > 0.88;
                })
                .min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
    }

    /**
     * Resolves indexed ids in the owner's current level only; ids that no longer resolve or belong
     * to someone else are skipped but left in the index.
     */
    private static List<AvatarEntity> loadedOwned(ServerPlayer owner) {
        List<AvatarEntity> result = new ArrayList<>();
        for (UUID id : new LinkedHashSet<>(LOADED_BY_OWNER.getOrDefault(owner.getUUID(), Set.of()))) {
            if (owner.serverLevel().getEntity(id) instanceof AvatarEntity avatar && avatar.originalOwner() != null
                    && avatar.originalOwner().equals(owner.getUUID())) {
                result.add(avatar);
            }
        }
        return result;
    }

    /**
     * Checks every level because invalidation must reach bodies in any dimension.
     */
    private static AvatarEntity findLoaded(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof AvatarEntity avatar) return avatar;
        }
        return null;
    }

    /**
     * Server-side only; bodies without an original owner are never indexed.
     */
    public static void trackLoaded(AvatarEntity avatar) {
        if (avatar == null || avatar.originalOwner() == null || avatar.level().isClientSide()) return;
        LOADED_BY_OWNER.computeIfAbsent(avatar.originalOwner(), ignored -> ConcurrentHashMap.newKeySet()).add(avatar.getUUID());
    }

    /**
     * Removes the owner's entry once its set empties, so the map holds only owners with loaded
     * bodies.
     */
    public static void untrack(AvatarEntity avatar) {
        if (avatar == null || avatar.originalOwner() == null) return;
        Set<UUID> ids = LOADED_BY_OWNER.get(avatar.originalOwner());
        if (ids == null) return;
        ids.remove(avatar.getUUID());
        if (ids.isEmpty()) LOADED_BY_OWNER.remove(avatar.originalOwner());
    }

    /**
     * Copies 10% of the owner's EP, magicule and aura. For example, EP 5000 gives 500 and a
     * maximum magicule of 800 gives 80; both maximums are floored at 1, and the current values are
     * clamped to the new maximums. Any runtime exception returns false so the caller discards the
     * body.
     */
    private static boolean applyTenPercentExistence(ServerPlayer owner, AvatarEntity avatar) {
        try {
            IExistence source = TensuraStorages.getExistenceFrom(owner);
            IExistence target = TensuraStorages.getExistenceFrom(avatar);
            double ep = Math.max(0, source.getEP() * 0.10);
            double maximumMagicule = Math.max(1, EnergyHelper.getMaxMagicule(owner) * 0.10);
            double maximumAura = Math.max(1, EnergyHelper.getMaxAura(owner) * 0.10);
            EnergyHelper.setBaseMaxEP(avatar, ep);
            EnergyHelper.setMaxMagicule(avatar, maximumMagicule);
            EnergyHelper.setMaxAura(avatar, maximumAura);
            target.setSkippingEPDrop(true);
            target.setEP(ep);
            target.setMagicule(Math.min(maximumMagicule, Math.max(0, source.getMagicule() * 0.10)));
            target.setAura(Math.min(maximumAura, Math.max(0, source.getAura() * 0.10)));
            target.setSpiritualHealth(avatar.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            target.markDirty();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean copyResistances(ServerPlayer owner, AvatarEntity avatar) {
        SkillStorage targetSkills = SkillAPI.getSkillsFrom(avatar);
        // Iterates a snapshot of the owner's learned Skills so learning on the avatar cannot
        // disturb the loop.
        for (ManasSkillInstance source : List.copyOf(SkillAPI.getSkillsFrom(owner).getLearnedSkills())) {
            if (!(source.getSkill() instanceof ResistSkill)) continue;
            try {
                ManasSkillInstance copy = source.copy();
                // The first refusal or exception returns false at once; resistances already copied
                // stay learned, and the caller discards the body.
                if (!targetSkills.learnSkill(copy)) return false;
                // A resistance that is toggled on for the owner is switched on for the avatar as
                // well.
                if (copy.isToggled()) copy.onToggleOn(avatar);
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        targetSkills.markDirty();
        return true;
    }

    /**
     * Looks up the owner's Avatar Skill instance because designate receives none; it does nothing
     * if the owner lacks the Skill.
     */
    private static void awardMastery(ServerPlayer owner) {
        SkillAPI.getSkillsFrom(owner).getSkill(ModSkills.AVATAR.get())
                .ifPresent(instance -> instance.addMasteryPoint(owner));
    }

    private static void send(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}

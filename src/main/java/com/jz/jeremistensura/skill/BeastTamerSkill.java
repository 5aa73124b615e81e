/*
 * The skill marks beasts as owned by a player through persistent-data tags, then lets that player
 * fuse, store and release them. onPressed sends the pressed mode to tame, fuse, storage or
 * release. onTick runs every tick but only does work every 10 or 20 ticks: it stops owned beasts
 * from fighting their tamer or each other, keeps them near the tamer, and returns beasts whose
 * FLOOD_UNTIL time has passed to storage. Ownership is the OWNER UUID in a beast's persistent
 * data; bind writes it and ownedBy reads it. The storage is a list of compound entries in the
 * player's persistent data: store appends an entry and removes the live beast, and release pops
 * the newest entry, so beasts come back last-in first-out.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Tames looked-at beasts, fuses two owned beasts into one, and keeps owned beasts in a storage of storageLimit entries. */
public class BeastTamerSkill extends Skill {
    /**
     * Mode indices. getModes reports four, and any index other than 1 to 3 falls back to taming in
     * both getModeId and onPressed.
     */
    public static final int MODE_TAMING = 0, MODE_POLYMERISATION = 1, MODE_STORAGE = 2, MODE_RELEASE = 3;
    /**
     * OWNER, TAMED, GROUP, GENERAL and FLOOD_UNTIL are written on beasts, and STORAGE is written
     * on the player.
     */
    private static final String OWNER = "JeremisBeastOwner", TAMED = "JeremisTamedBeast", GROUP = "JeremisFloodGroup", GENERAL = "JeremisFloodGeneral",
            STORAGE = "JeremisBeastStorage", FLOOD_UNTIL = "JeremisFloodUntil";
    /**
     * Id of the single attribute modifier that grow keeps adding fusion bonuses into.
     */
    private static final ResourceLocation FUSION = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "beast_polymerisation");
    /** A beast can be tamed while its EP is at most this multiple of the tamer's EP. */
    protected final double tamingPower;
    /**
     * Maximum number of storage entries; once the list reaches this size, store refuses and
     * returns false.
     */
    protected final int storageLimit;

    /**
     * Default unique tier: beasts up to half the tamer's max EP can be tamed, and 64 can be
     * stored.
     */
    public BeastTamerSkill() { this(SkillType.UNIQUE, 0.5, 64); }

    protected BeastTamerSkill(SkillType type, double tamingPower, int storageLimit) {
        super(type);
        this.tamingPower = tamingPower;
        this.storageLimit = storageLimit;
    }

    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/beast_tamer.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 100_000D; }
    @Override public int getMaxMastery() { return 1000; }
    @Override public int getModes(ManasSkillInstance instance) { return 4; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_POLYMERISATION -> "beast_tamer.beast_polymerisation";
            case MODE_STORAGE -> "beast_tamer.beast_storage";
            case MODE_RELEASE -> "beast_tamer.beast_release";
            default -> "beast_tamer.taming";
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only server-side players act; other users and client calls do nothing.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_POLYMERISATION -> fuse(instance, player);
            case MODE_STORAGE -> storage(instance, player);
            case MODE_RELEASE -> release(instance, player);
            default -> tame(instance, player);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        neutralizeNearby(player);
        tickOwnedBeasts(player);
    }

    /** Mobs other than NPCs, manifestations and entities that already have an owner. */
    public static boolean isBeast(LivingEntity entity) {
        // The owner test here is the vanilla owner UUID of an OwnableEntity; this skill's own
        // OWNER tag is checked separately by the callers.
        return entity instanceof Mob && entity.isAlive() && !(entity instanceof NpcIncarnationEntity) && !ManifestationManager.isManifestation(entity)
                && !(entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null);
    }

    /**
     * The threshold is inclusive: max health 300 counts as a boss and 299.9 does not.
     */
    protected static boolean isBoss(LivingEntity entity) { return entity.getMaxHealth() >= 300F; }

    protected static boolean ownedBy(LivingEntity entity, ServerPlayer player) {
        // hasUUID is checked before getUUID so an untagged entity simply fails, and only this
        // exact player's UUID matches.
        return entity.getPersistentData().hasUUID(OWNER) && entity.getPersistentData().getUUID(OWNER).equals(player.getUUID());
    }

    protected void tame(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity beast = NewSkillSupport.target(player, 16D);
        if (beast == null || !isBeast(beast)) { NewSkillSupport.send(player, "Look at a beast to tame it.", ChatFormatting.GRAY); return; }
        if (beast.getPersistentData().hasUUID(OWNER)) {
            NewSkillSupport.send(player, ownedBy(beast, player) ? "That beast already follows you." : "That beast already serves another tamer.", ChatFormatting.GRAY);
            return;
        }
        // && binds before ||, so the test is (boss and skill not ULTIMATE) or EP too high.
        // Example: tamer max EP 10,000 with tamingPower 0.5 allows up to 5,000 EP, so a 5,001 EP
        // beast is refused with a cooldown of 5.
        if (isBoss(beast) && getType() != SkillType.ULTIMATE || EnergyHelper.getMaxEP(beast) > EnergyHelper.getMaxEP(player) * tamingPower) {
            NewSkillSupport.send(player, beast.getName().getString() + " is too strong to be tamed.", ChatFormatting.RED);
            instance.setCoolDown(5, MODE_TAMING);
            return;
        }
        // Mastery and the longer cooldown of 10 apply only after a successful bind.
        bind(beast, player);
        instance.addMasteryPoint(player);
        instance.setCoolDown(10, MODE_TAMING);
        NewSkillSupport.send(player, beast.getName().getString() + " has been tamed.", ChatFormatting.GREEN);
    }

    private static void bind(LivingEntity beast, ServerPlayer player) {
        beast.getPersistentData().putUUID(OWNER, player.getUUID());
        beast.getPersistentData().putBoolean(TAMED, true);
        // Dropping the target stops an attack in progress, and persistence keeps the tamed mob
        // from despawning.
        if (beast instanceof Mob mob) { mob.setTarget(null); mob.setPersistenceRequired(); }
    }

    /** Beast Polymerisation: the looked-at owned beast absorbs the nearest other owned beast's health and strength. */
    protected void fuse(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity host = NewSkillSupport.target(player, 16D);
        if (host == null || !ownedBy(host, player)) { NewSkillSupport.send(player, "Look at one of your beasts to fuse it.", ChatFormatting.GRAY); return; }
        // Picks the owned living entity, other than the host, that is inside the host's box grown
        // by 8 blocks and has the smallest squared distance to it.
        LivingEntity partner = host.level().getEntitiesOfClass(LivingEntity.class, host.getBoundingBox().inflate(8D), e -> e != host && ownedBy(e, player))
                .stream().min((a, b) -> Double.compare(a.distanceToSqr(host), b.distanceToSqr(host))).orElse(null);
        if (partner == null) { NewSkillSupport.send(player, "Another owned beast must stand within eight blocks.", ChatFormatting.GRAY); return; }
        // The host gains half the partner's max health on top of any earlier fusion bonus. For
        // example, a partner with max health 40 adds 20.
        grow(host.getAttribute(Attributes.MAX_HEALTH), partner.getMaxHealth() * 0.5D);
        AttributeInstance damage = host.getAttribute(Attributes.ATTACK_DAMAGE);
        // Attack damage grows only when both entities have the attribute; half the partner's
        // current value, modifiers included, is added.
        if (damage != null && partner.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE))
            grow(damage, partner.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.5D);
        // Healing comes after max health is raised, so the partner's remaining health can fill the
        // new room.
        host.heal(partner.getHealth());
        partner.discard();
        instance.addMasteryPoint(player);
        instance.setCoolDown(30, MODE_POLYMERISATION);
        NewSkillSupport.send(player, host.getName().getString() + " absorbed " + partner.getName().getString() + ".", ChatFormatting.DARK_GREEN);
    }

    private static void grow(AttributeInstance attribute, double amount) {
        // The existing fusion amount is read, the modifier is removed, and one ADD_VALUE modifier
        // with the sum is added. Bonuses of 20 and then 15 therefore become a single +35.
        AttributeModifier old = attribute.getModifier(FUSION);
        attribute.removeModifier(FUSION);
        attribute.addOrReplacePermanentModifier(new AttributeModifier(FUSION, (old == null ? 0D : old.amount()) + amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Stores the looked-at owned beast; the first three stored lead the three groups as generals. */
    protected void storage(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity beast = NewSkillSupport.target(player, 16D);
        // getList yields an empty list when the key is absent, so a fresh tamer reads 0 stored.
        ListTag stored = player.getPersistentData().getList(STORAGE, Tag.TAG_COMPOUND);
        if (beast == null || !ownedBy(beast, player)) {
            NewSkillSupport.send(player, stored.size() + "/" + storageLimit + " beasts stored. Look at one of your beasts to store it.", ChatFormatting.GRAY);
            return;
        }
        // Group is assigned round-robin from the current count (0, 1, 2, 0, ...), and only counts
        // 0 to 2 make a general. These tags are written even if store then finds the storage full.
        beast.getPersistentData().putInt(GROUP, stored.size() % 3);
        beast.getPersistentData().putBoolean(GENERAL, stored.size() < 3);
        NewSkillSupport.send(player, store(player, beast) ? beast.getName().getString() + " entered the beast storage." : "The beast storage is full.", ChatFormatting.DARK_AQUA);
    }

    private boolean store(ServerPlayer player, LivingEntity beast) {
        // The list is re-read here because tickOwnedBeasts calls store directly as well.
        ListTag stored = player.getPersistentData().getList(STORAGE, Tag.TAG_COMPOUND);
        if (stored.size() >= storageLimit) return false;
        CompoundTag entry = new CompoundTag();
        entry.putString("Type", EntityType.getKey(beast.getType()).toString());
        // The flood expiry is removed before saving, so the stored copy carries no expiry time.
        beast.getPersistentData().remove(FLOOD_UNTIL);
        // The entity type goes into "Type" separately because saveWithoutId leaves the type id
        // out, and release needs it to recreate the entity.
        entry.put("Entity", beast.saveWithoutId(new CompoundTag()));
        entry.putInt("Group", beast.getPersistentData().getInt(GROUP));
        entry.putBoolean("General", beast.getPersistentData().getBoolean(GENERAL));
        stored.add(entry);
        // The list is written back so that an empty list returned for a missing key is kept.
        player.getPersistentData().put(STORAGE, stored);
        // The live beast is removed only after its data has been captured.
        beast.discard();
        return true;
    }

    /** Releases the last stored beast beside the tamer. */
    protected void release(ManasSkillInstance instance, ServerPlayer player) {
        ListTag stored = player.getPersistentData().getList(STORAGE, Tag.TAG_COMPOUND);
        if (stored.isEmpty() || !(player.level() instanceof ServerLevel level)) { NewSkillSupport.send(player, "No beast is stored.", ChatFormatting.GRAY); return; }
        // Release takes the newest entry, making the storage last-in first-out.
        CompoundTag entry = stored.getCompound(stored.size() - 1);
        stored.remove(stored.size() - 1);
        // The entry is removed and saved before recreation. If its type is unknown or not a living
        // entity, the entry is gone and no message is sent.
        player.getPersistentData().put(STORAGE, stored);
        Entity created = EntityType.byString(entry.getString("Type")).map(type -> type.create(level)).orElse(null);
        if (!(created instanceof LivingEntity beast)) return;
        // load restores the saved data, including position; moveTo then overrides the position to
        // 1.5 blocks along x from the tamer.
        beast.load(entry.getCompound("Entity"));
        beast.moveTo(player.getX() + 1.5D, player.getY(), player.getZ(), player.getYRot(), 0F);
        // Binding again re-applies the owner tags and persistence to the recreated entity.
        bind(beast, player);
        level.addFreshEntity(beast);
        NewSkillSupport.send(player, beast.getName().getString() + " was released.", ChatFormatting.DARK_AQUA);
    }

    /** Owned beasts never target their tamer or each other. */
    protected void neutralizeNearby(ServerPlayer player) {
        // Runs on every 10th tick of the player and only looks at mobs within 32 blocks that
        // currently have a target.
        if (player.tickCount % 10 != 0) return;
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32D), e -> e.getTarget() != null)) {
            // A target is cleared only for this tamer's beasts aimed at the tamer or at another of
            // the tamer's beasts.
            if (ownedBy(mob, player) && (mob.getTarget() == player || ownedBy(mob.getTarget(), player))) mob.setTarget(null);
        }
    }

    /** Owned beasts follow their tamer; Flood beasts return to storage when their time ends. */
    protected void tickOwnedBeasts(ServerPlayer player) {
        // Runs every 20 ticks over this tamer's beasts within 64 blocks.
        if (player.tickCount % 20 != 0) return;
        long now = player.level().getGameTime();
        for (LivingEntity beast : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(64D), e -> ownedBy(e, player))) {
            // getLong returns 0 for a missing key, so beasts with no flood time skip the expiry
            // branch.
            long until = beast.getPersistentData().getLong(FLOOD_UNTIL);
            if (until > 0L && now >= until) {
                // If the storage is full, an expired beast is discarded and not kept in the world.
                if (!store(player, beast)) beast.discard();
            } else if (beast.distanceToSqr(player) > 24D * 24D) beast.teleportTo(player.getX(), player.getY(), player.getZ());
            else if (beast instanceof Mob mob && mob.getTarget() == null && beast.distanceToSqr(player) > 64D) mob.getNavigation().moveTo(player, 1.2D);
        }
    }
}

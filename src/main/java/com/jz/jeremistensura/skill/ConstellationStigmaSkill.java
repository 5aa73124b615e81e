/*
 * Implements constellation Stigma skills, each bound to one Kind: pressing the skill on the server
 * checks the mode-0 cooldown, rejects players whose sponsor differs from the Kind's, then runs
 * that Kind's effect method. Each effect method returns whether it did anything. onPressed turns
 * that result into mastery and the Kind's own cooldown on success, or a short cooldown of 10 on
 * failure. The effects share a few helpers: single-target selection by gaze, enemy lists by radius
 * or forward cone, damage scaled by the target's max health, and removal of a fixed set of harmful
 * effects.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * One class serves all fourteen stigmas; the behaviour of an instance depends only on the Kind
 * passed to its constructor.
 */
public final class ConstellationStigmaSkill extends Skill {
    /**
     * Chooses the sponsor check, mode id, icon, magicule cost, cooldown and the effect that
     * onPressed dispatches to.
     */
    private final Kind kind;

    /**
     * Static data for each stigma. Several sponsors appear twice (rich night, scribe, lightning
     * throne, ancient liberator), so a sponsor can own more than one Kind. The icon is a path
     * resolved under the mod namespace in getSkillIcon, and cooldownSeconds is applied only after
     * a successful use.
     */
    public enum Kind {
        INDUSTRIAL_REPLICATION(NpcConstellation.MASS_PRODUCTION_MAKER, "stigma.industrial_replication", "textures/skill/stigma/weakest.png", 250_000D, 300),
        AUTHORITY_OF_THE_UNDERWORLD(NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING, "stigma.authority_of_the_underworld", "textures/skill/stigma/weakest.png", 300_000D, 120),
        FLAMES_OF_JUDGMENT(NpcConstellation.DEMON_LIKE_JUDGE_OF_FIRE, "stigma.flames_of_judgment", "textures/skill/stigma/weakest.png", 200_000D, 75),
        ABYSSAL_DRAGON_FLAME(NpcConstellation.ABYSSAL_BLACK_FLAME_DRAGON, "stigma.abyssal_dragon_flame", "textures/skill/stigma/weakest.png", 350_000D, 120),
        DIVINE_RADIANCE(NpcConstellation.SUPREME_GOD_OF_LIGHT, "stigma.divine_radiance", "textures/skill/stigma/weakest.png", 300_000D, 120),
        UNRESTRAINED_HEAVEN(NpcConstellation.PRISONER_OF_THE_GOLDEN_HEADBAND, "stigma.unrestrained_heaven", "textures/skill/stigma/weakest.png", 250_000D, 90),
        SOUL_TITHE(NpcConstellation.FATHER_OF_THE_RICH_NIGHT, "stigma.soul_tithe", "textures/skill/stigma/mid_tier.png", 600_000D, 150),
        TREASURY_BENEATH_THE_NIGHT(NpcConstellation.FATHER_OF_THE_RICH_NIGHT, "stigma.treasury_beneath_the_night", "textures/skill/stigma/strongest.png", 750_000D, 180),
        CELESTIAL_ANNOTATION(NpcConstellation.SCRIBE_OF_HEAVEN, "stigma.celestial_annotation", "textures/skill/stigma/mid_tier.png", 500_000D, 90),
        RECORDED_WEAKNESS(NpcConstellation.SCRIBE_OF_HEAVEN, "stigma.recorded_weakness", "textures/skill/stigma/strongest.png", 650_000D, 120),
        STORM_CROWN(NpcConstellation.LIGHTNING_THRONE, "stigma.storm_crown", "textures/skill/stigma/mid_tier.png", 650_000D, 120),
        THUNDEROUS_DECREE(NpcConstellation.LIGHTNING_THRONE, "stigma.thunderous_decree", "textures/skill/stigma/strongest.png", 850_000D, 180),
        BROKEN_SHACKLES(NpcConstellation.MOST_ANCIENT_LIBERATOR, "stigma.broken_shackles", "textures/skill/stigma/mid_tier.png", 750_000D, 300),
        HEAVEN_DEFYING_BODY(NpcConstellation.MOST_ANCIENT_LIBERATOR, "stigma.heaven_defying_body", "textures/skill/stigma/strongest.png", 800_000D, 180);

        private final NpcConstellation sponsor;
        private final String modeId;
        private final String icon;
        private final double magiculeCost;
        private final int cooldownSeconds;

        Kind(NpcConstellation sponsor, String modeId, String icon, double magiculeCost, int cooldownSeconds) {
            this.sponsor = sponsor;
            this.modeId = modeId;
            this.icon = icon;
            this.magiculeCost = magiculeCost;
            this.cooldownSeconds = cooldownSeconds;
        }
    }

    /**
     * Every stigma is registered as an intrinsic skill; the Kind fixes everything else about it.
     */
    public ConstellationStigmaSkill(Kind kind) {
        super(SkillType.INTRINSIC);
        this.kind = kind;
    }

    public Kind kind() {
        return this.kind;
    }

    public ResourceLocation getSkillIcon() {
        // Builds the icon location from the Kind's relative path, so the
        // mid_tier/strongest/weakest textures must exist under the jeremis_tensura namespace.
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", this.kind.icon);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Acquiring costs nothing, so a stigma can be granted without any magicule check.
        return 0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost depends only on the Kind, not on the user or mode; for example
        // THUNDEROUS_DECREE always reports 850,000.
        return this.kind.magiculeCost;
    }

    public int getMaxMastery() {
        return 1000;
    }

    /**
     * Never toggled, so onPressed is the only path that triggers an effect.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        // A single mode, which is why every cooldown call in onPressed uses mode index 0.
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return this.kind.modeId;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Effects, messages and inventory changes run only on the server and only for players; any
        // other caller returns without a cooldown.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (instance.onCoolDown(0)) {
            return;
        }

        // A player with no sponsor becomes null, which never equals a Kind's sponsor, so an
        // unsponsored player always gets the rejection message.
        NpcConstellation sponsor = NpcSponsorManager.sponsor(player).orElse(null);
        if (sponsor != this.kind.sponsor) {
            send(player, "This Stigma only answers the Incarnation of " + this.kind.sponsor.displayName() + ".", ChatFormatting.RED);
            // A wrong sponsor costs only a cooldown of 5 and no mastery, keeping repeated presses
            // from spamming chat.
            instance.setCoolDown(5, 0);
            return;
        }

        // A switch expression over an enum must cover every constant, so adding a Kind without a
        // matching case fails to compile instead of silently doing nothing.
        boolean success = switch (this.kind) {
            case INDUSTRIAL_REPLICATION -> industrialReplication(player);
            case AUTHORITY_OF_THE_UNDERWORLD -> authorityOfTheUnderworld(player);
            case FLAMES_OF_JUDGMENT -> flamesOfJudgment(player);
            case ABYSSAL_DRAGON_FLAME -> abyssalDragonFlame(player);
            case DIVINE_RADIANCE -> divineRadiance(player);
            case UNRESTRAINED_HEAVEN -> unrestrainedHeaven(player);
            case SOUL_TITHE -> soulTithe(player);
            case TREASURY_BENEATH_THE_NIGHT -> treasuryBeneathTheNight(player);
            case CELESTIAL_ANNOTATION -> celestialAnnotation(player);
            case RECORDED_WEAKNESS -> recordedWeakness(player);
            case STORM_CROWN -> stormCrown(player);
            case THUNDEROUS_DECREE -> thunderousDecree(player);
            case BROKEN_SHACKLES -> brokenShackles(player);
            case HEAVEN_DEFYING_BODY -> heavenDefyingBody(player);
        };

        // Failed uses, such as no target or an unsuitable held item, get a cooldown of 10 and no
        // mastery point.
        if (!success) {
            instance.setCoolDown(10, 0);
            return;
        }
        instance.addMasteryPoint(player);
        // Runs after the effect method, so it overrides any cooldown reset done inside the effect
        // for this same instance.
        instance.setCoolDown(this.kind.cooldownSeconds, 0);
    }

    private static boolean industrialReplication(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        // Requiring a max stack of at least 16 excludes tools and other unstackables. Since the
        // max is then at least 16, amount below is always 8.
        if (held.isEmpty() || !held.isStackable() || held.getMaxStackSize() < 16) {
            send(player, "Hold a stackable item with a maximum stack size of at least 16.", ChatFormatting.RED);
            return false;
        }
        int amount = Math.min(held.getMaxStackSize(), 8);
        // The copy keeps the held item's data; the held stack itself is not changed.
        ItemStack copies = held.copy();
        copies.setCount(amount);
        if (!player.getInventory().add(copies)) {
            // Anything Inventory.add could not place is dropped at the player instead of being
            // lost.
            player.drop(copies, false);
        }
        send(player, "Industrial Replication produced " + amount + " additional item(s).", ChatFormatting.GOLD);
        return true;
    }

    private static boolean authorityOfTheUnderworld(ServerPlayer player) {
        // Gathers non-allied living entities within 12 blocks of the player's bounding box; an
        // empty list fails without effects.
        List<LivingEntity> targets = enemies(player, 12D);
        if (targets.isEmpty()) {
            send(player, "The Underworld found no soul to claim.", ChatFormatting.GRAY);
            return false;
        }
        float drained = 0F;
        for (LivingEntity target : targets) {
            float damage = scaledDamage(target, 20F, 0.08F, 200F);
            // Only damage that hurt reports as applied counts toward healing; debuffs are applied
            // either way.
            if (target.hurt(target.damageSources().magic(), damage)) {
                drained += damage;
            }
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 2));
        }
        // Heals 20% of the damage dealt, capped at half max health. Two targets with 100 max
        // health each take min(200, 20+8) = 28, so drained is 56 and the heal is 11.2.
        player.heal(Math.min(player.getMaxHealth() * 0.5F, drained * 0.2F));
        send(player, "Authority of the Underworld dragged nearby enemies toward death.", ChatFormatting.DARK_PURPLE);
        return true;
    }

    private static boolean flamesOfJudgment(ServerPlayer player) {
        LivingEntity target = target(player, 24D);
        if (target == null) {
            send(player, "Flames of Judgment found no target.", ChatFormatting.RED);
            return false;
        }
        // Taking the max keeps a longer existing burn instead of shortening it to 300 ticks.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 300));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 2));
        target.hurt(target.damageSources().magic(), scaledDamage(target, 35F, 0.12F, 275F));
        send(player, "The guilty target was sentenced to flame.", ChatFormatting.GOLD);
        return true;
    }

    private static boolean abyssalDragonFlame(ServerPlayer player) {
        // A minimum dot product of 0.05 keeps enemies within roughly 87 degrees of the look
        // direction, about the half-space in front of the player.
        List<LivingEntity> targets = enemiesInFront(player, 16D, 0.05D);
        if (targets.isEmpty()) {
            send(player, "Abyssal Dragon Flame struck nothing.", ChatFormatting.RED);
            return false;
        }
        for (LivingEntity target : targets) {
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 400));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 3));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 2));
            target.hurt(target.damageSources().magic(), scaledDamage(target, 55F, 0.12F, 350F));
        }
        send(player, "Abyssal Dragon Flame consumed everything before you.", ChatFormatting.DARK_PURPLE);
        return true;
    }

    private static boolean divineRadiance(ServerPlayer player) {
        // Always succeeds: the self-heal and buffs apply even when no enemy is within 12 blocks.
        clearNegativeEffects(player);
        player.heal(player.getMaxHealth() * 0.5F);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 3));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 1));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 400, 3));
        for (LivingEntity target : enemies(player, 12D)) {
            target.hurt(target.damageSources().magic(), scaledDamage(target, 25F, 0.06F, 180F));
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 300, 0));
        }
        send(player, "Divine Radiance healed the chosen and burned away darkness.", ChatFormatting.YELLOW);
        return true;
    }

    private static boolean unrestrainedHeaven(ServerPlayer player) {
        clearNegativeEffects(player);
        player.setRemainingFireTicks(0);
        // Clearing fall distance means a fall already in progress deals no damage on landing.
        player.fallDistance = 0F;
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 2));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 2));
        player.addEffect(new MobEffectInstance(MobEffects.JUMP, 600, 2));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 1));
        for (LivingEntity target : enemies(player, 10D)) {
            // Flat 20 damage, not scaled by target health like the other area effects.
            target.hurt(target.damageSources().magic(), 20F);
            // Passing player minus target as the direction makes vanilla knockback push each
            // target away from the player.
            target.knockback(2.5D, player.getX() - target.getX(), player.getZ() - target.getZ());
        }
        send(player, "Unrestrained Heaven shattered every restraint.", ChatFormatting.GOLD);
        return true;
    }

    private static boolean soulTithe(ServerPlayer player) {
        // Wider radius than Authority of the Underworld, with higher scaled damage and a bigger
        // share of it returned as healing.
        List<LivingEntity> targets = enemies(player, 16D);
        if (targets.isEmpty()) {
            send(player, "Soul Tithe found no debt to collect.", ChatFormatting.GRAY);
            return false;
        }
        float drained = 0F;
        for (LivingEntity target : targets) {
            float damage = scaledDamage(target, 40F, 0.10F, 320F);
            if (target.hurt(target.damageSources().magic(), damage)) {
                drained += damage;
            }
            target.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 2));
        }
        // Heals a quarter of applied damage, capped at full max health; 80 drained yields 20
        // health.
        player.heal(Math.min(player.getMaxHealth(), drained * 0.25F));
        send(player, "Soul Tithe collected the debt of the living.", ChatFormatting.DARK_PURPLE);
        return true;
    }

    private static boolean treasuryBeneathTheNight(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Restores 30% of max magicule, clamped to the max. With a max of 1,000,000 and a current
        // 800,000, the sum of 1,100,000 is clamped to 1,000,000. Aura on the next line follows the
        // same rule.
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), existence.getMagicule() + EnergyHelper.getMaxMagicule(player) * 0.30D));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(player), existence.getAura() + EnergyHelper.getMaxAura(player) * 0.30D));
        // Marks the existence storage changed so the new magicule and aura values are saved and
        // synced.
        existence.markDirty();
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600, 6));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 2));
        send(player, "The Treasury Beneath the Night paid out its hidden wealth.", ChatFormatting.GOLD);
        return true;
    }

    private static boolean celestialAnnotation(ServerPlayer player) {
        // Uses gaze targeting up to 32 blocks; allies, the user and dead entities count as no
        // target.
        LivingEntity target = target(player, 32D);
        if (target == null) {
            send(player, "Celestial Annotation requires a visible target.", ChatFormatting.RED);
            return false;
        }
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 1));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 1));
        // Reports maximum EP rounded to a whole number, not the target's current EP.
        long ep = Math.round(EnergyHelper.getMaxEP(target));
        send(player, "Celestial Annotation — " + target.getDisplayName().getString() + ": " + Math.round(target.getHealth()) + "/" + Math.round(target.getMaxHealth()) + " HP, approximately " + ep + " EP.", ChatFormatting.AQUA);
        return true;
    }

    private static boolean recordedWeakness(ServerPlayer player) {
        LivingEntity target = target(player, 32D);
        if (target == null) {
            send(player, "Recorded Weakness requires a visible target.", ChatFormatting.RED);
            return false;
        }
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 4));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 300, 3));
        // Damage is applied after the debuffs, so they land even if the hit is blocked.
        target.hurt(target.damageSources().magic(), scaledDamage(target, 30F, 0.10F, 300F));
        send(player, "The target's recorded weakness was exposed.", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    private static boolean stormCrown(ServerPlayer player) {
        List<LivingEntity> targets = enemies(player, 20D);
        if (targets.isEmpty()) {
            send(player, "Storm Crown found no enemy beneath the sky.", ChatFormatting.GRAY);
            return false;
        }
        for (LivingEntity target : targets) {
            // Each enemy within 20 blocks takes min(280, 45 + 8% of max health), so the cap is
            // reached at 2,937.5 max health.
            target.hurt(target.damageSources().magic(), scaledDamage(target, 45F, 0.08F, 280F));
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 80));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2));
        }
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 2));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 1));
        send(player, "Storm Crown called lightning upon every nearby enemy.", ChatFormatting.AQUA);
        return true;
    }

    private static boolean thunderousDecree(ServerPlayer player) {
        LivingEntity target = target(player, 32D);
        if (target == null) {
            send(player, "Thunderous Decree requires a visible target.", ChatFormatting.RED);
            return false;
        }
        target.hurt(target.damageSources().magic(), scaledDamage(target, 100F, 0.15F, 500F));
        // Slowness amplifier 10 for 80 ticks, a short near-freeze after the hit.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 10));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 4));
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 160));
        send(player, "Thunderous Decree descended from the Lightning Throne.", ChatFormatting.GOLD);
        return true;
    }

    private static boolean brokenShackles(ServerPlayer player) {
        clearNegativeEffects(player);
        player.setRemainingFireTicks(0);
        player.fallDistance = 0F;
        // Clears cooldowns on every learned skill instance and skips null entries in the list.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (learned == null) {
                continue;
            }
            learned.setCoolDowns(0);
            learned.markDirty();
        }
        // The skill storage is marked changed as well as each instance, so the cleared cooldowns
        // are persisted and sent to the client.
        SkillAPI.getSkillsFrom(player).markDirty();
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 300, 3));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 300, 3));
        send(player, "Broken Shackles erased every restraint and cooldown.", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    private static boolean heavenDefyingBody(ServerPlayer player) {
        // Always succeeds: harmful effects are removed before the strength, resistance, speed,
        // jump and absorption buffs, each lasting 900 ticks.
        clearNegativeEffects(player);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 900, 4));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 900, 3));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 900, 3));
        player.addEffect(new MobEffectInstance(MobEffects.JUMP, 900, 3));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 900, 6));
        send(player, "Heaven-Defying Body surpassed mortal limits.", ChatFormatting.GOLD);
        return true;
    }

    /**
     * Returns the entity the user is looking at within range, or null if it is the user, missing,
     * dead or allied; callers treat null as failure.
     */
    private static LivingEntity target(LivingEntity user, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, range, false);
        return target == user || target == null || !target.isAlive() || user.isAlliedTo(target) ? null : target;
    }

    private static List<LivingEntity> enemies(LivingEntity user, double radius) {
        // The box is the user's bounding box grown by radius on every axis, so it is a cube, not a
        // sphere; corner entities up to about 1.7 times the radius away can be included.
        return new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(radius), target -> target != user && target.isAlive() && !user.isAlliedTo(target)));
    }

    private static List<LivingEntity> enemiesInFront(LivingEntity user, double radius, double minimumDot) {
        Vec3 look = user.getLookAngle().normalize();
        List<LivingEntity> result = new ArrayList<>();
        for (LivingEntity target : enemies(user, radius)) {
            // Measures direction from eye to eye, so the cone test ignores height differences
            // between feet.
            Vec3 direction = target.getEyePosition().subtract(user.getEyePosition());
            // Targets whose eyes nearly coincide with the user's are always kept, because
            // normalizing a near-zero vector would give a meaningless dot product.
            if (direction.lengthSqr() < 0.001D || look.dot(direction.normalize()) >= minimumDot) {
                result.add(target);
            }
        }
        return result;
    }

    private static float scaledDamage(LivingEntity target, float flat, float maxHealthFraction, float cap) {
        // Flat damage plus a fraction of max health, capped. With flat 35, fraction 0.12 and cap
        // 275, a 100-health target takes 47, and any target over 2,000 max health takes the cap of
        // 275.
        return Math.min(cap, flat + target.getMaxHealth() * maxHealthFraction);
    }

    /**
     * Removes only these eight effects; any other harmful effect stays on the entity.
     */
    private static void clearNegativeEffects(LivingEntity entity) {
        entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        entity.removeEffect(MobEffects.DIG_SLOWDOWN);
        entity.removeEffect(MobEffects.WEAKNESS);
        entity.removeEffect(MobEffects.POISON);
        entity.removeEffect(MobEffects.WITHER);
        entity.removeEffect(MobEffects.BLINDNESS);
        entity.removeEffect(MobEffects.DARKNESS);
        entity.removeEffect(MobEffects.LEVITATION);
    }

    private static void send(ServerPlayer player, String message, ChatFormatting color) {
        // Sends an unlocalized literal message in a single colour through the system chat channel.
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}

/*
 * Defines a small, dead-end race that evolves only from the Dokkaebi Egg and has no further
 * evolutions. The constructor adds attribute modifiers that shrink the body and adjust health,
 * speed and damage, while a nested config supplies the race's base stats and its one-block size.
 * Its race ability, used while sneaking on the server, spends 25 EP to drop a random stack of one
 * to eight eggs behind the player, who gets chat feedback for each outcome.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class ChickenRace extends DefaultRace {
    private static final double HEIGHT_METERS = 1.0D;
    private static final double SCALE = 0.5D;
    private static final double EGG_LAY_EP_COST = 25.0D;
    private static final RaceConfig.Default CONFIG = new ChickenConfig();

    /**
     * All four modifiers share one id, so the attribute system sees a single named source of
     * changes from this race.
     */
    public ChickenRace() {
        super(Difficulty.HARD);
        ResourceLocation modifier = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "chicken_race");
        addAttributeModifier(Attributes.MAX_HEALTH, modifier, 4.0D, AttributeModifier.Operation.ADD_VALUE);
        // Subtracts 0.5 from the scale attribute, which halves the player's size from the usual
        // 1.0.
        addAttributeModifier(Attributes.SCALE, modifier, -SCALE, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.MOVEMENT_SPEED, modifier, 0.02D, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, modifier, -0.5D, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(250.0D, 500.0D);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(150.0D, 300.0D);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal("Chicken");
    }

    @Override
    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/chicken");
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal("A strange dead-end evolution born from a Dokkaebi Egg that ate exactly 32 raw chicken. "
                + "It is one block tall and can spend a tiny amount of EP to lay eggs.");
    }

    /**
     * An empty list makes this race a final stage; the egg race listed below is its only
     * predecessor.
     */
    @Override
    public List<ManasRace> getNextEvolutions(final ManasRaceInstance instance, final LivingEntity entity) {
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(final ManasRaceInstance instance, final LivingEntity entity) {
        return List.of(ModRaces.DOKKAEBI_EGG.get());
    }

    /**
     * Always returns true for any source, and the damage amount is left unchanged.
     */
    @Override
    public boolean onHurt(final ManasRaceInstance instance, final LivingEntity entity, final DamageSource source,
                          final Changeable<Float> amount) {
        return true;
    }

    @Override
    public void onActivateAbility(final ManasRaceInstance instance, final LivingEntity entity) {
        // Does nothing when the Dokkaebi feature is off, on the client, or for entities other than
        // server players, since the EP storage and the spawned item are handled server side.
        if (!FeatureConfig.dokkaebiEnabled() || entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!player.isShiftKeyDown()) {
            player.sendSystemMessage(Component.literal("Shift-use your race ability to lay eggs.").withStyle(ChatFormatting.YELLOW));
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The chat text repeats the 25 from the cost constant, so both must change together.
        if (existence.getEP() < EGG_LAY_EP_COST) {
            player.sendSystemMessage(Component.literal("You need at least 25 EP to lay eggs.").withStyle(ChatFormatting.RED));
            return;
        }

        // The check above already guarantees at least 25 EP, so the floor at zero only guards the
        // subtraction; the storage is then marked changed so the new EP is kept.
        existence.setEP(Math.max(0.0D, existence.getEP() - EGG_LAY_EP_COST));
        existence.markDirty();
        // nextInt(8) yields 0 to 7, so each use lays 1 to 8 eggs.
        int count = 1 + player.getRandom().nextInt(8);
        Vec3 look = player.getLookAngle();
        // Steps 0.65 blocks against the horizontal look direction and rises 0.45; looking straight
        // along +x, a player at x=10 gets the egg at x=9.35.
        Vec3 behind = player.position().subtract(look.x * 0.65D, 0.0D, look.z * 0.65D).add(0.0D, 0.45D, 0.0D);
        ItemEntity item = new ItemEntity((ServerLevel) player.level(), behind.x, behind.y, behind.z, new ItemStack(Items.EGG, count));
        // Pushes the stack further backward at 0.08 per tick horizontally with a small 0.12 upward
        // hop; facing +x this gives (-0.08, 0.12, 0).
        item.setDeltaMovement(-look.x * 0.08D, 0.12D, -look.z * 0.08D);
        player.level().addFreshEntity(item);
        player.sendSystemMessage(Component.literal("You laid " + count + " egg" + (count == 1 ? "" : "s") + ".")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * The aura and magicule bounds repeat the base ranges returned above, so changing one set
     * means changing the other.
     */
    private static final class ChickenConfig extends RaceConfig.Default {
        @Override public double getMinAura() { return 250.0D; }
        @Override public double getMaxAura() { return 500.0D; }
        @Override public double getMinMagicule() { return 150.0D; }
        @Override public double getMaxMagicule() { return 300.0D; }
        /**
         * The one-block height that matches the halved scale modifier added in the constructor.
         */
        @Override public double getSize() { return HEIGHT_METERS; }
        @Override public double getMaxHealth() { return 24.0D; }
        @Override public double getMaxSpiritualHealth() { return 30.0D; }
        @Override public double getAttack() { return 0.5D; }
        @Override public double getAttackSpeed() { return 4.0D; }
        @Override public double getKnockbackResistance() { return 0.0D; }
        @Override public double getMovementSpeed() { return 0.12D; }
        @Override public double getSwimSpeed() { return 0.0D; }
    }
}

/*
 * Implements one race class whose four stages come from the Stage enum. Each stage supplies fixed
 * magicule and aura, health offsets, swim speed and description text. On every server tick the
 * race refills air and stops food and saturation from falling, using a snapshot kept in the race
 * instance tag. While the entity is in water or a bubble column it heals and refills magicule and
 * aura every 20 ticks, and it sets transient attribute modifiers for magic cost and, at GOD, speed
 * and damage. Evolution runs LESSER, MEDIUM, GREATER, GOD through ModRaces entries, and progress
 * is gated on EP and skill mastery.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class OceanSpiritRace extends DefaultRace {
    /**
     * Each constant lists, in order: registry path, display name, max health, max spiritual
     * health, magicule, aura, swim speed, water regen fraction, water magic cost reduction, then
     * the EP and masteries needed to evolve into that stage. For example, reaching MEDIUM takes
     * 250,000 max EP plus Water Blade and one Water Transform skill mastered.
     */
    public enum Stage {
        LESSER("lesser_ocean_spirit", "Lesser Ocean Spirit", 50, 100, 5000, 3500,
                0.2, 0.1, 0, 25_000, List.of(new Requirement("Water Current Control",
                CommonSkills.WATER_CURRENT_CONTROL::get)), "An ocean-aligned spirit blessed by deep water. Flight, Ocean's Blessing I, no hunger drain, +20% swim speed and drowning immunity."),
        /**
         * The second Requirement names two skills, and mastering either one satisfies it.
         */
        MEDIUM("medium_ocean_spirit", "Medium Ocean Spirit", 250, 1200, 5000, 3500,
                0.35, 0.25, 0, 250_000, List.of(new Requirement("Water Blade", CommonSkills.WATER_BLADE::get),
                new Requirement("Water Transform", IntrinsicSkills.WATER_TRANSFORM::get, ExtraSkills.MAGIC_WATER_TRANSFORM::get)),
                "A strengthened ocean spirit. Flight, Ocean's Blessing II, no hunger drain, +35% swim speed and drowning immunity."),
        GREATER("greater_ocean_spirit", "Greater Ocean Spirit", 825, 4875, 5000, 3500,
                0.6, 0.4, 0.15, 1_500_000, List.of(new Requirement("Water Manipulation", ExtraSkills.WATER_MANIPULATION::get),
                new Requirement("Water Domination", ExtraSkills.WATER_DOMINATION::get)),
                "A high ocean spirit. Flight, Ocean's Blessing III, no hunger drain, +60% swim speed, drowning immunity, 15% lower MP costs in water and Water Attack Resistance."),
        /**
         * GOD has zero required EP and no masteries, and targetProgress reports 100 for it
         * regardless.
         */
        GOD("god_of_the_sea_hadal", "God Of The Sea, Hadal", 1100, 6500, 5000, 3500,
                0.8, 0.75, 0.3, 0, List.of(), "God of the abyssal sea. Flight, Hadal Dominion, Ocean's Blessing IV, no hunger drain, +80% swim speed, drowning immunity and 30% lower MP costs in water.");

        final String registryPath; final String display; final double hp; final double shp; final double magicule; final double aura;
        final double swim; final double waterRegen; final double waterMagicCostReduction; final double requiredEp; final List<Requirement> masteries; final String description;
        Stage(String registryPath, String display, double hp, double shp, double magicule, double aura, double swim, double waterRegen, double waterMagicCostReduction, double requiredEp, List<Requirement> masteries, String description) { this.registryPath=registryPath; this.display=display; this.hp=hp; this.shp=shp; this.magicule=magicule; this.aura=aura; this.swim=swim; this.waterRegen=waterRegen; this.waterMagicCostReduction=waterMagicCostReduction; this.requiredEp=requiredEp; this.masteries=masteries; this.description=description; }
        /**
         * Returns null only for GOD, which getEvolutionRequirements reads as the end of the chain.
         */
        Stage next() { return switch (this) { case LESSER -> MEDIUM; case MEDIUM -> GREATER; case GREATER -> GOD; case GOD -> null; }; }
    }
    /**
     * A requirement counts as met when its primary or its alternate skill is mastered. The
     * two-argument constructor leaves alternate null, so only primary is checked.
     */
    private record Requirement(String display, Supplier<ManasSkill> primary, Supplier<ManasSkill> alternate) { private Requirement(String display, Supplier<ManasSkill> primary) { this(display, primary, null); } private boolean mastered(LivingEntity e) { return primary != null && OceanSpiritRace.mastered(e, primary.get()) || alternate != null && OceanSpiritRace.mastered(e, alternate.get()); } }

    /**
     * Fixed ids let replaceModifier remove the previous tick's modifier before it adds a new one,
     * so modifiers never stack.
     */
    private static final ResourceLocation WATER_COST = id("ocean_spirit_water_magic_cost");
    private static final ResourceLocation HADAL_DAMAGE = id("hadal_dominion_damage");
    private static final ResourceLocation HADAL_SPEED = id("hadal_dominion_speed");
    /**
     * Tag key that records whether this race switched mayfly on, so turning flight off only
     * revokes flight it granted.
     */
    private static final String FLIGHT_GRANTED = "JeremisOceanSpiritFlightGranted";
    /**
     * Tag keys holding the food and saturation snapshot that the hunger lock restores.
     */
    private static final String FOOD_LEVEL = "JeremisOceanSpiritFood";
    private static final String SATURATION = "JeremisOceanSpiritSaturation";
    private final Stage stage; private final RaceConfig.Default defaultConfig;
    public OceanSpiritRace(Stage stage) {
        // GOD uses EASY difficulty and every other stage uses INTERMEDIATE.
        super(stage == Stage.GOD ? Difficulty.EASY : Difficulty.INTERMEDIATE);
        this.stage = stage;
        this.defaultConfig = new StageDefaultConfig(stage);
        ResourceLocation modifier = id("race_" + stage.registryPath);
        // The offset is taken from the vanilla base of 20, so LESSER (hp 50) adds 30 and GOD (hp
        // 1100) adds 1080.
        addAttributeModifier(Attributes.MAX_HEALTH, modifier, stage.hp - 20.0, AttributeModifier.Operation.ADD_VALUE);
        // Clamped at zero so a stage below 20 would not lower spiritual health. Every listed stage
        // is above 20, for example MEDIUM adds 1180.
        addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, modifier, Math.max(0.0, stage.shp - 20.0), AttributeModifier.Operation.ADD_VALUE);
    }
    public Stage stage() { return stage; } @Override public RaceConfig.Default getDefaultConfig() { return defaultConfig; }
    /**
     * Min and max are equal, so each stage gets an exact starting magicule and aura rather than a
     * roll.
     */
    @Override public Pair<Double,Double> getBaseMagiculeRange() { return Pair.of(stage.magicule, stage.magicule); }
    @Override public Pair<Double,Double> getBaseAuraRange() { return Pair.of(stage.aura, stage.aura); }
    @Override public MutableComponent getName() { return Component.literal(stage.display); }
    @Override public MutableComponent getRaceDescription() { return Component.literal(stage.description); }
    @Override public ResourceLocation getRaceIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", stage == Stage.GOD ? "textures/skill/ultimate/hadal_lord_of_the_abyss.png" : "textures/skill/unique/ocean_memory.png"); }
    /**
     * Keeps only the intrinsic skills that are TensuraSkill instances.
     */
    @Override public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance i, LivingEntity e) { ArrayList<TensuraSkill> v=new ArrayList<>(); for (ManasSkill s:getIntrinsicSkills(i,e)) if (s instanceof TensuraSkill t) v.add(t); return v; }
    /**
     * The ordinal test gives Water Attack Resistance to GREATER and GOD, so the enum's declaration
     * order matters. GOD also gets four more skills.
     */
    @Override public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance i, LivingEntity e) { ArrayList<ManasSkill> v=new ArrayList<>(); if (stage.ordinal()>=Stage.GREATER.ordinal()) v.add(ResistanceSkills.WATER_ATTACK_RESISTANCE.get()); if (stage==Stage.GOD){v.add(IntrinsicSkills.WATER_BREATHING.get()); v.add(IntrinsicSkills.DIVINE_KI_RELEASE.get()); v.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get()); v.add(ResistanceSkills.WATER_ATTACK_NULLIFICATION.get());} return v; }
    /**
     * Takes the food snapshot when the race is set, so the hunger lock starts from the player's
     * current values.
     */
    @Override public void onRaceSet(ManasRaceInstance i, LivingEntity e) { super.onRaceSet(i,e); learnIntrinsicSkills(i,e); if (e instanceof ServerPlayer p) snapshotFood(i,p); }
    /**
     * Skills and the snapshot go to the new instance, because its tag is the one read on later
     * ticks.
     */
    @Override public void onRaceEvolution(ManasRaceInstance old, LivingEntity e, ManasRaceInstance next) { super.onRaceEvolution(old,e,next); learnIntrinsicSkills(next,e); if (e instanceof ServerPlayer p) snapshotFood(next,p); }
    @Override public boolean canTick(ManasRaceInstance i, LivingEntity e) { return true; }
    /**
     * Server-side only. Air is kept full every tick, which gives drowning immunity. In water,
     * every 20 ticks it heals by the stage fraction of max health and adds the same fraction of
     * max magicule and aura, capped at max. For example, LESSER with 50 max health heals 10. The
     * modifiers are rewritten every tick and drop to zero out of water. GREATER's -0.15 on
     * ADD_MULTIPLIED_TOTAL scales magic cost by 0.85.
     */
    @Override public void onTick(ManasRaceInstance i, LivingEntity e) { if (e.level().isClientSide()) return; e.setAirSupply(e.getMaxAirSupply()); if (e instanceof ServerPlayer p) preventHungerDrain(i,p); boolean water=e.isInWaterOrBubble(); if (water && e.tickCount % 20 == 0){ double fraction = stage.waterRegen; e.heal((float)(e.getMaxHealth()*fraction)); IExistence ep=TensuraStorages.getExistenceFrom(e); ep.setMagicule(Math.min(EnergyHelper.getMaxMagicule(e), ep.getMagicule()+EnergyHelper.getMaxMagicule(e)*fraction)); ep.setAura(Math.min(EnergyHelper.getMaxAura(e), ep.getAura()+EnergyHelper.getMaxAura(e)*fraction)); ep.markDirty(); } replaceModifier(e.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER),WATER_COST,water ? -stage.waterMagicCostReduction : 0); replaceModifier(e.getAttribute(Attributes.MOVEMENT_SPEED),HADAL_SPEED,water&&stage==Stage.GOD?0.2:0); replaceModifier(e.getAttribute(Attributes.ATTACK_DAMAGE),HADAL_DAMAGE,water&&stage==Stage.GOD?0.2:0); }
    /**
     * Only GOD in water cuts incoming damage by 20%, so 10 becomes 8. It always returns true.
     */
    @Override public boolean onHurt(ManasRaceInstance i, LivingEntity e, DamageSource s, Changeable<Float> a){ if (stage==Stage.GOD && e.isInWaterOrBubble() && a.isPresent()) a.set(a.get()*0.8f); return true; }
    // Toggles flight; mayfly is only revoked again if this race was the one that granted it
    @Override public void onActivateAbility(ManasRaceInstance i, LivingEntity e){ if (!(e instanceof ServerPlayer p) || e.level().isClientSide() || p.isSpectator()) return; CompoundTag tag=i.getOrCreateTag(); boolean owned=tag.getBoolean(FLIGHT_GRANTED); boolean enable=!p.getAbilities().flying; if(enable){ if(!p.getAbilities().mayfly){p.getAbilities().mayfly=true; tag.putBoolean(FLIGHT_GRANTED,true);} p.getAbilities().flying=true;} else { p.getAbilities().flying=false; if(owned)p.getAbilities().mayfly=false; tag.remove(FLIGHT_GRANTED);} i.markDirty(); p.onUpdateAbilities();}
    /**
     * Resolves the next stage through ModRaces entries and returns an empty list at GOD.
     */
    @Override public List<ManasRace> getNextEvolutions(ManasRaceInstance i, LivingEntity e) { OceanSpiritRace x = switch(stage){ case LESSER->ModRaces.MEDIUM_OCEAN_SPIRIT.get(); case MEDIUM->ModRaces.GREATER_OCEAN_SPIRIT.get(); case GREATER->ModRaces.GOD_OF_THE_SEA_HADAL.get(); case GOD->null; }; return x==null?List.of():List.of(x); }
    /**
     * The mirror of getNextEvolutions, empty at LESSER.
     */
    @Override public List<ManasRace> getPreviousEvolutions(ManasRaceInstance i, LivingEntity e) { OceanSpiritRace x = switch(stage){ case LESSER->null; case MEDIUM->ModRaces.LESSER_OCEAN_SPIRIT.get(); case GREATER->ModRaces.MEDIUM_OCEAN_SPIRIT.get(); case GOD->ModRaces.GREATER_OCEAN_SPIRIT.get(); }; return x==null?List.of():List.of(x); }
    /**
     * Returns the single next stage, or null at GOD.
     */
    @Override public ManasRace getDefaultEvolution(ManasRaceInstance i, LivingEntity e){ return getNextEvolutions(i,e).stream().findFirst().orElse(null); }
    /**
     * Builds a single combined requirement whose progress is computed when this method runs. For
     * LESSER the text reads "Reach 250,000 EP", then a mastery line for each skill tagged Complete
     * or Incomplete. At GOD the map is empty.
     */
    @Override public Map<EvolutionRequirement,Float> getEvolutionRequirements(ManasRaceInstance i, LivingEntity e){ LinkedHashMap<EvolutionRequirement,Float> m=new LinkedHashMap<>(); Stage target=stage.next(); if(target==null) return m; float progress=targetProgress(e,target); ArrayList<String> parts=new ArrayList<>(); if(target.requiredEp>0) parts.add("Reach "+format(target.requiredEp)+" EP"); for(Requirement r:target.masteries) parts.add("Mastery: "+r.display+status(e,r)); if(target==Stage.GOD) parts.add("No additional God of the Sea evolution requirements were supplied in the design sheet."); m.put(new SimpleRequirement(String.join("\n",parts),progress),progress); return m; }
    /**
     * Only the immediate next stage gets nonzero progress. Example: aiming at MEDIUM with 125,000
     * max EP gives EP progress 50. With one of two masteries done, mastery is also 50, so the
     * result is 50.
     */
    @Override public float getEvolutionProgress(ManasRaceInstance i, LivingEntity e, ManasRace target){ if(target instanceof OceanSpiritRace ocean && ocean.stage==stage.next()) return targetProgress(e,ocean.stage); return 0.0f; }
    // Progress is capped by the weaker of EP progress and mastery progress
    private float targetProgress(LivingEntity e, Stage target){ if(target==Stage.GOD) return 100; float ep=target.requiredEp<=0?100:(float)Math.min(100,EnergyHelper.getMaxEP(e)*100.0/target.requiredEp); if(target.masteries.isEmpty()) return ep; float mastery=0; for(Requirement r:target.masteries) if(r.mastered(e)) mastery+=100.0f/target.masteries.size(); return Math.min(ep,mastery); }
    private static String status(LivingEntity e, Requirement r){return r.mastered(e)?" (Complete)":" (Incomplete)";}
    /**
     * Uses a fixed locale with grouping and no decimals, so 1500000 formats as "1,500,000"
     * whatever the server locale.
     */
    private static String format(double v){return String.format(Locale.ROOT,"%,.0f",v);}
    // Restores food and saturation to the last stored values whenever they drop
    private static void preventHungerDrain(ManasRaceInstance i, ServerPlayer p){ CompoundTag tag=i.getOrCreateTag(); int food=p.getFoodData().getFoodLevel(); float sat=p.getFoodData().getSaturationLevel(); if(!tag.contains(FOOD_LEVEL)){ snapshotFood(i,p); return; } int old=tag.getInt(FOOD_LEVEL); float oldSat=tag.getFloat(SATURATION); if(food<old) p.getFoodData().setFoodLevel(old); else tag.putInt(FOOD_LEVEL,food); if(sat<oldSat&&p.getFoodData().getFoodLevel()<=old) p.getFoodData().setSaturation(oldSat); else tag.putFloat(SATURATION,sat); i.markDirty(); }
    /**
     * preventHungerDrain calls this when no snapshot exists yet. After that, any rise in food is
     * stored and any fall is reverted. Saturation is only restored while food is not above its
     * stored value.
     */
    private static void snapshotFood(ManasRaceInstance i, ServerPlayer p){ i.getOrCreateTag().putInt(FOOD_LEVEL,p.getFoodData().getFoodLevel()); i.getOrCreateTag().putFloat(SATURATION,p.getFoodData().getSaturationLevel()); i.markDirty(); }
    /**
     * Skips attributes the entity lacks. Values within 1e-6 of zero leave no modifier, and
     * transient modifiers are not saved, so each tick decides the current state.
     */
    private static void replaceModifier(AttributeInstance a, ResourceLocation id, double v){ if(a==null) return; a.removeModifier(id); if(Math.abs(v)>1.0E-6) a.addTransientModifier(new AttributeModifier(id,v,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
    /**
     * A skill the entity does not have counts as not mastered.
     */
    private static boolean mastered(LivingEntity e, ManasSkill skill){ return SkillAPI.getSkillsFrom(e).getSkill(skill).map(i->i.isMastered(e)).orElse(false); }
    /**
     * Returns the fixed text and progress it was built with, so calls made later do not recompute
     * them.
     */
    private static final class SimpleRequirement extends EvolutionRequirement { private final Component text; private final float progress; private SimpleRequirement(String text,float progress){this.text=Component.literal(text); this.progress=progress;} @Override public float getProgress(ManasRaceInstance i, LivingEntity e){return progress;} @Override public Component getRequirementComponent(ManasRaceInstance i, LivingEntity e){return text;} }
    /**
     * Supplies the stage's own values for aura, magicule, health, spiritual health and swim speed,
     * and shared constants for size, attack, attack speed, knockback resistance and movement
     * speed.
     */
    private static final class StageDefaultConfig extends RaceConfig.Default { private final Stage s; private StageDefaultConfig(Stage s){this.s=s;} @Override public double getMinAura(){return s.aura;} @Override public double getMaxAura(){return s.aura;} @Override public double getMinMagicule(){return s.magicule;} @Override public double getMaxMagicule(){return s.magicule;} @Override public double getSize(){return 0;} @Override public double getMaxHealth(){return s.hp;} @Override public double getMaxSpiritualHealth(){return s.shp;} @Override public double getAttack(){return 1;} @Override public double getAttackSpeed(){return 4;} @Override public double getKnockbackResistance(){return 0;} @Override public double getMovementSpeed(){return 0.1;} @Override public double getSwimSpeed(){return s.swim;} }
    private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",path);}
}

/*
 * A four-mode ultimate built on HeavenlyAccelerationSkill: each press sends its mode to a use
 * method, and any other mode falls back to the superclass. Made in Heaven sets an active flag and
 * resets a stage counter in the instance tag. onTick then raises the stage toward 10 while the
 * skill is toggled, turns the stage into buff strength, and clears both values once the skill is
 * untoggled. Infinite Velocity reads the same stage to scale its damage. Clash checks, stasis
 * resistance, dashing, targeting and action-bar messages all go through TemporalAuthorityHelper.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MadeInHeavenLordOfAccelerationSkill extends HeavenlyAccelerationSkill {

    public static final int MODE_MADE_IN_HEAVEN=0;
    public static final int MODE_INFINITE_VELOCITY=1;
    public static final int MODE_ACCELERATED_FATE=2;
    public static final int MODE_TIME_MUST_FLOW=3;

    protected static final String TAG_STAGE="MadeInHeavenStage";
    protected static final String TAG_ACTIVE="MadeInHeavenActive";

    public MadeInHeavenLordOfAccelerationSkill(){super(Skill.SkillType.ULTIMATE);}
    @Override public ResourceLocation getSkillIcon(){return ResourceLocation.fromNamespaceAndPath("jeremis_tensura","textures/skill/ultimate/made_in_heaven_lord_of_acceleration.png");}
    @Override public double getDefaultAcquiringMagiculeCost(){return 2_000_000;}
    @Override public int getMaxMastery(){return 5_000;}
    @Override public int getModes(ManasSkillInstance i){return 4;}
    @Override public String getModeId(ManasSkillInstance i,int m){return switch(m){case MODE_MADE_IN_HEAVEN->"made_in_heaven.made_in_heaven";case MODE_INFINITE_VELOCITY->"made_in_heaven.infinite_velocity";case MODE_ACCELERATED_FATE->"made_in_heaven.accelerated_fate";case MODE_TIME_MUST_FLOW->"made_in_heaven.time_must_flow";default->super.getModeId(i,m);};}
    @Override public double getMagiculeCost(LivingEntity e,ManasSkillInstance i,int m){return switch(m){case MODE_MADE_IN_HEAVEN->500_000;case MODE_INFINITE_VELOCITY->100_000;case MODE_ACCELERATED_FATE->150_000;case MODE_TIME_MUST_FLOW->50_000;default->0;};}
    /**
     * The stage rises by one only on game times that are multiples of 200, up to a cap of 10. amp
     * is max(1, s/2), so stages 0 to 3 give Speed amplifier 2, Haste 1 and Strength 0, and stage
     * 10 gives 6, 5 and 4. The effects last 10 ticks and fade soon after the refresh stops. The
     * stage shows every 20 ticks, in gold at 10. The else branch resets the active flag and stage
     * whenever they are not both cleared and the skill is off.
     */
    @Override public void onTick(ManasSkillInstance i,LivingEntity e){super.onTick(i,e);if(e.level().isClientSide())return;CompoundTag t=i.getOrCreateTag();long now=e.level().getGameTime();if(i.isToggled()&&t.getBoolean(TAG_ACTIVE)){int s=t.getInt(TAG_STAGE);if(now%200L==0L&&s<10){s++;t.putInt(TAG_STAGE,s);i.markDirty();}int amp=Math.max(1,s/2);e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,10,amp+1,false,true));e.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED,10,amp,false,true));e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST,10,Math.max(0,amp-1),false,true));if(e.tickCount%20==0)TemporalAuthorityHelper.sendAction(e,"Universal Acceleration: "+s+"/10",s>=10?ChatFormatting.GOLD:ChatFormatting.LIGHT_PURPLE);}else if(t.getBoolean(TAG_ACTIVE)||t.getInt(TAG_STAGE)!=0){t.putBoolean(TAG_ACTIVE,false);t.putInt(TAG_STAGE,0);i.markDirty();}}
    @Override public void onPressed(ManasSkillInstance i,LivingEntity e,int ticks,int m){if(e.level().isClientSide())return;switch(m){case MODE_MADE_IN_HEAVEN->useMadeInHeaven(i,e);case MODE_INFINITE_VELOCITY->useInfiniteVelocity(i,e);case MODE_ACCELERATED_FATE->useAcceleratedFate(i,e);case MODE_TIME_MUST_FLOW->useTimeMustFlow(i,e);default->super.onPressed(i,e,ticks,m);}}
    /**
     * Holding Time Must Flow repeats the stasis resistance and Speed III on each held call. Other
     * modes defer to the superclass.
     */
    @Override public boolean onHeld(ManasSkillInstance i,LivingEntity e,int ticks,int m){if(e.level().isClientSide())return true;if(m==MODE_TIME_MUST_FLOW){TemporalAuthorityHelper.resistStasis(e,TemporalAuthorityHelper.TIER_ULTIMATE);e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,10,2,false,true));return true;}return super.onHeld(i,e,ticks,m);}
    /**
     * A failed clash only shows its message and sets a 60-tick cooldown. A success starts the
     * stage at 0, gives mastery and sets a 600-tick cooldown.
     */
    protected void useMadeInHeaven(ManasSkillInstance i,LivingEntity e){if(i.onCoolDown(MODE_MADE_IN_HEAVEN))return;var r=TemporalAuthorityHelper.resolveTemporalClash(e,100,TemporalAuthorityHelper.TIER_ULTIMATE,false);if(!r.success){TemporalAuthorityHelper.sendAction(e,r.message,ChatFormatting.RED);i.setCoolDown(60,MODE_MADE_IN_HEAVEN);return;}CompoundTag t=i.getOrCreateTag();t.putBoolean(TAG_ACTIVE,true);t.putInt(TAG_STAGE,0);i.markDirty();i.addMasteryPoint(e);i.setCoolDown(600,MODE_MADE_IN_HEAVEN);TemporalAuthorityHelper.sendAction(e,"Made in Heaven accelerates world time from 5x to 7x until toggled off.",ChatFormatting.GOLD);}
    /**
     * The search box is the smallest box that holds 4-block margins around both the start and the
     * end. A target is hit if it touches the end box, lies within 4 blocks of the start, or its
     * 4-inflated box crosses the start-to-end line. Damage is 8 + 2 × stage: 8 at stage 0, 28 at
     * stage 10.
     */
    protected void useInfiniteVelocity(ManasSkillInstance i,LivingEntity e){if(i.onCoolDown(MODE_INFINITE_VELOCITY))return;int s=i.getOrCreateTag().getInt(TAG_STAGE);Vec3 from=e.position();TemporalAuthorityHelper.dashForward(e,100);Vec3 to=e.position();AABB end=e.getBoundingBox().inflate(4);for(LivingEntity t:e.level().getEntitiesOfClass(LivingEntity.class,end.minmax(new AABB(from,from).inflate(4)),x->x.isAlive()&&x!=e&&(x.getBoundingBox().intersects(end)||x.getBoundingBox().inflate(4).contains(from)||x.getBoundingBox().inflate(4).clip(from,to).isPresent()))){float dmg=8+s*2;t.hurt(t.damageSources().mobAttack(e),dmg);}i.addMasteryPoint(e);i.setCoolDown(30,MODE_INFINITE_VELOCITY);TemporalAuthorityHelper.sendAction(e,"Infinite Velocity pierced every foe on the path.",ChatFormatting.AQUA);}
    /**
     * Having no target costs only a 10-tick cooldown. Allies get Regeneration II and Speed II for
     * 600 ticks. Others get Wither II and Weakness II, and at least 600 fire ticks, without
     * shortening any longer burn.
     */
    protected void useAcceleratedFate(ManasSkillInstance i,LivingEntity e){if(i.onCoolDown(MODE_ACCELERATED_FATE))return;LivingEntity t=TemporalAuthorityHelper.getTarget(e,30);if(t==null){TemporalAuthorityHelper.sendAction(e,"No target selected.",ChatFormatting.YELLOW);i.setCoolDown(10,MODE_ACCELERATED_FATE);return;}if(t.isAlliedTo(e)){t.addEffect(new MobEffectInstance(MobEffects.REGENERATION,600,1,false,true));t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,600,1,false,true));}else{t.addEffect(new MobEffectInstance(MobEffects.WITHER,600,1,false,true));t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,600,1,false,true));t.setRemainingFireTicks(Math.max(t.getRemainingFireTicks(),600));}i.addMasteryPoint(e);i.setCoolDown(120,MODE_ACCELERATED_FATE);TemporalAuthorityHelper.sendAction(e,"Accelerated Fate hastened every process affecting the target.",ChatFormatting.AQUA);}
    /**
     * This mode has no cooldown check. It removes Slowness from every living entity within 32
     * blocks, the caster included, and the resistStasis result picks the message.
     */
    protected void useTimeMustFlow(ManasSkillInstance i,LivingEntity e){boolean ok=TemporalAuthorityHelper.resistStasis(e,TemporalAuthorityHelper.TIER_ULTIMATE);for(LivingEntity t:e.level().getEntitiesOfClass(LivingEntity.class,new AABB(e.blockPosition()).inflate(32),LivingEntity::isAlive))t.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);i.addMasteryPoint(e);TemporalAuthorityHelper.sendAction(e,ok?"Time Must Flow broke the Time Stop around you; stored damage was released.":"No weaker Time Stop could be broken.",ChatFormatting.LIGHT_PURPLE);}
}

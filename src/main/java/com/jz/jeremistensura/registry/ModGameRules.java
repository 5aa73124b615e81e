/*
 * Registers nine world game rules in the MISC category as static fields, so they exist once the
 * class has been loaded. Booleans and integers are mixed, with defaults such as true for automatic
 * paid service and false for custom dokkaebi use. Other code reads a rule by passing its key to
 * the level's GameRules.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.world.level.GameRules;

public final class ModGameRules {
    private ModGameRules() {}

    public static final GameRules.Key<GameRules.BooleanValue> AUTO_PAID_SERVICE =
            GameRules.register("autoPaidService", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> DOKKAEBI_USE_CUSTOM =
            GameRules.register("dokkaebiUseCustom", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_ITEM_REQUESTS =
            GameRules.register("sponsorItemRequests", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_UNIQUE_ULTIMATE_REQUESTS =
            GameRules.register("sponsorUniqueUltimateRequests", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    /**
     * The default of 6000 ticks is five minutes at the standard 20 ticks per second.
     */
    public static final GameRules.Key<GameRules.IntegerValue> REGIONAL_SCENARIO_DISCARD_TICKS =
            GameRules.register("regionalScenarioDiscardTicks", GameRules.Category.MISC, GameRules.IntegerValue.create(6000));
    public static final GameRules.Key<GameRules.IntegerValue> REGIONAL_SCENARIO_RADIUS =
            GameRules.register("regionalScenarioRadius", GameRules.Category.MISC, GameRules.IntegerValue.create(50));
    /**
     * The rule name is registered exactly as spelled, with a capital H, and that spelling is what
     * the gamerule command expects.
     */
    public static final GameRules.Key<GameRules.BooleanValue> HAKARI_SONG =
            GameRules.register("HakariSong", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> SECRET_HAKARI =
            GameRules.register("secretHakari", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> EXECUTION =
            GameRules.register("execution", GameRules.Category.MISC, GameRules.BooleanValue.create(false));

    // Loading the class registers the rules.
    public static void init() {}
}

/*
 * Registers two menu types through a deferred register. Both are built with Architectury's
 * extended factory, so they open with extra data from the server. init must attach the register to
 * the mod bus.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.gui.ScenarioRewardMenu;
import com.jz.jeremistensura.gui.TensuraListMenu;

import dev.architectury.registry.menu.MenuRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private ModMenus() {}

    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "jeremis_tensura");

    /**
     * ofExtended makes the menu constructor receive a buffer along with the container id and
     * inventory. The server must write matching data when it opens this menu, and the constructor
     * must read it in the same order.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TensuraListMenu>> TENSURA_LIST_MENU =
            MENUS.register("tensura_list_menu", () -> MenuRegistry.ofExtended(TensuraListMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ScenarioRewardMenu>> SCENARIO_REWARD_MENU =
            MENUS.register("scenario_reward_menu", () -> MenuRegistry.ofExtended(ScenarioRewardMenu::new));

    public static void init(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}

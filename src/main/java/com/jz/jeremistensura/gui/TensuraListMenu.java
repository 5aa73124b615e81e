/*
 * Provides the single list menu that every page type opens: a kind, title, subtitle, context
 * string and a list of entries, each with a label, detail, action and icon. open replaces nulls
 * with empty strings, builds the server-side menu, and writes the same fields into the open
 * packet. The client constructor reads them back in the same order. Clicks arrive as button ids
 * through clickMenuButton, which turns an id into its entry's action. handle then sends that
 * action to a page handler chosen first by prefix and then by the menu's kind.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.avatar.AvatarMenus;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DivineBlessingMenus;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.RegressorSkill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** The one list menu every Tensura-style page opens: a title, a subtitle, a context and clickable entries. */
public class TensuraListMenu extends AbstractContainerMenu {
    /**
     * The kind decides which page handler receives the clicks, and its name is sent to the client
     * and read back with valueOf.
     */
    public enum Kind { SHOP, ADAPTOR, REGRESSOR, RULE, SCENARIO, ADMIN, STORY, RETURNER, BLESSING, NEBULA, HUB, ADMIN_HUB, SCENARIO_POPUP, AVATAR, ONE_FOR_ALL }

    public record Entry(String label, String detail, String action, String icon) {
        public Entry(String label, String detail, String action) { this(label, detail, action, ""); }
    }

    private final Kind kind;
    private final String title, subtitle, context;
    private final List<Entry> entries;

    private TensuraListMenu(int id, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        super(ModMenus.TENSURA_LIST_MENU.get(), id);
        // Entries are copied into an immutable list, so later changes to the caller's list cannot
        // alter what is shown or clicked.
        this.kind = kind; this.title = s(title); this.subtitle = s(subtitle); this.context = s(context); this.entries = List.copyOf(entries);
    }

    /** Client side: the menu as the server wrote it. */
    public TensuraListMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads fields in exactly the order open writes them: kind name, title, subtitle, context,
        // then the entries.
        this(id, Kind.valueOf(buf.readUtf()), buf.readUtf(), buf.readUtf(), buf.readUtf(), read(buf));
    }

    private static List<Entry> read(RegistryFriendlyByteBuf buf) {
        List<Entry> out = new ArrayList<>();
        // A var-int count comes first, followed by four strings per entry; this must mirror the
        // write loop in open.
        for (int i = buf.readVarInt(); i > 0; i--) out.add(new Entry(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf()));
        return out;
    }

    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, List<Entry> entries) {
        open(player, kind, title, subtitle, "", entries);
    }

    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        // Null fields become empty strings, so every field can be written as a string and both
        // sides always see non-null text.
        List<Entry> clean = entries.stream().map(e -> new Entry(s(e.label()), s(e.detail()), s(e.action()), s(e.icon()))).toList();
        // The server-side menu is built from the cleaned entries, so the entries it dispatches
        // clicks from match the ones written for the client.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new TensuraListMenu(id, kind, title, subtitle, context, clean), Component.literal(s(title))), buf -> {
            buf.writeUtf(kind.name()); buf.writeUtf(s(title)); buf.writeUtf(s(subtitle)); buf.writeUtf(s(context));
            buf.writeVarInt(clean.size());
            for (Entry e : clean) { buf.writeUtf(e.label()); buf.writeUtf(e.detail()); buf.writeUtf(e.action()); buf.writeUtf(e.icon()); }
        });
    }

    private static String s(String value) { return value == null ? "" : value; }

    public Kind kind() { return kind; }
    public String context() { return context; }
    public String titleText() { return title; }
    public String subtitleText() { return subtitle; }
    public List<Entry> entries() { return entries; }

    /** A click on entry id; right clicks on Rule entries arrive offset by the entry count. */
    @Override public boolean clickMenuButton(Player player, int id) {
        // Example: a Rule menu with 5 entries that receives id 7 treats it as a right click on
        // entry 2 and appends "|__reverse" to its action.
        boolean reverse = kind == Kind.RULE && id >= entries.size();
        if (reverse) id -= entries.size();
        // Clicks from non-server players and ids outside the entry list are refused.
        if (!(player instanceof ServerPlayer sp) || id < 0 || id >= entries.size()) return false;
        String action = entries.get(id).action();
        // Blank and "noop" actions are inert, which is how pages show entries that cannot be
        // clicked.
        if (action.isBlank() || action.equals("noop")) return false;
        return handle(sp, reverse ? action + "|__reverse" : action);
    }

    private boolean handle(ServerPlayer p, String a) {
        // The hub| and admin| prefixes are checked before the kind, so these links work from any
        // menu.
        if (a.startsWith("hub|")) return HubMenus.handlePlayer(p, a);
        if (a.startsWith("admin|")) return HubMenus.handleAdmin(p, a);
        return switch (kind) {
            case RULE -> RuleTensuraMenus.handle(p, a);
            case AVATAR -> AvatarMenus.handle(p, a);
            case BLESSING -> DivineBlessingMenus.handle(p, a);
            case ONE_FOR_ALL -> OneForAllManager.handleGuiAction(p, a);
            case STORY -> StoryArchiveMenus.handle(p, a);
            case NEBULA -> NebulaMenus.handle(p, a);
            case SCENARIO, SCENARIO_POPUP -> ScenarioTensuraMenus.handle(p, a);
            case SHOP -> ScenarioShop.handle(p, a);
            case REGRESSOR -> regressor(p, a);
            case RETURNER -> ReturnerManager.handleGuiAction(p, a);
            case ADMIN -> DawnOfCreationManager.handleGuiAction(p, a);
            case ADAPTOR -> AdaptorSkill.handleGuiAction(p, a);
            // Hub menus act only through the prefixed actions above; any other action is refused.
            case HUB, ADMIN_HUB -> false;
        };
    }

    private static boolean regressor(ServerPlayer p, String a) {
        // substring(14) removes the 14-character prefix "open_category|" and keeps the category
        // name.
        if (a.equals("open_initial")) RegressorTensuraMenus.openInitial(p);
        else if (a.equals("open_worldlines")) RegressorTensuraMenus.openWorldlines(p);
        else if (a.startsWith("open_category|")) RegressorTensuraMenus.openInitialCategory(p, a.substring(14));
        else return RegressorSkill.handleArchiveAction(p, a);
        return true;
    }

    /**
     * The menu has no slots, stays valid whatever the player's position, and moves no items on
     * shift-click.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}

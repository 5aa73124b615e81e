/*
 * Client screen that draws a server-provided list of entries for a TensuraListMenu and turns
 * clicks on them into container button presses; the menu's kind and its context string pick the
 * layout, the colours and which extra controls appear. visibleEntryIndices filters the menu's
 * entries by search text and kind-specific rules. Rendering, scrolling and click handling all work
 * from that same filtered list, keeping each entry's original index so the id sent with
 * handleInventoryButtonClick matches the menu's entry order. The shop and story kinds add a
 * sidebar whose tabs press hidden navigation entries by index, while three kind/context
 * combinations build input forms whose values go out through HubNetwork. The scroll field is
 * shared state: the search box resets it, and every reader clamps it against the current filtered
 * size.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.network.HubNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

public class TensuraListScreen extends AbstractContainerScreen<TensuraListMenu> {
    /**
     * Default panel size; the constructor replaces it for the scenario popup.
     */
    private static final int WIDTH = 376;
    private static final int HEIGHT = 300;
    private static final int SIDEBAR_W = 84;
    /**
     * Row pitch in pixels; each row's box is ROW_H - 3 tall, leaving a 3 px gap that both the
     * hover test and the click test exclude.
     */
    private static final int ROW_H = 22;
    /**
     * Rows shown at once; any more filtered entries turn on scrolling, the page counter and the
     * scroll bar.
     */
    private static final int ROWS = 7;

    /**
     * Position in the filtered list of the first visible row. It can fall outside the valid range
     * after filtering or entry changes, so every reader clamps it to 0..size-ROWS.
     */
    private int scroll;
    private EditBox searchBox;
    private EditBox nebulaName;
    private EditBox nebulaTag;
    private EditBox nebulaDescription;
    private EditBox nebulaEmblem;
    private EditBox nebulaPrimary;
    private EditBox nebulaSecondary;
    /**
     * Cycle positions for the three nebula option buttons. They index both the display labels in
     * initNebulaCreationForm and the lowercase ids in submitNebulaCreation, so those paired arrays
     * must keep the same order and length.
     */
    private int nebulaMode;
    private int nebulaAlignment;
    private int nebulaDimension;
    private Button nebulaModeButton;
    private Button nebulaAlignmentButton;
    private Button nebulaDimensionButton;
    /**
     * Scenario editor inputs, created only when the context holds all seven pipe-separated parts;
     * otherwise they stay null.
     */
    private EditBox scenarioAmount;
    private EditBox scenarioSeconds;
    private EditBox scenarioReward;
    private EditBox scenarioPenalty;
    private EditBox scenarioLives;
    /**
     * Non-null only on the command argument form; keyPressed uses it to route Enter to
     * submitCommandArgument.
     */
    private EditBox commandArgument;

    public TensuraListScreen(TensuraListMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The scenario popup uses a narrower, taller panel; every other kind keeps WIDTH. The
        // scenario editor's height of 300 equals HEIGHT.
        this.imageWidth = menu.kind() == TensuraListMenu.Kind.SCENARIO_POPUP ? 300 : WIDTH;
        this.imageHeight = menu.kind() == TensuraListMenu.Kind.SCENARIO_POPUP
                ? 360 : menu.context().startsWith("scenario_editor|") ? 300 : HEIGHT;
        // Places the inherited inventory label far outside the panel; renderLabels here also never
        // calls the superclass version that would draw it.
        this.inventoryLabelY = 10_000;
    }

    /**
     * Builds the widgets for the current kind. Screens run this again on resize, so the widget
     * fields are reassigned each time, while the nebula cycle indices keep their values.
     */
    @Override
    protected void init() {
        super.init();
        // The nebula creation form returns early, so that view never gets a search box.
        if (isNebulaCreate()) {
            initNebulaCreationForm();
            return;
        }
        if (isScenarioEditor()) initScenarioNumberForm();
        if (isCommandArgumentForm()) initCommandArgumentForm();
        if (!showSearch()) return;
        searchBox = new EditBox(font, leftPos + contentX() + 6, topPos + 42,
                contentWidth() - 12, 16, Component.literal("Search"));
        searchBox.setHint(Component.literal("Search name, namespace or exact ID...")
                .withStyle(ChatFormatting.DARK_GRAY));
        searchBox.setMaxLength(96);
        // Any edit jumps back to the first row, so a narrowed result list is shown from its start.
        searchBox.setResponder(ignored -> scroll = 0);
        addRenderableWidget(searchBox);
        setInitialFocus(searchBox);
    }

    private boolean isShop() { return menu.kind() == TensuraListMenu.Kind.SHOP; }
    private boolean isStory() { return menu.kind() == TensuraListMenu.Kind.STORY; }
    private boolean isScenarioPopup() { return menu.kind() == TensuraListMenu.Kind.SCENARIO_POPUP; }
    private boolean isNebulaCreate() { return menu.kind() == TensuraListMenu.Kind.NEBULA && "create".equals(menu.context()); }
    private boolean isScenarioEditor() { return menu.kind() == TensuraListMenu.Kind.SCENARIO && menu.context().startsWith("scenario_editor|"); }
    private boolean isCommandArgumentForm() { return (menu.kind() == TensuraListMenu.Kind.HUB
            || menu.kind() == TensuraListMenu.Kind.ADMIN_HUB) && menu.context().startsWith("command_arg|"); }
    /**
     * Search is offered only for stories, the shop's mp tab, the HUB/ADMIN_HUB command browser,
     * AVATAR, ONE_FOR_ALL's ofa_stockpile and ADMIN's creator and races pages.
     */
    private boolean showSearch() {
        return isStory()
                || (isShop() && "mp".equals(menu.context()))
                || ((menu.kind() == TensuraListMenu.Kind.HUB || menu.kind() == TensuraListMenu.Kind.ADMIN_HUB)
                && menu.context().startsWith("command_browser|"))
                || menu.kind() == TensuraListMenu.Kind.AVATAR
                || (menu.kind() == TensuraListMenu.Kind.ONE_FOR_ALL && "ofa_stockpile".equals(menu.context()))
                || (menu.kind() == TensuraListMenu.Kind.ADMIN
                && ("creator".equals(menu.context()) || "races".equals(menu.context())));
    }
    /**
     * Shop and story leave room for the 84 px sidebar drawn at x 7, so their list starts at 96. At
     * WIDTH 376, contentWidth is 376 - 96 - 10 = 270 for those kinds and 356 for the others.
     */
    private int contentX() { return (isShop() || isStory()) ? 96 : 10; }
    private int contentWidth() { return imageWidth - contentX() - 10; }
    /**
     * Y of the first row, placed below whatever controls sit above the list. The search box spans
     * 42 to 58, so rows start at 64; the scenario editor's Apply button ends at 91, where its hint
     * text is drawn, so rows start at 105.
     */
    private int listTop() {
        if (isScenarioPopup()) return 158;
        if (isScenarioEditor()) return 105;
        if (isCommandArgumentForm()) return 96;
        return showSearch() ? 64 : 48;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Popup style: three nested translucent fills, each inset 5 px further, then four stacked
        // lines at the top and bottom that form a light border.
        if (isScenarioPopup()) {
            graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF222B7E8);
            graphics.fill(leftPos + 5, topPos + 5, leftPos + imageWidth - 5,
                    topPos + imageHeight - 5, 0xF13EC4ED);
            graphics.fill(leftPos + 10, topPos + 10, leftPos + imageWidth - 10,
                    topPos + imageHeight - 10, 0xEE2BAFE0);
            for (int offset = 0; offset < 4; offset++) {
                graphics.hLine(leftPos + 8 + offset, leftPos + imageWidth - 9 - offset,
                        topPos + 8 + offset, 0xFFE9FCFF);
                graphics.hLine(leftPos + 8 + offset, leftPos + imageWidth - 9 - offset,
                        topPos + imageHeight - 9 - offset, 0xFFB9F4FF);
            }
            // Thin divider under the title, and a darker area from y 145 behind the list, which
            // starts at 158 in this kind.
            graphics.fill(leftPos + 18, topPos + 50, leftPos + imageWidth - 18, topPos + 53, 0xDFFFFFFF);
            graphics.fill(leftPos + 15, topPos + 145, leftPos + imageWidth - 15,
                    topPos + imageHeight - 18, 0x40106587);
            // The popup skips the header band, the sidebar and the content panel.
            return;
        }
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF20A101A);
        graphics.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + imageHeight - 2, 0xF0162230);
        graphics.hLine(leftPos + 2, leftPos + imageWidth - 3, topPos + 2, 0xFF5CC8FF);
        graphics.hLine(leftPos + 2, leftPos + imageWidth - 3, topPos + imageHeight - 3, 0xFF253A4C);
        graphics.vLine(leftPos + 2, topPos + 2, topPos + imageHeight - 3, 0xFF31566F);
        graphics.vLine(leftPos + imageWidth - 3, topPos + 2, topPos + imageHeight - 3, 0xFF31566F);
        // Header band behind the title and subtitle, underlined in the kind's accent colour.
        graphics.fill(leftPos + 7, topPos + 7, leftPos + imageWidth - 7, topPos + 34, 0xE008111D);
        graphics.hLine(leftPos + 8, leftPos + imageWidth - 8, topPos + 34, accent());
        // Sidebars are painted in the background pass, before the labels and entries drawn over
        // them.
        if (isShop()) drawShopSidebar(graphics, mouseX, mouseY);
        if (isStory()) drawStorySidebar(graphics, mouseX, mouseY);
        int cx = leftPos + contentX();
        // Content panel from contentX to contentX + contentWidth, the same horizontal span that
        // the entries, hover tests and clicks use.
        graphics.fill(cx, topPos + 39, cx + contentWidth(), topPos + imageHeight - 9, 0xB5070D15);
        graphics.hLine(cx, cx + contentWidth(), topPos + 39, 0xFF29485C);
    }

    private void drawShopSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Tabs start at y + 24 = topPos + 64 and step 27 px, the same grid clickShopTab tests from
        // x = leftPos + 11.
        int x = leftPos + 7, y = topPos + 40;
        graphics.fill(x, y, x + SIDEBAR_W, topPos + imageHeight - 9, 0xC4070C14);
        graphics.drawString(font, "SHOP", x + 8, y + 7, 0xFF70D7FF, false);
        String[][] tabs = {
                {"root", "Overview"},
                {"mp", "Coin Items"},
                {"ep", "Coin Training"},
                {"probability", "Probability"},
                {"player", "Player Shop"}
        };
        int ty = y + 24;
        for (String[] tab : tabs) {
            // The shop context equals the tab id directly; for example, context "mp" highlights
            // Coin Items.
            boolean selected = tab[0].equals(menu.context());
            boolean hover = mouseX >= x + 4 && mouseX <= x + SIDEBAR_W - 4
                    && mouseY >= ty && mouseY <= ty + 24;
            int bg = selected ? 0xD0184C68 : hover ? 0xB01C3040 : 0x90101822;
            graphics.fill(x + 4, ty, x + SIDEBAR_W - 4, ty + 22, bg);
            graphics.vLine(x + 4, ty, ty + 22, selected ? 0xFF6FE1FF : 0xFF304A5B);
            graphics.drawString(font, tab[1], x + 10, ty + 7, selected ? 0xFFFFFFFF : 0xFFB8C5CD, false);
            ty += 27;
        }
    }

    private void drawStorySidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + 7, y = topPos + 40;
        graphics.fill(x, y, x + SIDEBAR_W, topPos + imageHeight - 9, 0xC4090714);
        graphics.drawString(font, "STORIES", x + 8, y + 5, 0xFFD9A7FF, false);
        String[][] tabs = {
                {"overview", "Overview"},
                {"historical", "Historical"},
                {"legendary", "Legendary"},
                {"quasi_mythical", "Quasi-Myth"},
                {"mythical", "Mythical"},
                {"giant", "Giant"},
                {"fragments", "Fragments"},
                {"titles", "Titles"},
                {"conflicts", "Conflicts"}
        };
        // Only the part before the first ';' names the tab, and the two equipped views highlight
        // their parent tab; for example, context "giant_equipped;x" selects Giant.
        String selectedContext = menu.context().split(";", -1)[0];
        if (selectedContext.equals("equipped")) selectedContext = "overview";
        if (selectedContext.equals("giant_equipped")) selectedContext = "giant";
        // Story tabs are 15 px tall on a 17 px step from topPos + 58, matching clickStoryTab, so
        // all nine fit in the sidebar.
        int ty = y + 18;
        for (String[] tab : tabs) {
            boolean selected = tab[0].equals(selectedContext);
            boolean hover = mouseX >= x + 4 && mouseX <= x + SIDEBAR_W - 4
                    && mouseY >= ty && mouseY <= ty + 16;
            graphics.fill(x + 4, ty, x + SIDEBAR_W - 4, ty + 15,
                    selected ? 0xD04B2469 : hover ? 0xB0332744 : 0x90161122);
            graphics.vLine(x + 4, ty, ty + 15, selected ? 0xFFE1A2FF : 0xFF5B4168);
            graphics.drawString(font, tab[1], x + 9, ty + 4,
                    selected ? 0xFFFFFFFF : 0xFFCAB9D4, false);
            ty += 17;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs at the start of every frame, paired with the GuiCursorKeeper.remember calls made
        // just before each button click.
        GuiCursorKeeper.restoreIfPending(minecraft);
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // super.render draws renderBg, then the widgets, then renderLabels in coordinates relative
        // to leftPos/topPos, which is why the label code uses panel-local positions.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isScenarioPopup()) {
            graphics.drawCenteredString(font,
                    Component.literal(menu.titleText()).withStyle(ChatFormatting.BOLD),
                    imageWidth / 2, 22, 0xFFFFFFFF);
            // Popup subtitles are cut by character count through trim, not by pixel width.
            graphics.drawCenteredString(font, trim(menu.subtitleText(), 42), imageWidth / 2, 88, 0xFFFFFFFF);
        } else {
            graphics.drawString(font, Component.literal(menu.titleText()).withStyle(ChatFormatting.BOLD),
                    13, 12, 0xFFEAF8FF, false);
            // The limit is 54 characters for the shop and 64 otherwise; a 70-character subtitle
            // becomes its first 63 characters plus an ellipsis.
            String subtitle = trim(menu.subtitleText(), isShop() ? 54 : 64);
            graphics.drawString(font, subtitle, 13, 24, 0xFF8FA5B5, false);
        }
        // Nebula labels sit just above their fields, which are at y 49 and 85, and the method
        // returns before any entry rows are drawn.
        if (isNebulaCreate()) {
            graphics.drawString(font, "Name", 10, 39, 0xFFCDBBDF, false);
            graphics.drawString(font, "Tag", 132, 39, 0xFFCDBBDF, false);
            graphics.drawString(font, "Description", 201, 39, 0xFFCDBBDF, false);
            graphics.drawString(font, "Emblem item ID", 10, 75, 0xFFCDBBDF, false);
            graphics.drawString(font, "Primary #RRGGBB", 176, 75, 0xFFCDBBDF, false);
            graphics.drawString(font, "Secondary", 274, 75, 0xFFCDBBDF, false);
            graphics.drawString(font, "Creation is server-validated; costs are only consumed after every check succeeds.",
                    10, 147, 0xFF8C9BA5, false);
            return;
        }
        // Unlike the nebula form, the scenario editor and command argument labels fall through, so
        // the entry list is still drawn beneath them.
        if (isScenarioEditor()) {
            graphics.drawString(font, "Objective amount", 10, 40, 0xFFA8DDBD, false);
            graphics.drawString(font, "Time (seconds, 0=none)", 84, 40, 0xFFA8DDBD, false);
            graphics.drawString(font, "Reward", 196, 40, 0xFFA8DDBD, false);
            graphics.drawString(font, "Penalty", 258, 40, 0xFFA8DDBD, false);
            graphics.drawString(font, "Lives", 320, 40, 0xFFA8DDBD, false);
            graphics.drawString(font, "Typed values are validated by the server. Rows below configure behavior and targets.",
                    10, 91, 0xFF7F9A8C, false);
        }
        if (isCommandArgumentForm()) {
            graphics.drawString(font, "Argument value", 10, 40, 0xFFA8DDF0, false);
            graphics.drawString(font, "Press Enter or Submit. Suggestions below come from the live server command tree.",
                    10, 82, 0xFF7F9AAC, false);
        }
        // All drawing and hit testing below uses indices into menu.entries(), chosen and ordered
        // by visibleEntryIndices.
        List<Integer> indices = visibleEntryIndices();
        if (indices.isEmpty()) {
            graphics.drawCenteredString(font, showSearch() ? "No matching items" : "Nothing available",
                    contentX() + contentWidth() / 2, listTop() + 54, 0xFF718493);
            return;
        }
        // Clamps the possibly stale scroll value. For example, 10 entries with scroll 5 give
        // maxScroll 3, so the rows show filtered positions 3 to 9 and the counter reads "4-10 /
        // 10".
        int maxScroll = Math.max(0, indices.size() - ROWS);
        int start = Math.max(0, Math.min(scroll, maxScroll));
        int y = listTop();
        for (int row = 0; row < ROWS && start + row < indices.size(); row++) {
            int originalIndex = indices.get(start + row);
            TensuraListMenu.Entry entry = menu.entries().get(originalIndex);
            int rowY = y + row * ROW_H;
            drawEntry(graphics, entry, originalIndex, rowY, mouseX, mouseY);
        }
        // Drawn after the rows so its panel paints over them.
        drawHoveredEntryDetails(graphics, mouseX, mouseY, indices, start);
        if (indices.size() > ROWS) {
            String page = (start + 1) + "-" + Math.min(indices.size(), start + ROWS) + " / " + indices.size();
            graphics.drawString(font, page, contentX() + contentWidth() - font.width(page) - 6,
                    imageHeight - 20, 0xFF6F8594, false);
            drawScrollBar(graphics, start, indices.size());
        }
        // Hint for RULE lists, matching the right-click encoding in mouseClicked.
        if (menu.kind() == TensuraListMenu.Kind.RULE) {
            graphics.drawString(font, "Left click: next  |  Right click: previous", contentX() + 6,
                    imageHeight - 20, 0xFF8296A3, false);
        }
    }

    /**
     * Positions here are panel-local, so the hover test subtracts leftPos/topPos from the mouse;
     * the row box is ROW_H - 3 tall.
     */
    private void drawEntry(GuiGraphics graphics, TensuraListMenu.Entry entry, int originalIndex, int rowY, int mouseX, int mouseY) {
        int x = contentX() + 5;
        int w = contentWidth() - 10;
        boolean hover = mouseX - leftPos >= x && mouseX - leftPos <= x + w
                && mouseY - topPos >= rowY && mouseY - topPos <= rowY + ROW_H - 3;
        // Null, blank or "noop" actions count as inert: they get no hover highlight and a grey
        // label, and mouseClicked consumes clicks on them without sending anything.
        boolean actionable = entry.action() != null && !entry.action().isBlank() && !"noop".equals(entry.action());
        graphics.fill(x, rowY, x + w, rowY + ROW_H - 3,
                hover && actionable ? 0xE0264A60 : 0xB012202B);
        graphics.vLine(x, rowY, rowY + ROW_H - 3, hover ? 0xFF78E3FF : accent());
        int textX = x + 8;
        // Text moves right from x + 8 to x + 26 only when the icon resolves to a real item.
        ItemStack icon = iconStack(entry.icon());
        if (!icon.isEmpty()) {
            graphics.renderItem(icon, x + 5, rowY + 2);
            textX = x + 26;
        }
        int labelColor = actionable ? (hover ? 0xFFFFFFFF : primaryText()) : 0xFF82909A;
        // Label and detail share this width, and fitPixels cuts both with an ellipsis; the hover
        // panel shows the detail wrapped across several lines.
        int maxTextWidth = x + w - textX - 6;
        graphics.drawString(font, fitPixels(entry.label(), maxTextWidth), textX, rowY + 2,
                labelColor, false);
        if (entry.detail() != null && !entry.detail().isBlank()) {
            graphics.drawString(font, fitPixels(entry.detail(), maxTextWidth), textX, rowY + 11,
                    0xFF8C9BA5, false);
        }
    }

    /**
     * Null becomes ""; blank text or a non-positive width is returned unchanged. Otherwise the
     * text is cut to fit maxWidth minus the ellipsis width (at least 1 px), and the ellipsis is
     * appended.
     */
    private String fitPixels(String value, int maxWidth) {
        if (value == null || value.isBlank() || maxWidth <= 0) return value == null ? "" : value;
        if (font.width(value) <= maxWidth) return value;
        String ellipsis = "\u2026";
        return font.plainSubstrByWidth(value, Math.max(1, maxWidth - font.width(ellipsis))) + ellipsis;
    }

    private void drawHoveredEntryDetails(GuiGraphics graphics, int mouseX, int mouseY,
                                         List<Integer> indices, int start) {
        // Hit testing mirrors drawEntry: the mouse is made panel-local, x must fall inside the row
        // box, and y must fall in one of the visible rows.
        int localX = mouseX - leftPos;
        int localY = mouseY - topPos;
        int x = contentX() + 5;
        int w = contentWidth() - 10;
        if (localX < x || localX > x + w) return;
        int row = (localY - listTop()) / ROW_H;
        // Integer division rounds toward zero, so a point up to 21 px above listTop would still
        // give row 0; the explicit localY < listTop test rules that out.
        if (localY < listTop() || row < 0 || row >= ROWS || start + row >= indices.size()) return;
        int rowY = listTop() + row * ROW_H;
        // Ignores the 3 px gap between rows.
        if (localY > rowY + ROW_H - 3) return;
        TensuraListMenu.Entry entry = menu.entries().get(indices.get(start + row));
        // No panel is drawn when there is no detail and the label fits, since the row already
        // shows everything.
        if ((entry.detail() == null || entry.detail().isBlank())
                && font.width(entry.label()) <= w - 16) return;

        // The panel spans imageHeight - 82 to imageHeight - 27. At HEIGHT 300 that is 218 to 273,
        // just below the seven rows that end at 64 + 7 * 22 = 218 in the search layouts.
        int panelTop = imageHeight - 82;
        graphics.fill(contentX(), panelTop, contentX() + contentWidth(), imageHeight - 27, 0xEE09131D);
        graphics.hLine(contentX() + 1, contentX() + contentWidth() - 2, panelTop, accent());
        graphics.drawString(font, fitPixels(entry.label(), contentWidth() - 12), contentX() + 6,
                panelTop + 5, primaryText(), false);
        if (entry.detail() != null && !entry.detail().isBlank()) {
            List<FormattedCharSequence> lines = font.split(Component.literal(entry.detail()), contentWidth() - 12);
            int y = panelTop + 17;
            // Wrapped detail is capped at five lines, 10 px apart; any further lines are dropped.
            for (int i = 0; i < lines.size() && i < 5; i++) {
                graphics.drawString(font, lines.get(i), contentX() + 6, y, 0xFFB8C7D1, false);
                y += 10;
            }
        }
    }

    /**
     * Track height is ROWS * ROW_H - 3 = 151. With 20 entries the thumb is max(12, 151 * 7 / 20) =
     * 52. At start 13 (maxScroll) the offset is (151 - 52) * 13 / 13 = 99, so the thumb ends at
     * the track bottom.
     */
    private void drawScrollBar(GuiGraphics graphics, int start, int size) {
        int x = contentX() + contentWidth() - 4;
        int top = listTop();
        int height = ROWS * ROW_H - 3;
        graphics.fill(x, top, x + 2, top + height, 0xFF172733);
        int thumb = Math.max(12, height * ROWS / size);
        // At least 1, so the division below never divides by zero.
        int maxScroll = Math.max(1, size - ROWS);
        int offset = (height - thumb) * start / maxScroll;
        graphics.fill(x, top + offset, x + 2, top + offset + thumb, 0xFF5CC8FF);
    }

    /**
     * Returns original entry indices rather than filtered positions, so a click sends the index
     * under which the menu stores that entry.
     */
    private List<Integer> visibleEntryIndices() {
        List<Integer> out = new ArrayList<>();
        // Case-insensitive with Locale.ROOT and ignoring surrounding spaces; an empty query keeps
        // every entry that passed the kind rules.
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < menu.entries().size(); i++) {
            TensuraListMenu.Entry entry = menu.entries().get(i);
            boolean navigation = entry.action() != null && entry.action().startsWith("open|");
            // Outside the shop's root page, open| navigation entries are hidden, because the
            // sidebar tabs reach them through clickShopTab.
            if (isShop() && !"root".equals(menu.context()) && navigation) continue;
            // Story tab entries are always hidden and are reached only through the story sidebar.
            if (isStory() && entry.action() != null && entry.action().startsWith("story|open|")) continue;
            if (!query.isEmpty()) {
                // Substring match across label, detail, action and icon id, so typing an exact
                // item id such as minecraft:beacon finds entries by their icon.
                String haystack = (entry.label() + " " + entry.detail() + " "
                        + entry.action() + " " + entry.icon()).toLowerCase(Locale.ROOT);
                if (!haystack.contains(query)) continue;
            }
            out.add(i);
        }
        return out;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to a focused search box first; the other text fields receive theirs
        // through the superclass.
        if (searchBox != null && searchBox.isFocused() && searchBox.charTyped(codePoint, modifiers)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen from any state, before a focused field can consume it.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        if (commandArgument != null && commandArgument.isFocused()) {
            // Enter on the command argument field submits the value instead of being passed to the
            // box.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submitCommandArgument();
                return true;
            }
            if (commandArgument.keyPressed(keyCode, scanCode, modifiers)) return true;
            // The inventory key is swallowed while typing, so the container screen does not close
            // when that letter is typed.
            if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) return true;
            if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) return true;
        } else if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            // With no search box focused, the inventory key is still consumed, so only Escape
            // closes this screen from the keyboard.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Moves one row per wheel event, against the sign of deltaY (wheel up, positive deltaY,
        // moves toward the top). The event is consumed only when the filtered list has more than
        // ROWS entries.
        List<Integer> indices = visibleEntryIndices();
        int max = Math.max(0, indices.size() - ROWS);
        if (max > 0) {
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(deltaY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The nebula form has only widgets, so its clicks go straight to the superclass.
        if (isNebulaCreate()) return super.mouseClicked(mouseX, mouseY, button);
        if (isShop() && clickShopTab(mouseX, mouseY)) return true;
        if (isStory() && clickStoryTab(mouseX, mouseY)) return true;
        if (searchBox != null && searchBox.mouseClicked(mouseX, mouseY, button)) return true;
        // Only the left (0) and right (1) buttons select entries.
        if (button != 0 && button != 1) return super.mouseClicked(mouseX, mouseY, button);
        int relX = (int) mouseX - leftPos;
        int relY = (int) mouseY - topPos;
        int x = contentX() + 5;
        // Clicks on form widgets above listTop pass this test but match no row below, so they
        // still reach the superclass.
        if (relX < x || relX > x + contentWidth() - 10) return super.mouseClicked(mouseX, mouseY, button);
        List<Integer> indices = visibleEntryIndices();
        // Same clamp as renderLabels, so the clicked row maps to the row that was drawn.
        int start = Math.max(0, Math.min(scroll, Math.max(0, indices.size() - ROWS)));
        for (int row = 0; row < ROWS && start + row < indices.size(); row++) {
            int rowY = listTop() + row * ROW_H;
            if (relY < rowY || relY > rowY + ROW_H - 3) continue;
            int originalIndex = indices.get(start + row);
            TensuraListMenu.Entry entry = menu.entries().get(originalIndex);
            // Inert entries consume the click, so nothing behind them reacts.
            if (entry.action() == null || entry.action().isBlank() || "noop".equals(entry.action())) return true;
            // Without a game mode the click cannot be sent; the loop then ends and the event goes
            // to the superclass.
            if (minecraft == null || minecraft.gameMode == null) continue;
            // right clicks on rule entries are sent offset by the entry count
            int encoded = button == 1 && menu.kind() == TensuraListMenu.Kind.RULE
                    ? originalIndex + menu.entries().size() : originalIndex;
            // For example, with 5 RULE entries a right click on entry 2 sends 7, so ids 0..4 are
            // left clicks and 5..9 are right clicks.
            GuiCursorKeeper.remember(minecraft, mouseX, mouseY);
            // The button id is the original entry index, or its RULE offset, sent with this menu's
            // container id.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, encoded);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Hit areas match drawShopSidebar's grid. Clicking the current tab does nothing; any other tab
     * presses the entry whose action is open|<tab> by its index. A click on any tab row is
     * consumed, even if no such entry exists or the game mode is missing.
     */
    private boolean clickShopTab(double mouseX, double mouseY) {
        int x = leftPos + 11, y = topPos + 64;
        if (mouseX < x || mouseX > x + SIDEBAR_W - 8) return false;
        String[] contexts = {"root", "mp", "ep", "probability", "player"};
        for (int i = 0; i < contexts.length; i++) {
            int tabY = y + i * 27;
            if (mouseY < tabY || mouseY > tabY + 22) continue;
            if (contexts[i].equals(menu.context())) return true;
            String action = "open|" + contexts[i];
            for (int entryIndex = 0; entryIndex < menu.entries().size(); entryIndex++) {
                if (!action.equals(menu.entries().get(entryIndex).action())) continue;
                if (minecraft != null && minecraft.gameMode != null) {
                    GuiCursorKeeper.remember(minecraft, mouseX, mouseY);
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, entryIndex);
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Same scheme for the nine story tabs, using story|open|<tab> entries on a 17 px step. Unlike
     * the shop, reselecting the current tab still sends its entry.
     */
    private boolean clickStoryTab(double mouseX, double mouseY) {
        int x = leftPos + 11, y = topPos + 58;
        if (mouseX < x || mouseX > x + SIDEBAR_W - 8) return false;
        String[] contexts = {"overview", "historical", "legendary", "quasi_mythical",
                "mythical", "giant", "fragments", "titles", "conflicts"};
        for (int i = 0; i < contexts.length; i++) {
            int tabY = y + i * 17;
            if (mouseY < tabY || mouseY > tabY + 15) continue;
            String action = "story|open|" + contexts[i];
            for (int entryIndex = 0; entryIndex < menu.entries().size(); entryIndex++) {
                if (!action.equals(menu.entries().get(entryIndex).action())) continue;
                if (minecraft != null && minecraft.gameMode != null) {
                    GuiCursorKeeper.remember(minecraft, mouseX, mouseY);
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, entryIndex);
                }
                return true;
            }
            return true;
        }
        return false;
    }

    private ItemStack iconStack(String raw) {
        // Unparseable ids, ids missing from the item registry and air all give an empty stack,
        // which drawEntry treats as having no icon.
        ResourceLocation id = ResourceLocation.tryParse(raw == null ? "" : raw);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private int accent() {
        // The switch expression has to cover every Kind constant, so a new kind needs a colour
        // here and in primaryText.
        return switch (menu.kind()) {
            case SHOP -> 0xFF4CC7F0;
            case ADAPTOR -> 0xFF5CE8E8;
            case REGRESSOR -> 0xFFD57BFF;
            case RULE -> 0xFFFFC85A;
            case SCENARIO -> 0xFF62E6A6;
            case ADMIN -> 0xFFFFD76A;
            case STORY -> 0xFFD99AFF;
            case RETURNER -> 0xFFB44CFF;
            case BLESSING -> 0xFFFFE27A;
            case NEBULA -> 0xFFB070FF;
            case HUB -> 0xFF4EDBFF;
            case ADMIN_HUB -> 0xFFFFA94D;
            case SCENARIO_POPUP -> 0xFFFFFFFF;
            case AVATAR -> 0xFFC26BFF;
            case ONE_FOR_ALL -> 0xFF46E0FF;
        };
    }
    /**
     * Label colour for actionable, unhovered entries and for the hover panel's title.
     */
    private int primaryText() {
        return switch (menu.kind()) {
            case SHOP -> 0xFFFFC862;
            case ADAPTOR -> 0xFF7EFFFF;
            case REGRESSOR -> 0xFFF0A2FF;
            case RULE -> 0xFFFFDC7A;
            case BLESSING -> 0xFFFFF3B5;
            case SCENARIO -> 0xFF8AFFC2;
            case ADMIN -> 0xFFFFF0B3;
            case STORY -> 0xFFF0D0FF;
            case RETURNER -> 0xFFE3B4FF;
            case NEBULA -> 0xFFE8D3FF;
            case HUB -> 0xFFA8EEFF;
            case ADMIN_HUB -> 0xFFFFD39A;
            case SCENARIO_POPUP -> 0xFFFFFFFF;
            case AVATAR -> 0xFFF0C7FF;
            case ONE_FOR_ALL -> 0xFFB7F5FF;
        };
    }

    /**
     * Two rows of three inputs inside the 356 px content width, each row ending at x 366, 10 px
     * from the right edge.
     */
    private void initNebulaCreationForm() {
        nebulaName = field(leftPos + 10, topPos + 49, 116, 20, "Nebula name", 64, "");
        nebulaTag = field(leftPos + 132, topPos + 49, 62, 20, "2-8 tag", 8, "");
        nebulaDescription = field(leftPos + 201, topPos + 49, 165, 20, "Short description", 160, "");
        nebulaEmblem = field(leftPos + 10, topPos + 85, 160, 20,
                "minecraft:beacon", 96, "minecraft:beacon");
        nebulaPrimary = field(leftPos + 176, topPos + 85, 90, 20, "#6D4CFF", 7, "#6D4CFF");
        nebulaSecondary = field(leftPos + 274, topPos + 85, 92, 20, "#B388FF", 7, "#B388FF");
        // Display labels only; the submitted ids come from the parallel arrays in
        // submitNebulaCreation.
        String[] modes = {"Closed", "Application", "Open", "Hidden"};
        String[] alignments = {"Constellations", "Demon Lords"};
        String[] dimensions = {"Nebula-Earth", "Nebula-Nether", "Nebula-End"};
        nebulaModeButton = addRenderableWidget(Button.builder(
                Component.literal("Recruitment: " + modes[nebulaMode]), button -> {
                    // Wraps around; for example, Hidden (3) goes back to Closed (0).
                    nebulaMode = (nebulaMode + 1) % modes.length;
                    button.setMessage(Component.literal("Recruitment: " + modes[nebulaMode]));
                }).bounds(leftPos + 10, topPos + 112, 116, 20).build());
        nebulaAlignmentButton = addRenderableWidget(Button.builder(
                Component.literal("Side: " + alignments[nebulaAlignment]), button -> {
                    nebulaAlignment = (nebulaAlignment + 1) % alignments.length;
                    button.setMessage(Component.literal("Side: " + alignments[nebulaAlignment]));
        }).bounds(leftPos + 132, topPos + 112, 110, 20).build());
        nebulaDimensionButton = addRenderableWidget(Button.builder(
                Component.literal(dimensions[nebulaDimension]), button -> {
            nebulaDimension = (nebulaDimension + 1) % dimensions.length;
            button.setMessage(Component.literal(dimensions[nebulaDimension]));
        }).bounds(leftPos + 248, topPos + 112, 118, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Create Nebula"),
                button -> submitNebulaCreation()).bounds(leftPos + 111, topPos + 166, 154, 22).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> {
            // Back asks for the nebula hub only while connected and does not close this screen
            // itself.
            if (minecraft != null && minecraft.getConnection() != null) HubNetwork.requestNebulaHub();
        }).bounds(leftPos + 145, topPos + 196, 86, 20).build());
        setInitialFocus(nebulaName);
    }

    /**
     * Accepts up to 2048 characters and takes initial focus, so typing starts in the field.
     */
    private void initCommandArgumentForm() {
        commandArgument = field(leftPos + 10, topPos + 51, 270, 20,
                "Enter value...", 2048, "");
        addRenderableWidget(Button.builder(Component.literal("Submit"),
                button -> submitCommandArgument()).bounds(leftPos + 286, topPos + 51, 80, 20).build());
        setInitialFocus(commandArgument);
    }

    private void submitCommandArgument() {
        if (commandArgument == null || minecraft == null || minecraft.getConnection() == null) return;
        // Sends the value untrimmed and leaves the screen open.
        HubNetwork.submitCommandArgument(commandArgument.getValue());
    }

    /**
     * Context format is scenario_editor|<uuid>|amount|seconds|reward|penalty|lives, and parts[2]
     * onward prefill the fields. With fewer than seven parts, no fields or Apply button are
     * created, so submitScenarioNumbers cannot be reached.
     */
    private void initScenarioNumberForm() {
        String[] parts = menu.context().split("\\|", -1);
        if (parts.length < 7) return;
        scenarioAmount = field(leftPos + 10, topPos + 51, 68, 20, "1", 20, parts[2]);
        scenarioSeconds = field(leftPos + 84, topPos + 51, 106, 20, "0", 20, parts[3]);
        scenarioReward = field(leftPos + 196, topPos + 51, 56, 20, "0", 20, parts[4]);
        scenarioPenalty = field(leftPos + 258, topPos + 51, 56, 20, "0", 20, parts[5]);
        // Lives accepts at most three characters.
        scenarioLives = field(leftPos + 320, topPos + 51, 46, 20, "1", 3, parts[6]);
        addRenderableWidget(Button.builder(Component.literal("Apply exact values"),
                button -> submitScenarioNumbers()).bounds(leftPos + 10, topPos + 75, 356, 16).build());
    }

    private void submitScenarioNumbers() {
        // The target id is parts[1]. Any parse failure, whether a bad UUID or a bad number, is
        // caught, and only the amount box is tinted red, whichever field was wrong.
        String[] parts = menu.context().split("\\|", -1);
        if (parts.length < 2) return;
        try {
            UUID target = UUID.fromString(parts[1]);
            // Values are trimmed first; amount, reward and penalty accept decimals, while seconds
            // and lives must be whole numbers.
            double amount = Double.parseDouble(scenarioAmount.getValue().trim());
            long seconds = Long.parseLong(scenarioSeconds.getValue().trim());
            double reward = Double.parseDouble(scenarioReward.getValue().trim());
            double penalty = Double.parseDouble(scenarioPenalty.getValue().trim());
            int lives = Integer.parseInt(scenarioLives.getValue().trim());
            HubNetwork.setScenarioNumbers(target, amount, seconds, reward, penalty, lives);
        } catch (RuntimeException ignored) {
            if (scenarioAmount != null) scenarioAmount.setTextColor(0xFFFF7777);
        }
    }

    /**
     * The hint doubles as the widget's narration message and its grey placeholder. Max length is
     * set before the value, so an initial value longer than the limit is cut.
     */
    private EditBox field(int x, int y, int width, int height, String hint, int maxLength, String value) {
        EditBox box = new EditBox(font, x, y, width, height, Component.literal(hint));
        box.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
        box.setMaxLength(maxLength);
        box.setValue(value);
        return addRenderableWidget(box);
    }

    private void submitNebulaCreation() {
        if (minecraft == null || minecraft.getConnection() == null) return;
        // Index-aligned with the label arrays in initNebulaCreationForm.
        String[] modes = {"closed", "application", "open", "hidden"};
        String[] alignments = {"constellations", "demon_lords"};
        String[] dimensions = {"earth", "nether", "end"};
        HubNetwork.createNebula(nebulaName.getValue(), nebulaTag.getValue(),
                nebulaDescription.getValue(), nebulaEmblem.getValue(),
                nebulaPrimary.getValue(), nebulaSecondary.getValue(),
                modes[nebulaMode], alignments[nebulaAlignment], dimensions[nebulaDimension]);
        // Closes right after sending, without waiting for the server's checks.
        onClose();
    }

    /**
     * Character-based cut for titles: a string longer than maxChars keeps maxChars - 1 characters
     * plus an ellipsis, so the result is exactly maxChars long.
     */
    private String trim(String value, int maxChars) {
        if (value == null) return "";
        return value.length() <= maxChars ? value : value.substring(0, Math.max(0, maxChars - 1)) + "…";
    }
}

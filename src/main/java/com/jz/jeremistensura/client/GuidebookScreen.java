/*
 * Shows the guidebook as a two-pane screen. A scrollable table of contents on the left lists
 * GuidebookContent.PAGES, and the right pane shows the selected page's code, title and wrapped
 * body. init works out the layout from the window size and adds three navigation buttons, and
 * render draws everything from that layout each frame. pageIndex, tocOffset and textOffset are the
 * shared navigation state: clicks, buttons, arrow keys and the scroll wheel change them, and
 * openPage with ensureCurrentTocVisible keeps the selected entry inside the visible table rows.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.registry.ModItems;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class GuidebookScreen extends Screen {
    private static final int MAX_BOOK_WIDTH = 430;
    private static final int MAX_BOOK_HEIGHT = 250;
    private static final int MAX_TOC_WIDTH = 145;
    private static final int MARGIN = 12;
    private static final int HEADER_HEIGHT = 30;
    private static final int FOOTER_HEIGHT = 28;
    private static final int ROW_HEIGHT = 14;

    /**
     * Index into GuidebookContent.PAGES of the page shown; openPage clamps it into range.
     */
    private int pageIndex;
    private int tocOffset;
    /**
     * First body line to draw; renderPage clamps it every frame, because scrolling only bounds it
     * from below.
     */
    private int textOffset;
    private int left;
    private int top;
    private int bookWidth;
    private int bookHeight;
    private int tocWidth;
    /**
     * Number of table rows that fit between the header and the footer, never less than one.
     */
    private int visibleTocRows;

    public GuidebookScreen() {
        super(Component.literal("Jeremi's Tensura Guidebook"));
    }

    @Override
    protected void init() {
        // Book width stays between 300 and 430. For example, a 480-wide window gives min(430,
        // max(300, 460)) = 430.
        bookWidth = Math.min(MAX_BOOK_WIDTH, Math.max(300, this.width - 20));
        bookHeight = Math.min(MAX_BOOK_HEIGHT, Math.max(170, this.height - 50));
        tocWidth = Math.min(MAX_TOC_WIDTH, Math.max(105, bookWidth / 3));
        left = (this.width - bookWidth) / 2;
        top = Math.max(6, (this.height - bookHeight - FOOTER_HEIGHT) / 2);
        // At the maximum height of 250 this gives (250 - 30 - 28 - 8) / 14 = 13 rows.
        visibleTocRows = Math.max(1, (bookHeight - HEADER_HEIGHT - FOOTER_HEIGHT - 8) / ROW_HEIGHT);

        // The buttons sit just below the book but are pulled up so they stay inside the window's
        // bottom edge.
        int buttonY = Math.min(this.height - 22, top + bookHeight + 6);
        addRenderableWidget(Button.builder(Component.literal("◀"), button -> previousPage())
                .bounds(left + tocWidth + MARGIN + 6, buttonY, 28, 18)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Home"), button -> openPage(0))
                .bounds(left + tocWidth + MARGIN + 38, buttonY, 46, 18)
                .build());
        addRenderableWidget(Button.builder(Component.literal("▶"), button -> nextPage())
                .bounds(left + tocWidth + MARGIN + 88, buttonY, 28, 18)
                .build());
        // This runs again on every resize, since visibleTocRows may have shrunk and pushed the
        // current entry out of view.
        ensureCurrentTocVisible();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Skips the vanilla background pass; render draws its own backdrop.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        // Adds a translucent black layer over the transparent background that
        // renderTransparentBackground just drew.
        graphics.fill(0, 0, this.width, this.height, 0x55000000);

        graphics.pose().pushPose();
        // Raises the book to z 200 so it draws over the backdrop fills. The matching popPose after
        // super.render restores the stack.
        graphics.pose().translate(0.0F, 0.0F, 200.0F);

        int bookRight = left + bookWidth;
        int bottom = top + bookHeight;
        graphics.fill(left - 3, top - 3, bookRight + 3, bottom + 3, 0xCC111111);
        graphics.fill(left, top, bookRight, bottom, 0xFFF1E2B8);
        graphics.fill(left, top, left + tocWidth, bottom, 0xFF25364A);
        graphics.fill(left + tocWidth, top, left + tocWidth + 2, bottom, 0xFF8B6B36);

        graphics.fill(left + tocWidth + MARGIN - 9, top + HEADER_HEIGHT, bookRight - MARGIN + 4, top + HEADER_HEIGHT + 1, 0xFFB79A62);
        graphics.renderItem(new ItemStack(ModItems.GUIDEBOOK.get()), left + 8, top + 7);
        graphics.drawString(this.font, Component.literal("Jeremi's Tensura"), left + 29, top + 9, 0xFFFFD978, false);
        graphics.drawString(this.font, Component.literal("Guidebook"), left + 29, top + 19, 0xFFB8D9FF, false);

        renderTableOfContents(graphics, mouseX, mouseY);
        renderPage(graphics);

        // The buttons are drawn inside the same translated pose, so they share the book's depth.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
    }

    private void renderTableOfContents(GuiGraphics graphics, int mouseX, int mouseY) {
        int rowTop = top + HEADER_HEIGHT + 4;
        List<GuidebookContent.Page> pages = GuidebookContent.PAGES;
        // Only the rows from tocOffset up to the visible count are drawn. The hover and selection
        // highlights use the same row rectangle that mouseClicked tests.
        int end = Math.min(pages.size(), tocOffset + visibleTocRows);
        for (int index = tocOffset; index < end; index++) {
            int row = index - tocOffset;
            int y = rowTop + row * ROW_HEIGHT;
            boolean hovered = mouseX >= left + 4 && mouseX < left + tocWidth - 4 && mouseY >= y && mouseY < y + ROW_HEIGHT;
            if (index == pageIndex) graphics.fill(left + 3, y, left + tocWidth - 3, y + ROW_HEIGHT - 1, 0xAA8B6B36);
            else if (hovered) graphics.fill(left + 3, y, left + tocWidth - 3, y + ROW_HEIGHT - 1, 0x665C7897);

            GuidebookContent.Page page = pages.get(index);
            String label = page.code() + " " + page.title();
            // Labels are cut to fit the dark pane with 14 pixels of padding, and the tail of a
            // long label is simply dropped.
            String clipped = this.font.plainSubstrByWidth(label, tocWidth - 14);
            int color = index == pageIndex ? 0xFFFFE49A : 0xFFE2ECF7;
            graphics.drawString(this.font, clipped, left + 7, y + 3, color, false);
        }
        // Each scroll hint appears only when entries are hidden above or below the visible rows.
        if (tocOffset > 0) graphics.drawCenteredString(this.font, Component.literal("▲ scroll"), left + tocWidth / 2, top + HEADER_HEIGHT - 9, 0xFFB8D9FF);
        if (end < pages.size()) graphics.drawCenteredString(this.font, Component.literal("▼ scroll"), left + tocWidth / 2, top + bookHeight - FOOTER_HEIGHT + 3, 0xFFB8D9FF);
    }

    private void renderPage(GuiGraphics graphics) {
        GuidebookContent.Page page = GuidebookContent.PAGES.get(pageIndex);
        int contentLeft = left + tocWidth + MARGIN;
        int contentRight = left + bookWidth - MARGIN;
        int contentTop = top + 9;
        int bodyTop = top + HEADER_HEIGHT + 8;
        int bodyBottom = top + bookHeight - FOOTER_HEIGHT - 4;
        int contentWidth = contentRight - contentLeft;

        graphics.drawString(this.font, Component.literal(page.code()).withStyle(style -> style.withBold(true)), contentLeft, contentTop, 0xFF6B4A1F, false);
        graphics.drawString(this.font, Component.literal(page.title()).withStyle(style -> style.withBold(true)), contentLeft + 30, contentTop, 0xFF1B3154, false);

        // The body is wrapped again every frame at the current content width, so a resize reflows
        // the text.
        List<FormattedCharSequence> lines = this.font.split(Component.literal(page.body()), contentWidth);
        // Body lines are drawn 10 pixels apart. At the maximum height the body spans (250 - 28 -
        // 4) - 38 = 180 pixels, which gives 18 lines.
        int visibleLines = Math.max(1, (bodyBottom - bodyTop) / 10);
        int maxOffset = Math.max(0, lines.size() - visibleLines);
        // mouseScrolled can push textOffset past the end, so clamping here keeps it within the
        // last full screen of lines. For example, 25 lines with 18 visible allow offsets 0 to 7.
        textOffset = Mth.clamp(textOffset, 0, maxOffset);

        int end = Math.min(lines.size(), textOffset + visibleLines);
        for (int index = textOffset; index < end; index++) {
            graphics.drawString(this.font, lines.get(index), contentLeft, bodyTop + (index - textOffset) * 10, 0xFF30291D, false);
        }

        if (textOffset > 0) graphics.drawString(this.font, Component.literal("▲"), contentRight - 9, bodyTop - 2, 0xFF8B5A2B, false);
        if (end < lines.size()) graphics.drawString(this.font, Component.literal("▼"), contentRight - 9, bodyBottom - 8, 0xFF8B5A2B, false);
        // The page counter is shown 1-based.
        String pageText = (pageIndex + 1) + " / " + GuidebookContent.PAGES.size();
        graphics.drawCenteredString(this.font, Component.literal(pageText), left + tocWidth + (bookWidth - tocWidth) / 2, top + bookHeight - FOOTER_HEIGHT + 10, 0xFF6B4A1F);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int rowTop = top + HEADER_HEIGHT + 4;
            // This tests the same bounds as the drawn rows, and integer division picks the row: a
            // click 30 pixels below rowTop selects row 2.
            if (mouseX >= left + 4 && mouseX < left + tocWidth - 4 && mouseY >= rowTop && mouseY < rowTop + visibleTocRows * ROW_HEIGHT) {
                int row = (int) ((mouseY - rowTop) / ROW_HEIGHT);
                int clicked = tocOffset + row;
                if (clicked >= 0 && clicked < GuidebookContent.PAGES.size()) {
                    openPage(clicked);
                    return true;
                }
            }
        }
        // Other buttons, and clicks outside the list, go to the parent, which passes them to the
        // navigation buttons.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls whichever pane the pointer is over, by one table row or two body lines
        // per step. Only the sign of scrollY is used, so a large smooth-scroll value still moves a
        // single step.
        if (mouseX < left + tocWidth) {
            int maxTocOffset = Math.max(0, GuidebookContent.PAGES.size() - visibleTocRows);
            tocOffset = Mth.clamp(tocOffset - (int) Math.signum(scrollY), 0, maxTocOffset);
        } else {
            // Only the lower bound is enforced here; renderPage clamps the upper bound on the next
            // frame.
            textOffset = Math.max(0, textOffset - (int) Math.signum(scrollY) * 2);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // The inventory key is swallowed, so pressing it does nothing while the book is open.
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) return true;
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            previousPage();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            nextPage();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void previousPage() {
        if (pageIndex > 0) openPage(pageIndex - 1);
    }

    private void nextPage() {
        if (pageIndex + 1 < GuidebookContent.PAGES.size()) openPage(pageIndex + 1);
    }

    private void openPage(int index) {
        // A newly opened page always starts at its first body line, and the table scrolls so that
        // its entry is visible.
        pageIndex = Mth.clamp(index, 0, GuidebookContent.PAGES.size() - 1);
        textOffset = 0;
        ensureCurrentTocVisible();
    }

    private void ensureCurrentTocVisible() {
        // Scrolls the table only as far as needed: up to put the page on the first row, or down to
        // put it on the last visible row. For example, 13 visible rows with page 20 gives an
        // offset of 8.
        if (pageIndex < tocOffset) tocOffset = pageIndex;
        if (pageIndex >= tocOffset + visibleTocRows) tocOffset = pageIndex - visibleTocRows + 1;
        int maxOffset = Math.max(0, GuidebookContent.PAGES.size() - visibleTocRows);
        // The final clamp stops the offset from leaving empty rows at the bottom after a resize
        // makes visibleTocRows larger.
        tocOffset = Mth.clamp(tocOffset, 0, maxOffset);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the book is open.
        return false;
    }
}

// Stand-in for Minecraft's Style (not served): colour and format flags of a Component (kept, not rendered).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Keeps only a colour and five format flags; the game's Style also holds click and hover events,
 * insertion text and a font, which are not carried here and take no part in equals.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public Style withColor(ChatFormatting color) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withBold(Boolean bold) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withItalic(Boolean italic) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withUnderlined(Boolean underlined) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated); }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return style;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && s.color == color && java.util.Objects.equals(s.bold, bold) && java.util.Objects.equals(s.italic, italic)
                && java.util.Objects.equals(s.underlined, underlined) && java.util.Objects.equals(s.strikethrough, strikethrough)
                && java.util.Objects.equals(s.obfuscated, obfuscated);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }
}

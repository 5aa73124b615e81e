// Stand-in for Minecraft's FormattedText (not served): text a Font can measure and wrap; here its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}

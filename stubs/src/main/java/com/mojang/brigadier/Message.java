// Stand-in for Brigadier's Message (not served): a text that an error or suggestion carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

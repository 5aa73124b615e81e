// Stand-in for Minecraft's GameType (not served): the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    public String getName() { return name; }

    public static GameType byName(String name, GameType defaultValue) {
        for (GameType type : values()) if (type.name.equals(name)) return type;
        return defaultValue;
    }
}

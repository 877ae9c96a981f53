// Stand-in for the host (Minecraft): only the members the mod calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public record Key(Type type, int value) {
        public String getName() {
            return value >= 32 && value < 127 ? String.valueOf((char) value) : "key." + value;
        }
    }

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int code) { return new Key(this, code); }
    }

    private InputConstants() {}
}

// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key that counts presses until they are consumed. */
public final class KeyMapping {
    public static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    InputConstants.Key key;
    private int clickCount;

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this.name = name;
        key = type.getOrCreate(Minecraft.getInstance().options.keyCode(name, code));
    }

    public String getName() { return name; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) { return event.key() == key.value(); }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }

    public static void resetMapping() {}

    /** A key press outside any screen clicks every mapping bound to it. */
    public static void click(int code) {
        for (KeyMapping mapping : ALL) if (mapping.key.value() == code) mapping.clickCount++;
    }
}

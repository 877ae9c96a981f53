// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public final class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() { return literal != null ? literal : Component.resolve(key, args); }

    @Override
    public Style getStyle() { return style; }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Object[] getArgs() { return args; }

    /**
     * Gives the resolved text, unlike Minecraft, whose toString shows the component's contents,
     * style and siblings.
     */
    @Override
    public String toString() { return getString(); }
}

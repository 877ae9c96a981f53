/*
 * A settings row that shows a label and an on/off switch for a boolean, bound through a supplier
 * and a consumer. Each render reads the current state to draw the switch and to refresh the
 * narration message. A click anywhere on the row, or Space or Enter, flips the state, writes it
 * back and notifies the client.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A flat settings row: the full panel toggles the value, with a small slim switch on the right for state. */
public final class ToggleWidget extends TooltipWidget {
    private final String label;
    private final BooleanSupplier stateSupplier;
    private final Consumer<Boolean> stateConsumer;

    public ToggleWidget(int x, int y, int width, String label, BooleanSupplier stateSupplier, Consumer<Boolean> stateConsumer) {
        super(x, y, width, 32, Component.literal(label));
        this.label = label;
        this.stateSupplier = stateSupplier;
        this.stateConsumer = stateConsumer;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int x, int y, float deltaPartialTick) {
        boolean state = stateSupplier.getAsBoolean();
        // The message is rebuilt every frame from the live state, so narration always reports on
        // or off correctly.
        setMessage(Component.literal(Draw.localize("label_state", label, Draw.localize(state ? "on" : "off"))));

        Draw.drawRoundedRect(graphics, getX(), getY(), width, height, isHoveredOrFocused() ? 0xFF314146 : 0xFF263236);
        // The label wraps within width - 58 so that it never runs under the switch on the right.
        WrappedText.drawWrappedText(graphics, label, getX() + 9, getY() + 4, width - 58, height - 8, 0xFFE8ECE7);

        // The 29x13 switch sits 39 units in from the right edge and is vertically centred in the
        // 32-unit row.
        int switchX = getRight() - 39;
        int switchY = getY() + 10;
        Draw.drawRoundedRect(graphics, switchX, switchY, 29, 13, state ? AtlasClient.instance.preferences.accent : 0xFF374449);
        // The 10x9 knob sits at +17 when on and at +2 when off. Either way it stays inside the
        // 29-unit track.
        Draw.drawRoundedRect(graphics, switchX + (state ? 17 : 2), switchY + 2, 10, 9, state ? 0xED192226 : 0xFFE8ECE7);
        if (isFocused()) {
            graphics.outline(getX(), getY(), width, height, AtlasClient.instance.preferences.accent);
        }
    }

    private void toggle() {
        // The state is read and its inverse written, so a rapid double toggle ends back at the
        // original value.
        stateConsumer.accept(!stateSupplier.getAsBoolean());
        AtlasClient.instance.onPreferencesChanged();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        toggle();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Any other key is reported as unhandled, so the screen can still process it.
        if (event.key() != GLFW.GLFW_KEY_SPACE && event.key() != GLFW.GLFW_KEY_ENTER) {
            return false;
        }
        toggle();
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}

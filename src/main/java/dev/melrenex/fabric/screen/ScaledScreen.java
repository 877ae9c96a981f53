/*
 * Base for the mod's menus. It fixes a canvas scale in init and builds the widgets against the
 * enlarged width and height. Every frame it draws the content under that scale, then draws
 * tooltips in raw window space. The final mouse handlers divide positions by the scale and forward
 * them to overridable hooks, so subclasses only see canvas coordinates. It also owns the shared
 * chrome (header, fields, status line) and a timed fade on open and close. When animations are
 * enabled, closing is deferred to tick, which also rebuilds the widgets on a language change.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.AtlasText;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Renders the menu on a virtual 640x400 canvas that is scaled down when the window is smaller; all mouse input
 * is scaled back into canvas coordinates too.
 */
public abstract class ScaledScreen extends Screen {
    /**
     * Canvas-to-window factor, at most 1.0. It is set only in init and used by rendering and every
     * input handler.
     */
    private double scale = 1.0;
    /**
     * The language instance seen at the last build. tick compares it by identity to detect a
     * language change.
     */
    private Object lastLanguage;

    protected final AtlasClient client;
    protected final Screen parent;

    protected ScaledScreen(AtlasClient client, Screen parent, String titleKey) {
        super(AtlasText.translatable(titleKey));
        this.client = client;
        this.parent = parent;
    }

    @Override
    protected final void init() {
        // Example: a 480x300 scaled window gives scale 0.75 and a 640x400 canvas. An 800x300
        // window also gives 0.75, but the canvas is 1067x400.
        int windowWidth = minecraft.getWindow().getGuiScaledWidth();
        int windowHeight = minecraft.getWindow().getGuiScaledHeight();
        // The menu is laid out on a virtual 640x400 canvas; shrink it when the window is smaller, never enlarge it.
        scale = Math.min(1.0, Math.min(windowWidth / 640.0, windowHeight / 400.0));
        // Live reflow: the laid-out canvas is exactly the window expressed in these scaled pixels.
        width = (int) Math.round(windowWidth / scale);
        height = (int) Math.round(windowHeight / scale);
        // Subclasses lay out widgets here, after width and height already hold the canvas size.
        buildContent();
        lastLanguage = Language.getInstance();
    }

    protected void buildContent() {
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int x, int y, float deltaPartialTick) {
        // The mouse coordinates are divided by the scale to match the scaled pose. Example: x=300
        // at scale 0.75 reaches the content as 400.
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        renderContent(graphics, (int) (x / scale), (int) (y / scale), deltaPartialTick);
        graphics.pose().popMatrix();
        // Tooltips render outside the canvas transform; TooltipWidget scales its placement to match.
        for (GuiEventListener child : children()) {
            // Tooltips receive the raw mouse position plus the scale, since they draw after the
            // pop.
            if (child instanceof TooltipWidget tooltipWidget) {
                tooltipWidget.renderTooltip(graphics, x, y, scale);
            }
        }
    }

    protected void renderContent(GuiGraphicsExtractor graphics, int x, int y, float deltaPartialTick) {
        super.extractRenderState(graphics, x, y, deltaPartialTick);
    }

    /** The game keeps running while this menu is open. */
    public boolean isPauseScreen() {
        return false;
    }

    private MouseButtonEvent scaleEvent(MouseButtonEvent event) {
        // A new event is built with divided coordinates; the button info is carried over
        // unchanged.
        return new MouseButtonEvent(event.x() / scale, event.y() / scale, event.buttonInfo());
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return clickContent(scaleEvent(event), doubleClick);
    }

    protected boolean clickContent(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Drag deltas are divided too, so a slider tracks the cursor 1:1 on the canvas.
        return dragContent(scaleEvent(event), deltaX / scale, deltaY / scale);
    }

    protected boolean dragContent(MouseButtonEvent event, double deltaX, double deltaY) {
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        return releaseContent(scaleEvent(event));
    }

    protected boolean releaseContent(MouseButtonEvent event) {
        return super.mouseReleased(event);
    }

    @Override
    public final boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only the position is rescaled. The scroll amounts are passed as they are.
        return scrollContent(x / scale, y / scale, scrollX, scrollY);
    }

    protected boolean scrollContent(double x, double y, double scrollX, double scrollY) {
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /**
     * Open timestamp for the fade-in. It is reset in added() so that reopening an existing screen
     * fades again.
     */
    protected long openedAt = System.nanoTime();
    /**
     * Zero means not closing; otherwise it holds the nanoTime at which the close fade started.
     */
    protected long closingAt;

    @Override
    public void added() {
        super.added();
        openedAt = System.nanoTime();
        closingAt = 0;
    }

    /**
     * Left empty so that the default screen background is not drawn behind the canvas.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void drawHeader(GuiGraphicsExtractor graphics, String title) {
        // The default title width leaves space on the right for the back button placed at width -
        // 100.
        drawHeader(graphics, title, width - 180);
    }

    protected void drawHeader(GuiGraphicsExtractor graphics, String title, int titleWidth) {
        // The near-opaque fill covers the whole canvas first, so the header always sits on the
        // menu backdrop.
        graphics.fill(0, 0, width, height, 0xF210171A);
        Draw.drawText(graphics, Draw.localize("brand"), 20, 17, client.preferences.accent);
        WrappedText.drawWrappedText(graphics, title, 20, 28, titleWidth, 18, 0xFF9CAEA9);
        graphics.fill(16, 49, width - 16, 50, 0xFF374449);
    }

    protected void drawSubtitle(GuiGraphicsExtractor graphics) {
        String status = client.getStatusText();
        if (!status.isEmpty()) {
            WrappedText.drawWrappedText(graphics, status, 20, height - 22, width - 40, 20, 0xFFE0C28A);
        }
    }

    /** Borderless text field, inset so it sits inside the frame drawn by {@link #drawFieldFrame}. */
    protected EditBox addTextField(int x, int y, int fieldWidth, String name, String value, int maxLength) {
        // The 8/7 inset and the width minus 16 match the frame drawn by drawFieldFrame, which
        // extends 8 and 7 units outward with a height of 28.
        EditBox field = new EditBox(font, x + 8, y + 7, fieldWidth - 16, 18, Component.literal(name));
        field.setBordered(false);
        field.setTextColor(0xFFE8ECE7);
        field.setTextShadow(false);
        field.setMaxLength(maxLength);
        field.setValue(value);
        addRenderableWidget(field);
        return field;
    }

    /** Slim subtle frame for fields, plus an accent bottom line while focused. */
    protected void drawFieldFrame(GuiGraphicsExtractor graphics, EditBox field) {
        Draw.drawRoundedRect(graphics, field.getX() - 8, field.getY() - 7, field.getWidth() + 16, 28, 0xFF263236);
        if (field.isFocused()) {
            graphics.fill(field.getX() - 5, field.getY() + 18, field.getRight() + 5, field.getY() + 19, client.preferences.accent);
        }
    }

    @Override
    public void onClose() {
        client.savePreferences();
        // With animations on, the first close only starts the timer, and tick switches screens
        // after 120 ms. A second close during the fade, or having animations off, returns to the
        // parent immediately. Preferences are saved each time.
        if (client.preferences.animations && closingAt == 0) {
            closingAt = System.nanoTime();
        } else {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void tick() {
        // A language change rebuilds the widgets so that their localized labels refresh.
        if (lastLanguage != Language.getInstance()) {
            lastLanguage = Language.getInstance();
            rebuildWidgets();
        }
        // Leaving the world closes the menu entirely instead of returning to the parent.
        // Otherwise, once the 120 ms close fade has run, the parent screen is shown.
        if (minecraft.level == null || minecraft.player == null) {
            minecraft.setScreen(null);
        } else if (closingAt != 0 && System.nanoTime() - closingAt > 120_000_000L) {
            minecraft.setScreen(parent);
        }
    }

    /** Fade a translucent veil over the canvas on open / close. Drawn last so it washes over the content. */
    protected void drawFade(GuiGraphicsExtractor graphics) {
        if (!client.preferences.animations) {
            return;
        }
        double darkness;
        if (closingAt == 0) {
            // Opening fades darkness from 1 to 0 over 180 ms; closing ramps it from 0 to 1 over
            // 120 ms. Example: 90 ms after opening, darkness is 0.5.
            darkness = 1.0 - Math.clamp((System.nanoTime() - openedAt) / 180_000_000.0, 0.0, 1.0);
        } else {
            darkness = Math.clamp((System.nanoTime() - closingAt) / 120_000_000.0, 0.0, 1.0);
        }
        if (darkness > 0) {
            // The alpha is darkness × 110, so the veil is never fully opaque. At 0.5 the alpha
            // byte is 55 (0x37).
            graphics.fill(0, 0, width, height, (((int) (darkness * 110)) << 24) | 0x10171A);
        }
    }
}

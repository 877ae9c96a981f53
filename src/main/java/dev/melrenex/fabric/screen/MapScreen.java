/*
 * Fullscreen map screen. It lays out the map area, four toolbar buttons, an optional sidebar and
 * an optional update button. Each frame it eases the drawn centre and scale toward their targets,
 * then draws the map raster, waypoints, player pointer, compass, scale bar and coordinate readout.
 * Input handlers mostly change only targets or anchor state, and renderContent applies them
 * gradually. Scroll-zoom anchors the world point under the cursor so it stays put while the zoom
 * animates. Clicks and scroll use the raster cache's last viewport for screen and world
 * conversions. removed closes the cache and saves preferences.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.AngleSmoother;
import dev.melrenex.core.CompassNames;
import dev.melrenex.core.MapView;
import dev.melrenex.core.UpdateChecker;
import dev.melrenex.core.Waypoint;
import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.AtlasText;
import dev.melrenex.fabric.MapRasterCache;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * Fullscreen map. x, z and scale are the animated values drawn each frame. The target fields are
 * where the animation is heading.
 */
public final class MapScreen extends ScaledScreen {
    /**
     * This is the minimum gap between zoom sounds: 0.2 seconds.
     */
    private static final long SOUND_INTERVAL_NANOS = 200_000_000L;
    private final MapRasterCache mapRenderer;
    private double x, z, targetX, targetZ, scale, targetScale;
    /**
     * lastSoundNanos starts one interval in the past, so the first zoom plays a sound at once.
     * lastFrameNanos starts at 0, so the first frame's dt hits the cap.
     */
    private long lastFrameNanos, lastSoundNanos = System.nanoTime() - SOUND_INTERVAL_NANOS;
    private final AngleSmoother smoother = new AngleSmoother();
    private boolean dragging, zoomAnchored;
    /**
     * The anchor screen values are offsets from the map centre, not absolute screen positions.
     */
    private double anchorWorldX, anchorWorldZ, anchorScreenX, anchorScreenY;
    private int mapLeft = 16, mapTop = 60, mapWidth, mapHeight, sidebarWidth, buttonsX;
    private MapView lastView;

    public MapScreen(AtlasClient client) {
        super(client, null, "map");
        mapRenderer = new MapRasterCache("fullscreen");
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) x = targetX = player.getX();
        if (player != null) z = targetZ = player.getZ();
        scale = targetScale = client.preferences.mapZoom;
    }

    @Override
    protected void buildContent() {
        // The sidebar appears only at widths of 720 or more. The map keeps a 16-pixel margin on
        // each side.
        sidebarWidth = width >= 720 ? 156 : 0;
        mapWidth = width - 32 - sidebarWidth;
        mapHeight = Math.max(40, height - 104);
        // Buttons are clamped to 36 to 94 pixels wide. At width 480, each is 84, start is 116, and
        // the four buttons with 4-pixel gaps end at width - 16.
        int buttonWidth = Math.min(94, Math.max(36, (width - 144) / 4));
        int start = width - 16 - buttonWidth * 4 - 12;
        buttonsX = start;
        addRenderableWidget(new ActionButton(start, 15, buttonWidth, 26,
            Draw.localize("center"), this::centerOnPlayer));
        addRenderableWidget(new ActionButton(start + buttonWidth + 4,
            15, buttonWidth, 26, Draw.localize("places"),
            () -> minecraft.setScreen(new PlaceListScreen(client, this))));
        addRenderableWidget(new ActionButton(start + (buttonWidth + 4) * 2,
            15, buttonWidth, 26, Draw.localize("settings"),
            () -> minecraft.setScreen(new SettingsScreen(client, this))).withIcon());
        addRenderableWidget(new ActionButton(start + (buttonWidth + 4) * 3,
            15, buttonWidth, 26, Draw.localize("close"), this::onClose));
        UpdateChecker.UpdateInfo update = client.getUpdateInfo();
        if (update != null) {
            // The update button sits at the bottom of the sidebar when there is one, otherwise in
            // the map's top-right corner.
            int updateWidth = sidebarWidth > 0 ? sidebarWidth - 12 : 140;
            int updateX = sidebarWidth > 0 ? mapLeft + mapWidth + 12 : mapLeft + mapWidth - updateWidth - 10;
            int updateY = sidebarWidth > 0 ? height - 86 : mapTop + 10;
            int updateHeight = sidebarWidth > 0 ? 28 : 24;
            ActionButton button = new ActionButton(updateX, updateY, updateWidth, updateHeight,
                Draw.localize("update_button", update.latestVersion()),
                () -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(update.url())));
            button.highlighted = true;
            button.setTooltip(Tooltip.create(Component.literal(Draw.localize("update_hint", update.latestVersion()))));
            addRenderableWidget(button);
        }
    }

    private void centerOnPlayer() {
        if (minecraft.player != null) {
            targetX = minecraft.player.getX();
            targetZ = minecraft.player.getZ();
            // Anchoring is cleared, because otherwise it would overwrite the new target on every
            // frame.
            zoomAnchored = false;
        }
    }

    /**
     * The raster cache's last viewport is used here. The result is an offset from the map centre.
     */
    private MapView.ScreenPoint worldToScreen(double worldX, double worldZ) {
        return mapRenderer.screenOf(worldX, worldZ);
    }

    /**
     * The view is built from the current animated values rather than the cached viewport.
     */
    private MapView.ScreenPoint screenToWorld(double screenX, double screenY) {
        return view().world(screenX, screenY);
    }

    private MapView view() { return new MapView(x, z, scale, 0.0); }

    private boolean isInsideMap(double px, double py) {
        return px >= mapLeft && px < mapLeft + mapWidth && py >= mapTop && py < mapTop + mapHeight;
    }

    /**
     * Rounds down to 1, 2 or 5 times a power of ten. For example, 37 gives magnitude 10 and ratio
     * 3.7, which yields 20. Because magnitude is at least 1, the result is never below 1.
     */
    private static int niceScaleStep(double rawStep) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(Math.max(1, rawStep))));
        return (int) (rawStep / magnitude >= 5 ? 5 * magnitude
            : rawStep / magnitude >= 2 ? 2 * magnitude : magnitude);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                 float partialTick) {
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a long pause does not jump the animation.
        double dt = Math.min(0.1, (now - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = now;
        // At 60 fps the gap closes by about 23% per frame, and the rate does not depend on frame
        // rate. With animations off, blend is 1 and values snap.
        double blend = client.preferences.animations ? 1 - Math.exp(-dt * 16) : 1;
        scale += (targetScale - scale) * blend;
        // The snap makes scale equal targetScale exactly, which is what ends an anchored zoom.
        if (Math.abs(scale - targetScale) < 1e-4) scale = targetScale;
        if (zoomAnchored) {
            // The code finds where the anchor offset lands at the new scale and shifts the centre
            // by the difference, which brings the anchored world point back under it. The targets
            // follow so that normal blending does not pull back afterwards.
            MapView.ScreenPoint current = screenToWorld(anchorScreenX, anchorScreenY);
            x += anchorWorldX - current.x();
            z += anchorWorldZ - current.y();
            targetX = x; targetZ = z;
            if (scale == targetScale) zoomAnchored = false;
        } else { x += (targetX - x) * blend; z += (targetZ - z) * blend; }
        drawHeader(graphics, sidebarWidth > 0 ? client.getWorldName() : "", buttonsX - 36);
        Draw.drawRoundedRect(graphics, mapLeft - 1, mapTop - 1,              mapWidth + 2, mapHeight + 2, 0xff374449);
        graphics.fill(mapLeft, mapTop, mapLeft + mapWidth, mapTop + mapHeight, 0xff192326);
        if (client.atlasSession != null)
            mapRenderer.draw(graphics, client.atlasSession, view(), mapLeft, mapTop,
                mapWidth, mapHeight, false, client.preferences.grid, 1.0, client.preferences.updateFps);
        // lastView is refreshed even while the session is loading, and it feeds the scale bar and
        // the click check.
        lastView = mapRenderer.currentViewport(view());
        graphics.enableScissor(mapLeft, mapTop, mapLeft + mapWidth, mapTop + mapHeight);
        double centerX = mapLeft + mapWidth * 0.5;
        double centerY = mapTop + mapHeight * 0.5;
        for (Waypoint waypoint : client.getDimensionWaypoints()) {
            if (!waypoint.visible()) continue;
            MapView.ScreenPoint projected = worldToScreen(waypoint.x(), waypoint.z());
            double px = centerX + projected.x();
            double py = centerY + projected.y();
            if (!isInsideMap(px, py)) continue;
            Draw.drawWaypoint(graphics, px, py, waypoint,
                waypoint.id().equals(client.selectedWaypointId), client.preferences.markerScale);
            // The hover radius is 8 pixels times the marker scale, with a minimum of 8, which
            // matches the click hit test. Selected waypoints always show their label.
            if (Math.hypot(px - mouseX, py - mouseY) < Math.max(8, 8 * client.preferences.markerScale)
                || waypoint.id().equals(client.selectedWaypointId)) {
                String label = waypoint.id().equals(client.selectedWaypointId)
                    ? Draw.localize("selected_name",
                    waypoint.name()) : waypoint.name();
                int textWidth = Math.min(mapWidth - 12, font.width(label));
                // A label wider than the available width gets a double-height box so it can wrap
                // onto two lines.
                int boxHeight = font.width(label) > textWidth ? 28 : 16;
                // The box is clamped so it stays inside the map.
                int boxX = Math.clamp((int) px - textWidth / 2 - 5, mapLeft,
                    mapLeft + mapWidth - textWidth - 10);
                int boxY = Math.clamp((int) py - boxHeight - 7, mapTop, mapTop + mapHeight - boxHeight);
                Draw.drawPanel(graphics, boxX, boxY, textWidth + 10, boxHeight);
                WrappedText.drawWrappedText(graphics, label, boxX + 5, boxY + 2, textWidth,
                    boxHeight - 4, 0xffe8ece7);
            }
        }
        double angle = minecraft.player == null ? 0
            : smoother.smooth(Math.toRadians(minecraft.player.getYRot()), dt, client.preferences.animations);
        if (minecraft.player != null && client.preferences.playerVisible) {
            MapView.ScreenPoint projected = worldToScreen(
                minecraft.player.getX(), minecraft.player.getZ()
            );
            Draw.drawScaledPointer(graphics, centerX + projected.x(),
                centerY + projected.y(), angle + Math.PI, client.preferences.playerColor, client.preferences.playerScale);
        }
        Draw.drawPanel(graphics, mapLeft + 10, mapTop + 10, 36, 39);
        PixelText.drawText(graphics, Draw.localize(CompassNames.compassName(angle)),
            mapLeft + 28, mapTop + 15, 1.0, client.preferences.accent, true);
        Draw.drawScaledPointer(graphics, mapLeft + 28, mapTop + 36, angle + Math.PI, client.preferences.playerColor, 0.65);

        // The bar aims at about 90 pixels. At 2 pixels per block, the raw step is 45, which rounds
        // to 20 blocks and gives a 40-pixel bar.
        int meters = niceScaleStep(90 / lastView.pixelsPerBlock());
        int barWidth = (int) (meters * lastView.pixelsPerBlock());
        int barY = mapTop + mapHeight - 19;
        String distance = Draw.localize("distance_blocks", meters);
        int panelWidth = Math.max(barWidth + 18, Math.min(mapWidth - 20, font.width(distance) + 16));
        Draw.drawPanel(graphics, mapLeft + 10, barY - 18, panelWidth, 32);
        WrappedText.drawWrappedText(graphics, distance,
            mapLeft + 18, barY - 16, panelWidth - 16, 18, 0xffe8ece7);
        // Horizontal bar with a tick at each end.
        graphics.fill(mapLeft + 18, barY + 5, mapLeft + 18 + barWidth, barY + 6, 0xffe8ece7);
        graphics.fill(mapLeft + 18, barY + 2, mapLeft + 19, barY + 7, 0xffe8ece7);
        graphics.fill(mapLeft + 17 + barWidth, barY + 2, mapLeft + 18 + barWidth, barY + 7, 0xffe8ece7);
        if (client.atlasSession == null)
            WrappedText.drawWrappedText(graphics, Draw.localize("loading"),
                mapLeft + 20, (int) centerY - 15, mapWidth - 40, 30, 0xff9caea9);
        if (minecraft.level != null && minecraft.level.dimensionType().hasCeiling()) {
            String ceiling = Draw.localize("ceiling");
            Draw.drawPanel(graphics, mapLeft + 12, mapTop + mapHeight / 2 - 18, mapWidth - 24, 36);
            WrappedText.drawWrappedText(graphics, ceiling, mapLeft + 20,
                mapTop + mapHeight / 2 - 14, mapWidth - 40, 28, 0xff9caea9);
        }
        graphics.disableScissor();
        // The mouse position is converted to a centre offset, and the world position is floored
        // for display. Outside the map, a fixed surface text is shown instead.
        MapView.ScreenPoint hovered = mapRenderer.worldOf(mouseX - centerX, mouseY - centerY);
        WrappedText.drawWrappedText(graphics, isInsideMap(mouseX, mouseY)
                ? Draw.localize("map_coordinates",
                (int) Math.floor(hovered.x()), (int) Math.floor(hovered.y())) : Draw.localize("surface"),
            20, height - 43, width / 2 - 28, 24, 0xffe8ece7);
        WrappedText.drawWrappedText(graphics, Draw.localize("map_help"),
            width / 2, height - 43, width / 2 - 20, 24, 0xff9caea9);
        if (sidebarWidth > 0) {
            int sx = mapLeft + mapWidth + 12;
            WrappedText.drawWrappedText(graphics, Draw.localize("expedition"), sx,
                mapTop + 4, sidebarWidth - 20, 18, client.preferences.accent);
            WrappedText.drawWrappedText(graphics, client.getWorldName(), sx,
                mapTop + 26, sidebarWidth - 20, 20, 0xffe8ece7);
            WrappedText.drawWrappedText(graphics, AtlasText.dimensionName(client.dimension),
                sx, mapTop + 50, sidebarWidth - 20, 18, 0xff9caea9);
            graphics.fill(sx, mapTop + 76, width - 16, mapTop + 77, 0xff374449);
            WrappedText.drawWrappedText(graphics,
                Draw.localize("saved_places", client.getDimensionWaypoints().size()), sx,
                mapTop + 84, sidebarWidth - 20, 24, 0xffe8ece7);
            int rowY = mapTop + 118;
            for (Waypoint waypoint : client.getDimensionWaypoints()) {
                // Sidebar rows are 44 pixels apart and stop before a row would start below height
                // - 94.
                if (rowY > height - 94) break;
                Draw.drawWaypoint(graphics, sx + 6, rowY + 4, waypoint,
                    waypoint.id().equals(client.selectedWaypointId));
                WrappedText.drawWrappedText(graphics, waypoint.name(), sx + 20,
                    rowY, sidebarWidth - 36, 20, 0xffe8ece7);
                if (minecraft.player != null)
                    WrappedText.drawWrappedText(graphics, Draw.localize("distance_blocks",
                        Math.round(waypoint.distance(
                            minecraft.player.getX(), minecraft.player.getZ()
                        ))), sx + 20, rowY + 22, sidebarWidth - 36, 18, 0xff9caea9);
                rowY += 44;
            }
        }
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        drawSubtitle(graphics);
        drawFade(graphics);
    }

    @Override
    protected boolean clickContent(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first.
        if (super.clickContent(event, doubleClick)) return true;
        // lastView stays null until the first frame is drawn.
        if (!isInsideMap(event.x(), event.y()) || lastView == null) return false;
        MapView.ScreenPoint hovered = mapRenderer.worldOf(event.x() - mapLeft - mapWidth * 0.5,
            event.y() - mapTop - mapHeight * 0.5);
        Waypoint nearest = null;
        // Only a visible waypoint strictly inside the hit radius counts. Ties keep the first one
        // found.
        double distance = Math.max(8, 8 * client.preferences.markerScale);
        for (Waypoint waypoint : client.getDimensionWaypoints()) {
            if (!waypoint.visible()) continue;
            MapView.ScreenPoint projected = worldToScreen(waypoint.x(), waypoint.z());
            double next = Math.hypot(event.x() - mapLeft - mapWidth * 0.5 - projected.x(),
                event.y() - mapTop - mapHeight * 0.5 - projected.y());
            if (next < distance) { distance = next; nearest = waypoint; }
        }
        // Right-clicking a waypoint edits it. Otherwise, right-clicking creates a new place at the
        // hovered point, using the player's Y or 64.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && nearest != null)
            { minecraft.setScreen(new PlaceEditScreen(client, this, nearest, nearest.x(), nearest.y(), nearest.z())); return true; }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && client.atlasSession != null)
            { minecraft.setScreen(new PlaceEditScreen(client, this, null, hovered.x(), minecraft.player == null ? 64 : minecraft.player.getY(), hovered.y())); return true; }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (nearest != null) client.selectWaypoint(nearest);
            else {
                // Resetting the targets to the current centre stops any pan in progress before
                // dragging begins.
                dragging = true;
                zoomAnchored = false;
                targetX = x; targetZ = z;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean dragContent(MouseButtonEvent event, double mouseX, double mouseY) {
        if (!dragging) return super.dragContent(event, mouseX, mouseY);
        MapView.ScreenPoint world = screenToWorld(mouseX, mouseY);
        // The target moves by the world offset of the pointer from the current centre, clamped to
        // ±30,000,000 blocks.
        targetX = Math.clamp(targetX - (world.x() - x), -30_000_000, 30_000_000);
        targetZ = Math.clamp(targetZ - (world.y() - z), -30_000_000, 30_000_000);
        return true;
    }

    @Override
    protected boolean releaseContent(MouseButtonEvent event) {
        dragging = false;
        return super.releaseContent(event);
    }

    @Override
    protected boolean scrollContent(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isInsideMap(mouseX, mouseY)) return false;
        // Each notch multiplies the scale by 1.25, within 0.125 to 8. At a limit the scroll is
        // consumed without sound.
        double next = Math.clamp(targetScale * Math.pow(1.25, scrollY), 0.125, 8.0);
        if (next == targetScale) return true;
        anchorScreenX = mouseX - mapLeft - mapWidth * 0.5;
        anchorScreenY = mouseY - mapTop - mapHeight * 0.5;
        // The anchor is captured from the last viewport before the target changes.
        MapView.ScreenPoint world = mapRenderer.worldOf(anchorScreenX, anchorScreenY);
        anchorWorldX = world.x(); anchorWorldZ = world.y(); zoomAnchored = true;
        targetScale = next; client.preferences.mapZoom = targetScale;
        client.onPreferencesChanged();
        long now = System.nanoTime();
        // The spyglass sound is throttled to one per interval.
        if (now - lastSoundNanos >= SOUND_INTERVAL_NANOS) {
            lastSoundNanos = now;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.SPYGLASS_USE, 1, 0.6f));
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The map key closes the screen.
        if (client.mapKey.matches(event)) { onClose(); return true; }
        if (event.key() == GLFW.GLFW_KEY_R) { centerOnPlayer(); return true; }
        double dx = 0, dz = 0;
        if (event.key() == GLFW.GLFW_KEY_LEFT) dx = -32;
        else if (event.key() == GLFW.GLFW_KEY_RIGHT) dx = 32;
        else if (event.key() == GLFW.GLFW_KEY_UP) dz = -32;
        else if (event.key() == GLFW.GLFW_KEY_DOWN) dz = 32;
        else return super.keyPressed(event);
        // Arrow keys pan by a 32-unit screen offset converted through the current view, so the
        // step in blocks depends on zoom.
        MapView.ScreenPoint current = screenToWorld(dx, dz);
        targetX += current.x() - x;
        targetZ += current.y() - z;
        zoomAnchored = false;
        return true;
    }

    @Override
    public void removed() { mapRenderer.close(); client.savePreferences(); }
}

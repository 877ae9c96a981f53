/*
 * Draws the minimap HUD each frame. render returns early when the map is disabled, there is no
 * session or player, the GUI is hidden or a screen is open. renderMap places the map using the
 * HudRenderer layout and then draws labels. renderMinimap eases zoom and map rotation toward the
 * settings and smoothed player yaw. It hands a player-centred MapView to a MapRasterCache and
 * places waypoints, the player pointer and compass letters with the view the cache reports. Eased
 * state persists between frames until reset().
 */
package dev.melrenex.fabric;

import dev.melrenex.core.AngleSmoother;
import dev.melrenex.core.MapView;
import dev.melrenex.core.MinimapLayout;
import dev.melrenex.core.MinimapSettings;
import dev.melrenex.core.TileCache;
import dev.melrenex.core.Waypoint;
import dev.melrenex.fabric.screen.Draw;
import dev.melrenex.fabric.screen.GuiMatrix;
import dev.melrenex.fabric.screen.HudRenderer;
import dev.melrenex.fabric.screen.PixelText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** Draws the minimap HUD. */
public final class MinimapRenderer implements AutoCloseable {
  private final AtlasClient client;
  /**
   * Its "minimap" prefix names the cache's textures.
   */
  private final MapRasterCache minimap = new MapRasterCache("minimap");
  private double x;
  private double z;
  private double rotation;
  private double zoom;
  /**
   * False until the first frame, and again after reset(). On such a frame zoom and rotation are
   * set directly instead of eased.
   */
  private boolean initialized;
  private final AngleSmoother rotationFilter = new AngleSmoother();
  /**
   * Starts at 0, so the first dt hits the 0.1 s cap.
   */
  private long lastFrameNanos;
  /**
   * Smoothed yaw in radians, also passed to the label renderer.
   */
  private double viewYaw;
  private final HudRenderer layoutBuilder = new HudRenderer();

  public MinimapRenderer(AtlasClient client) {
    this.client = client;
  }

  public void render(GuiGraphicsExtractor g) {
    var mc = Minecraft.getInstance();
    var prefs = client.preferences;
    if (!prefs.enabled || client.atlasSession == null || mc.player == null) return;
    if (mc.options.hideGui || mc.screen != null) return;
    int width = g.guiWidth();
    int height = g.guiHeight();
    renderMap(g, width, height);
  }

  /** Current screen-space layout of the minimap. */
  public MinimapLayout computeLayout(int width, int height) {
    // Uses only the window GUI scale, whereas renderMap also multiplies by the pose scale.
    return layoutBuilder.buildLayout(client, width, height,
        Minecraft.getInstance().getWindow().getGuiScale()).layout();
  }

  /**
   * Draws the minimap and its labels at the layout computed for the given GUI size.
   */
  public void renderMap(GuiGraphicsExtractor g, int width, int height) {
    HudRenderer.LabelLayout built = layoutBuilder.buildLayout(client, width, height,
        Minecraft.getInstance().getWindow().getGuiScale() * GuiMatrix.getScale(g));

    MinimapLayout placement = built.layout();
    var prefs = client.preferences;
    // The map is drawn at the local origin inside the layout's translate and scale.
    GuiMatrix.pushTranslatedScale(g, placement.mapLeft(), placement.mapTop(prefs), placement.scale());
    renderMinimap(g, 0, 0, placement.size());
    GuiMatrix.popTransform(g);

    // Labels are drawn after the transform is popped, using this frame's smoothed yaw.
    layoutBuilder.render(g, client, built, viewYaw);
  }

  /**
   * Draw the map itself — shadow, raster, waypoints, player arrow, compass — at
   * {@code (mapLeft, mapTop)} with side {@code mapSize}, inside whatever matrix the caller set up.
   */
  public void renderMinimap(GuiGraphicsExtractor g, int mapLeft, int mapTop, int mapSize) {
    var mc = Minecraft.getInstance();
    TileCache session = client.atlasSession;
    if (session == null || mc.player == null) return;

    LocalPlayer player = mc.player;
    MinimapSettings prefs = client.preferences;

    // Smooth zoom and map rotation toward their targets; the yaw has its own filter.
    long now = System.nanoTime();
    // dt is capped at 0.1 s, so after a pause the easing takes at most one 0.1 s step.
    double dt = Math.min(0.1, (now - lastFrameNanos) / 1_000_000_000.0);
    lastFrameNanos = now;
    // At 60 fps dt ≈ 0.0167, so each frame closes 1 − e^−0.3 ≈ 0.26 of the remaining gap. With
    // animations off the factor is 1 and values jump straight to their targets.
    double motionFactor = prefs.animations ? 1.0 - Math.exp(-dt * 18.0) : 1.0;
    viewYaw = rotationFilter.smooth(Math.toRadians(player.getYRot()), dt, prefs.animations);
    // North-up keeps rotation 0; otherwise the target is π minus the smoothed yaw.
    double targetMapRotation = prefs.northUp ? 0.0 : Math.PI - viewYaw;

    // The position is interpolated by partial tick between game ticks.
    Vec3 position = player.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    x = position.x;
    z = position.z;
    if (!initialized) {
      rotation = targetMapRotation;
      zoom = prefs.zoom;
      initialized = true;
    }
    zoom += (prefs.zoom - zoom) * motionFactor;
    rotation = MapView.approachAngle(rotation, targetMapRotation, motionFactor);
    // Combines border colour and border opacity into the colour the cache's frame is drawn with.
    int frame = Draw.withAlpha(prefs.borderColor, prefs.borderOpacity);
    // The shadow is offset by (1, 2) and drawn before the map, so it sits underneath.
    if (prefs.shadow) {
      if (prefs.circular)
        Draw.drawCircle(g, mapLeft + mapSize / 2 + 1, mapTop + mapSize / 2 + 2, mapSize / 2, 0x4010171A);
      else Draw.drawRoundedRect(g, mapLeft + 1, mapTop + 2, mapSize, mapSize, 0x4010171A);
    }

    MapView localView = new MapView(x, z, zoom, rotation);
    minimap.drawWithOpacity(g, session, localView, mapLeft, mapTop, mapSize, mapSize, prefs.circular,
        false, prefs.opacity, prefs.updateFps, prefs.borderWidth, frame);
    // Markers use the view the cache recorded, falling back to localView when the cache has none.
    MapView transform = minimap.currentViewport(localView);

    double cx = mapLeft + mapSize * 0.5;
    double cy = mapTop + mapSize * 0.5;
    if (prefs.waypoints) {
      for (Waypoint waypoint : client.getDimensionWaypoints()) {
        if (!waypoint.visible()) continue;
        MapView.ScreenPoint point = transform.screen(waypoint.x(), waypoint.z());
        // Keeps markers clear of the border. For size 128, border 2 and marker scale 1 the limit
        // is 64 − 2 − 10 = 52.
        double limit = mapSize * 0.5 - prefs.borderWidth - 10.0 * prefs.markerScale;
        // A circular map tests distance from the centre; a square map tests the larger axis
        // offset.
        boolean inside =
            prefs.circular
                ? Math.hypot(point.x(), point.y()) < limit
                : Math.max(Math.abs(point.x()), Math.abs(point.y())) < limit;
        if (inside) {
          Draw.drawWaypoint(
              g, cx + point.x(), cy + point.y(), waypoint,
              waypoint.id().equals(client.selectedWaypointId), prefs.markerScale);
        }
      }
    }
    if (prefs.playerVisible)
      Draw.drawScaledPointer(
          g, cx, cy, viewYaw + Math.PI + transform.rotation(), prefs.playerColor, prefs.playerScale);

    String[] compass = {Draw.localize("compass_n"), Draw.localize("compass_e"),
        Draw.localize("compass_s"), Draw.localize("compass_w")};
    // Also guarded by the compass flag, so no letters are drawn when it is off.
    for (int i = 0; prefs.compass && i < 4; i++) {
      // N sits at the map rotation, and E, S and W follow at quarter turns.
      double angle = i * Math.PI / 2.0 + transform.rotation();
      double letterScale = PixelText.snapScale(g, prefs.compassScale);
      // Keeps the letters inside the border, and never below 0.
      double orbit =
          Math.max(0.0, mapSize * 0.5 - prefs.borderWidth - 7.0 * letterScale);
      double labelX = cx + Math.sin(angle) * orbit;
      double labelY = cy - Math.cos(angle) * orbit;
      PixelText.drawText(
          g,
          compass[i],
          labelX,
          labelY - 4.0 * letterScale,
          letterScale,
          i == 0 ? prefs.accent : prefs.compassColor,
          true);
    }
  }

  public void reset() {
    // The next frame snaps zoom and rotation to their targets, the yaw filter restarts, and the
    // cache drops its rasters.
    initialized = false;
    rotationFilter.reset();
    minimap.clear();
  }

  @Override
  public void close() {
    // Releases the cache's textures and overlay.
    minimap.close();
  }
}

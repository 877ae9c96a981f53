/*
 * Draws a map viewport in the GUI by rasterizing tile data into an int pixel buffer and uploading
 * it to a dynamic texture. Each drawWithOpacity call first collects a finished background raster
 * and uploads it only if it still covers the current view. It then decides whether the view, size,
 * options or tile revision call for a new raster and submits one to a single shared worker thread.
 * Until the live raster covers the view, a smaller coverage raster is built on the calling thread.
 * The chosen texture is blitted rotated, clipped to a rectangle or circle, and the frame overlay
 * is drawn on top.
 */
package dev.melrenex.fabric;

import com.mojang.blaze3d.platform.NativeImage;

import dev.melrenex.core.MapView;
import dev.melrenex.core.MinimapRasterizer;
import dev.melrenex.core.RasterScratch;
import dev.melrenex.core.Tile;
import dev.melrenex.core.TileCache;
import dev.melrenex.core.TileSource;
import dev.melrenex.core.ViewKey;
import dev.melrenex.core.ViewportScaler;
import dev.melrenex.fabric.screen.GuiMatrix;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Renders one dynamic map viewport off thread from read-only snapshots and reuses the upload buffers.
 */
public final class MapRasterCache implements AutoCloseable {
  /**
   * One worker thread with a two-slot queue, shared by every instance. Each instance keeps at most
   * one pending task. A full queue makes submit throw RejectedExecutionException, which
   * drawWithOpacity catches so that a later frame can retry. Core threads are not timed out by
   * default, so once the thread is started it stays.
   */
  private static final ThreadPoolExecutor RASTER_EXECUTOR =
      new ThreadPoolExecutor(
          1,
          1,
          0L,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(2),
          runnable -> {
            Thread thread = new Thread(runnable, "Atlas raster");
            // A daemon thread does not keep the JVM alive on exit.
            thread.setDaemon(true);
            return thread;
          });

  /**
   * Both texture ids are built from the constructor prefix, so instances with different prefixes
   * register different textures.
   */
  private final Identifier viewportTextureId;
  // Low-resolution coverage texture drawn while the live viewport raster does not cover the view.
  private final Identifier coverageTextureId;
  /**
   * The frame is drawn over the map after the blit, or alone when there is no raster request to
   * draw.
   */
  private final FrameTexture overlay;

  /**
   * GPU texture for the live raster. It is replaced only when the raster size changes, and the old
   * one is released under the same id first.
   */
  private DynamicTexture viewportTexture;
  private DynamicTexture coverageTexture;
  /**
   * Parameters of the last coverage raster. It is null until the first one is built and after
   * clear(), which forces a rebuild.
   */
  private ViewRequest coverageRequest;
  private int[] coverageBuffer;
  private RasterScratch coverageScratch = new RasterScratch();
  /**
   * Size of viewportTexture, compared in uploadViewport to decide whether the texture can be
   * reused.
   */
  private int viewportTexWidth, viewportTexHeight;
  /**
   * Inputs of one raster. width and height are texels; logicalWidth and logicalHeight are the
   * GUI-unit area it spans, which is texels divided by the raster scale. viewportW and viewportH
   * are the drawn viewport size, and revision is the tile cache revision at submit time. These
   * fields are compared to decide when to rerender.
   */
  private record ViewRequest(
      int width,
      int height,
      double logicalWidth,
      double logicalHeight,
      int viewportW,
      int viewportH,
      MapView view,
      long revision,
      boolean grid,
      double opacity) {}

  /**
   * Worker output: the filled pixel buffer, the request it answers, the nanoseconds spent
   * rasterizing, and the terrain map it read.
   */
  private record RasterResult(
      int[] pixels, ViewRequest request, long nanos, Map<Long, TileSource> terrain) {}
  /**
   * currentPixels backs the uploaded result and previousPixels is the buffer the next task writes
   * into; uploadViewport swaps them so two buffers alternate.
   */
  private int[] currentPixels;
  private int[] previousPixels;
  /**
   * Time of the last accepted submit, used for the fps throttle.
   */
  private long lastSubmitNanos;
  private RasterResult viewportResult;
  /**
   * The one outstanding worker task. A new task is submitted only while this is null, and it is
   * cleared once the task completes.
   */
  private Future<RasterResult> pendingRaster;

  /** Tile source the cached rasters were built from. */
  private TileCache mapSource;

  /**
   * Scratch passed to the worker. clear() replaces the object, so a task that is still running
   * keeps the instance it captured.
   */
  private RasterScratch scratch = new RasterScratch();
  /**
   * Tile snapshots keyed as in tilesAround's result. A snapshot is reused while the tile's
   * revision is unchanged, so unchanged tiles are not copied again on each submit.
   */
  private final Map<Long, Tile.TileSnapshot> snapshotCache = new HashMap<>();
  /**
   * Last view passed to drawWithOpacity; screenOf and worldOf map through it.
   */
  private MapView viewport;

  /**
   * Diagnostics: the last worker raster time, the upload count, texture recreations, the last
   * frame's draw time, and results dropped because the view had moved past them.
   */
  public long lastRasterNanos;
  public long viewportUploads;
  public long textureRecreations;
  public long frameNanos;
  public long droppedRasters;

  /**
   * The prefix builds the ids of both dynamic textures and is passed to the overlay.
   */
  public MapRasterCache(String prefix) {
    viewportTextureId = AtlasClient.id("dynamic/" + prefix);
    coverageTextureId = AtlasClient.id("dynamic/overview_" + prefix);
    overlay = new FrameTexture(prefix);
  }

  /**
   * Same as drawWithOpacity with border width 0 and frame colour 0.
   */
  public void draw(
      GuiGraphicsExtractor g,
      TileCache session,
      MapView view,
      int x,
      int y,
      int width,
      int height,
      boolean circular,
      boolean grid,
      double opacity,
      int fps) {
    drawWithOpacity(
        g,
        session,
        view,
        x,
        y,
        width,
        height,
        circular,
        grid,
        opacity,
        fps,
        0.0,
        0);
  }

  /** Draws the map and its frame; {@code borderWidth} and {@code frameColor} style the frame. */
  public void drawWithOpacity(
      GuiGraphicsExtractor g,
      TileCache session,
      MapView view,
      int x,
      int y,
      int width,
      int height,
      boolean circular,
      boolean grid,
      double opacity,
      int fps,
      double borderWidth,
      int frameColor) {
    // For an empty viewport nothing is drawn and no state changes.
    if (width < 1 || height < 1) return;

    long frameStart = System.nanoTime();
    // A different tile cache, compared by identity, discards all rasters and snapshots built from
    // the old one.
    if (mapSource != session) {
      clear();
      mapSource = session;
    }
    viewport = view;

    // Device pixels per GUI unit: the window GUI scale times any scale already in the current
    // pose.
    double guiScale = Minecraft.getInstance().getWindow().getGuiScale() * GuiMatrix.getScale(g);
    // Rotating a rectangle exposes its corners, so the raster covers a padded host area;
    // square viewports get a larger pad.
    double hostScale = width == height ? 1.85 : 1.45;
    // A 100x100 viewport uses the 1.85 pad and gets a 185x185 host area.
    int hostWidth = (int) Math.ceil(width * hostScale);
    int hostHeight = (int) Math.ceil(height * hostScale);

    // The raster texture is capped at 2048 texels on its longer side.
    double rasterScale = Math.min(guiScale, 2048.0 / Math.max(hostWidth, hostHeight));
    // At GUI scale 2, a 185x185 host gives a 370x370 texture. At scale 12 it would need 2220
    // texels, so the scale drops to 2048/185 and the side becomes about 2048. Math.max keeps each
    // side at least 1.
    int textureWidth = Math.max(1, (int) Math.ceil(hostWidth * rasterScale));
    int textureHeight = Math.max(1, (int) Math.ceil(hostHeight * rasterScale));

    // A finished result is collected on the render thread. isDone is checked first, so get returns
    // without blocking. The result is uploaded only if its raster still covers the current view;
    // otherwise it is counted as dropped.
    if (pendingRaster != null && pendingRaster.isDone()) {
      try {
        RasterResult result = pendingRaster.get();
        if (viewKeyOf(result.request).covers(view, width, height, 1.0)) {
          uploadViewport(result);
        } else {
          droppedRasters++;
        }
      } catch (InterruptedException unexpected) {
        // Re-sets the thread's interrupt flag so callers can still see it.
        Thread.currentThread().interrupt();
      } catch (ExecutionException failed) {
        // A failed raster is logged and nothing else changes. The current texture stays in use,
        // and a later frame may submit again.
        AtlasClient.LOGGER.error("Map raster failed", failed.getCause());
      }
      // Cleared in every case, so that a new raster can be submitted.
      pendingRaster = null;
    }

    // Having no result yet, or a change in opacity or grid, lifts the fps throttle below. Doubles
    // are compared exactly.
    boolean parametersChanged =
        viewportResult == null
            || opacity != viewportResult.request.opacity
            || grid != viewportResult.request.grid;
    // A GUI scale change alters the texture size, so it also counts as a resize even when the
    // viewport size is the same.
    boolean resized =
        viewportResult == null
            || viewportResult.request.viewportW != width
            || viewportResult.request.viewportH != height
            || viewportResult.request.width != textureWidth
            || viewportResult.request.height != textureHeight;
    // A raster is also needed when the tile cache revision has moved, or when ViewKey reports that
    // the shown result needs a refresh for this view.
    boolean needsRaster =
        parametersChanged
            || resized
            || viewportResult.request.revision != session.revision
            || !isViewportFresh(view, width, height);

    long now = System.nanoTime();
    // At 20 fps a submit is allowed at most every 50,000,000 ns (50 ms). An fps of 0 or below is
    // treated as 1.
    if (needsRaster
        && pendingRaster == null
        && (parametersChanged || now - lastSubmitNanos >= 1_000_000_000L / Math.max(1, fps))) {
      MapView scaledView = ViewportScaler.scaledView(view, rasterScale, textureWidth, textureHeight);
      double hostDiagonal = Math.hypot(hostWidth, hostHeight);
      // This is half the host diagonal in blocks, plus 8 blocks. A 185x185 host at 2 pixels per
      // block gives hypot ≈ 261.6, then /2 = 130.8, *0.5 = 65.4, +8 ≈ 73.4 blocks.
      double requestedRadius = hostDiagonal / view.pixelsPerBlock() * 0.5 + 8.0;
      Map<Long, Tile> liveTiles = session.tilesAround(view.x(), view.z(), requestedRadius);
      ViewRequest request =
          new ViewRequest(
              textureWidth, textureHeight, textureWidth / rasterScale, textureHeight / rasterScale,
              width, height, scaledView, session.revision, grid, opacity);
      // Drops snapshots of tiles no longer in range, so the cache holds only live tiles.
      snapshotCache.keySet().retainAll(liveTiles.keySet());
      // Starts from the cache's stored snapshots in a new map, then overwrites entries with
      // snapshots of live tiles. The worker therefore reads only snapshots in a map that only this
      // task uses.
      Map<Long, TileSource> terrainSnapshots =
          new HashMap<>(session.snapshotsNear(view.x(), view.z(), requestedRadius));
      for (var entry : liveTiles.entrySet()) {
        Tile tile = entry.getValue();
        Tile.TileSnapshot cached = snapshotCache.get(entry.getKey());
        // A tile is re-snapshotted only when it is new or its revision has moved.
        if (cached == null || cached.revision() != tile.revision) {
          cached = tile.toSnapshot();
          snapshotCache.put(entry.getKey(), cached);
        }
        terrainSnapshots.put(entry.getKey(), cached);
      }
      // The buffer is reallocated only when the texel count changes.
      if (previousPixels == null || previousPixels.length != textureWidth * textureHeight) {
        previousPixels = new int[textureWidth * textureHeight];
      }
      // Captured into locals so the task keeps these objects even if clear() later replaces the
      // fields.
      int[] pixels = previousPixels;
      RasterScratch rasterScratch = scratch;
      // Rasterize at texture resolution, unrotated; rotation is applied when the texture is drawn.
      MapView rasterView =
          new MapView(scaledView.x(), scaledView.z(), scaledView.pixelsPerBlock() * rasterScale, 0);
      try {
        pendingRaster =
            RASTER_EXECUTOR.submit(
                () -> {
                  // Timed on the worker and reported as lastRasterNanos after upload.
                  long rasterStart = System.nanoTime();
                  MinimapRasterizer.render(
                      pixels,
                      textureWidth,
                      textureHeight,
                      rasterView,
                      terrainSnapshots,
                      false,
                      grid,
                      opacity,
                      0.0,
                      0,
                      rasterScratch);
                  return new RasterResult(
                      pixels, request, System.nanoTime() - rasterStart, terrainSnapshots);
                });
        // Set only when submit succeeds, so after a rejection the next frame may retry without
        // waiting out the throttle.
        lastSubmitNanos = now;
      } catch (RejectedExecutionException ignored) {
        // The worker queue is full; the current texture stays and a later frame tries again.
      }
    }

    // Draw the live raster when it covers the view, else the low-resolution coverage texture.
    boolean currentCoverage =
        viewportResult != null && viewKeyOf(viewportResult.request).covers(view, width, height, 1.0);
    // The coverage raster is built synchronously on this thread. rasterizeCoverage returns early
    // while its last raster still fits.
    if (!currentCoverage) {
      rasterizeCoverage(session, view, width, height, hostWidth, hostHeight, guiScale, grid,
          opacity);
    }
    ViewRequest blitRequest = currentCoverage ? viewportResult.request : coverageRequest;
    Identifier blitTexture = currentCoverage ? viewportTextureId : coverageTextureId;
    // With no request to draw, only the frame overlay is drawn and the frame time is recorded.
    if (blitRequest == null) {
      overlay.draw(g, x, y, width, height, guiScale, circular, borderWidth, frameColor);
      frameNanos = System.nanoTime() - frameStart;
      return;
    }
    // Moves the origin to (x, y) and scales by 1/guiScale, so the clip and blit coordinates below
    // are in device pixels.
    GuiMatrix.pushTranslatedScale(g, x, y, 1.0 / guiScale);
    // A 100-unit viewport at GUI scale 2 clips to 200 device pixels.
    int clipWidth = (int) Math.round(width * guiScale);
    int clipHeight = (int) Math.round(height * guiScale);
    // A circular map is clipped row by row with scissor rectangles along the circle's chord.
    if (circular) {
      // The circle fits the shorter side of the clip area.
      double radius = Math.min(clipWidth, clipHeight) * 0.5;
      int row = 0;
      while (row < clipHeight) {
        // Neighbouring rows with the same inset are merged into one scissor strip. Near the middle
        // of the circle many rows share inset 0 or 1.
        int inset = rowInset(row, clipHeight, clipWidth, radius);
        // Rows with equal insets share one scissor rectangle.
        int end = row + 1;
        while (end < clipHeight && rowInset(end, clipHeight, clipWidth, radius) == inset) end++;
        // Rows whose chord is empty are skipped, such as the rows above and below the circle in a
        // non-square clip.
        if (clipWidth > 2 * inset) {
          GuiMatrix.enableClip(g, inset, row, clipWidth - inset, end);
          // The whole raster is blitted again under each strip's scissor.
          blitRaster(g, view, width, height, guiScale, blitRequest, blitTexture);
          g.disableScissor();
        }
        row = end;
      }
    } else {
      GuiMatrix.enableClip(g, 0, 0, clipWidth, clipHeight);
      blitRaster(g, view, width, height, guiScale, blitRequest, blitTexture);
      g.disableScissor();
    }
    GuiMatrix.popTransform(g);

    overlay.draw(g, x, y, width, height, guiScale, circular, borderWidth, frameColor);
    frameNanos = System.nanoTime() - frameStart;
  }

  /**
   * Gives the distance from the left edge to the circle at a row's centre. For 200 rows, width 200
   * and radius 100: row 0 has dy = -99.5, chord ≈ 9.99 and inset 91; row 99 has dy = -0.5, chord ≈
   * 99.999 and inset 1. Outside the circle the chord is 0, so the inset is half the width rounded
   * up.
   */
  private static int rowInset(int row, int rows, int width, double radius) {
    double dy = (row + 0.5) - rows * 0.5;
    double chord = Math.sqrt(Math.max(0.0, radius * radius - dy * dy));
    return Math.max(0, (int) Math.ceil(width * 0.5 - chord));
  }

  /**
   * Coverage and refresh decisions are delegated to ViewKey, built from the request's scaled view
   * and its logical size.
   */
  private static ViewKey viewKeyOf(ViewRequest request) {
    return new ViewKey(request.view, request.logicalWidth, request.logicalHeight);
  }

  /**
   * Always false before the first upload and after clear().
   */
  private boolean isViewportFresh(MapView view, int logicalWidth, int logicalHeight) {
    return viewportResult != null
        && !viewKeyOf(viewportResult.request).needsRefresh(view, logicalWidth, logicalHeight);
  }

  /**
   * Blits one raster frame into the {@code width x height} viewport of {@code screenView}. The
   * frame is drawn rotated about its own recorded center.
   */
  private void blitRaster(
      GuiGraphicsExtractor g,
      MapView screenView,
      int width,
      int height,
      double guiScale,
      ViewRequest frame,
      Identifier texture) {
    // The texture covers exactly its logical rectangle; draw it unstretched, rotated about its center.
    MapView.ScreenPoint center = screenView.screen(frame.view.x(), frame.view.z());
    // Screen pixels per block relative to the frame's view. A ratio above 1 draws the raster
    // larger than its logical size.
    double sourceScale = screenView.pixelsPerBlock() / frame.view.pixelsPerBlock();
    // Places the frame's centre at its screen position, measured from the viewport centre, in
    // device pixels.
    GuiMatrix.pushTranslatedScale(
        g,
        (width * 0.5 + center.x()) * guiScale,
        (height * 0.5 + center.y()) * guiScale,
        sourceScale * guiScale);
    // The raster is unrotated, so the screen view's rotation is applied here about the frame
    // centre.
    GuiMatrix.rotate(g, screenView.rotation());
    // Puts the texture centre at the origin and scales texels to logical units; logicalWidth /
    // width equals 1 / rasterScale.
    GuiMatrix.pushTranslatedScale(
        g,
        -frame.logicalWidth * 0.5,
        -frame.logicalHeight * 0.5,
        frame.logicalWidth / frame.width);
    // Draws the full texture with UVs from 0 to 1.
    g.blit(
        texture, 0, 0, frame.width, frame.height, 0.0F, 1.0F, 0.0F, 1.0F);
    // Two pops matching the two pushes above.
    GuiMatrix.popTransform(g);
    GuiMatrix.popTransform(g);
  }

  /** Low-resolution raster drawn while the live viewport raster does not cover the view. */
  private void rasterizeCoverage(
      TileCache session,
      MapView screenView,
      int width,
      int height,
      int hostWidth,
      int hostHeight,
      double guiScale,
      boolean grid,
      double opacity) {
    // The last coverage texture is reused while the viewport size, grid, opacity, tile revision
    // and view still fit. Otherwise it is rebuilt below.
    if (coverageRequest != null
        && coverageRequest.viewportW == width
        && coverageRequest.viewportH == height
        && coverageRequest.grid == grid
        && coverageRequest.opacity == opacity
        && coverageRequest.revision == session.revision
        && !viewKeyOf(coverageRequest).needsRefresh(screenView, width, height)) return;
    // Capped at 512 texels on the longer side. A 185 host at GUI scale 4 would need 740 texels, so
    // the scale drops to 512/185.
    double scale = Math.min(guiScale, 512.0 / Math.max(hostWidth, hostHeight));
    int textureWidth = Math.max(1, (int) Math.ceil(hostWidth * scale));
    int textureHeight = Math.max(1, (int) Math.ceil(hostHeight * scale));
    MapView coverageView = ViewportScaler.scaledView(screenView, scale, textureWidth, textureHeight);
    // Collect tiles out to half the texture's diagonal plus a margin.
    double requestedRadius =
        Math.hypot(textureWidth / scale, textureHeight / scale) / screenView.pixelsPerBlock() * 0.5
            + 8.0;
    // Only the cache's snapshots are read here. The live raster also snapshots live tiles.
    Map<Long, ? extends TileSource> sources =
        session.snapshotsNear(screenView.x(), screenView.z(), requestedRadius);
    // The buffer is reused until the texel count changes.
    if (coverageBuffer == null || coverageBuffer.length != textureWidth * textureHeight) {
      coverageBuffer = new int[textureWidth * textureHeight];
    }
    // Rendered on the render thread with its own scratch, separate from the worker's scratch.
    MinimapRasterizer.render(
        coverageBuffer,
        textureWidth,
        textureHeight,
        new MapView(
            coverageView.x(), coverageView.z(), coverageView.pixelsPerBlock() * scale, 0),
        sources,
        grid,
        opacity,
        coverageScratch);
    // The texture is recreated only on a size change. The old id is released before the new
    // texture is registered under it.
    if (coverageTexture == null
        || coverageTexture.getPixels().getWidth() != textureWidth
        || coverageTexture.getPixels().getHeight() != textureHeight) {
      if (coverageTexture != null) Minecraft.getInstance().getTextureManager().release(coverageTextureId);
      coverageTexture =
          new DynamicTexture(
              () -> "Atlas coverage", new NativeImage(textureWidth, textureHeight, true));
      Minecraft.getInstance().getTextureManager().register(coverageTextureId, coverageTexture);
    }
    NativeImage pixels = coverageTexture.getPixels();
    // The buffer is row-major, so pixel (px, py) is at py * textureWidth + px.
    for (int py = 0; py < textureHeight; py++) {
      for (int px = 0; px < textureWidth; px++) {
        pixels.setPixel(px, py, coverageBuffer[py * textureWidth + px]);
      }
    }
    coverageTexture.upload();
    // Recorded after the upload, so coverageRequest describes what the texture holds.
    coverageRequest =
        new ViewRequest(
            textureWidth,
            textureHeight,
            textureWidth / scale,
            textureHeight / scale,
            width,
            height,
            coverageView,
            session.revision,
            grid,
            opacity);
  }

  /**
   * Runs on the render thread, after the worker has finished with the result's buffer.
   */
  private void uploadViewport(RasterResult result) {
    int textureWidth = result.request.width;
    int textureHeight = result.request.height;
    int[] pixels = result.pixels;
    // Reuse the existing texture while its size still matches.
    DynamicTexture texture = viewportTexture;
    // A new texture is made only on a size change. It is registered only after its pixels are
    // uploaded below.
    if (texture == null
        || viewportTexWidth != textureWidth
        || viewportTexHeight != textureHeight) {
      texture =
          new DynamicTexture(
              () -> "Atlas viewport",
              new NativeImage(textureWidth, textureHeight, true));
    }
    // Copy the rasterized pixels into the texture image.
    NativeImage nativePixels = texture.getPixels();
    for (int y = 0; y < textureHeight; y++) {
      for (int x = 0; x < textureWidth; x++) {
        nativePixels.setPixel(x, y, pixels[y * textureWidth + x]);
      }
    }
    // Publish the new contents to the GPU texture before the next draw samples it.
    texture.upload();
    // The new texture replaces the old one under the same id, and the change counts as a
    // recreation.
    if (texture != viewportTexture) {
      if (viewportTexture != null) Minecraft.getInstance().getTextureManager().release(viewportTextureId);
      viewportTexture = texture;
      Minecraft.getInstance().getTextureManager().register(viewportTextureId, viewportTexture);
      viewportTexWidth = textureWidth;
      viewportTexHeight = textureHeight;
      textureRecreations++;
    }
    // The old current buffer becomes the next write target, and the uploaded result's buffer
    // becomes current.
    previousPixels = currentPixels;
    currentPixels = result.pixels;
    viewportResult = result;
    lastRasterNanos = result.nanos;
    viewportUploads++;
  }

  /**
   * Returns the last view drawn, or the fallback before the first draw and after clear().
   */
  public MapView currentViewport(MapView fallbackView) {
    return viewport == null ? fallbackView : viewport;
  }

  public MapView.ScreenPoint screenOf(double worldX, double worldZ) {
    // Returns (0, 0) when no view has been drawn.
    return viewport == null ? new MapView.ScreenPoint(0, 0) : viewport.screen(worldX, worldZ);
  }

  public MapView.ScreenPoint worldOf(double screenX, double screenY) {
    // Returns the world coordinates in a ScreenPoint, or (0, 0) when no view has been drawn.
    return viewport == null ? new MapView.ScreenPoint(0, 0) : viewport.world(screenX, screenY);
  }

  public boolean hasViewport() {
    // True once a live raster has been uploaded since the last clear().
    return viewportResult != null;
  }

  public void clear() {
    // Cancels without interrupting, so a running task finishes into the buffer and scratch it
    // captured. Registered textures stay and are reused, and a null viewportResult makes the next
    // frame rerender.
    if (pendingRaster != null) pendingRaster.cancel(false);
    pendingRaster = null;
    previousPixels = null;
    currentPixels = null;
    viewportResult = null;
    snapshotCache.clear();
    scratch = new RasterScratch();
    viewport = null;
    coverageRequest = null;
    coverageBuffer = null;
    coverageScratch = new RasterScratch();
  }

  @Override
  public void close() {
    // After clear(), the overlay and both registered textures are released and their fields set to
    // null.
    clear();
    overlay.close();
    if (viewportTexture != null) {
      Minecraft.getInstance().getTextureManager().release(viewportTextureId);
      viewportTexture = null;
    }
    if (coverageTexture != null) {
      Minecraft.getInstance().getTextureManager().release(coverageTextureId);
      coverageTexture = null;
    }
  }

  @SuppressWarnings("unused")
  private static int swapChannels(int color) {
    return (color & 0xFF00FF00)
        | (color >>> 16 & 0xFF)
        | ((color & 0xFF) << 16);
  }

  /** Shuts down the shared raster worker. */
  public static void shutdownExecutor() {
    // After this call every later submit is rejected and caught, so each map keeps its last live
    // texture while coverage rasters are still built.
    RASTER_EXECUTOR.shutdown();
  }
}

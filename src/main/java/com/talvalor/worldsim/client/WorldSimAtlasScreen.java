/*
 * Draws a pannable, zoomable whole-planet grid map for one dimension in a Minecraft client screen,
 * with an overlay list on the left, a cell inspector on the right and a help/status footer. The
 * screen is built from an "open" JSON payload that fixes the cell bounds and overlay list. Later
 * JSON payloads passed to acceptPayload fill the layer cache, the exact values of one cell, or an
 * error status. Clicks and keys send "worldsimatlas" commands over the client connection to ask
 * for that data. Every frame, zoom and pan turn cell coordinates into screen pixels.
 */
package com.talvalor.worldsim.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class WorldSimAtlasScreen extends Screen {
	private static final int LEFT_PANEL = 148;
	private static final int RIGHT_PANEL = 205;
	private static final int HEADER = 28;
	private static final int FOOTER = 20;
	private static final double MAX_ZOOM = 42.0D;
	private static final String Q64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	/**
	 * Fixed at construction; every bounds check, layer size check and coordinate conversion reads
	 * its cell bounds and counts.
	 */
	private final AtlasMetadata metadata;
	/**
	 * Decoded layers keyed by overlay id; a present key means the overlay is cached and is not
	 * requested again unless refreshed.
	 */
	private final Map<String, PlanetLayer> layers = new HashMap<>();
	/**
	 * Overlay ids with a request in flight; used to show "..." labels and loading text and to
	 * avoid sending duplicate requests.
	 */
	private final Set<String> pendingLayers = new HashSet<>();
	private int overlayIndex;
	private int selectedCellX;
	private int selectedCellZ;
	/**
	 * Exact values for one cell from the last "cell" payload; cleared on each new selection and
	 * only shown when its x/z match the cell being drawn.
	 */
	private CellDetail cellDetail;
	/**
	 * Screen pixels per cell; below 2.0 the map is drawn by pixel sampling instead of cell by
	 * cell.
	 */
	private double zoom = 1.0D;
	/**
	 * Pixel offset of the world centre from the map centre, changed by dragging, zooming and
	 * centring.
	 */
	private double panX;
	private double panY;
	/**
	 * Zoom that fits the whole grid into the map area; the lower limit for wheel zoom.
	 */
	private double fitZoom = 1.0D;
	private boolean firstLayout = true;
	private long lastCellClickMillis;
	/**
	 * Sentinel start value so the first click on any real cell can never count as a double click.
	 */
	private int lastClickedCellX = Integer.MIN_VALUE;
	private int lastClickedCellZ = Integer.MIN_VALUE;
	private String statusMessage = "Loading planet layer...";

	/**
	 * Throws from AtlasMetadata.parse when the text is not an "open" payload; callers can check
	 * with isOpenPayload first.
	 */
	public WorldSimAtlasScreen(final String openJson) {
		super(Component.literal("WorldSim Atlas"));
		this.metadata = AtlasMetadata.parse(openJson);
		this.overlayIndex = 0;
		// If no overlay matches the default id, the first overlay stays selected.
		for (int i = 0; i < this.metadata.overlays.size(); i++) {
			if (this.metadata.overlays.get(i).id.equals(this.metadata.defaultOverlay)) {
				this.overlayIndex = i;
				break;
			}
		}

		// Starts the selection on the player's cell, pulled into the grid bounds; e.g. player x
		// 120 with max 99 selects 99.
		this.selectedCellX = Mth.clamp(this.metadata.playerCellX, this.metadata.minCellX, this.metadata.maxCellX);
		this.selectedCellZ = Mth.clamp(this.metadata.playerCellZ, this.metadata.minCellZ, this.metadata.maxCellZ);
		// Marks the starting overlay as pending so the panel and map show a loading state until
		// its layer arrives.
		this.pendingLayers.add(currentOverlay().id);
	}

	/**
	 * Returns false instead of throwing for malformed JSON or a non-object root.
	 */
	public static boolean isOpenPayload(final String jsonText) {
		try {
			final JsonObject root = JsonParser.parseString(jsonText).getAsJsonObject();
			return "open".equalsIgnoreCase(string(root, "kind", ""));
		} catch (final RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Each failure, whether a bad encoding, a wrong size or malformed JSON, only sets the status
	 * message; the screen state is otherwise left as it was.
	 */
	public void acceptPayload(final String jsonText) {
		try {
			final JsonObject root = JsonParser.parseString(jsonText).getAsJsonObject();
			final String kind = string(root, "kind", "");
			if ("layer".equalsIgnoreCase(kind)) {
				final String overlayId = string(root, "overlay", "");
				final String encoding = string(root, "encoding", "");
				final String data = string(root, "data", "");
				if (!"cc2q64-v1".equals(encoding)) {
					throw new IllegalArgumentException("Unsupported Atlas encoding: " + encoding);
				}

				// A layer carries exactly one character per cell; e.g. a 200x100 grid needs 20000
				// characters.
				final int expected = this.metadata.cellCountX * this.metadata.cellCountZ;
				if (data.length() != expected) {
					throw new IllegalArgumentException("Atlas layer size mismatch for " + overlayId
							+ ": got=" + data.length() + " expected=" + expected);
				}

				// Storing replaces any earlier layer for the same id, which is how a refresh takes
				// effect.
				this.layers.put(overlayId, new PlanetLayer(overlayId, data));
				this.pendingLayers.remove(overlayId);
				this.statusMessage = "Planet layer ready.";
			} else if ("cell".equalsIgnoreCase(kind)) {
				this.cellDetail = CellDetail.from(root);
				this.statusMessage = "Cell data ready.";
			} else if ("error".equalsIgnoreCase(kind)) {
				// Clearing the pending mark lets a plain click request the overlay again and drops
				// the "..." label.
				final String overlayId = string(root, "overlay", "");
				if (!overlayId.isEmpty()) {
					this.pendingLayers.remove(overlayId);
				}
				this.statusMessage = string(root, "message", "Atlas request failed.");
			}
		} catch (final RuntimeException error) {
			this.statusMessage = "Atlas payload error: " + error.getMessage();
		}
	}

	@Override
	protected void init() {
		super.init();
		updateFitZoom();
		if (this.firstLayout) {
			fitPlanet();
			this.firstLayout = false;
		} else {
			this.zoom = Math.max(this.zoom, this.fitZoom);
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
		// Order matters: each panel paints over the full-screen background, and the map draws
		// between the side panels.
		graphics.fill(0, 0, this.width, this.height, 0xFF101216);
		renderHeader(graphics);
		renderLeftPanel(graphics, mouseX, mouseY);
		renderMap(graphics, mouseX, mouseY);
		renderInspector(graphics);
		renderFooter(graphics);
	}

	private void renderHeader(final GuiGraphics graphics) {
		graphics.fill(0, 0, this.width, HEADER, 0xFF1B2028);
		graphics.drawString(this.font, this.metadata.title, 10, 9, 0xFFF2E8C9, false);
		final String status = this.metadata.dimension
				+ "  |  PLANET " + this.metadata.cellCountX + "x" + this.metadata.cellCountZ
				+ "  |  " + this.metadata.totalCells + " cells";
		graphics.drawString(this.font, status, Math.max(10, this.width - this.font.width(status) - 10), 9,
				0xFFD6DEE8, false);
		graphics.fill(0, HEADER - 1, this.width, HEADER, 0xFF46515F);
	}

	private void renderLeftPanel(final GuiGraphics graphics, final int mouseX, final int mouseY) {
		graphics.fill(0, HEADER, LEFT_PANEL, this.height - FOOTER, 0xFF171B21);
		graphics.drawString(this.font, "OVERLAYS", 10, HEADER + 10, 0xFFFFD978, false);

		int y = HEADER + 28;
		for (int i = 0; i < this.metadata.overlays.size(); i++) {
			final Overlay overlay = this.metadata.overlays.get(i);
			final boolean selected = i == this.overlayIndex;
			// The hit band matches the highlight box, from 3 px above the text row to 12 px below
			// it.
			final boolean hovered = mouseX >= 6 && mouseX < LEFT_PANEL - 6
					&& mouseY >= y - 3 && mouseY < y + 12;
			if (selected) {
				graphics.fill(6, y - 3, LEFT_PANEL - 6, y + 12, 0xFF354154);
			} else if (hovered) {
				graphics.fill(6, y - 3, LEFT_PANEL - 6, y + 12, 0xFF252B34);
			}

			// "*" marks a cached layer and " ..." a pending one; cached wins if both hold.
			final String suffix = this.layers.containsKey(overlay.id) ? " *"
					: this.pendingLayers.contains(overlay.id) ? " ..." : "";
			graphics.drawString(this.font, overlay.label + suffix, 12, y, selected ? 0xFFFFFFFF : 0xFFBBC3CE,
					false);
			y += 16;
		}

		graphics.fill(LEFT_PANEL - 1, HEADER, LEFT_PANEL, this.height - FOOTER, 0xFF46515F);
	}

	private void renderMap(final GuiGraphics graphics, final int mouseX, final int mouseY) {
		final int mapLeft = mapLeft();
		final int mapRight = mapRight();
		final int mapTop = mapTop();
		final int mapBottom = mapBottom();
		// Clips cell drawing to the map area; legend and hover are drawn after clipping ends so
		// they sit on top.
		graphics.enableScissor(mapLeft, mapTop, mapRight, mapBottom);
		graphics.fill(mapLeft, mapTop, mapRight, mapBottom, 0xFF0C0E11);

		final Overlay overlay = currentOverlay();
		final PlanetLayer layer = this.layers.get(overlay.id);
		// With no layer, the text tells pending overlays apart from ones never requested.
		if (layer == null) {
			final String loading = this.pendingLayers.contains(overlay.id)
					? "Loading whole-planet " + overlay.label + "..."
					: "Click overlay to load " + overlay.label;
			graphics.drawCenteredString(this.font, loading, (mapLeft + mapRight) / 2,
					(mapTop + mapBottom) / 2, 0xFFC7D0DC);
		} else if (this.zoom < 2.0D) {
			renderPlanetSampled(graphics, overlay, layer);
		} else {
			renderPlanetCells(graphics, overlay, layer);
		}

		renderSelection(graphics);
		renderPlayerMarker(graphics);
		graphics.disableScissor();
		renderLegend(graphics, overlay);
		renderHover(graphics, mouseX, mouseY, overlay, layer);
	}

	private void renderPlanetSampled(final GuiGraphics graphics, final Overlay overlay, final PlanetLayer layer) {
		final int mapLeft = mapLeft();
		final int mapRight = mapRight();
		final int mapTop = mapTop();
		final int mapBottom = mapBottom();
		// Tile size in pixels per sample: 3 at the smallest zooms, 2 up to zoom 2, trading detail
		// for fewer fill calls.
		final int tile = this.zoom < 1.35D ? 3 : 2;

		for (int sy = mapTop; sy < mapBottom; sy += tile) {
			// Samples the cell under the tile's centre; rows and columns outside the grid are left
			// as background.
			final int cellZ = screenToCellZ(sy + tile * 0.5D);
			if (cellZ < this.metadata.minCellZ || cellZ > this.metadata.maxCellZ) {
				continue;
			}
			for (int sx = mapLeft; sx < mapRight; sx += tile) {
				final int cellX = screenToCellX(sx + tile * 0.5D);
				if (cellX < this.metadata.minCellX || cellX > this.metadata.maxCellX) {
					continue;
				}
				final int code = layer.codeAt(this.metadata, cellX, cellZ);
				// Code 0 means no data and gets a fixed dark colour rather than the overlay's low
				// colour.
				final int color = code == 0 ? 0xFF20242A : heatColorFromCode(overlay, code);
				graphics.fill(sx, sy, Math.min(sx + tile, mapRight), Math.min(sy + tile, mapBottom), color);
			}
		}
	}

	private void renderPlanetCells(final GuiGraphics graphics, final Overlay overlay, final PlanetLayer layer) {
		// Only cells touching the visible map, plus one cell of margin on each side, are drawn,
		// clamped to the grid bounds.
		final int minVisibleX = Math.max(this.metadata.minCellX, screenToCellX(mapLeft()) - 1);
		final int maxVisibleX = Math.min(this.metadata.maxCellX, screenToCellX(mapRight()) + 1);
		final int minVisibleZ = Math.max(this.metadata.minCellZ, screenToCellZ(mapTop()) - 1);
		final int maxVisibleZ = Math.min(this.metadata.maxCellZ, screenToCellZ(mapBottom()) + 1);

		for (int cellZ = minVisibleZ; cellZ <= maxVisibleZ; cellZ++) {
			for (int cellX = minVisibleX; cellX <= maxVisibleX; cellX++) {
				final int x = cellLeft(cellX);
				final int y = cellTop(cellZ);
				// Rounding the far edge up keeps adjacent cells from leaving gaps at fractional
				// zooms.
				final int x2 = (int) Math.ceil(x + this.zoom);
				final int y2 = (int) Math.ceil(y + this.zoom);
				final int code = layer.codeAt(this.metadata, cellX, cellZ);
				final int color = code == 0 ? 0xFF20242A : heatColorFromCode(overlay, code);
				// At zoom 5 or more a 1 px inset leaves a visible grid line; the max keeps each
				// cell at least 1 px wide.
				final int inset = this.zoom >= 5.0D ? 1 : 0;
				graphics.fill(x + inset, y + inset, Math.max(x + inset + 1, x2 - inset),
						Math.max(y + inset + 1, y2 - inset), color);
			}
		}
	}

	private void renderSelection(final GuiGraphics graphics) {
		if (!insideWorld(this.selectedCellX, this.selectedCellZ)) {
			return;
		}
		final int x = cellLeft(this.selectedCellX);
		final int y = cellTop(this.selectedCellZ);
		// The outline is at least 2 px square so the selection stays visible when cells are
		// smaller than a pixel.
		final int x2 = (int) Math.ceil(x + Math.max(this.zoom, 2.0D));
		final int y2 = (int) Math.ceil(y + Math.max(this.zoom, 2.0D));
		// Draws four bars as a hollow frame, 2 px thick from zoom 8.
		final int thickness = this.zoom >= 8.0D ? 2 : 1;
		graphics.fill(x, y, x2, y + thickness, 0xFFFFFFFF);
		graphics.fill(x, y2 - thickness, x2, y2, 0xFFFFFFFF);
		graphics.fill(x, y, x + thickness, y2, 0xFFFFFFFF);
		graphics.fill(x2 - thickness, y, x2, y2, 0xFFFFFFFF);
	}

	private void renderPlayerMarker(final GuiGraphics graphics) {
		// Both checks are needed: the player may be outside the world as flagged by the payload,
		// or outside the grid bounds.
		if (!this.metadata.playerInWorld) {
			return;
		}
		if (!insideWorld(this.metadata.playerCellX, this.metadata.playerCellZ)) {
			return;
		}
		final int cx = (int) Math.round(cellScreenCenterX(this.metadata.playerCellX));
		final int cy = (int) Math.round(cellScreenCenterY(this.metadata.playerCellZ));
		// Draws a plus sign with a 3x3 white centre, arms 4 px below zoom 3 and 5 px above.
		final int arm = this.zoom < 3.0D ? 4 : 5;
		graphics.fill(cx - arm, cy, cx + arm + 1, cy + 1, 0xFFFFF1A8);
		graphics.fill(cx, cy - arm, cx + 1, cy + arm + 1, 0xFFFFF1A8);
		graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFFFFFFFF);
	}

	private void renderLegend(final GuiGraphics graphics, final Overlay overlay) {
		final int x = mapLeft() + 8;
		final int y = mapBottom() - 17;
		// The gradient width tracks map width but stays between 64 and 118 px.
		final int gradientWidth = Math.min(118, Math.max(64, mapRight() - mapLeft() - 210));
		graphics.fill(x - 3, y - 3, x + gradientWidth + 78, y + 13, 0xB0000000);
		for (int i = 0; i < gradientWidth; i++) {
			// Spreads t from 0 to 1 across the bar; the guard avoids dividing by zero for a 1 px
			// bar.
			final double t = gradientWidth <= 1 ? 0.0D : (double) i / (gradientWidth - 1);
			graphics.fill(x + i, y, x + i + 1, y + 6, lerpColor(overlay.lowColor, overlay.highColor, t));
		}
		final String minText = trimNumber(overlay.min);
		final String maxText = trimNumber(overlay.max);
		graphics.drawString(this.font, minText, x, y + 8, 0xFFD0D6DE, false);
		graphics.drawString(this.font, maxText, x + gradientWidth - this.font.width(maxText), y + 8, 0xFFD0D6DE,
				false);
		graphics.drawString(this.font, overlay.label, x + gradientWidth + 8, y + 1, 0xFFD0D6DE, false);
	}

	private void renderHover(final GuiGraphics graphics, final int mouseX, final int mouseY,
			final Overlay overlay, final PlanetLayer layer) {
		if (!insideMap(mouseX, mouseY)) {
			return;
		}
		final int cellX = screenToCellX(mouseX);
		final int cellZ = screenToCellZ(mouseY);
		if (!insideWorld(cellX, cellZ)) {
			return;
		}

		// Default text when the cell has no layer data or code 0.
		String valueText = "—";
		if (layer != null) {
			final int code = layer.codeAt(this.metadata, cellX, cellZ);
			if (code != 0) {
				// The "~" marks a value rebuilt from a 6-bit code, so it is only as precise as 63
				// steps across the overlay's range.
				valueText = "~" + overlay.format(approxValue(overlay, code));
			}
		}
		// An exact value from the last cell payload replaces the approximation, but only for the
		// same cell.
		if (this.cellDetail != null && this.cellDetail.x == cellX && this.cellDetail.z == cellZ) {
			final Double exact = this.cellDetail.values.get(overlay.id);
			if (exact != null) {
				valueText = overlay.format(exact.doubleValue());
			}
		}

		final String text = "Cell " + cellX + "," + cellZ + "  " + valueText;
		final int boxW = this.font.width(text) + 8;
		// Keeps the tooltip inside the map's right edge and below its top edge.
		final int tx = Math.min(mouseX + 10, mapRight() - boxW - 2);
		final int ty = Math.max(mapTop() + 2, mouseY - 14);
		graphics.fill(tx, ty, tx + boxW, ty + 13, 0xE0101216);
		graphics.drawString(this.font, text, tx + 4, ty + 3, 0xFFF0F2F5, false);
	}

	private void renderInspector(final GuiGraphics graphics) {
		final int left = this.width - RIGHT_PANEL;
		graphics.fill(left, HEADER, this.width, this.height - FOOTER, 0xFF171B21);
		graphics.fill(left, HEADER, left + 1, this.height - FOOTER, 0xFF46515F);
		graphics.drawString(this.font, "CELL INSPECTOR", left + 10, HEADER + 10, 0xFFFFD978, false);

		int y = HEADER + 30;
		graphics.drawString(this.font, "Cell " + this.selectedCellX + ", " + this.selectedCellZ, left + 10,
				y, 0xFFFFFFFF, false);
		y += 16;
		if (this.metadata.playerInWorld && this.selectedCellX == this.metadata.playerCellX
				&& this.selectedCellZ == this.metadata.playerCellZ) {
			graphics.drawString(this.font, "◆ Player cell", left + 10, y, 0xFFFFE39A, false);
			y += 16;
		}

		// Lists every overlay's exact value once the cell payload for the selected cell has
		// arrived.
		if (this.cellDetail != null && this.cellDetail.x == this.selectedCellX
				&& this.cellDetail.z == this.selectedCellZ) {
			for (final Overlay overlay : this.metadata.overlays) {
				final Double value = this.cellDetail.values.get(overlay.id);
				final String text = overlay.label + ": "
						+ (value == null ? "—" : overlay.format(value.doubleValue()));
				graphics.drawString(this.font, text, left + 10, y,
						overlay == currentOverlay() ? 0xFFFFE39A : 0xFFC5CDD7, false);
				y += 14;
				// Stops before the rows run into the footer.
				if (y > this.height - FOOTER - 18) {
					break;
				}
			}
		} else {
			// Until exact values arrive, shows only an approximate value for the current overlay
			// from its cached layer.
			graphics.drawString(this.font, "Loading exact values...", left + 10, y, 0xFF9FACBA, false);
			y += 16;
			final PlanetLayer layer = this.layers.get(currentOverlay().id);
			if (layer != null) {
				final int code = layer.codeAt(this.metadata, this.selectedCellX, this.selectedCellZ);
				if (code != 0) {
					graphics.drawString(this.font, currentOverlay().label + ": ~"
							+ currentOverlay().format(approxValue(currentOverlay(), code)), left + 10, y,
							0xFFFFE39A, false);
				}
			}
		}
	}

	private void renderFooter(final GuiGraphics graphics) {
		final int y = this.height - FOOTER;
		graphics.fill(0, y, this.width, this.height, 0xFF1B2028);
		final String leftText = "Drag • wheel zoom • click inspect • double-click zoom • F fit planet • R refresh";
		graphics.drawString(this.font, leftText, 10, y + 6, 0xFF9EA8B5, false);
		// Status is drawn only if it fits right of the help text with at least 24 px between them.
		if (this.width - this.font.width(this.statusMessage) - 10 > this.font.width(leftText) + 24) {
			graphics.drawString(this.font, this.statusMessage, this.width - this.font.width(this.statusMessage) - 10,
					y + 6, 0xFFB6C0CC, false);
		}
	}

	@Override
	public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
		if (button == 0 && mouseX < LEFT_PANEL && mouseY >= HEADER) {
			// Turns the y position into a row index using the same 16 px spacing and 3 px offset
			// as the panel drawing; e.g. mouseY = HEADER + 57 gives floor(32/16) = 2.
			final int index = (int) Math.floor((mouseY - (HEADER + 25)) / 16.0D);
			if (index >= 0 && index < this.metadata.overlays.size()) {
				this.overlayIndex = index;
				// Selecting an overlay requests its layer, which does nothing if it is already
				// cached or pending.
				requestLayer(currentOverlay().id, false);
				return true;
			}
		}

		if (button == 0 && insideMap(mouseX, mouseY)) {
			final int cellX = screenToCellX(mouseX);
			final int cellZ = screenToCellZ(mouseY);
			if (insideWorld(cellX, cellZ)) {
				this.selectedCellX = cellX;
				this.selectedCellZ = cellZ;
				// Drops stale detail so the inspector and hover fall back to approximations until
				// the new cell payload arrives.
				this.cellDetail = null;
				requestCell(cellX, cellZ);
				final long now = System.currentTimeMillis();
				// A double click is a second click on the same cell within 350 ms.
				final boolean doubleClick = cellX == this.lastClickedCellX && cellZ == this.lastClickedCellZ
						&& now - this.lastCellClickMillis <= 350L;
				this.lastClickedCellX = cellX;
				this.lastClickedCellZ = cellZ;
				this.lastCellClickMillis = now;
				if (doubleClick) {
					// Zooms in to at least 12 pixels per cell, never out, then centres the clicked
					// cell.
					this.zoom = Math.max(this.zoom, Math.min(12.0D, MAX_ZOOM));
					centerOnCell(cellX, cellZ);
				}
				return true;
			}
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(final double mouseX, final double mouseY, final int button, final double dragX,
			final double dragY) {
		if (button == 0 && insideMap(mouseX, mouseY)) {
			// Drag deltas are screen pixels, so panning moves the map one-to-one with the mouse.
			this.panX += dragX;
			this.panY += dragY;
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
		if (!insideMap(mouseX, mouseY)) {
			return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		}

		// Records the world point under the cursor so it can be kept under the cursor after
		// zooming.
		final double worldXBefore = screenToWorldX(mouseX);
		final double worldZBefore = screenToWorldZ(mouseY);
		// Each wheel step scales zoom by 1.18; e.g. zoom 2.0 becomes 2.36 after one step up,
		// within the fit-zoom to 42 range.
		final double factor = Math.pow(1.18D, scrollY);
		final double newZoom = Mth.clamp(this.zoom * factor, this.fitZoom, MAX_ZOOM);
		// At a limit the zoom does not change, and pan is left alone.
		if (Math.abs(newZoom - this.zoom) < 0.000001D) {
			return true;
		}
		this.zoom = newZoom;

		// Solves the screen-from-world formula for pan so the recorded world point maps back to
		// the cursor.
		this.panX = mouseX - mapCenterX() - (worldXBefore - worldCenterX()) * this.zoom;
		this.panY = mouseY - mapCenterY() - (worldZBefore - worldCenterZ()) * this.zoom;
		return true;
	}

	@Override
	public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
		if (keyCode == 70) { // F
			fitPlanet();
			return true;
		}
		if (keyCode == 82) { // R
			// R always sends a refresh, even for cached or pending layers.
			requestLayer(currentOverlay().id, true);
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	private void requestLayer(final String overlayId, final boolean forceRefresh) {
		// Cached layers are reused without a server round trip unless forced.
		if (!forceRefresh && this.layers.containsKey(overlayId)) {
			this.statusMessage = "Cached planet layer.";
			return;
		}
		if (!forceRefresh && this.pendingLayers.contains(overlayId)) {
			return;
		}
		// Marked pending before sending so repeated clicks do not send more requests.
		this.pendingLayers.add(overlayId);
		this.statusMessage = forceRefresh ? "Refreshing whole-planet layer..." : "Loading whole-planet layer...";
		sendAtlasCommand("worldsimatlas " + (forceRefresh ? "refresh " : "layer ") + overlayId);
	}

	private void requestCell(final int cellX, final int cellZ) {
		this.statusMessage = "Loading exact cell values...";
		sendAtlasCommand("worldsimatlas cell " + cellX + " " + cellZ);
	}

	private static void sendAtlasCommand(final String command) {
		// Without a connection the command is not sent.
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.getConnection() != null) {
			minecraft.getConnection().sendCommand(command);
		}
	}

	private void updateFitZoom() {
		// Leaves a 6 px margin on each side; e.g. a 400x300 map and a 200x100 grid give
		// min(388/200, 288/100) = 1.94.
		final double availableWidth = Math.max(1.0D, mapRight() - mapLeft() - 12.0D);
		final double availableHeight = Math.max(1.0D, mapBottom() - mapTop() - 12.0D);
		this.fitZoom = Math.min(availableWidth / this.metadata.cellCountX, availableHeight / this.metadata.cellCountZ);
		// Kept between 0.15 and the maximum zoom so very large or very small grids still give a
		// usable zoom.
		this.fitZoom = Mth.clamp(this.fitZoom, 0.15D, MAX_ZOOM);
	}

	private void fitPlanet() {
		// Recomputed first because the map size may have changed since the last layout.
		updateFitZoom();
		this.zoom = this.fitZoom;
		this.panX = 0.0D;
		this.panY = 0.0D;
		this.statusMessage = "Whole planet fitted.";
	}

	private void centerOnCell(final int cellX, final int cellZ) {
		// Inverse of cellScreenCenterX with the result set to the map centre.
		this.panX = -(cellX - worldCenterX()) * this.zoom;
		this.panY = -(cellZ - worldCenterZ()) * this.zoom;
	}

	private boolean insideMap(final double mouseX, final double mouseY) {
		return mouseX >= mapLeft() && mouseX < mapRight() && mouseY >= mapTop() && mouseY < mapBottom();
	}

	private boolean insideWorld(final int cellX, final int cellZ) {
		return cellX >= this.metadata.minCellX && cellX <= this.metadata.maxCellX
				&& cellZ >= this.metadata.minCellZ && cellZ <= this.metadata.maxCellZ;
	}

	private int mapLeft() {
		return LEFT_PANEL;
	}

	private int mapRight() {
		// The max keeps the map at least 1 px wide when the window is narrower than both side
		// panels.
		return Math.max(mapLeft() + 1, this.width - RIGHT_PANEL);
	}

	private int mapTop() {
		return HEADER;
	}

	private int mapBottom() {
		return Math.max(mapTop() + 1, this.height - FOOTER);
	}

	private int mapCenterX() {
		return (mapLeft() + mapRight()) / 2;
	}

	private int mapCenterY() {
		return (mapTop() + mapBottom()) / 2;
	}

	private double worldCenterX() {
		return (this.metadata.minCellX + this.metadata.maxCellX) / 2.0D;
	}

	private double worldCenterZ() {
		return (this.metadata.minCellZ + this.metadata.maxCellZ) / 2.0D;
	}

	/**
	 * Integer cell coordinates are cell centres; the world centre sits at the map centre shifted
	 * by pan.
	 */
	private double cellScreenCenterX(final int cellX) {
		return mapCenterX() + this.panX + (cellX - worldCenterX()) * this.zoom;
	}

	private double cellScreenCenterY(final int cellZ) {
		return mapCenterY() + this.panY + (cellZ - worldCenterZ()) * this.zoom;
	}

	private int cellLeft(final int cellX) {
		// Cells span zoom pixels centred on their centre, so the left edge is half a cell back.
		return (int) Math.floor(cellScreenCenterX(cellX) - this.zoom / 2.0D);
	}

	private int cellTop(final int cellZ) {
		return (int) Math.floor(cellScreenCenterY(cellZ) - this.zoom / 2.0D);
	}

	private double screenToWorldX(final double screenX) {
		// Exact inverse of cellScreenCenterX, giving fractional world coordinates.
		return worldCenterX() + (screenX - mapCenterX() - this.panX) / this.zoom;
	}

	private double screenToWorldZ(final double screenY) {
		return worldCenterZ() + (screenY - mapCenterY() - this.panY) / this.zoom;
	}

	private int screenToCellX(final double screenX) {
		// Adding 0.5 before flooring rounds to the nearest centre, so cell c covers world [c-0.5,
		// c+0.5); e.g. 3.6 maps to 4.
		return (int) Math.floor(screenToWorldX(screenX) + 0.5D);
	}

	private int screenToCellZ(final double screenY) {
		return (int) Math.floor(screenToWorldZ(screenY) + 0.5D);
	}

	private Overlay currentOverlay() {
		// An empty list yields a fresh fallback overlay instead of throwing.
		if (this.metadata.overlays.isEmpty()) {
			return Overlay.fallback();
		}
		// Also corrects the stored index if it has gone out of range.
		this.overlayIndex = Mth.clamp(this.overlayIndex, 0, this.metadata.overlays.size() - 1);
		return this.metadata.overlays.get(this.overlayIndex);
	}

	private static int heatColorFromCode(final Overlay overlay, final int code) {
		if (code <= 0) {
			return 0xFF20242A;
		}
		// Codes 1 to 63 map linearly onto 0 to 1; e.g. code 32 gives t = 0.5.
		final double t = Mth.clamp((code - 1) / 62.0D, 0.0D, 1.0D);
		return lerpColor(overlay.lowColor, overlay.highColor, t);
	}

	private static double approxValue(final Overlay overlay, final int code) {
		final double t = Mth.clamp((code - 1) / 62.0D, 0.0D, 1.0D);
		// For "log1p" scales the code is spread evenly in log1p space; e.g. min 0, max 100 and t =
		// 0.5 give expm1(log1p(100)/2), about 9.05.
		if ("log1p".equalsIgnoreCase(overlay.scale)) {
			final double lo = Math.log1p(Math.max(0.0D, overlay.min));
			final double hi = Math.log1p(Math.max(0.0D, overlay.max));
			return Math.expm1(lo + (hi - lo) * t);
		}
		// Any other scale value is treated as linear.
		return overlay.min + (overlay.max - overlay.min) * t;
	}

	/**
	 * Blends each ARGB channel, alpha included, and rounds; e.g. channels 0x20 and 0xE0 at t = 0.5
	 * give 0x80.
	 */
	private static int lerpColor(final int a, final int b, final double t) {
		final int aa = (a >>> 24) & 0xFF;
		final int ar = (a >>> 16) & 0xFF;
		final int ag = (a >>> 8) & 0xFF;
		final int ab = a & 0xFF;
		final int ba = (b >>> 24) & 0xFF;
		final int br = (b >>> 16) & 0xFF;
		final int bg = (b >>> 8) & 0xFF;
		final int bb = b & 0xFF;
		final int oa = (int) Math.round(aa + (ba - aa) * t);
		final int or = (int) Math.round(ar + (br - ar) * t);
		final int og = (int) Math.round(ag + (bg - ag) * t);
		final int ob = (int) Math.round(ab + (bb - ab) * t);
		return (oa << 24) | (or << 16) | (og << 8) | ob;
	}

	/**
	 * Maps A–Z to 0–25, a–z to 26–51, digits to 52–61, '-' to 62 and '_' to 63; any other
	 * character becomes 0, which the map treats as no data.
	 */
	private static int decodeQ64(final char c) {
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		if (c >= 'a' && c <= 'z') {
			return 26 + c - 'a';
		}
		if (c >= '0' && c <= '9') {
			return 52 + c - '0';
		}
		if (c == '-') {
			return 62;
		}
		if (c == '_') {
			return 63;
		}
		return 0;
	}

	private static String trimNumber(final double value) {
		// Whole values print without decimals; e.g. 100.0 gives "100" and 2.5 gives "2.50".
		if (Math.rint(value) == value) {
			return Long.toString((long) value);
		}
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static final class AtlasMetadata {
		final String title;
		final String dimension;
		final int minCellX;
		final int maxCellX;
		final int minCellZ;
		final int maxCellZ;
		final int cellCountX;
		final int cellCountZ;
		final int totalCells;
		final int playerCellX;
		final int playerCellZ;
		final boolean playerInWorld;
		final String defaultOverlay;
		final List<Overlay> overlays;

		private AtlasMetadata(final String title, final String dimension, final int minCellX, final int maxCellX,
				final int minCellZ, final int maxCellZ, final int cellCountX, final int cellCountZ,
				final int totalCells, final int playerCellX, final int playerCellZ, final boolean playerInWorld,
				final String defaultOverlay, final List<Overlay> overlays) {
			this.title = title;
			this.dimension = dimension;
			this.minCellX = minCellX;
			this.maxCellX = maxCellX;
			this.minCellZ = minCellZ;
			this.maxCellZ = maxCellZ;
			this.cellCountX = cellCountX;
			this.cellCountZ = cellCountZ;
			this.totalCells = totalCells;
			this.playerCellX = playerCellX;
			this.playerCellZ = playerCellZ;
			this.playerInWorld = playerInWorld;
			this.defaultOverlay = defaultOverlay;
			this.overlays = overlays;
		}

		/**
		 * Throws for non-"open" payloads and for JSON that is not an object; missing fields take
		 * defaults.
		 */
		static AtlasMetadata parse(final String jsonText) {
			final JsonObject root = JsonParser.parseString(jsonText).getAsJsonObject();
			if (!"open".equalsIgnoreCase(string(root, "kind", ""))) {
				throw new IllegalArgumentException("Expected Atlas open payload.");
			}
			final List<Overlay> overlays = new ArrayList<>();
			final JsonArray overlayArray = root.getAsJsonArray("overlays");
			if (overlayArray != null) {
				for (final JsonElement element : overlayArray) {
					overlays.add(Overlay.from(element.getAsJsonObject()));
				}
			}
			// Guarantees at least one overlay so later index lookups have something to return.
			if (overlays.isEmpty()) {
				overlays.add(Overlay.fallback());
			}

			final int minX = (int) number(root, "min_cell_x", 0.0D);
			final int maxX = (int) number(root, "max_cell_x", 0.0D);
			final int minZ = (int) number(root, "min_cell_z", 0.0D);
			final int maxZ = (int) number(root, "max_cell_z", 0.0D);
			// Counts default to the inclusive span; e.g. min -5 and max 4 give 10 cells.
			final int countX = (int) number(root, "cell_count_x", maxX - minX + 1);
			final int countZ = (int) number(root, "cell_count_z", maxZ - minZ + 1);
			return new AtlasMetadata(
					string(root, "title", "WorldSim Atlas"),
					string(root, "dimension", "minecraft:overworld"),
					minX,
					maxX,
					minZ,
					maxZ,
					countX,
					countZ,
					(int) number(root, "total_cells", countX * countZ),
					(int) number(root, "player_cell_x", 0.0D),
					(int) number(root, "player_cell_z", 0.0D),
					bool(root, "player_in_world", true),
					string(root, "default_overlay", overlays.get(0).id),
					overlays
			);
		}
	}

	/**
	 * Describes one overlay's value range, scale, colour ramp and number format for labels.
	 */
	private record Overlay(String id, String label, String scale, double min, double max, int lowColor, int highColor,
			String format) {
		static Overlay from(final JsonObject json) {
			return new Overlay(
					string(json, "id", "unknown"),
					string(json, "label", "Unknown"),
					string(json, "scale", "linear"),
					number(json, "min", 0.0D),
					number(json, "max", 1.0D),
					parseColor(string(json, "low_color", "#20242A")),
					parseColor(string(json, "high_color", "#E0C35B")),
					string(json, "format", "%.2f")
			);
		}

		static Overlay fallback() {
			return new Overlay("none", "No overlay", "linear", 0.0D, 1.0D, 0xFF20242A, 0xFF60656C, "%.2f");
		}

		/**
		 * A bad or mismatched format string falls back to two decimals instead of failing the
		 * render.
		 */
		String format(final double value) {
			try {
				return String.format(Locale.ROOT, this.format, value);
			} catch (final RuntimeException ignored) {
				return String.format(Locale.ROOT, "%.2f", value);
			}
		}
	}

	/**
	 * Holds one encoded character per cell in row-major order, Z rows of cellCountX cells.
	 */
	private record PlanetLayer(String overlayId, String encoded) {
		int codeAt(final AtlasMetadata metadata, final int cellX, final int cellZ) {
			if (cellX < metadata.minCellX || cellX > metadata.maxCellX || cellZ < metadata.minCellZ
					|| cellZ > metadata.maxCellZ) {
				return 0;
			}
			// E.g. with both minimums 0 and cellCountX 10, cell (3, 2) is at index 2 * 10 + 3 =
			// 23.
			final int index = (cellZ - metadata.minCellZ) * metadata.cellCountX + (cellX - metadata.minCellX);
			// Out-of-bounds cells and indexes past the end read as code 0, no data.
			if (index < 0 || index >= this.encoded.length()) {
				return 0;
			}
			return decodeQ64(this.encoded.charAt(index));
		}
	}

	/**
	 * Exact values for one cell keyed by overlay id.
	 */
	private record CellDetail(int x, int z, Map<String, Double> values) {
		static CellDetail from(final JsonObject root) {
			// Insertion order keeps the payload's key order; JSON null values are skipped so they
			// show as "—".
			final Map<String, Double> values = new LinkedHashMap<>();
			final JsonObject valueObject = root.getAsJsonObject("values");
			if (valueObject != null) {
				for (final Map.Entry<String, JsonElement> entry : valueObject.entrySet()) {
					final JsonElement value = entry.getValue();
					if (value != null && !value.isJsonNull()) {
						values.put(entry.getKey(), value.getAsDouble());
					}
				}
			}
			return new CellDetail(
					(int) number(root, "x", 0.0D),
					(int) number(root, "z", 0.0D),
					values
			);
		}
	}

	/**
	 * Missing keys and JSON null take the fallback; other type mismatches throw from Gson and are
	 * caught by the payload handlers.
	 */
	private static String string(final JsonObject json, final String key, final String fallback) {
		final JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? fallback : value.getAsString();
	}

	private static double number(final JsonObject json, final String key, final double fallback) {
		final JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
	}

	private static boolean bool(final JsonObject json, final String key, final boolean fallback) {
		final JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
	}

	private static int parseColor(final String text) {
		String clean = text == null ? "" : text.trim();
		if (clean.startsWith("#")) {
			clean = clean.substring(1);
		}
		try {
			long value = Long.parseLong(clean, 16);
			// Six or fewer hex digits get full alpha added, so "#E0C35B" becomes 0xFFE0C35B; eight
			// digits keep their own alpha.
			if (clean.length() <= 6) {
				value |= 0xFF000000L;
			}
			return (int) value;
		} catch (final NumberFormatException ignored) {
			// Text that is not hex becomes opaque white.
			return 0xFFFFFFFF;
		}
	}
}

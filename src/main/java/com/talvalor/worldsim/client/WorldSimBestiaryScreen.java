/*
 * Displays a browsable species bestiary that the client builds entirely from JSON text payloads.
 * An "open" payload replaces the species list and may carry the chosen species' profile. An
 * "entry" payload supplies one profile, and an "error" payload only changes the footer status.
 * Clicking a row or pressing the arrow keys changes selectedId, clears the loaded detail and sends
 * a command over the client connection; an incoming entry is kept only while its id still equals
 * selectedId. Each frame draws a header, a scrollable list on the left, scrollable detail text in
 * the middle, a population inspector on the right and a footer, sharing the selection, the detail
 * and two scroll offsets.
 */
package com.talvalor.worldsim.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class WorldSimBestiaryScreen extends Screen {
    /**
     * Sizes in GUI pixels; the middle detail panel gets whatever width remains between LEFT_PANEL
     * and width - RIGHT_PANEL.
     */
    private static final int LEFT_PANEL = 196;
    private static final int RIGHT_PANEL = 220;
    private static final int HEADER = 28;
    private static final int FOOTER = 20;
    /**
     * Used both to space drawn list rows and to map a click's Y back to a row index, so both stay
     * aligned.
     */
    private static final int ROW_HEIGHT = 16;

    /**
     * Holds the rows in payload order, which selection by index and the list drawing rely on;
     * speciesById serves id lookups. With a duplicate id the list keeps both rows while the map
     * keeps the later one.
     */
    private final List<SpeciesSummary> species = new ArrayList<>();
    private final Map<String, SpeciesSummary> speciesById = new LinkedHashMap<>();

    private String title = "CivCraft 2 WorldSim Bestiary";
    /**
     * An empty id means nothing is selected; it never matches a summary because blank ids are
     * skipped on load.
     */
    private String selectedId = "";
    /**
     * Null until a profile for selectedId arrives; the detail and inspector panels show loading
     * text meanwhile.
     */
    private SpeciesDetail detail = null;
    private int listScroll = 0;
    private int detailScroll = 0;
    /**
     * Drawn in the footer only when it fits beside the key help text.
     */
    private String statusMessage = "Loading bestiary...";

    /**
     * A malformed payload does not throw here; the parse error lands in statusMessage. The screen
     * has no height yet, so list scrolling to the selection waits for init().
     */
    public WorldSimBestiaryScreen(String openJson) {
        super(Component.literal("WorldSim Bestiary"));
        acceptOpenPayload(openJson);
    }

    /**
     * True only for text that parses to a JSON object whose "kind" is "open", ignoring case;
     * malformed JSON or a non-object root makes the parse or getAsJsonObject throw, which yields
     * false.
     */
    public static boolean isOpenPayload(String jsonText) {
        try {
            JsonObject root = JsonParser.parseString(jsonText).getAsJsonObject();
            return "open".equalsIgnoreCase(string(root, "kind", ""));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Kinds other than open, entry and error are ignored without changing any state.
     */
    public void acceptPayload(String jsonText) {
        try {
            JsonObject root = JsonParser.parseString(jsonText).getAsJsonObject();
            String kind = string(root, "kind", "");
            if ("open".equalsIgnoreCase(kind)) {
                acceptOpenPayload(root);
            } else if ("entry".equalsIgnoreCase(kind)) {
                SpeciesDetail incoming = SpeciesDetail.from(root);
                // Drops stale replies: if the user moved from species A to B before A's entry
                // arrived, A's entry no longer matches selectedId and is discarded.
                if (incoming.id.equals(selectedId)) {
                    this.detail = incoming;
                    detailScroll = 0;
                    statusMessage = "Species profile ready.";
                }
            } else if ("error".equalsIgnoreCase(kind)) {
                statusMessage = string(root, "message", "Bestiary request failed.");
            }
        } catch (RuntimeException error) {
            statusMessage = "Bestiary payload error: " + error.getMessage();
        }
    }

    private void acceptOpenPayload(String jsonText) {
        try {
            acceptOpenPayload(JsonParser.parseString(jsonText).getAsJsonObject());
        } catch (RuntimeException error) {
            statusMessage = "Bestiary open error: " + error.getMessage();
        }
    }

    /**
     * Replaces the whole list; the title keeps its previous value when the payload has no usable
     * "title".
     */
    private void acceptOpenPayload(JsonObject root) {
        title = string(root, "title", title);
        species.clear();
        speciesById.clear();

        JsonArray entries = array(root, "entries");
        if (entries != null) {
            for (JsonElement element : entries) {
                // Non-object entries and entries with a blank id are skipped so every listed row
                // can be selected and looked up.
                if (!element.isJsonObject()) continue;
                SpeciesSummary summary = SpeciesSummary.from(element.getAsJsonObject());
                if (summary.id.isBlank()) continue;
                species.add(summary);
                speciesById.put(summary.id, summary);
            }
        }

        // Picks the requested id when it is listed, else the first row, else none. For entries
        // [wolf, deer] with "selected" naming an unlisted id, selectedId becomes wolf.
        String requested = string(root, "selected", "");
        if (!requested.isBlank() && speciesById.containsKey(requested)) {
            selectedId = requested;
        } else if (!species.isEmpty()) {
            selectedId = species.get(0).id;
        } else {
            selectedId = "";
        }

        // The selection is settled before the bundled detail is read, so a detail for any other
        // species is dropped.
        detail = null;
        JsonObject detailObject = object(root, "detail");
        if (detailObject != null) {
            SpeciesDetail incoming = SpeciesDetail.from(detailObject);
            if (incoming.id.equals(selectedId)) {
                detail = incoming;
            }
        }

        // Clamping against the new list size comes first, so a scroll offset from a longer earlier
        // list cannot point past the end.
        listScroll = clampListScroll(listScroll);
        ensureSelectedVisible();
        detailScroll = 0;
        statusMessage = species.isEmpty() ? "No species configured." : "Bestiary ready.";
    }

    @Override
    protected void init() {
        super.init();
        // Runs after the screen has its dimensions, which ensureSelectedVisible needs to count
        // visible rows.
        ensureSelectedVisible();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Clears the whole screen first; each later region paints its own background over it, so
        // the call order sets which panel is on top.
        graphics.fill(0, 0, this.width, this.height, 0xFF101216);
        renderHeader(graphics);
        renderSpeciesList(graphics, mouseX, mouseY);
        renderDetail(graphics);
        renderInspector(graphics);
        renderFooter(graphics);
    }

    private void renderHeader(GuiGraphics graphics) {
        graphics.fill(0, 0, this.width, HEADER, 0xFF1B2028);
        graphics.drawString(this.font, title, 10, 9, 0xFFF2E8C9, false);

        String status = species.size() + " SPECIES  |  WORLD ECOLOGY";
        // Right-aligns the count; Math.max keeps it from starting left of x=10 on very narrow
        // windows.
        graphics.drawString(this.font, status, Math.max(10, this.width - this.font.width(status) - 10), 9, 0xFFD6DEE8, false);
        graphics.fill(0, HEADER - 1, this.width, HEADER, 0xFF46515F);
    }

    private void renderSpeciesList(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0, HEADER, LEFT_PANEL, this.height - FOOTER, 0xFF171B21);
        graphics.drawString(this.font, "SPECIES", 10, 38, 0xFFFFD978, false);

        int listTop = listTop();
        int visibleRows = visibleListRows();
        // Draws only the rows from listScroll up to one window of visible rows, stopping early at
        // the end of the list.
        int end = Math.min(species.size(), listScroll + visibleRows);
        for (int i = listScroll; i < end; i++) {
            SpeciesSummary summary = species.get(i);
            int row = i - listScroll;
            int y = listTop + row * ROW_HEIGHT;
            boolean selected = summary.id.equals(selectedId);
            // The hover box uses the same rectangle as the selection highlight, from 2 px above
            // the text baseline to 12 px below.
            boolean hovered = mouseX >= 6 && mouseX < LEFT_PANEL - 8 && mouseY >= y - 2 && mouseY < y + 12;
            if (selected) {
                graphics.fill(6, y - 2, LEFT_PANEL - 8, y + 12, 0xFF354154);
            } else if (hovered) {
                graphics.fill(6, y - 2, LEFT_PANEL - 8, y + 12, 0xFF252B34);
            }

            // The selected row is white; other rows are colored by their status text.
            int color = selected ? 0xFFFFFFFF : statusColor(summary.status);
            String name = ellipsize(summary.name, LEFT_PANEL - 28);
            graphics.drawString(this.font, name, 12, y, color, false);
        }

        renderListScrollbar(graphics);
        graphics.fill(LEFT_PANEL - 1, HEADER, LEFT_PANEL, this.height - FOOTER, 0xFF46515F);
    }

    private void renderListScrollbar(GuiGraphics graphics) {
        int rows = visibleListRows();
        // No bar is drawn when every row already fits.
        if (species.size() <= rows || rows <= 0) {
            return;
        }
        int top = listTop();
        int bottom = this.height - FOOTER - 6;
        int track = Math.max(1, bottom - top);
        // Thumb length is proportional to the visible share of the list, at least 14 px. With
        // height 240 there are 9 rows and a track of 156 px; 30 species give round(156*9/30)=47 px
        // and maxScroll 21, so at listScroll 21 the thumb starts at 58+109=167 and ends exactly at
        // bottom 214.
        int thumb = Math.max(14, (int) Math.round((double) (track * rows) / species.size()));
        int maxScroll = Math.max(1, species.size() - rows);
        int travel = Math.max(1, track - thumb);
        int y = top + (int) Math.round(travel * ((double) listScroll / maxScroll));
        graphics.fill(LEFT_PANEL - 6, top, LEFT_PANEL - 4, bottom, 0xFF252B34);
        graphics.fill(LEFT_PANEL - 7, y, LEFT_PANEL - 3, y + thumb, 0xFF6B7787);
    }

    private void renderDetail(GuiGraphics graphics) {
        int left = detailLeft();
        int right = detailRight();
        int top = HEADER;
        int bottom = this.height - FOOTER;
        graphics.fill(left, top, right, bottom, 0xFF101216);
        // Clips drawing to the panel; every return below disables the scissor again so later
        // panels are not clipped.
        graphics.enableScissor(left, top, right, bottom);

        int x = left + 12;
        int y = 38;
        // Keeps wrapping width at least 60 px even when the middle panel is squeezed.
        int contentWidth = Math.max(60, right - left - 24);
        SpeciesSummary summary = speciesById.get(selectedId);
        if (summary == null) {
            graphics.drawCenteredString(this.font, "No species selected.", (left + right) / 2, (top + bottom) / 2, 0xFFC7D0DC);
            graphics.disableScissor();
            return;
        }

        graphics.drawString(this.font, summary.name, x, y, 0xFFFFD978, false);
        y += 14;
        graphics.drawString(this.font, summary.id, x, y, 0xFF8793A1, false);
        y += 16;

        // Shows loading text until a profile for exactly this species is held.
        if (detail == null || !detail.id.equals(selectedId)) {
            graphics.drawString(this.font, "Loading species profile...", x, y, 0xFF9FACBA, false);
            graphics.disableScissor();
            return;
        }

        // The line list is rebuilt every frame from the current detail and width, so a resize
        // rewraps the text at once.
        List<RenderLine> lines = buildDetailLines(contentWidth);
        int visibleHeight = bottom - y - 8;
        int maxPhysicalLines = Math.max(1, visibleHeight / 12);
        int maxScroll = Math.max(0, lines.size() - maxPhysicalLines);
        // The only upper clamp for detailScroll: the scroll and key handlers bound it at zero
        // alone. With 40 lines and room for 10, an offset of 50 is pulled back to 30.
        detailScroll = Mth.clamp(detailScroll, 0, maxScroll);

        int end = Math.min(lines.size(), detailScroll + maxPhysicalLines);
        for (int i = detailScroll; i < end; i++) {
            RenderLine line = lines.get(i);
            int lineY = y + (i - detailScroll) * 12;
            // Separator lines draw a 1 px rule through the middle of their 12 px slot instead of
            // text.
            if (line.separator) {
                graphics.fill(x, lineY + 5, right - 12, lineY + 6, 0xFF343B45);
            } else {
                graphics.drawString(this.font, line.text, x + line.indent, lineY, line.color, false);
            }
        }
        graphics.disableScissor();
    }

    private void renderInspector(GuiGraphics graphics) {
        // The inspector overdraws the right edge of the screen after the detail panel, whose width
        // already stops at width - RIGHT_PANEL.
        int left = this.width - RIGHT_PANEL;
        graphics.fill(left, HEADER, this.width, this.height - FOOTER, 0xFF171B21);
        graphics.fill(left, HEADER, left + 1, this.height - FOOTER, 0xFF46515F);
        graphics.drawString(this.font, "POPULATION", left + 10, 38, 0xFFFFD978, false);

        SpeciesSummary summary = speciesById.get(selectedId);
        int y = 58;
        if (summary == null) {
            graphics.drawString(this.font, "No species selected", left + 10, y, 0xFF9FACBA, false);
            return;
        }

        y = inspectorLine(graphics, left, y, "Global", summary.globalPopulation, 0xFFFFFFFF);
        y = inspectorLine(graphics, left, y, "Local", summary.localPopulation, 0xFFFFFFFF);
        y = inspectorLine(graphics, left, y, "Status", summary.status, statusColor(summary.status));
        y = inspectorLine(graphics, left, y, "Source", summary.source, 0xFFC5CDD7);

        y += 6;
        graphics.drawString(this.font, "SIMULATION", left + 10, y, 0xFFFFD978, false);
        y += 20;
        // Population rows come from the summary and appear at once; simulation rows need the
        // loaded detail data.
        JsonObject data = detail == null ? null : detail.data;
        if (data == null) {
            graphics.drawString(this.font, "Loading exact profile...", left + 10, y, 0xFF9FACBA, false);
            return;
        }
        y = inspectorLine(graphics, left, y, "Category", prettyValue(data.get("category")), 0xFFC5CDD7);
        y = inspectorLine(graphics, left, y, "Wild spawn", prettyValue(data.get("wild_spawn")), 0xFFC5CDD7);
        y = inspectorLine(graphics, left, y, "Reproduction", prettyValue(data.get("reproduction_rate")), 0xFFC5CDD7);
        y = inspectorLine(graphics, left, y, "Migration", prettyValue(data.get("migration_rate")), 0xFFC5CDD7);
        y = inspectorLine(graphics, left, y, "Extinction", prettyValue(data.get("extinction_threshold")), 0xFFC5CDD7);
        inspectorLine(graphics, left, y, "Protected", prettyValue(data.get("extinction_immune")), 0xFFC5CDD7);
    }

    /**
     * Labels sit at a fixed offset, and values start 82 px in and are cut with an ellipsis to the
     * remaining screen width. Returns the Y for the next row, 14 px lower.
     */
    private int inspectorLine(GuiGraphics graphics, int panelLeft, int y, String label, String value, int valueColor) {
        int valueX = panelLeft + 82;
        int max = this.width - valueX - 10;
        graphics.drawString(this.font, label + ":", panelLeft + 10, y, 0xFF9FACBA, false);
        graphics.drawString(this.font, ellipsize(value, max), valueX, y, valueColor, false);
        return y + 14;
    }

    private void renderFooter(GuiGraphics graphics) {
        int y = this.height - FOOTER;
        graphics.fill(0, y, this.width, this.height, 0xFF1B2028);
        String leftText = "wheel scroll • click species • ↑↓ select • R refresh • Esc close";
        graphics.drawString(this.font, leftText, 10, y + 6, 0xFF9EA8B5, false);
        // The status text is drawn only if it clears the help text by 24 px; otherwise it is left
        // out entirely, not truncated.
        if (this.width - this.font.width(statusMessage) - 10 > this.font.width(leftText) + 24) {
            graphics.drawString(this.font, statusMessage, this.width - this.font.width(statusMessage) - 10, y + 6, 0xFFB6C0CC, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside the list area are handled; the row index is the click's offset
        // below listTop in whole ROW_HEIGHT steps plus listScroll.
        if (button == 0 && mouseX < LEFT_PANEL && mouseY >= listTop() && mouseY < this.height - FOOTER) {
            int row = (int) ((mouseY - listTop()) / ROW_HEIGHT);
            int index = listScroll + row;
            // Clicks below the last row map past the list size and fall through to the default
            // handling.
            if (index >= 0 && index < species.size()) {
                selectSpecies(index, true);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the sign of the wheel delta counts: every notch moves 3 rows or lines whatever its
        // size. A purely horizontal scroll is consumed without effect.
        int direction = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        if (direction == 0) {
            return true;
        }
        if (mouseX < LEFT_PANEL) {
            listScroll = clampListScroll(listScroll + direction * 3);
            return true;
        }
        if (mouseX < this.width - RIGHT_PANEL) {
            // Only floored at zero here; renderDetail applies the upper bound on the next frame.
            detailScroll = Math.max(0, detailScroll + direction * 3);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: 265 up, 264 down, 266 page up, 267 page down, 82 R.
        if (keyCode == 265) { // up arrow
            moveSelection(-1);
            return true;
        }
        if (keyCode == 264) { // down arrow
            moveSelection(1);
            return true;
        }
        if (keyCode == 266) { // page up
            detailScroll = Math.max(0, detailScroll - 12);
            return true;
        }
        if (keyCode == 267) { // page down
            // Can grow past the content; renderDetail clamps it before drawing.
            detailScroll += 12;
            return true;
        }
        if (keyCode == 82) { // R
            refreshBestiary();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void moveSelection(int delta) {
        if (species.isEmpty()) {
            return;
        }
        // With nothing selected, the move starts from the first row.
        int current = indexOfSelected();
        if (current < 0) {
            current = 0;
        }
        // Clamped at both ends, so selection stops at the first and last rows instead of wrapping.
        int next = Mth.clamp(current + delta, 0, species.size() - 1);
        selectSpecies(next, true);
    }

    private void selectSpecies(int index, boolean requestDetail) {
        if (index < 0 || index >= species.size()) {
            return;
        }
        SpeciesSummary next = species.get(index);
        // Re-selecting the species whose profile is already loaded only scrolls it into view and
        // sends no command. If its profile is still missing, the request goes out again.
        if (next.id.equals(selectedId) && detail != null) {
            ensureSelectedVisible();
            return;
        }
        selectedId = next.id;
        // The detail and its scroll are cleared before the request goes out, so the old profile
        // never shows under the new name.
        detail = null;
        detailScroll = 0;
        ensureSelectedVisible();
        if (requestDetail) {
            statusMessage = "Loading " + next.name + "...";
            sendBestiaryCommand("worldsimbestiary entry " + next.id);
        }
    }

    private void refreshBestiary() {
        // Needs a selection because the refresh command names the selected id; the loaded profile
        // stays on screen meanwhile.
        if (selectedId.isBlank()) {
            return;
        }
        statusMessage = "Refreshing bestiary populations...";
        sendBestiaryCommand("worldsimbestiary refresh " + selectedId);
    }

    private static void sendBestiaryCommand(String command) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a connection the command is dropped and the status text keeps saying it is
        // loading.
        if (minecraft.getConnection() != null) {
            minecraft.getConnection().sendCommand(command);
        }
    }

    private int listTop() {
        // Leaves 30 px below the header for the "SPECIES" label drawn at y=38.
        return HEADER + 30;
    }

    private int visibleListRows() {
        // At least one row, even on tiny windows. With height 240: (240-20-58-6)/16 = 9 rows.
        return Math.max(1, (this.height - FOOTER - listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int value) {
        // The largest offset shows the last row at the bottom; with 5 species and 9 rows it is 0.
        return Mth.clamp(value, 0, Math.max(0, species.size() - visibleListRows()));
    }

    /**
     * Linear scan; with duplicate ids it returns the first matching row, or -1 when nothing
     * matches.
     */
    private int indexOfSelected() {
        for (int i = 0; i < species.size(); i++) {
            if (species.get(i).id.equals(selectedId)) {
                return i;
            }
        }
        return -1;
    }

    private void ensureSelectedVisible() {
        int index = indexOfSelected();
        // Before init() the screen has no height yet; init() scrolls once the rows are known.
        if (index < 0 || this.height <= 0) {
            return;
        }
        int rows = visibleListRows();
        if (index < listScroll) {
            // Scrolls by the least amount: with 9 rows, listScroll 0 and the selection at index
            // 12, listScroll becomes 4, so row 12 is the last one visible.
            listScroll = index;
        } else if (index >= listScroll + rows) {
            listScroll = index - rows + 1;
        }
        listScroll = clampListScroll(listScroll);
    }

    private int detailLeft() {
        return LEFT_PANEL;
    }

    private int detailRight() {
        // Keeps the middle panel at least 1 px wide when the window is narrower than both side
        // panels together.
        return Math.max(LEFT_PANEL + 1, this.width - RIGHT_PANEL);
    }

    /**
     * Builds the middle panel's lines in a fixed order: scientific name, description, the core
     * keys, the nested sections, then notes. Missing keys and null sections add nothing.
     */
    private List<RenderLine> buildDetailLines(int widthPixels) {
        List<RenderLine> out = new ArrayList<>();
        if (detail == null) {
            return out;
        }
        if (!detail.scientificName.isBlank()) {
            addWrapped(out, "Scientific name: " + detail.scientificName, widthPixels, 0xFFC5CDD7, 0);
        }
        addWrapped(out, detail.description, widthPixels, 0xFFE5E8EC, 0);
        out.add(RenderLine.divider());

        JsonObject data = detail.data;
        addSection(out, "Core simulation profile");
        String[] coreKeys = new String[] {
                "category", "entity_ids", "wild_spawn", "unseeded_population", "unseeded_habitat_suitability",
                "unseeded_carrying_capacity", "reproduction_rate", "habitat_mortality_rate", "human_sensitivity",
                "migration_rate", "extinction_threshold", "extinction_immune", "rescue_population",
                "civilization_food_support_per_animal"
        };
        for (String key : coreKeys) {
            // Core keys absent from the data are skipped; they are not shown as N/A.
            if (!data.has(key)) continue;
            addValue(out, humanKey(key), data.get(key), widthPixels, 0);
        }

        appendSectionObject(out, "Predation", data.get("predators"), widthPixels);
        appendSectionObject(out, "Native spawn / environment", data.get("tfc_native_spawn"), widthPixels);
        appendSectionObject(out, "Habitat profile", data.get("habitat_profile"), widthPixels);
        appendSectionObject(out, "Physicalization", data.get("physicalization"), widthPixels);
        appendSectionObject(out, "Ecology", data.get("ecology"), widthPixels);
        appendSectionObject(out, "Human civilization profile", data.get("human_profile"), widthPixels);

        if (data.has("notes")) {
            addSection(out, "Notes");
            addWrapped(out, prettyValue(data.get("notes")), widthPixels, 0xFFE5E8EC, 0);
        }
        return out;
    }

    /**
     * Null sections are skipped. An empty array is skipped too, except Predation, which states
     * that no predators are modeled. An empty object still gets its heading.
     */
    private void appendSectionObject(List<RenderLine> out, String title, JsonElement element, int widthPixels) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray() && element.getAsJsonArray().size() == 0) {
            if (title.equals("Predation")) {
                addSection(out, title);
                addWrapped(out, "No predators are modeled for this species.", widthPixels, 0xFFC5CDD7, 0);
            }
            return;
        }
        addSection(out, title);
        appendElement(out, "", element, widthPixels, 0, 0);
    }

    /**
     * Turns any JSON value into indented, wrapped lines: primitives as "Label: value", objects one
     * line per key, arrays inline or per item. Children are indented 8 px more and the depth grows
     * by one per level.
     */
    private void appendElement(List<RenderLine> out, String label, JsonElement element, int widthPixels, int indent, int depth) {
        if (element == null || element.isJsonNull()) {
            if (!label.isBlank()) addWrapped(out, label + ": N/A", widthPixels, 0xFFC5CDD7, indent);
            return;
        }
        // Past depth 4 the rest is printed on one line as compact JSON, which bounds the recursion
        // on deeply nested data.
        if (depth > 4) {
            addWrapped(out, label.isBlank() ? prettyValue(element) : label + ": " + prettyValue(element),
                    widthPixels, 0xFFC5CDD7, indent);
            return;
        }
        if (element.isJsonPrimitive()) {
            String text = label.isBlank() ? prettyValue(element) : label + ": " + prettyValue(element);
            addWrapped(out, text, widthPixels, 0xFFC5CDD7, indent);
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            boolean primitivesOnly = true;
            for (JsonElement item : array) {
                if (!item.isJsonPrimitive() && !item.isJsonNull()) {
                    primitivesOnly = false;
                    break;
                }
            }
            // An array of only primitives and nulls is joined on one line, e.g. ["a", null, 3]
            // gives "a, 3". "None" appears only for an unlabeled empty result, since a label
            // prefix is never blank.
            if (primitivesOnly) {
                String text = joinPrimitiveArray(array);
                if (!label.isBlank()) text = label + ": " + text;
                addWrapped(out, text.isBlank() ? "None" : text, widthPixels, 0xFFC5CDD7, indent);
                return;
            }
            if (!label.isBlank()) addWrapped(out, label, widthPixels, 0xFFD6DEE8, indent);
            int index = 0;
            for (JsonElement item : array) {
                index++;
                if (item.isJsonObject()) {
                    JsonObject obj = item.getAsJsonObject();
                    // Object items are headed by their "species" field as a readable name, falling
                    // back to the 1-based "Entry n".
                    String heading = string(obj, "species", "Entry " + index);
                    addWrapped(out, humanSpeciesName(heading), widthPixels, 0xFFE6C86E, indent + 8);
                    appendElement(out, "", obj, widthPixels, indent + 16, depth + 1);
                } else {
                    appendElement(out, "Entry " + index, item, widthPixels, indent + 8, depth + 1);
                }
            }
            return;
        }
        JsonObject object = element.getAsJsonObject();
        if (!label.isBlank()) {
            addWrapped(out, label, widthPixels, 0xFFD6DEE8, indent);
            indent += 8;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = humanKey(entry.getKey());
            JsonElement value = entry.getValue();
            // Nested objects get their key as a heading with children indented below; arrays and
            // primitives pass the key down as the label.
            if (value != null && value.isJsonObject()) {
                addWrapped(out, key, widthPixels, 0xFFD6DEE8, indent);
                appendElement(out, "", value, widthPixels, indent + 8, depth + 1);
            } else if (value != null && value.isJsonArray()) {
                appendElement(out, key, value, widthPixels, indent, depth + 1);
            } else {
                appendElement(out, key, value, widthPixels, indent, depth + 1);
            }
        }
    }

    private void addSection(List<RenderLine> out, String text) {
        // A divider separates each section from what came before, but none is added above the
        // first line.
        if (!out.isEmpty()) {
            out.add(RenderLine.divider());
        }
        out.add(new RenderLine(text.toUpperCase(Locale.ROOT), 0xFFFFD978, 0, false));
    }

    private void addValue(List<RenderLine> out, String label, JsonElement value, int widthPixels, int indent) {
        String text;
        // Arrays are joined inline, so nested items appear as compact JSON instead of being
        // expanded.
        if (value != null && value.isJsonArray()) {
            text = label + ": " + joinPrimitiveArray(value.getAsJsonArray());
        } else {
            text = label + ": " + prettyValue(value);
        }
        addWrapped(out, text, widthPixels, 0xFFC5CDD7, indent);
    }

    private void addWrapped(List<RenderLine> out, String text, int widthPixels, int color, int indent) {
        // At least 40 px of wrapping width remains however deep the indent goes.
        int usable = Math.max(40, widthPixels - indent);
        for (String line : wrapText(text, usable)) {
            out.add(new RenderLine(line, color, indent, false));
        }
    }

    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Blank text still yields one empty line, so a missing description keeps its slot.
        if (text == null || text.isBlank()) {
            lines.add("");
            return lines;
        }
        // Carriage returns become newlines and runs of newlines split once, so "\r\n" and blank
        // lines do not produce empty rows.
        String[] paragraphs = text.replace('\r', '\n').split("\\n+");
        for (String paragraph : paragraphs) {
            String trimmed = paragraph.trim();
            if (trimmed.isEmpty()) {
                lines.add("");
                continue;
            }
            StringBuilder current = new StringBuilder();
            for (String word : trimmed.split("\\s+")) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                // Greedy wrap: a word moves to a new line only when the line already has text, so
                // a single word wider than maxWidth stays whole on its own line.
                if (!current.isEmpty() && this.font.width(candidate) > maxWidth) {
                    lines.add(current.toString());
                    current.setLength(0);
                    current.append(word);
                } else {
                    if (!current.isEmpty()) current.append(' ');
                    current.append(word);
                }
            }
            if (!current.isEmpty()) {
                lines.add(current.toString());
            }
        }
        return lines;
    }

    private String ellipsize(String value, int maxWidth) {
        if (value == null) return "";
        if (this.font.width(value) <= maxWidth) return value;
        String suffix = "…";
        int end = value.length();
        // Drops one character at a time from the end until the text plus "…" fits; if not even one
        // character fits, only the ellipsis is returned.
        while (end > 0 && this.font.width(value.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return end <= 0 ? suffix : value.substring(0, end) + suffix;
    }

    private static int statusColor(String status) {
        // Tests run in order, so a status containing both "extinct" and "protected" is colored as
        // extinct. Unmatched or null status gets the default green.
        String value = status == null ? "" : status.toLowerCase(Locale.ROOT);
        if (value.contains("extinct")) return 0xFFFF7B72;
        if (value.contains("protected")) return 0xFFFFD978;
        if (value.contains("pending") || value.contains("unavailable")) return 0xFF9FACBA;
        return 0xFFB8E6B8;
    }

    private static String humanKey(String key) {
        if (key == null || key.isBlank()) return "";
        // Hyphens count as underscores and empty pieces from doubled separators are skipped; only
        // first letters are uppercased, so "migration_rate" becomes "Migration Rate".
        String[] words = key.replace('-', '_').split("_");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) out.append(word.substring(1));
        }
        return out.toString();
    }

    private static String humanSpeciesName(String id) {
        if (id == null || id.isBlank()) return "Unknown";
        int colon = id.indexOf(':');
        // Drops the namespace before the first colon, so "mod:grey_wolf" becomes "Grey Wolf"; an
        // id ending in a colon is used whole.
        String path = colon >= 0 && colon + 1 < id.length() ? id.substring(colon + 1) : id;
        return humanKey(path);
    }

    /**
     * Booleans become Yes/No, other primitives their string form, arrays a comma list and objects
     * compact JSON. Missing and null values become "N/A".
     */
    private static String prettyValue(JsonElement value) {
        if (value == null || value.isJsonNull()) return "N/A";
        if (value.isJsonPrimitive()) {
            try {
                if (value.getAsJsonPrimitive().isBoolean()) {
                    return value.getAsBoolean() ? "Yes" : "No";
                }
                return value.getAsString();
            } catch (RuntimeException ignored) {
                return value.toString();
            }
        }
        if (value.isJsonArray()) {
            return joinPrimitiveArray(value.getAsJsonArray());
        }
        return value.toString();
    }

    private static String joinPrimitiveArray(JsonArray array) {
        List<String> parts = new ArrayList<>();
        for (JsonElement item : array) {
            // Null items are left out, and nested objects or arrays appear as compact JSON.
            if (item == null || item.isJsonNull()) continue;
            if (item.isJsonPrimitive()) parts.add(prettyValue(item));
            else parts.add(item.toString());
        }
        return String.join(", ", parts);
    }

    private static JsonObject object(JsonObject parent, String key) {
        // Returns null for a missing key or a value of another type instead of throwing, so
        // callers only need a null check.
        if (parent == null || !parent.has(key) || !parent.get(key).isJsonObject()) return null;
        return parent.getAsJsonObject(key);
    }

    private static JsonArray array(JsonObject parent, String key) {
        if (parent == null || !parent.has(key) || !parent.get(key).isJsonArray()) return null;
        return parent.getAsJsonArray(key);
    }

    private static String string(JsonObject object, String key, String fallback) {
        // Falls back for a missing or null key, and also when getAsString throws, as it does for
        // an object.
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try {
            return object.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private record RenderLine(String text, int color, int indent, boolean separator) {
        private static RenderLine divider() {
            return new RenderLine("", 0, 0, true);
        }
    }

    /**
     * Population values stay strings and are shown as given; a blank id makes acceptOpenPayload
     * skip the entry.
     */
    private record SpeciesSummary(String id, String name, String globalPopulation, String localPopulation, String status, String source) {
        private static SpeciesSummary from(JsonObject object) {
            return new SpeciesSummary(
                    string(object, "id", ""),
                    string(object, "name", "Unknown"),
                    string(object, "global", "—"),
                    string(object, "local", "—"),
                    string(object, "status", "Unknown"),
                    string(object, "source", "WorldSim")
            );
        }
    }

    private record SpeciesDetail(String id, String name, String scientificName, String description, JsonObject data) {
        private static SpeciesDetail from(JsonObject object) {
            // A missing or non-object "data" becomes an empty object, so the rendering code can
            // call has and get on it without null checks.
            JsonObject data = object(object, "data");
            if (data == null) data = new JsonObject();
            return new SpeciesDetail(
                    string(object, "id", ""),
                    string(object, "name", "Unknown"),
                    string(object, "scientific_name", ""),
                    string(object, "description", ""),
                    data
            );
        }
    }
}

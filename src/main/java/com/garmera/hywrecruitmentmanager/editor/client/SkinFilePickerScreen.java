/*
 * Lets the user browse the local file system, pick a PNG, turn it into a SkinSpec and hand that to
 * the caller's consumer. Folder listings and PNG loading run on a background executor through
 * CompletableFuture, and their results come back on the client thread. Each request is tagged with
 * a new loadSequence value, so only the latest request updates state, and only while this screen
 * is still shown. Every state change ends in refresh, which re-filters the listing by the search
 * query, clamps the scroll offset and relabels the fixed pool of row buttons. The last folder
 * listed successfully is kept in a static field, so the next picker starts there.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.SkinFileBrowser;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Folder browser for choosing a PNG skin file. */
public final class SkinFilePickerScreen extends Screen {
    private static final int ROW_H = 22;
    private final Screen parent;
    private final Consumer<SkinSpec> selected;
    /**
     * Starts on the drive view, whose directory is null; the address box and the Up button both
     * handle that case.
     */
    private SkinFileBrowser.Listing listing = SkinFileBrowser.computer();
    private List<SkinFileBrowser.Entry> filtered = List.of();
    private Path selectedFile;
    /**
     * The query lives outside the search box, so a widget rebuild can restore it into the new box.
     */
    private String query = "", message = "Choose a folder, then select a PNG.";
    private int offset;
    /**
     * Bumped by every navigation, PNG load, drive view and close; async callbacks compare it to
     * the value they captured and drop stale results.
     */
    private long loadSequence;
    /**
     * Widget setup can run more than once, so this flag makes the first navigation happen only
     * once.
     */
    private boolean busy, started;
    /**
     * Static, so it is shared by every picker instance.
     */
    private static Path lastFolder;
    private EditBox address, search;
    private Button open;
    private final List<Button> rows = new ArrayList<>();

    public SkinFilePickerScreen(Screen parent, Consumer<SkinSpec> selected) {
        super(Component.m_237113_("Select PNG"));
        this.parent = parent;
        this.selected = selected;
    }

    @Override
    protected void m_7856_() {
        // Setup can run again, so the old row buttons are dropped first and the list holds only
        // this pass's buttons.
        rows.clear();
        address = m_142416_(new EditBox(f_96547_, 12, 30, f_96543_ - 80, 20, Component.m_237113_("Folder path")));
        address.m_94199_(4096);
        address.m_94144_(listing.directory() == null ? "" : listing.directory().toString());
        m_142416_(Button.m_253074_(Component.m_237113_("Go"), b -> go())
                .m_252987_(f_96543_ - 62, 30, 50, 20).m_253136_());

        String[] labels = {"Computer", "Home", "Desktop", "Documents", "Downloads", "Up"};
        // For example, a width of 324 gives 300 / 6 = 50 pixels per slot, and each button is drawn
        // 47 wide, leaving a 3-pixel gap.
        int buttonWidth = (f_96543_ - 24) / labels.length;
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            m_142416_(Button.m_253074_(Component.m_237113_(labels[i]), b -> {
                Path home = Path.of(System.getProperty("user.home"));
                switch (index) {
                    case 0 -> computer();
                    case 1 -> navigate(home);
                    case 2 -> navigate(home.resolve("Desktop"));
                    case 3 -> navigate(home.resolve("Documents"));
                    case 4 -> navigate(home.resolve("Downloads"));
                    case 5 -> {
                        // At the drive view or at a root, getParent gives null, so Up falls back
                        // to the drive view.
                        if (listing.directory() == null || listing.directory().getParent() == null) computer();
                        else navigate(listing.directory().getParent());
                    }
                    default -> {
                    }
                }
            }).m_252987_(12 + i * buttonWidth, 56, buttonWidth - 3, 20).m_253136_());
        }

        search = m_142416_(new EditBox(f_96547_, 12, 82, f_96543_ - 24, 20, Component.m_237113_("Search")));
        search.m_94199_(160);
        search.m_257771_(Component.m_237113_("Search folders and PNG files"));
        search.m_94144_(query);
        search.m_94151_(value -> {
            query = value;
            offset = 0;
            refresh();
        });

        // Rows that fit between y=108 and the footer; for example, a height of 270 gives 88 / 22 =
        // 4 rows. There is at least one row even on a tiny screen.
        int visible = Math.max(1, (f_96544_ - 182) / ROW_H);
        for (int i = 0; i < visible; i++) {
            int row = i;
            rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                // Row buttons are a fixed pool that is mapped through the scroll offset, so row 2
                // at offset 10 opens filtered entry 12. Blank rows past the end do nothing.
                int index = offset + row;
                if (index >= filtered.size()) return;
                SkinFileBrowser.Entry entry = filtered.get(index);
                if (entry.directory()) navigate(entry.path());
                else {
                    selectedFile = entry.path();
                    message = "Selected: " + entry.name();
                    refresh();
                }
            }).m_252987_(12, 108 + i * ROW_H, f_96543_ - 36, 20).m_253136_()));
        }
        // The scroll bar reads counts and the offset through suppliers, so it always sees current
        // values; a drag writes the offset and then refreshes.
        m_142416_(new DragScrollBar(f_96543_ - 18, 108, visible * ROW_H, () -> filtered.size(), rows::size,
                () -> offset, value -> {
            offset = value;
            refresh();
        }));
        open = m_142416_(Button.m_253074_(
                Component.m_237113_("Open"), b -> open()).m_252987_(12, f_96544_ - 32, 80, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(f_96543_ - 92, f_96544_ - 32, 80, 20).m_253136_());

        // Fills the rows from the current listing at once, before any async load finishes.
        refresh();
        if (!started) {
            started = true;
            // The first opening goes to the remembered folder, or else to the game directory.
            navigate(lastFolder == null ? f_96541_.f_91069_.toPath() : lastFolder);
        }
        m_7522_(null);
    }

    private void go() {
        // Malformed text makes Path.of throw, and that becomes a message. Folders that are missing
        // or unreadable fail later, in navigate's async error path.
        try { navigate(Path.of(address.m_94155_())); }
        catch (InvalidPathException invalid) { message = "Invalid folder path."; }
    }

    private void computer() {
        // Bumping the sequence drops any folder load still pending; the drive view needs no async
        // work.
        loadSequence++;
        busy = false;
        listing = SkinFileBrowser.computer();
        selectedFile = null;
        query = "";
        offset = 0;
        message = "Select a drive to browse its folders.";
        // Rebuilds rather than only refreshing, because the address box text is set only during
        // widget setup.
        m_232761_();
    }

    private void navigate(Path directory) {
        long request = ++loadSequence;
        busy = true;
        selectedFile = null;
        message = "Loading folder...";
        refresh();
        CompletableFuture.supplyAsync(() -> {
            // Checked exceptions are wrapped so the future can carry them; reason unwraps them
            // again.
            try { return SkinFileBrowser.list(directory); }
            catch (Exception invalid) { throw new CompletionException(invalid); }
        }, Util.m_183992_()).whenComplete((result, error) -> Minecraft.m_91087_().execute(() -> {
            // Ignore results of superseded loads or after the screen was left
            if (request != loadSequence || Minecraft.m_91087_().f_91080_ != this) return;
            busy = false;
            if (error != null) {
                message = "Cannot open folder: " + reason(error);
                refresh();
                return;
            }
            listing = result;
            lastFolder = result.directory();
            query = "";
            offset = 0;
            // Truncated listings get a warning; otherwise the entry count is shown.
            message = result.truncated() ? "Folder is very large; first 8,192 entries shown."
                    : result.entries().size() + " folders / PNG files";
            // Rebuilds so the address box shows the directory that was just loaded.
            m_232761_();
        }));
    }

    private void open() {
        // Ignores clicks and Enter while a load runs or when no PNG is chosen.
        if (busy || selectedFile == null) return;
        long request = ++loadSequence;
        // Copied to a local so the worker loads the file that was chosen at the time of the click.
        Path file = selectedFile;
        busy = true;
        message = "Loading PNG...";
        refresh();
        CompletableFuture.supplyAsync(() -> {
            try { return SkinSpec.fromFile(file); }
            catch (Exception invalid) { throw new CompletionException(invalid); }
        }, Util.m_183992_()).whenComplete((skin, error) -> Minecraft.m_91087_().execute(() -> {
            if (request != loadSequence || Minecraft.m_91087_().f_91080_ != this) return;
            busy = false;
            if (error != null) {
                message = "Cannot import PNG: " + reason(error);
                refresh();
                return;
            }
            // The consumer receives the skin before the parent screen is shown again.
            selected.accept(skin);
            f_96541_.m_91152_(parent);
        }));
    }

    private static String reason(Throwable error) {
        while (error.getCause() != null) error = error.getCause();
        return Objects.toString(error.getMessage(), "Unavailable");
    }

    private void refresh() {
        filtered = SkinFileBrowser.search(listing, query);
        // Keeps the last page full: with 30 entries and 10 rows the offset stays within 0..20, and
        // with fewer entries than rows it is 0.
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - rows.size())));
        for (int i = 0; i < rows.size(); i++) {
            int index = offset + i;
            Button button = rows.get(i);
            // Rows past the end are hidden, and every row is disabled while a load runs.
            button.f_93624_ = index < filtered.size();
            button.f_93623_ = !busy;
            if (button.f_93624_) {
                SkinFileBrowser.Entry entry = filtered.get(index);
                // The selected PNG shows "> " in place of "[PNG] "; the label is trimmed to fit,
                // and the full path is shown in the tooltip.
                String label = (entry.directory() ? "[Folder] " : entry.path().equals(selectedFile) ? "> " : "[PNG] ")
                        + entry.name();
                button.m_93666_(Component.m_237113_(f_96547_.m_92834_(label, f_96543_ - 52)));
                button.m_257544_(Tooltip.m_257550_(Component.m_237113_(entry.path().toString())));
            }
        }
        // open is assigned only near the end of widget setup, hence the null guard.
        if (open != null) open.f_93623_ = !busy && selectedFile != null;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Enter navigates when the address box has focus, and otherwise tries to open the selected
        // PNG; other keys get default handling.
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) {
            return super.m_7933_(key, scan, modifiers);
        }
        if (m_7222_() == address) go();
        else open();
        return true;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Moves one row per wheel step whatever the delta's size; refresh clamps any overshoot.
        offset += delta > 0 ? -1 : 1;
        refresh();
        return true;
    }

    @Override
    public boolean m_7043_() { return parent.m_7043_(); }

    @Override
    public void m_7379_() {
        // Makes any pending load callback discard its result once the screen is left.
        loadSequence++;
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF);
        g.m_280488_(f_96547_, f_96547_.m_92834_(selectedFile == null ? "No PNG selected" : selectedFile.getFileName().toString(), f_96543_ - 24), 12, f_96544_ - 70, 0xFFFFFF);
        g.m_280488_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 24), 12, f_96544_ - 52, 0xFFFF99);
        super.m_88315_(g, mx, my, partial);
    }
}

/*
 * Full-screen picker that lets the user filter a fixed list of id/label choices and hands the
 * clicked id to a callback before returning to the parent screen. The widget setup method builds a
 * search box, as many row buttons as the height allows, a drag scroll bar and paging buttons.
 * Every change to the query or offset goes through refresh, which recomputes the filtered list,
 * clamps the offset and relabels the rows. Rendering can add a side pane that shows either a mob
 * preview built from the choice under the cursor or, for item pickers, a large item stack with
 * small icons beside each row.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Searchable list selector with stable identifiers, a fixed-size page window and an optional preview pane. */
public final class ListPickerScreen extends Screen {
  private final Screen parent;
  private final List<Choice> choices;
  private final Consumer<String> selected;

  public record Choice(String id, String label) {}

  private String query = "";
  private int offset;
  private EditBox search;
  private List<Choice> filtered = List.of();
  private final List<Button> rows = new ArrayList<>();
  /**
   * Builds a preview pair from a choice id; null disables the mob preview pane.
   */
  private final Function<String, TemplatePreview.Pair> previewFactory;
  /**
   * Set only by the items factory, after construction. When set, rows reserve space for an icon
   * and the side pane shows the stack.
   */
  private Function<String, ItemStack> itemFactory;
  private TemplatePreview.Pair preview;
  /**
   * Id the current preview was built for; the preview is rebuilt only when the chosen id differs
   * from it.
   */
  private String previewId;
  private int listWidth;

  /** Creates an item selector that renders real stacks in both the row and large pane. */
  public static ListPickerScreen items(final Screen parent, final String title, final List<Choice> choices,
      final Consumer<String> selected, final Function<String, ItemStack> factory) {
    final ListPickerScreen screen = new ListPickerScreen(parent, title, choices, selected);
    screen.itemFactory = factory;
    return screen;
  }

  public ListPickerScreen(final Screen parent, final String title, final List<Choice> choices,
      final Consumer<String> selected) {
    this(parent, title, choices, selected, null);
  }

  public ListPickerScreen(final Screen parent, final String title, final List<Choice> choices,
      final Consumer<String> selected, final Function<String, TemplatePreview.Pair> previewFactory) {
    super(Component.m_237113_(title));
    this.parent = parent;
    // The choices are copied once, so later changes to the caller's list do not affect filtering.
    this.choices = List.copyOf(choices);
    this.selected = selected;
    this.previewFactory = previewFactory;
  }

  @Override
  protected void m_7856_() {
    this.rows.clear();
    // The list takes the whole width minus 24 when there is no side pane, otherwise three fifths
    // of it minus 16; a 400-pixel screen gives 376 or 224.
    this.listWidth = this.previewFactory == null && this.itemFactory == null ? this.f_96543_ - 24 : this.f_96543_ * 3 / 5 - 16;
    this.search = this.m_142416_(new EditBox(this.f_96547_, 12, 30, this.listWidth, 20, Component.m_237113_("Search")));
    this.search.m_94199_(160);
    this.search.m_94144_(this.query);
    // Typing resets to the first page before refreshing, so a narrower result never opens on an
    // empty window.
    this.search.m_94151_(value -> {
      this.query = value;
      this.offset = 0;
      this.refresh();
    });

    // Rows are 24 pixels apart starting at y 56, leaving room for the footer. A 240-pixel screen
    // gives (240 - 95) / 24 = 6 rows, and at least one row is always made.
    final int count = Math.max(1, (this.f_96544_ - 95) / 24);
    for (int i = 0; i < count; ++i) {
      final int row = i;
      this.rows.add(this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
        // Clicks map through the current offset. A button past the end of the filtered list does
        // nothing, and refresh hides such buttons as well.
        final int index = this.offset + row;
        if (index < this.filtered.size()) {
          this.selected.accept(this.filtered.get(index).id());
          this.f_96541_.m_91152_(this.parent);
        }
      }).m_252987_(12, 56 + i * 24, this.listWidth - 10, 20).m_253136_()));
    }
    // The scroll bar reads the filtered count, row count and offset through suppliers, so it
    // follows refresh without being rebuilt, and it writes new offsets back through refresh.
    this.m_142416_(new DragScrollBar(this.listWidth + 5, 56, count * 24, () -> this.filtered.size(), () -> this.rows.size(),
        () -> this.offset, value -> {
          this.offset = value;
          this.refresh();
        }));

    // The arrow buttons move by one full page of rows, and refresh clamps the result.
    this.m_142416_(Button.m_253074_(Component.m_237113_("‹"), button -> this.scroll(-this.rows.size()))
        .m_252987_(12, this.f_96544_ - 27, 30, 20).m_253136_());
    this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.m_7379_())
        .m_252987_(this.f_96543_ / 2 - 40, this.f_96544_ - 27, 80, 20).m_253136_());
    this.m_142416_(Button.m_253074_(Component.m_237113_("›"), button -> this.scroll(this.rows.size()))
        .m_252987_(this.f_96543_ - 42, this.f_96544_ - 27, 30, 20).m_253136_());
    this.refresh();
    this.m_264313_(this.search);
  }

  private void refresh() {
    final String needle = this.query.toLowerCase(Locale.ROOT);
    // Matching is a case-insensitive substring test on the id and label joined by a space, so an
    // empty query keeps every choice in its original order.
    this.filtered = this.choices.stream()
        .filter(choice -> (choice.id + ' ' + choice.label).toLowerCase(Locale.ROOT).contains(needle)).toList();
    // Clamps the offset to the range 0 to filtered minus rows. Example: 10 matches and 6 rows
    // allow offsets 0 to 4, so scrolling to 8 lands on 4; with fewer matches than rows the offset
    // is 0.
    this.offset = Math.max(0, Math.min(this.offset, Math.max(0, this.filtered.size() - this.rows.size())));
    for (int i = 0; i < this.rows.size(); ++i) {
      final int index = this.offset + i;
      final Button button = this.rows.get(i);
      button.f_93624_ = index < this.filtered.size();
      if (button.f_93624_) {
        final Choice choice = this.filtered.get(index);
        button.m_93666_(Component.m_237113_(
            this.f_96547_.m_92834_((this.itemFactory == null ? "" : "     ") + choice.label + "  ·  " + choice.id, this.listWidth - 15)));
        button.m_257544_(Tooltip.m_257550_(Component.m_237113_(choice.label + '\n' + choice.id)));
      }
    }
  }

  private void scroll(final int amount) {
    this.offset += amount;
    this.refresh();
  }

  @Override
  public boolean m_6050_(final double x, final double y, final double delta) {
    // Scrolls one row per wheel event: a positive delta moves up, anything else moves down, and
    // the event is always reported as handled.
    this.scroll(delta > 0.0D ? -1 : 1);
    return true;
  }

  @Override
  public void m_7379_() {
    this.f_96541_.m_91152_(this.parent);
  }

  @Override
  public boolean m_7043_() {
    return false;
  }

  @Override
  public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
    this.m_280273_(graphics);
    graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 11, 0xFFF0D8);
    if (this.previewFactory != null && !this.filtered.isEmpty()) {
      final boolean overRow = mouseX >= 12 && mouseX < this.listWidth + 12 && mouseY >= 56
          && mouseY < 56 + this.rows.size() * 24;
      // Row under the cursor, e.g. mouseY 100 gives (100 - 56) / 24 = 1; off the list it is row 0.
      // The index is clamped, so hovering an empty row shows the last match.
      final int row = overRow ? (mouseY - 56) / 24 : 0;
      final int index = Math.min(this.filtered.size() - 1, this.offset + row);
      // Away from the list, the last previewed id is kept while it still passes the filter.
      // Otherwise the hovered choice, or the first visible one, is used.
      final String id = !overRow && this.previewId != null
          && !this.filtered.stream().noneMatch(choice -> choice.id.equals(this.previewId))
          ? this.previewId : this.filtered.get(index).id;
      if (!id.equals(this.previewId)) {
        this.previewId = id;
        try {
          // A factory exception leaves no preview but still records the id, so the same failing id
          // is not retried every frame.
          this.preview = this.previewFactory.apply(id);
        } catch (final RuntimeException invalid) {
          this.preview = null;
        }
      }
      graphics.m_280509_(this.listWidth + 20, 30, this.f_96543_ - 8, this.f_96544_ - 34, 0xCF212830);
      try {
        TemplatePreview.draw(graphics, this.preview, this.listWidth + 22, 34, this.f_96543_ - this.listWidth - 32,
            this.f_96544_ - 74, mouseX, mouseY, 28.0F);
      } catch (final RuntimeException invalid) {
        // A draw failure drops the preview, and it is rebuilt only once a different id is chosen.
        this.preview = null;
      }
    }
    if (this.itemFactory != null && !this.filtered.isEmpty()) {
      // Unlike the mob pane, this row test has no lower bound, so the row is clamped to the
      // visible rows on the next line.
      final int row = mouseX >= 12 && mouseX < this.listWidth + 12 && mouseY >= 56
          ? (mouseY - 56) / 24 : 0;
      final int index = Math.min(this.filtered.size() - 1,
          this.offset + Math.max(0, Math.min(this.rows.size() - 1, row)));
      final Choice choice = this.filtered.get(index);
      final ItemStack stack = this.itemFactory.apply(choice.id());
      graphics.m_280509_(this.listWidth + 20, 30, this.f_96543_ - 8, this.f_96544_ - 34, 0xCF212830);
      final PoseStack pose = graphics.m_280168_();
      pose.m_85836_();
      // Centers the stack in the pane: scaling by 4 turns a 16-pixel item into 64 pixels, hence
      // the 32-pixel shifts. The pose push and pop keep the scale from reaching later drawing.
      pose.m_85837_(this.listWidth + 28 + (this.f_96543_ - this.listWidth - 44) / 2.0D - 32,
          this.f_96544_ / 2.0D - 32, 0);
      pose.m_85841_(4, 4, 1);
      graphics.m_280480_(stack, 0, 0);
      pose.m_85849_();
      graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(choice.label(), this.f_96543_ - this.listWidth - 32),
          this.listWidth + 20 + (this.f_96543_ - this.listWidth - 28) / 2, this.f_96544_ - 58, 0xFFFFFF);
    }
    super.m_88315_(graphics, mouseX, mouseY, partialTick);
    // Row icons are drawn after the superclass call, at x 14 inside the padding added in refresh,
    // and only for visible rows that still map to a match.
    if (this.itemFactory != null) {
      for (int i = 0; i < this.rows.size(); ++i) {
        if (this.rows.get(i).f_93624_ && this.offset + i < this.filtered.size()) {
          graphics.m_280480_(this.itemFactory.apply(this.filtered.get(this.offset + i).id()), 14, 58 + i * 24);
        }
      }
    }
  }
}

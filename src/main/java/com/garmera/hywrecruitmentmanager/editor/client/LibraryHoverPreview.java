/*
 * Renders the library's hover pane for one unit template and keeps a single preview pair of live
 * mobs for whichever template is hovered. Each render call first passes the hovered template to
 * select. Select compares it with the cached one and only on a change disposes the old pair and
 * builds a new one, so repeated frames over the same row reuse the same entities. The error text
 * is reset on every selection change and drawn over the preview area. The static trashed method
 * turns a trash-bin row into a template this pane can show.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateAppearance;
import com.garmera.hywrecruitmentmanager.editor.runtime.random.RandomSpawnResolver;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

/** Caches the exact unit pair for the hovered row. Only hover changes create or dispose preview entities. */
public final class LibraryHoverPreview {
  /**
   * Template that the current pair and error belong to. It stays set even when building its pair
   * failed, so a failing definition is not retried until the hover moves to another template.
   */
  private UnitTemplate cached;
  private TemplatePreview.Pair pair;
  private String error = "";
  /**
   * Counts calls to TemplatePreview.create that returned without throwing, including ones that
   * returned null. A create that throws is not counted.
   */
  private int creations;

  public UnitTemplate cachedTemplate() { return cached; }
  public TemplatePreview.Pair cachedPair() { return pair; }
  public int creations() { return creations; }

  /**
   * Disposes the rider and, if present, the mount with the same calls select uses on failure, then
   * forgets the template and the error. When no pair is cached, only the fields are reset.
   */
  public void clear() {
    if (pair != null) {
      pair.rider().m_8127_();
      pair.rider().m_146870_();
      if (pair.mount() != null) {
        pair.mount().m_146870_();
      }
    }
    cached = null;
    pair = null;
    error = "";
  }

  private void select(final UnitTemplate template) {
    // Equal templates keep the existing pair, so hovering the same row across frames creates
    // nothing new.
    if (Objects.equals(cached, template)) {
      return;
    }
    this.clear();
    this.cached = template;
    // A null hover leaves the pane empty after clearing.
    if (template == null) {
      return;
    }

    try {
      this.pair = TemplatePreview.create(template);
      this.creations++;
      if (this.pair != null) {
        // Chosen random variants go to the rider from the unit spec and to the mount from the
        // mount spec.
        applyVariant(this.pair.rider(), template.unit());
        if (this.pair.mount() != null) {
          applyVariant(this.pair.mount(), template.mount());
        }
      }
    } catch (final RuntimeException | LinkageError unsupported) {
      // A pair built before the failure, for example when applying a variant throws, is detached
      // from the field before its entities are disposed, so a half-configured pair is never drawn.
      if (this.pair != null) {
        final TemplatePreview.Pair failed = this.pair;
        this.pair = null;
        failed.rider().m_8127_();
        failed.rider().m_146870_();
        if (failed.mount() != null) {
          failed.mount().m_146870_();
        }
      }
      this.error = "Preview unavailable for this definition.";
    }
  }

  /**
   * Does nothing unless the spec records a chosen random variant; otherwise it applies that choice
   * first and the template appearance second.
   */
  private static void applyVariant(final Mob actor, final EntitySpec spec) {
    if (!spec.randomSpawn().chosenVariant().isEmpty()) {
      RandomSpawnResolver.applyChosen(actor, spec);
      TemplateAppearance.apply(actor, spec);
    }
  }

  public void render(final GuiGraphics graphics, final UnitTemplate hovered, final int x, final int y, final int width,
      final int height, final int mouseX, final int mouseY) {
    this.select(hovered);
    final Font font = Minecraft.m_91087_().f_91062_;
    graphics.m_280509_(x, y, x + width, y + height, 0xED131A23);
    graphics.m_280056_(font, "Saved appearance", x + 7, y + 7, 0xFFE5BC, false);
    if (hovered == null) {
      graphics.m_280554_(font, Component.m_237113_("Hover a unit to see its saved equipment, scale, variant and mount."),
          x + 7, y + 27, Math.max(20, width - 14), 0xB6C9D5);
      return;
    }

    final String name = I18n.m_118938_(hovered.name(), new Object[0]);
    graphics.m_280056_(font, font.m_92834_(name, width - 14), x + 7, y + 24, 0xFFFFFF, false);
    graphics.m_280056_(font, font.m_92834_(LibraryFilters.categoryLabel(hovered.category()), width - 14), x + 7, y + 37,
        0xD6DCE5, false);
    graphics.m_280056_(font, font.m_92834_(LibraryFilters.factionName(hovered.faction()), width - 14), x + 7, y + 50,
        0xA9BCD0, false);

    // The footer reserves 28 pixels for two text lines, or 42 when the random-spawn notice adds a
    // third. Example: height 200 without random spawn gives a preview box of max(25, 200 - 62 -
    // 28) = 110 pixels, with the entity type at y + 175 and the level at y + 187.
    final int footer = hovered.unit().randomSpawn().active() ? 42 : 28;
    if (this.pair != null) {
      try {
        TemplatePreview.draw(graphics, this.pair, x + 3, y + 62, width - 6, Math.max(25, height - 62 - footer), mouseX,
            mouseY, 48.0F);
      } catch (final RuntimeException | LinkageError unsupported) {
        // A draw failure keeps the pair but shows this message until the selection changes and
        // clear resets it.
        this.error = "Preview unavailable for this renderer.";
      }
    }

    graphics.m_280056_(font, font.m_92834_(hovered.unit().entityType(), width - 14), x + 7, y + height - footer + 3,
        0x8FA2B4, false);
    graphics.m_280056_(font, font.m_92834_("Level " + hovered.level() + " · Scale " + hovered.unit().scale(), width - 14),
        x + 7, y + height - footer + 15, 0xA9BCD0, false);
    if (hovered.unit().randomSpawn().active()) {
      graphics.m_280056_(font, font.m_92834_("Random choices apply on spawn", width - 14), x + 7, y + height - 14,
          0xC4AF83, false);
    }
    if (!this.error.isEmpty()) {
      graphics.m_280554_(font, Component.m_237113_(this.error), x + 7, y + 68, width - 14, 0xFF9B8C);
    }
  }

  /** Preserves a live trashed record when possible; otherwise resolves native source presentation. */
  public static UnitTemplate trashed(final TrashedUnit row, final ClientEditor.Snapshot catalog) {
    // Lookup order is the stored template, then an import with the same source, then a template
    // built from the native catalog. A row with neither template nor source yields null.
    if (row.template() != null) {
      return row.template();
    }
    if (row.source() == null) {
      return null;
    }
    final Optional<UnitTemplate> imported = catalog.imports().stream()
        .filter(t -> row.source().equals(t.source())).findFirst();
    if (imported.isPresent()) {
      return imported.get();
    }

    try {
      // Only the first unit of the base level is used. A missing level or an empty unit list
      // leaves nothing to preview, and any runtime failure in this lookup also returns null.
      final RecruitmentConfig.ArmyLevelConfig level = NativeTemplateCatalog.baseLevel(row.source());
      if (level == null || level.getUnits() == null || level.getUnits().isEmpty()) {
        return null;
      }
      final RecruitmentConfig.UnitEntry spawn = level.getUnits().get(0);
      final UnitCategory category = UnitCategory.fromId(row.source().category());
      // The synthetic template keeps the row's name, faction and source, clamps a negative
      // equipment level to 0, and carries a single native cost option with an empty list.
      return new UnitTemplate("hyw_recruitment_manager:trash_preview", row.name(), category, row.faction(),
          new EntitySpec(spawn.getEntityType(), true, Map.of(), Map.of(), 1.0, Math.max(0, spawn.getEquipmentLevel())),
          null, SeatSpec.AUTO, List.of(new CostOption("Native", List.of())), 0, 0, UnitRank.NORMAL, row.source());
    } catch (final RuntimeException unavailable) {
      return null;
    }
  }
}

/*
 * Form screen that edits a LoadoutSpec. It copies the spec into editable fields and builds toggle,
 * selector, pool and text rows over them. Only on apply does it parse the three distances and pass
 * a new spec to the save callback. Text fields hold the numbers as strings so partial input can be
 * typed, and reset reloads every field from LoadoutSpec.DEFAULT.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec;
import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Editor for a weapon loadout with two hand sets and its switching policy. */
public final class LoadoutScreen extends EditorFormScreen {
  private final Consumer<LoadoutSpec> save;
  /**
   * Per-hand weighted pools keyed by the hand names used in buildRows; the linked map keeps
   * insertion order.
   */
  private final Map<String, List<RandomSpawnSpec.Weighted<String>>> pools = new LinkedHashMap<>();
  private boolean enabled;
  private LoadoutSpec.Mode mode;
  private String meleeMain;
  private String meleeOff;
  private String rangedMain;
  private String rangedOff;
  private String close;
  private String far;
  private String idle;

  public LoadoutScreen(final Screen parent, final LoadoutSpec initial, final Consumer<LoadoutSpec> save) {
    super(parent, "Weapon Sets");
    this.save = save;
    this.load(initial);
  }

  private void load(final LoadoutSpec spec) {
    // Cleared first, so loading the default after an edit does not keep pools from the earlier
    // spec.
    this.pools.clear();
    this.pools.putAll(spec.randomHands());
    this.enabled = spec.enabled();
    this.mode = spec.mode();
    this.meleeMain = spec.meleeMain();
    this.meleeOff = spec.meleeOff();
    this.rangedMain = spec.rangedMain();
    this.rangedOff = spec.rangedOff();
    // Distances and idle time are stored as their Double.toString text, e.g. 5.0 becomes "5.0".
    this.close = Double.toString(spec.meleeDistance());
    this.far = Double.toString(spec.rangedDistance());
    this.idle = Double.toString(spec.idleSeconds());
  }

  @Override
  protected String subtitle() {
    return "Two hand sets. Native AI remains active unless AI Override is enabled.";
  }

  @Override
  protected void buildRows() {
    toggle("Weapon sets", this.enabled,
        "Disabled by default. Each set preserves its own full item data, durability and crossbow charge. Native AI must support the equipped weapon; enable AI Override for supported generic ranged execution.",
        value -> this.enabled = value);
    action("Spawn combat mode", this.mode.name(),
        "AUTO uses HYW's close/far distance hysteresis. Melee and Ranged force the selected set. The RTS Combat Form command can change this after spawning.",
        () -> {
          // Cycles through the first three modes by ordinal, wrapping from 2 back to 0, and
          // rebuilds so the row shows the new name.
          this.mode = LoadoutSpec.Mode.values()[(this.mode.ordinal() + 1) % 3];
          this.rebuild();
        });
    this.item("Melee main hand", this.meleeMain, value -> this.meleeMain = value);
    this.item("Melee offhand", this.meleeOff, value -> this.meleeOff = value);
    this.item("Ranged main hand", this.rangedMain, value -> this.rangedMain = value);
    this.item("Ranged offhand", this.rangedOff, value -> this.rangedOff = value);
    // Each hand gets a row showing its pool size, and the pool screen's result replaces that
    // hand's entry in pools.
    for (final String hand : List.of("meleeMain", "meleeOff", "rangedMain", "rangedOff")) {
      this.action("Random " + hand, this.pools.getOrDefault(hand, List.of()).size() + " choices",
          "A nonempty weighted pool replaces only this hand at spawn. Each of the four chosen hands is retained when changing mode or reloading.",
          () -> this.f_96541_.m_91152_(new WeaponHandPoolScreen(this, hand,
              this.pools.getOrDefault(hand, List.of()), values -> this.pools.put(hand, values))));
    }
    this.field("Switch to melee (blocks)", this.close,
        "Below this distance AUTO may use melee if the target is reachable. Default matches HYW: sqrt(30), approximately 5.48 blocks.",
        value -> this.close = value);
    this.field("Switch to ranged (blocks)", this.far,
        "Above this distance AUTO uses ranged. This must exceed the melee distance to avoid rapid switching. Default matches HYW: sqrt(35), approximately 5.92 blocks.",
        value -> this.far = value);
    this.field("Idle reset (seconds)", this.idle,
        "Without a combat target, AUTO returns to the ranged set after this delay. Default: 5 seconds.",
        value -> this.idle = value);
  }

  private void item(final String title, final String current, final Consumer<String> change) {
    // The second action clears the hand by passing an empty string, which label shows as Empty.
    this.selection(title, label(current),
        "Select a complete item variant, with its selected variant. Empty is an explicit empty hand. Changing combat form never discards the other set.",
        () -> {
          // The picker lists every registered item, with its registry key as id and its
          // description text as label, and the list is rebuilt each time the selector opens.
          final List<ListPickerScreen.Choice> choices = ForgeRegistries.ITEMS.getValues().stream()
              .map(item -> new ListPickerScreen.Choice(ForgeRegistries.ITEMS.getKey(item).toString(),
                  item.m_41466_().getString()))
              .toList();
          this.f_96541_.m_91152_(new ItemPickerScreen(this, title, choices, current, change, true));
        }, () -> change.accept(""));
  }

  /**
   * Turns a stored selection into a row label. Empty text or a decoded empty stack reads Empty, a
   * decoded stack shows its name, and text that fails to decode is shown unchanged.
   */
  private static String label(final String selected) {
    if (selected.isEmpty()) {
      return "Empty";
    }
    try {
      final ItemStack stack = ItemStackSelection.decode(selected);
      return stack.m_41619_() ? "Empty" : stack.m_41786_().getString();
    } catch (final RuntimeException invalid) {
      return selected;
    }
  }

  @Override
  protected void apply() {
    try {
      // Double.parseDouble throws on text such as "abc", and the catch below routes that to fail,
      // so nothing is saved and the screen stays open.
      this.save.accept(new LoadoutSpec(this.enabled, this.mode, this.meleeMain, this.meleeOff, this.rangedMain,
          this.rangedOff, Double.parseDouble(this.close), Double.parseDouble(this.far),
          Double.parseDouble(this.idle), this.pools));
      // Closes only after the save callback returns without throwing.
      this.m_7379_();
    } catch (final RuntimeException invalid) {
      this.fail(invalid);
    }
  }

  @Override
  protected void reset() {
    this.load(LoadoutSpec.DEFAULT);
  }
}

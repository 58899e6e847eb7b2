/*
 * Describes a recycle-bin entry holding a deleted unit template, a native source, or both, and
 * checks that its stored key is exactly the one derived from them.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Objects;

public record TrashedUnit(String key, String name, String faction, UnitTemplate template, NativeSource source) {
  public TrashedUnit { Objects.requireNonNull(key); Objects.requireNonNull(name); Objects.requireNonNull(faction); if (key.length()>256 || name.length()>256 || template==null && source==null) throw new IllegalArgumentException("Invalid recycle-bin entry"); UnitTemplate.factionId(faction); if (template!=null && (!template.faction().equals(faction) || !Objects.equals(template.source(), source))) throw new IllegalArgumentException("Recycle-bin definition does not match its source"); if (!key.equals(key(template,source))) throw new IllegalArgumentException("Invalid recycle-bin key"); }
  /**
   * A source takes precedence: with one, the key is "native:category/unitTypeId/level"; otherwise
   * it is "unit:" plus the template id, and a null template then throws.
   */
  public static String key(UnitTemplate template, NativeSource source) { return source==null ? "unit:"+Objects.requireNonNull(template).id() : "native:"+source.category()+"/"+source.unitTypeId()+"/"+source.level(); }
}

package com.belnonex.iflow.gui.api;

/**
 * Told by a CachingEditor when its cached values change.
 */
public interface CachingEditorListener {

  /** A cached value was changed and not applied yet. */
  int MODIFIED = 1;

  /** Every cached change was applied or dropped. */
  int UNMODIFIED = 2;

  /** @param newStatus MODIFIED or UNMODIFIED */
  void cachedValueChanged(int newStatus);
}

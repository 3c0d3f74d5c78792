package com.belnonex.iflow.gui.api;

/**
 * An editor (a property tab) that keeps the user's changes to itself until they are applied to
 * the model, as the OK of its dialog does.
 */
public interface CachingEditor {

  /**
   * The listener is told MODIFIED or UNMODIFIED as the cache changes.
   */
  void addCachingEditorListener(CachingEditorListener listener);

  /** Writes the cached changes into the model. */
  void applyCachedChanges();
}

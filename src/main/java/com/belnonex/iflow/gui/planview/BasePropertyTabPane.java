package com.belnonex.iflow.gui.planview;

import com.belnonex.iflow.gui.api.CachingEditor;
import com.belnonex.iflow.gui.api.CachingEditorListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A tab of a property dialog (OKCancelApplyDlg) of the plan view. It keeps the user's changes
 * until the dialog applies them: then they are validated, and written into the model when they
 * are valid. A tab that tracks its changes (calls setModified) tells the dialog whether it holds
 * one, which enables or disables the dialog's OK; a tab that does not is always applied.
 */
public abstract class BasePropertyTabPane extends JPanel implements CachingEditor {

  private String helpFileName;
  private List listeners = new ArrayList();
  /** Whether the tab holds a change; null while the tab has not said. */
  private Boolean modified;

  /** The title of the tab. */
  public abstract String getTabTitle();

  /** Checks the changes, reporting what is wrong; true when they can be applied. */
  public abstract boolean validateChanges();

  /** Writes the changes into the model. */
  public abstract void applyChanges();

  /** Drops what the tab holds; it is not used again. */
  public abstract void close();

  /** The page of the developer help on this tab. */
  public String getHelpFileName() {
    return helpFileName;
  }

  public void setHelpFileName(String helpFileName) {
    this.helpFileName = helpFileName;
  }

  /** The listener is told at once whether the tab holds a change (if it has said), and then of each change. */
  public void addCachingEditorListener(CachingEditorListener listener) {
    listeners.add(listener);
    // A listener added late still learns the current state.
    if (modified != null) {
      listener.cachedValueChanged(modified.booleanValue() ? CachingEditorListener.MODIFIED : CachingEditorListener.UNMODIFIED);
    }
  }

  public void applyCachedChanges() {
    // Applies when modified is true, or null for a tab that does not track. A tracking tab without
    // a change is skipped. If validation fails, nothing is written and the state stays.
    if (!Boolean.FALSE.equals(modified) && validateChanges()) {
      applyChanges();
      // An untracking tab stays null, so it is applied on every apply.
      if (modified != null) setModified(false);
    }
  }

  /** Called by a tab that tracks its changes when it comes to hold a change or no longer does. */
  protected void setModified(boolean isModified) {
    modified = Boolean.valueOf(isModified);
    for (int i = 0; i < listeners.size(); i++) {
      ((CachingEditorListener) listeners.get(i)).cachedValueChanged(
          isModified ? CachingEditorListener.MODIFIED : CachingEditorListener.UNMODIFIED);
    }
  }
}

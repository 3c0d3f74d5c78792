package com.belnonex.iflow.gui.util;

import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.gui.api.CachingEditor;
import com.belnonex.iflow.gui.api.CachingEditorListener;
import com.belnonex.iflow.gui.planview.GVApplet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Dialog with <em>OK</em> and <em>Cancel</em> buttons.<p>
 * Factors out the common code that should be used when <em>OK</em> and
 * <em>Cancel</em> behaviour is needed.<br>
 * Additional functionality when a JDialog is used:
 * <ul>
 * <li>Blocks the calling thread while the dialog is visible.</li>
 * <li>A third button can be shown as well. Call {@link
 *     #addHelpButton(String)} to add a "Help" button in that place.
 * </li>
 * </ul>
 */
public class OKCancelApplyDlg extends JDialog
	implements ActionListener, CachingEditorListener
{
	/**
	 * Construct dialog with embedded tabbed pane.
	 * 
	 * @param parent the dialog's parent frame
	 * @param title any valid string is accepted
	 */
	public OKCancelApplyDlg (JFrame parent, String title) {
		// The tabbed pane created here is what addTab, setEnabledAt and setSelectedIndex need;
		// with any other pane those calls do nothing.
		this (parent, title, new JTabbedPane());
	}
	
	/**
	 * Construct dialog with embedded pane.
	 * 
	 * @param parent the dialog's parent frame
	 * @param title any valid string is accepted
	 * @param pane the JComponent that will be embedded in dialog
	 */
	public OKCancelApplyDlg (JFrame parent, String title, JComponent pane) {
		// Modal, so setVisible(true) blocks the caller until OK or Cancel hides the dialog. The
		// caller then reads isUserCancel.
		super (parent, title, true);   // modal dialog

		_pane = pane;

		// Setup dialog
		Container container = getContentPane();
		// With no layout manager, doLayout places the pane and buttons by absolute coordinates.
		container.setLayout(null);
		container.add(_pane);
		Insets insets = getInsets();
		_pane.setLocation(insets.left + OFFSET, insets.top + OFFSET);

		// Add buttons. May be "OK", "Cancel" and "Apply"
		MessageCatalog msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");
		// Buttons take _font only when created, so setFont must come before any button is added if
		// it is to apply to them.
		_btnOK 	    = addButton(msgCat.getMsg("OK"), container);
		_btnCancel  = addButton(msgCat.getMsg("Cancel"), container);

		if (_displayApplyButton) {
			_btnApply = addButton(msgCat.getMsg("Apply"), container);
			_btnApply.setEnabled (false);
		}

		setResizable (false);
		doLayout();
	}

	/**
	 * Construct and initialize a push button with the given label, and
	 * add it to a container.
	 *
	 * @param label button text
	 * @param container the container to add the button to
	 */
	private JButton addButton (String label, Container container) {
		JButton button = new JButton(label);
		button.setFont(_font);
		if (WindowUtil.isUsingSolaris()) { 
			// Increase button height in Solaris, so the text is not so closed by the bottom frame   
			button.setSize(BUTTON_WIDTH, 38);
		} else {
			button.setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		}
		// Every button reports to this dialog, and actionPerformed tells them apart by reference.
		button.addActionListener(this);
		container.add(button);

		return button;
	}

	/**
	 * Set the font for this object.
	 * 
	 * <p>All components associated with this object are updated.</p>
	 * <p>Must be called before {@link #addHelpButton} as the button's font
	 * is set.</p>
	 */
	@Override
	public void setFont (Font f) {
		// Only the pane's components and the dialog are updated here; buttons that already exist
		// keep the font they were built with.
		_font = f;
		WindowUtil.setComponentsFont (_pane, _font);
		super.setFont (_font);
	}

	/**
	 *  Add a tab to the dialog's tabbed pane. Disallowed when dialog holds
	 *  some other type of JComponent instead of JTabbedPane.
	 *
	 *  @param title the title to be displayed in the given tab
	 *  @param icon the imageIcon to be displayed in the given tab
 	 *  @param comp the component to be displayed in the tab
 	 *  @param tip the tool tip to be displayed for this tab
	 */
	public void addTab (String title, Icon icon, Component comp, String tip) {
		// For a non-tabbed pane the tab is silently dropped, with no exception.
		if (!(_pane instanceof JTabbedPane)) {
			return;  // can't add to JTextArea etc objects
		}
		// Only CachingEditor components are registered, so only their changes are applied on OK
		// and only they drive the enabled state of the buttons.
		if (comp instanceof CachingEditor) {
			_cachingEditors.addElement (comp);
			((CachingEditor)comp).addCachingEditorListener (this);
		}

		addToTabbedPane (title, icon, comp, tip);
		doLayout();
	}

	private static int max (int a, int b) {
		return (a>b) ? a: b;
	}

	/**
	 * Add a tab to the dialog's tabbed pane. Place the given component under
	 * the tab.
	 */
	private void addToTabbedPane (String title, Icon icon, Component comp, String tip) {
		// The size is read before addTab, while the component still has the size the caller gave
		// it.
		Dimension compSize = comp.getSize();
		((JTabbedPane)_pane).addTab (title, icon, comp, tip);

		// The tab height is taken from the bounds of the first tab
		int tabHeight = ((JTabbedPane)_pane).getBoundsAt(0).height;
		// Example: a 300x200 component, an empty pane and a 24 pixel tab give a 315x224 pane. A
		// second 300 wide tab gives max(300,315)+15 = 330, because ADJUST is added on every call.
		Dimension paneSize = _pane.getSize();

		// Expand the pane height with tab height
		_pane.setSize (
				max(compSize.width, paneSize.width) + ADJUST,
				max(compSize.height + tabHeight, paneSize.height));
	}

	// Service callback from push buttons
	public void actionPerformed (ActionEvent e) {
		Object source = e.getSource();
		// Cached changes are applied before the dialog closes, so the unblocked caller already
		// sees them committed.
		if (source == _btnOK) {
			_userCancel = false;
			applyChanges();
			setVisible (false); // close dialog
		} else if (source == _btnCancel) {
			// On Cancel, editors keep their cached changes unapplied.
			_userCancel = true;
			setVisible (false);	// close dialog
		} else if (source == _btnApply) {
			// The third button carries Help once addHelpButton has run, so this branch handles it
			// as Help.
			_userHelp = true;
			
			if (_helpPage != null) {
                // Relies on an applet registered as "GPUI" being a GVApplet.
                GVApplet ag = (GVApplet)AppletList.getApplet("GPUI");
                ag.showHelpSection(_helpPage);
			}
			
		}
	}

	// Tell each cached editor to apply its changes
	private void applyChanges() {
		// Editors are applied in the order addTab registered them.
		int count = _cachingEditors.size();
		for (int i=0; i<count; i++) {
			((CachingEditor)_cachingEditors.elementAt(i)).applyCachedChanges();
		}
	}

	// Cached value callback. Enable/disable buttons
	// depending on state of one or more cached editors.
	public void cachedValueChanged (int newStatus) {
		// A cached value was modified: enable buttons
		if (newStatus == 1) {
			// Status 1 enables the buttons, 2 disables them, and any other value leaves them as
			// they are.
			_btnOK.setEnabled (true);
			if (_displayApplyButton) {
				_btnApply.setEnabled(true);
			}
		}

		// No unapplied changes anymore: disable buttons
		else if (newStatus == 2) {
			_btnOK.setEnabled (false);
			if (_displayApplyButton) {
				_btnApply.setEnabled (false);
			}
		}
	}

	//
	//  Adjust sizes
	//
	@Override
	public void doLayout() {
		Dimension pane = _pane.getSize();
		int buttonWidth = BUTTON_WIDTH;
		int buttonHeight = BUTTON_HEIGHT;
		int gap = OFFSET;

		// Buttons are right-aligned to the pane edge. Example: a 400 wide pane gives left = 400 -
		// 330 - 8 = 62, so the buttons sit at 62, 180 and 298, and the last one ends at 408.
		int left = pane.width - (3 * buttonWidth) - gap;
		int top  = pane.height + 2 * OFFSET;

		if (_displayApplyButton) {
			_btnOK.setLocation (left, top);
			_btnCancel.setLocation (left + buttonWidth + gap, top);
			_btnApply.setLocation (left + (2 * buttonWidth) + (2 * gap), top);		
		} else {
			// Without a third button, OK and Cancel take the two rightmost slots, at left+118 and
			// left+236.
			_btnOK.setLocation (left + buttonWidth + gap, top);
			_btnCancel.setLocation (left + (2 * buttonWidth) + (2 * gap), top);				
		}

		Insets insets = getInsets();
		 
		// Height adds 28 for the button, 8 below and 16 above. Example: a 224 high pane gives 276
		// plus the insets.
		setSize (pane.width + (2 * OFFSET) + insets.left + insets.right, 
		         pane.height + buttonHeight + OFFSET + (2 * OFFSET) + insets.top + insets.bottom);
		super.doLayout();
	}

	/** Disable or enable the indicated tab. */
	public void setEnabledAt (int index, boolean enabled) {
		if (_pane instanceof JTabbedPane) {
			((JTabbedPane)_pane).setEnabledAt (index, enabled);
		}
	}

	/**
	 * Make the tab with the given index active.
	 * Ignored when pane holds other component then a tabbed pane.
	 *
	 * @see JTabbedPane#setSelectedIndex
	 */
	public void setSelectedIndex (int index) {
		if (_pane instanceof JTabbedPane) {
			((JTabbedPane)_pane).setSelectedIndex (index);
		}
	}

	/** @return the tabbed pane containing the editors */
	public JTabbedPane getTabbedPane() {
		if (_pane instanceof JTabbedPane) {
			return (JTabbedPane)_pane;
		}
		// Returns null for a non-tabbed pane, so callers must check before using the result.
		return null;
	}

    /**
     * Defaults to true unless replaced.
     *
     * @return if user cancelled the dialog
     */
	public boolean isUserCancel() {	return _userCancel; }
    
    /**
     * Defaults to false. Set only if pressed "Help" button.
     *
     * @return if user pressed the help button in the dialog
     */
    public boolean isUserHelp() {	return _userHelp; }

    /** Add and show a <em>Help</em> button. Show the indicated URL.
     *  When <em>Help</em> button clicked method {@link #isUserHelp()} returns true.
     */
	public void addHelpButton (String helpUrl) {
		_helpPage = helpUrl;
		Container container = getContentPane();
		
		MessageCatalog msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");
		// Help reuses the _btnApply field, which is why actionPerformed treats that button as
		// Help.
		_btnApply = addButton(msgCat.getMsg("Help"), container);
		
		// Set after the button exists, because doLayout dereferences _btnApply whenever this flag
		// is true.
		_displayApplyButton = true;
	}

	/** Holds CachingEditors, 0..n */
	private Vector _cachingEditors = new Vector();

	/** True if the third button is to be displayed */
	private boolean _displayApplyButton;

	/** True when <em>Cancel</em> button is activated, false when <em>Ok</em>
	 	as selected. Default to true*/
	private boolean _userCancel = true;
	/**
	 * Stays true once set; nothing resets it.
	 */
	private boolean _userHelp;

	// layout sizes
	private static final int BUTTON_WIDTH       = 110;
	private static final int BUTTON_HEIGHT      = 28;
	private static final int OFFSET             = 8;
	private static final int ADJUST             = 15;   // extra pane width

	// components
	private Font _font;
	private JComponent _pane;
	private JButton _btnOK;
	private JButton _btnCancel;
	private JButton _btnApply;
	private String _helpPage; //Url for the help page associated to this dialog.
}

/*
 * Stand-in for a vendor GUI framework type that no package registry serves, not part of the
 * product: the listener of an OK / Cancel / Apply / Help button panel (UDDIWebServicesEditor
 * implements it for its UDDI browser dialog).
 */
package com.softwareag.fresno.base.gui.tc.editor;

import java.awt.AWTEvent;

public interface TCOkCancelHelpListener {

    void actionOnOk(AWTEvent e);

    void actionOnCancel(AWTEvent e);

    void actionOnApply(AWTEvent e);

    void actionOnHelp(AWTEvent e);
}

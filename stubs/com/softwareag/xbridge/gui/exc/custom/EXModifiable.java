/*
 * Stand-in for a vendor GUI framework type that no package registry serves, not part of the
 * product: an editor told whether the panel it shows holds a change (UDDIWebServicesEditor turns
 * its browser dialog's Apply button on and off with it).
 */
package com.softwareag.xbridge.gui.exc.custom;

public interface EXModifiable {

    void setModified(boolean isModified);
}

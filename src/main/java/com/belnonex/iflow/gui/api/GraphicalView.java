package com.belnonex.iflow.gui.api;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;

import java.awt.print.Printable;
import java.beans.PropertyChangeListener;

/**
 * The plan view of the page (the applet "GPUI"): shows a plan, or a process instance over its
 * plan, lets the user select an activity, zooms and prints, and opens the dialogs of the plan's
 * and the activities' properties and actions. Its methods are called on the event thread.
 */
public interface GraphicalView {

  /** Property fired when the selected activity changes; its values are activity definition ids. */
  String SELECTED_ACTIVITY = "selectedActivity";

  /** Shows the plan; with an instance (else null) each activity in the colour of its state. */
  void showPlan(ProcessDefinitionStruct pds, ProcessInstanceStruct pis);

  /** The definition id of the selected activity, or -1. */
  long getSelectedActivityId();

  /**
   * zoomIn and zoomOut change the scale in steps; identity() returns to the original size.
   */
  void zoomIn();

  void zoomOut();

  /** Back to the original size. */
  void identity();

  /** The plan as one printed page, scaled to fit it. */
  Printable getPrintable();

  /**
   * Listeners for SELECTED_ACTIVITY receive activity definition ids as the old and new values.
   */
  void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

  /** The application whose plan the view's dialogs show and change. */
  void setWFApp(WFApp app);
}

package com.belnonex.iflow.model.event;

import java.util.EventListener;

/**
 * Receives the server notifications that an NtfxFilterer lets through.
 */
public interface NtfxListener extends EventListener {

  /**
   * Called for each notification let through; the event's source is its NotificationData.
   */
  void receivedNtfx(NtfxEvent event);
}

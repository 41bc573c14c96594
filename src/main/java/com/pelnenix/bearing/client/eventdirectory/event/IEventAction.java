/*
 * Callback through which the events list reports a tapped event and whether it is downloaded.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.model.LightWeightEvent;

public interface IEventAction {
  void openEvent(LightWeightEvent event, boolean isDownloaded);
}

/*
 * Callbacks a DesktopIndicator delivers to its registered listeners for tray mouse presses, double
 * clicks and popup menu choices.
 */
package com.meltatra.im.client.jni;

import java.awt.event.ActionEvent;

public interface DesktopIndicatorListener {

	public void onDesktopIndicatorMousePressed(ActionEvent evt);
	public void onDesktopIndicatorMouseDblClicked(ActionEvent evt);
	public void onDesktopIndicatorPopupClicked(int menuID);
	
}

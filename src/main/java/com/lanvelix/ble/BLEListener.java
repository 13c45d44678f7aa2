/*
 * Receives the outcome of a BLE scan: an error message, or notice that the scan ended.
 */
package com.lanvelix.ble;

public interface BLEListener {
	public void GotError(String message);
	public void Stopped();
}

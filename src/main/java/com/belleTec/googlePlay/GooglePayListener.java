/*
 * Receives result and error strings sent back from the billing wrapper.
 */
package com.belleTec.googlePlay;

public interface GooglePayListener {
	public abstract void ResultsCallback(String results);
	public abstract void ErrorCallback(String error);
}

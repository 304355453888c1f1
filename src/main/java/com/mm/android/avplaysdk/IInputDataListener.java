/*
 * Declares one callback, notifyInputData, for signalling that input data is wanted.
 */
package com.mm.android.avplaysdk;

public interface IInputDataListener {
	void notifyInputData();
}

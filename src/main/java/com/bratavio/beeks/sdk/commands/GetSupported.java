/*
 * Switches a command between reading the beacon value and setting it.
 */
package com.bratavio.beeks.sdk.commands;

public interface GetSupported {

	void setGetRequestMode(boolean getRequest);
}

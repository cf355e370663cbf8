/*
 * Reads and writes a beacon's Eddystone URL over the configuration I/O characteristic. It picks
 * one of two byte layouts by the firmware revision in the default settings: above 381, or not.
 * execute builds either a read request or a header plus an encoded URL and writes it; the write
 * callback then requests a read, and onCharacteristicRead decodes the reply back into text and
 * broadcasts it. Encoding replaces a leading scheme with its index in uriTypeStrings and dotted
 * parts with indices in uriKeyStrings, and decoding expands the same tables, so both directions
 * depend on them. The thread's waiting flag is set at the start of execute and cleared when the
 * broadcast is sent or encoding fails.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EddystoneUrl extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

	/**
	 * Text to encode; it must be set before a set-mode execute, since parseURLToCommand
	 * dereferences it.
	 */
	private String url;
	/**
	 * Scheme prefixes; the first encoded URL byte is an index into this array, both when encoding
	 * and when decoding.
	 */
	private String[] uriTypeStrings = {"",
									   "https://www.",
									   "http://",
									   "https://",
									   ""};
	/**
	 * Expansion table for encoded bytes below 32; only indices 0 to 13 resolve, and any other such
	 * byte throws while decoding.
	 */
	private String[] uriKeyStrings = {"","","","","","","","","","","","","",""};
	/**
	 * When true, execute sends a read request instead of a new URL, and the broadcast reports
	 * SET_OPERATION as false.
	 */
	private boolean getRequest = false;

	public EddystoneUrl(BeaconConfigurationThread programmerThread, Context context,
						String broadcastActionString) {
		super(programmerThread, context, broadcastActionString);
	}

	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
									 BluetoothGattCharacteristic characteristic, int status) {
		// Correctness starts from verifyCommand and is forced to false by any exception in the
		// parse below, including a buffer that is too short or a wrong type byte. The broadcast is
		// sent either way and carries whatever text was built before the failure.
		byte[] value = readCharacteristicValue(characteristic);	
		boolean reportCorrect = EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value);
		String url = "";
		try
		{
			int revision = beaconConfigurationThread.getDefaultSettings().getRevision();
			ByteBuffer dataWrapper = ByteBuffer.wrap(value);

			int startURL;
			// Newer layout: 2+1+4+1 bytes are consumed, so the scheme byte sits at offset 8. Older
			// layout: 4+4+1 bytes put it at offset 9.
			if(revision > 381)
			{
				dataWrapper.getShort(); // Service ID
				dataWrapper.get(); // slot
				dataWrapper.getInt(); // advtime
				int t = dataWrapper.get(); // type
				if(16 != t)
				{
					throw new Exception("invalid eddystone slot type for URL: "+t);
				}
				startURL = 8;
			}
			else
			{
				startURL = 9;
				dataWrapper.getInt(); // advinterval
				dataWrapper.getInt(); // advduration
				dataWrapper.get(); // initialTX
			}
			
			// Absolute gets from here on; the relative reads above only check that the header is
			// present and, in the newer layout, its type. A reply that ends at the header yields
			// an empty URL.
			if(startURL < value.length)
			{
				byte urlType = dataWrapper.get(startURL);
				url = uriTypeStrings[urlType];
				startURL++;
			}
			
			for(int i=startURL; i<value.length; i++)
			{
				byte urlInfo = dataWrapper.get(i);
				// byte is signed, so raw values 0x80 and above also count as below 32 and go to
				// the table lookup, where a negative index throws.
				if(urlInfo < 32) 
					url += uriKeyStrings[urlInfo];
				else
					url += (char) urlInfo;
			}
		}
		catch (Exception e)
		{
			reportCorrect = false;
		}

		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,BroadcastIntentType.BEACON_ADV_EDDYSTONE_URL);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, reportCorrect);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, url.getBytes());		
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
		context.sendBroadcast(returningValueIntent);
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
									  BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {

		// an empty byte array acts as getter
		byte[] commandAndPayload;
		
		// Set before building the command so the thread waits for the GATT callback; the encoding
		// failure path below clears it again.
		beaconConfigurationThread.setWaitingForBleCallback(true);

		int revision = beaconConfigurationThread.getDefaultSettings().getRevision();
		if (getRequest) {
			if(revision > 381)
			{
				commandAndPayload = new byte[] {};
			}
			else
			{
				commandAndPayload = new byte[]{CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_URI_DATA};
			}
		} else {
			// configure your beacon...
			int ofs;
			if(revision > 381)
			{
				// 8 header bytes plus room for 17 URL bytes; the array is trimmed below when the
				// URL is shorter.
				commandAndPayload = new byte[25];

				commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV; // service id
				commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_EDDYSTONE_DATA;
				commandAndPayload[2] = 0; // advtime
				commandAndPayload[3] = 1;
				commandAndPayload[4] = 0;
				commandAndPayload[5] = 0;
				commandAndPayload[6] = 0;
				// The same type value that onCharacteristicRead requires in the newer reply
				// layout.
				commandAndPayload[7] = 16; // eddystone url ID
				ofs = 8;
			}
			else
			{
				// 9 header bytes plus 17 URL bytes, matching the older read offset of 9.
				commandAndPayload = new byte[26];

				commandAndPayload[0] = CombinedServiceCommand.BEACON_ADV;
				commandAndPayload[1] = CombinedServiceCommand.BCN_CMD_URI_DATA;
				commandAndPayload[2] = (byte) 0xaa;
				commandAndPayload[3] = (byte) 0xfe;
				commandAndPayload[4] = (byte) 0x01;
				commandAndPayload[5] = (byte) 0x28;
				commandAndPayload[6] = (byte) 0x28;
				commandAndPayload[7] = (byte) 0x28;
				commandAndPayload[8] = (byte) 0x0;
				ofs = 9;
			}

			byte[] parsedURLBytes = parseURLToCommand(url, 17);
			// On failure nothing is written and nothing is broadcast; the method only releases the
			// wait and returns.
			if (null == parsedURLBytes) {
				beaconConfigurationThread.setWaitingForBleCallback(false);
				return; // signal error
			}
			System.arraycopy(parsedURLBytes, 0, commandAndPayload, ofs, parsedURLBytes.length);
			// in case no URL bytes are used, we have to drop empty bytes in the payload
			if (17 != parsedURLBytes.length) {
				// Example: 6 encoded URL bytes with ofs 8 give a 14-byte command.
				commandAndPayload = Arrays.copyOf(commandAndPayload, parsedURLBytes.length + ofs);
			}

		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}
	
	/**
	 * Encodes url into at most commandPayloadSizeLimit bytes. Byte 0 holds the matched scheme
	 * index; if no scheme matches it stays 0 and the text is copied from its start. After that
	 * comes one byte per character, and a dot that starts a known key is replaced by that key's
	 * index. Returns null when text remains past the limit and the next character is not a dot.
	 * Leftover text that starts at a dot is dropped, and the full-size array is returned.
	 * Characters are narrowed to byte, so only their low 8 bits are kept.
	 */
	private byte[] parseURLToCommand(String url, int commandPayloadSizeLimit)
	{
		byte[] rawValue = new byte[commandPayloadSizeLimit];
		int startURL = 0;
		byte t = EddystoneUrlComponent(url, uriTypeStrings);
		if(t!= (byte)-1)
		{
			rawValue[0] = t;
			startURL = uriTypeStrings[t].length();
		}
		int cnt = 1;
		int i;
		for(i=startURL; i < url.length() && cnt != rawValue.length; i++, cnt++)
		{
			byte urlInfo = (byte)url.charAt(i);
			if((byte)'.' == urlInfo)
			{
				int k = EddystoneUrlComponent(url.substring(i), uriKeyStrings);
				if(k!= -1)
				{
					rawValue[cnt] = (byte)k;
					// Skips past the matched key. The loop's own i++ accounts for the last
					// character, so a 5-character key moves i by 4 here.
					i += uriKeyStrings[rawValue[cnt]].length() -1;
				}
				else
				{
					rawValue[cnt] = urlInfo;
					rawValue[cnt] = urlInfo;
				}
			}
			else
				rawValue[cnt] = urlInfo;
		}
		if(i < url.length() && url.charAt(i) != '.')
			return null; // the URL does not fit up to its first dot
		// Trims to the bytes actually filled; cnt includes the scheme byte, so a 3-character
		// remainder with no key match gives 4 bytes.
		if(cnt < commandPayloadSizeLimit)
			rawValue = Arrays.copyOf(rawValue, cnt);
		return rawValue;
	}
		
	/**
	 * Returns the index of the first entry that is a case-insensitive prefix of url, or -1 if none
	 * is; earlier entries win, so table order decides overlapping matches.
	 */
	public byte EddystoneUrlComponent(String url, String[] components)
	{
		for(byte i = 0; i< components.length; i++)
			if(url.toLowerCase().startsWith(components[i].toLowerCase()))
				return i;
		
		return -1;
	}
	
	public void setGetRequestMode(boolean set) {
		getRequest = set;
	}

}

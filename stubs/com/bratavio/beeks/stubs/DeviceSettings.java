package com.bratavio.beeks.stubs;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;

/**
 * Stand-in for the beacon's answers to the reads queued after every encrypted connect: battery
 * type (0x26: battery type, device type) and advertisement settings (0x19, which a set writes).
 */
public class DeviceSettings implements StubBeacon.Replies {

    @Override
    public byte[] answer(StubBeacon beacon, byte[] command) {
        if (command.length == 1 && command[0] == CombinedServiceCommand.BATTERY_TYPE) {
            return new byte[]{CombinedServiceCommand.REPLY_BATTERY_TYPE, beacon.batteryType, beacon.deviceType};
        }
        if (command.length > 0 && command[0] == CombinedServiceCommand.ADV_SETTINGS) {
            if (command.length > 1) {
                System.arraycopy(command, 1, beacon.advSettings, 0, beacon.advSettings.length);
            }
            byte[] reply = new byte[1 + beacon.advSettings.length];
            reply[0] = CombinedServiceCommand.REPLY_ADV_SETTINGS;
            System.arraycopy(beacon.advSettings, 0, reply, 1, beacon.advSettings.length);
            return reply;
        }
        return null;
    }
}

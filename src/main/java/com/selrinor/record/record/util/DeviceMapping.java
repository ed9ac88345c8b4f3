/*
 * Converts Android audio input devices to and from string-keyed maps, with no state of its own.
 * deviceId builds the key: "type:address" when the device reports a non-empty address on API 28 or
 * later, otherwise the numeric device id. toMap writes that key with the product name, a type name
 * and the sample rates. fromMap reads the "id" entry back and looks for a device in the given list
 * that produces the same key, falling back to the numeric id.
 */
package com.selrinor.record.record.util;

import android.media.AudioDeviceInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.Closeables;
import unnamed.EqualityUtils;
import unnamed.FileTypeEntry;
import unnamed.ListConstants;
import unnamed.MapFactory;

public final class DeviceMapping {
    public static final DeviceMapping INSTANCE = new DeviceMapping();

    private DeviceMapping() {}

    /**
     * Example: on API 28+, a device of type 7 with address "AA" gives "7:AA"; the same device with
     * an empty address, or on an older API level, gives its getId() as text, such as "12".
     * getAddress exists only from API 28, which is why the version check comes first.
     */
    public final String deviceId(AudioDeviceInfo device) {
        // Throws NullPointerException at once for a null device.
        device.getClass();
        if (Build.VERSION.SDK_INT >= 28) {
            String address = device.getAddress();
            address.getClass();
            if (address.length() != 0) {
                return device.getType() + ":" + device.getAddress();
            }
        }

        return String.valueOf(device.getId());
    }

    /**
     * Returns null for a null entry or one without an "id" key. Otherwise it returns the first
     * device whose composite key equals the id, then the first device whose numeric id equals it,
     * else null. An empty device list gives null.
     */
    public final AudioDeviceInfo fromMap(List<AudioDeviceInfo> devices, Map<String, String> entry) {
        devices.getClass();
        if (entry == null) {
            return null;
        } else {
            String deviceId;
            AudioDeviceInfo match;
            // Leaving this labelled block by break means an id was present, with match set or
            // null; the return below is reached only when "id" is missing.
            search: {
                deviceId = entry.get("id");
                if (deviceId != null) {
                    Iterator<AudioDeviceInfo> iterator = devices.iterator();

                    while (iterator.hasNext()) {
                        AudioDeviceInfo device = iterator.next();
                        if (Closeables.equal(this.deviceId(device), deviceId)) {
                            match = device;
                            break search;
                        }
                    }

                    match = null;
                    break search;
                }

                return null;
            }
            // Fall back to matching the plain numeric device id
            if (match == null) {
                Iterator<AudioDeviceInfo> byId = devices.iterator();
                while (byId.hasNext()) {
                    AudioDeviceInfo device = byId.next();
                    // This lets an id stored as a bare number, e.g. "12", still find device 12
                    // after that device starts reporting an address and its key becomes "7:AA".
                    if (Closeables.equal(String.valueOf(device.getId()), deviceId)) {
                        match = device;
                        break;
                    }
                }
            }
            return match;
        }
    }

    /**
     * The map always has the four keys id, label, type and sampleRates. The label is the product
     * name as a CharSequence, not converted to String.
     */
    public final Map<String, Object> toMap(AudioDeviceInfo device) {
        device.getClass();
        String id = this.deviceId(device);
        Map<String, Object> result;
        CharSequence label = device.getProductName();
        String type = this.typeToInputDeviceType(device.getType());
        int[] sampleRates = device.getSampleRates();

        sampleRates.getClass();
        List sampleRateList;
        // Zero rates give the shared empty list and one rate a single-element list. Any other
        // count is boxed into a new list in the device's order.
        switch (sampleRates.length) {
            case 0:
                sampleRateList = ListConstants.EMPTY_LIST;
                break;
            case 1:
                sampleRateList = EqualityUtils.listOf(sampleRates[0]);
                break;
            default:
                ArrayList<Integer> rates = new ArrayList<>(sampleRates.length);
                int count = sampleRates.length;

                for (int i = 0; i < count; ++i) {
                    rates.add(Integer.valueOf(sampleRates[i]));
                }

                sampleRateList = rates;
        }

        result = MapFactory.mapOf(
            new FileTypeEntry("id", id),
            new FileTypeEntry("label", label),
            new FileTypeEntry("type", type),
            new FileTypeEntry("sampleRates", sampleRateList)
        );
        return result;
    }

    // Maps AudioDeviceInfo type constants to the input device type names
    private final String typeToInputDeviceType(int type) {
        // Several constants map to the same name, so the original type cannot be recovered from
        // the result. Any constant not listed gives "unknown".
        switch (type) {
            case 3:
                return "wiredHeadset";
            case 15:
                return "builtIn";
            case 5:
            case 6:
            case 19:
                return "lineIn";
            case 7:
                return "bluetoothSco";
            case 8:
                return "bluetoothA2dp";
            case 9:
            case 10:
            case 29:
                return "hdmi";
            case 11:
            case 12:
            case 22:
                return "usb";
            case 26:
            case 27:
            case 30:
                return "bluetoothLe";
            default:
                return "unknown";
        }
    }
}

/*
 * Robolectric tests of BwNetUtils. The broadcast address, SSID and storage flag are read from
 * shadowed system services. The address, BSSID and hex conversions are pure functions and are
 * tested with their error messages.
 */
package com.brinovia.wifi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BwNetUtilsTest {
    private static final BwNetUtils UTILS = BwNetUtils.INSTANCE;

    @Test
    public void wifiHelpers() {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0A01A8C0;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals("192.168.1.255", UTILS.getBroadcastAddress(wifi).getHostAddress());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("lab-ap");
        assertEquals("lab-ap", UTILS.getSsidString(info));

        ShadowEnvironment.setIsExternalStorageLegacy(true);
        assertTrue(UTILS.isExternalStorageLegacy());
    }

    @Test
    public void addressAndHexRules() {
        assertEquals("192.168.1.10", UTILS.getAddress(0x0A01A8C0).getHostAddress());

        // Each colon group is parsed as hex and exactly six are required; three groups give
        // IllegalArgumentException, and a non-hex group gives NumberFormatException.
        assertArrayEquals(new byte[]{(byte) 0xA4, (byte) 0xC1, 0x38, 0x00, 0x12, (byte) 0xFF},
                UTILS.convertBssid2Bytes("a4:c1:38:00:12:ff"));
        assertEquals("Invalid bssid format",
                assertThrows(IllegalArgumentException.class, () -> UTILS.convertBssid2Bytes("a4:c1:38")).getMessage());
        assertThrows(NumberFormatException.class, () -> UTILS.convertBssid2Bytes("zz:c1:38:00:12:ff"));

        // Mixed case is accepted, so "0aFF" gives 0x0A, 0xFF.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, UTILS.hexStringToByteArray("0aFF"));
        assertEquals("Hex string must have an even length",
                assertThrows(IllegalArgumentException.class, () -> UTILS.hexStringToByteArray("0aF")).getMessage());

        // The hex is cut at the first "00" byte and lowercased, so "4A42004344" gives "4a42";
        // without "00" the input comes back unchanged, case included.
        assertEquals("4a42", UTILS.extractDataBefore00("4A42004344"));
        assertEquals("4A42", UTILS.extractDataBefore00("4A42"));
    }
}

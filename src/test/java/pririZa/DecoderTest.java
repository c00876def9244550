/*
 * Tests for the text decoder in Decoder. A local HTTP server started once per class supplies the
 * geocoding responses that the address asserts expect. Each test feeds '#'-terminated frames to
 * DecodeUsingText or DecodeTextAndSave and checks the decoded record fields. The output helper
 * captures anything the decoder prints to standard out so that it can be asserted on.
 */
package pririZa;

import com.sun.net.httpserver.HttpServer;
import dal.tables.OBDDeviceData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BingMaps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DecoderTest {

    /**
     * Shared frame prefix whose second field is asserted as the DeviceId. Most test frames are
     * built by appending payload fields to it.
     */
    static final String HEAD = "*TS01,861107033606360,054327280619,";
    static final String VN3 = HEAD + "GPS:3;N45.696322;W120.823610;38;58;1.47,STT:C242;0,MGR:190514427,ADC:0;14.20;1;44.13;2;4.07,"
            + "CAN:0B00F004F19E9ED12900FF9E0B00FEFCFFCFFFFFFFFFFFFF0B00FEE599AA0600AF1018000B00FEC1F3FBE010F3FBE0100B00FEEE8357202FFFFF4BFF,EGT:10479639,EVT:1#";

    static HttpServer bing;

    @BeforeAll
    static void startBingStandIn() throws Exception {
        // Port 0 is passed, and the real port is read back from getAddress, so the test does not
        // depend on a fixed free port.
        bing = BingMaps.start(0);
        // Set before any test runs, so every decode in this class can reach this server through
        // the bing.url property.
        System.setProperty("bing.url", "http://localhost:" + bing.getAddress().getPort());
    }

    @AfterAll
    static void stopBingStandIn() {
        bing.stop(0);
    }

    /**
     * Swaps in a buffer with autoflush for System.out, so that nothing printed during run is left
     * unflushed.
     */
    static String output(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            run.run();
        } finally {
            // Restored in finally, so a failing run cannot leave later tests writing into a
            // discarded buffer.
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void mainPrintsTheDecodedSampleAsJson() {
        // Called with an empty argument array, main must still print JSON that holds the asserted
        // device id and RPM.
        String printed = output(() -> Decoder.main(new String[0]));
        assertTrue(printed.contains("\"DeviceId\":\"861641041996397\""), printed);
        assertTrue(printed.contains("\"RPMEngineSpeed\":1396.75"), printed);
    }

    @Test
    void decodeUsingTextGivesARecordPerWholeFrame() {
        // The first frame ends in '#', and the second has its own HEAD-style prefix, so two
        // records come back.
        List<OBDDeviceData> records = Decoder.DecodeUsingText(VN3 + "*TS01,861107033601593,051913170919,GPS:3;S49.177049;E122.723174;0;0;1.19#");
        assertEquals(2, records.size());
        OBDDeviceData first = records.get(0);
        assertEquals("861107033606360", first.DeviceId);
        // N and E keep a positive sign, and S and W are negated, as the second record's asserts
        // also show.
        assertEquals("45.696322", first.GPSLatitude);
        assertEquals("-120.823610", first.GPSLongitude);
        assertEquals(38, first.GPSSpeed);
        assertTrue(first.StatusMoving && first.StatusACC && first.StatusEngine && first.StatusRoaming);
        assertFalse(first.StatusPowerCut || first.StatusOverSpeed);
        assertEquals("14.20", first.CarBatteryInVolts);
        assertEquals("44.13", first.DeviceTemp);
        assertEquals(1338.125, first.RPMEngineSpeed);
        assertEquals(0, first.SourceAddress);
        assertEquals("-49.177049", records.get(1).GPSLatitude);
        assertEquals("122.723174", records.get(1).GPSLongitude);

        // A frame with no closing '#' is treated as incomplete and yields an empty list.
        assertTrue(Decoder.DecodeUsingText(HEAD + "GPS:3;N45.696322;W120.823610;38;58;1.47").isEmpty());
    }

    @Test
    void decodeTextAndSaveAddsDistanceToTheTotalAndTakesTheAddressFromBing() {
        OBDDeviceData prev = new OBDDeviceData();
        prev.GPSTotalDistance = 100;
        prev.GPSLatitude = "49.168049";
        prev.GPSLongitude = "-122.723174";
        OBDDeviceData last = new Decoder().DecodeTextAndSave(
                "*TS01,861107033601593,051913170919,GPS:3;N49.177049;W122.723174;0;0;1.19#"
                        + "*TS01,861107033601593,052913170919,GPS:3;N49.186049;W122.723174;60;0;1.19#", prev);
        // Each frame is 0.009 degrees of latitude further on, which gives 1.0008 per step. The
        // total is therefore 100 + 2 × 1.0008 = 102.0016.
        assertEquals(1.0008, last.GPSDistance, 0.001);
        assertEquals(102.0016, last.GPSTotalDistance, 0.001);
        assertEquals("Surrey, BC V3T, Canada", last.Location);
        assertEquals("Surrey", last.City);

        // With no previous record, the running total starts from 0.
        OBDDeviceData first = new Decoder().DecodeTextAndSave(HEAD + "GPS:3;N48.635736;W122.5;0;0;1.19#", null);
        assertEquals(0, first.GPSTotalDistance);
    }

    @Test
    void decodeTextAndSaveCarriesApnSimAndWifiSettings() {
        // Each of the three frames sets only one field. The last record returned still holds all
        // three, so the values carry forward between frames.
        OBDDeviceData last = new Decoder().DecodeTextAndSave(
                HEAD + "APN:internet.example#" + HEAD + "CID:89860000000000000001#" + HEAD + "WFS:0#", new OBDDeviceData());
        assertEquals("internet.example", last.APN);
        assertEquals("89860000000000000001", last.SIM);
        assertEquals("Disabled", last.WFS);
        assertEquals("internet.example", new Decoder().DecodeTextAndSave(HEAD + "APN:internet.example#", null).APN);
    }

    @Test
    void obdHdbGfsHvdAndOalFieldsKeepTheFieldsAfterThem() {
        List<OBDDeviceData> records = new ArrayList<>();
        String printed = output(() -> records.addAll(Decoder.DecodeUsingText(HEAD
                + "HDB:80,OBD:3106A03105A0410C1AF8310DC8,GFS:80000001;0,HVD:82546483BE401F,OAL:0102,VIN:1HGCM82633A004352#")));
        OBDDeviceData data = records.get(0);
        assertEquals("120", data.EngineCoolantTemperature);
        assertEquals("1726.0", data.EngineRPM);
        assertEquals(200, data.VehicleSpeedKmPerHours);
        assertEquals("1HGCM82633A004352", data.VIN);
        // Decoded PID lines are printed with CRLF endings, which is why the output is captured
        // here.
        assertTrue(printed.contains("PID84: 64 \r\n"), printed);
        assertTrue(printed.contains("PID190: 40 1F \r\n"), printed);

        // Run under a hard timeout, so short or truncated OBD payloads must end parsing rather
        // than loop. The VIN after them must still be read.
        List<OBDDeviceData> cut = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> Decoder.DecodeUsingText(HEAD + "OBD:01,VIN:1HGCM82633A004352#" + HEAD + "OBD:330000,VIN:1HGCM82633A004352#"));
        assertEquals("1HGCM82633A004352", cut.get(0).VIN);
        assertEquals("1HGCM82633A004352", cut.get(1).VIN);
    }

    @Test
    void overSpeedAndJammingAreSeparateStatusBits() {
        // Both frames are identical apart from the STT value, so each flag can be checked in
        // isolation.
        List<OBDDeviceData> records = Decoder.DecodeUsingText(HEAD + "STT:0004;0#" + HEAD + "STT:0008;0#");
        assertTrue(records.get(0).StatusOverSpeed);
        assertFalse(records.get(0).StatusJamming);
        assertFalse(records.get(1).StatusOverSpeed);
        assertTrue(records.get(1).StatusJamming);
    }
}

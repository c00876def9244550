/*
 * Turns text frames from a GPS and vehicle-bus tracking device, shaped as
 * *TS01,deviceId,HHmmssddMMyy,KEY:value,...#, into OBDDeviceData records. DecodeTextAndSave drives
 * the work. DataDecode locates and validates frames in the text's bytes. TextFrameDecode splits
 * each frame and hands every KEY:value field to a decoder that parses GPS, status bits, analog
 * inputs or hex J1939 and OBD-II payloads onto the record. DecodeTextAndSave then chains the
 * records in order, carrying identity fields, the previous position and a running distance from
 * one record to the next, while the static PortNo is shared by every instance.
 */
package pririZa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dal.tables.OBDDeviceData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

@SuppressWarnings("unused")
public class Decoder {

    /**
     * Smallest byte span DataDecode will accept for a frame. The scan stops once no more than this
     * many bytes lie past the current offset, and the closing '#' must sit at least 20 bytes (this
     * value minus 2) after the '*'.
     */
    private static final int MinPacketLen = 22;
    /**
     * Formatted as two digits to build the required frame prefix, so 1 gives "*TS01".
     */
    private static final int ProtocolVersion = 1;
    /**
     * Frames run from '*' to '#'. TextFrameFormatCheck also rejects any further '*' inside a
     * frame.
     */
    private static final byte txtStartChar = '*';
    private static final byte txtEndChar = '#';
    private static final short binFlagChar = 0xf8;
    private static final short binEscapeChar = 0xf7;
    private static final short AckFlag = 0xFE;
    /**
     * Static and public, so every Decoder instance and thread sees one value. DecodeTextAndSave
     * copies it as text into each record it returns.
     */
    public static Integer PortNo = 0;


    /**
     * Merges the APN, CID and WFS settings found anywhere in the text into Prev, which is created
     * when null. It then decodes every frame and finishes the records in order: each one takes
     * identity fields from the record before it, gets its distance from the previous position
     * added to a running total, and gets address fields, either reused or looked up. Returns the
     * last record, or Prev itself when no frame is valid; any exception returns Prev as it stood
     * at that moment.
     */
    public OBDDeviceData DecodeTextAndSave(String odbText, OBDDeviceData Prev) {
        try {

            // An empty string means the key was absent, and only non-empty results overwrite Prev.
            String APN = "", CID = "", WFS = "";

            // The presence test looks for the bare key, but GetCode searches for key plus colon,
            // so text holding "APN" without "APN:" stores "NoSIM". A frame with fewer than four
            // comma fields makes GetCode throw, which lands in the outer catch.
            if (odbText.contains("APN")) {
                APN = GetCode(odbText, "APN:");
            }

            if (odbText.contains("CID")) {
                CID = GetCode(odbText, "CID:");
            }

            if (odbText.contains("WFS")) {
                WFS = GetCode(odbText, "WFS:");
            }

            // Prev is created here so every later merge can write to it. When the caller passes an
            // object, that object itself is changed, not a copy.
            if (Prev == null) {
                Prev = new OBDDeviceData();
            }

            if (!APN.equalsIgnoreCase("")) {
                Prev.APN = APN;
            }

            if (!CID.equalsIgnoreCase("")) {
                Prev.SIM = CID;
            }

            // A WFS of exactly "0" sets Disabled, and any value containing a '1' sets Enabled.
            // Other values leave Prev.WFS as it was.
            if (!WFS.equalsIgnoreCase("") && WFS.equals("0")) {
                Prev.WFS = "Disabled";
            }

            if (!WFS.equalsIgnoreCase("") && WFS.contains("1")) {
                Prev.WFS = "Enabled";
            }

            // Frames are decoded only after the settings above are merged, so settings carried in
            // the same text reach every record through the copying from Prev below.
            List<OBDDeviceData> olst = DecodeUsingText(odbText);

            // When no valid frame is found, the merged settings and the current PortNo are
            // returned on Prev itself.
            if (olst.size() == 0) {
                if (Prev == null) {
                    Prev = new OBDDeviceData();
                }
                Prev.PortNo = PortNo.toString();
                return Prev;
            }

            if (Prev == null) {
                Prev = new OBDDeviceData();
                if (olst.size() > 0) {
                    Prev.GPSLatitude = olst.get(0).GPSLatitude;
                    Prev.GPSLongitude = olst.get(0).GPSLongitude == null ? "0" : olst.get(0).GPSLongitude;
                } else {
                    Prev.GPSLatitude = "0";
                    Prev.GPSLongitude = "0";
                }
                Prev.PortNo = PortNo.toString();
            }

            // When Prev has no usable latitude, it takes the first record's coordinates. That
            // record's distance from the "previous" point then comes out as zero instead of being
            // measured from 0,0.
            if (Prev.GPSLatitude == null || Prev.GPSLatitude.equals("0")) {
                if (olst.size() > 0) {
                    Prev.GPSLatitude = olst.get(0).GPSLatitude;
                    Prev.GPSLongitude = olst.get(0).GPSLongitude == null ? "0" : olst.get(0).GPSLongitude;
                } else {
                    Prev.GPSLatitude = "0";
                    Prev.GPSLongitude = "0";
                }
                Prev.PortNo = PortNo.toString();
            }


            // Holds the last finished record, which is the source for reused address fields. While
            // it has no TimeStamp, the lookup branch below runs.
            OBDDeviceData LastAddress = new OBDDeviceData();

            // Records are finished in frame order. Prev is replaced by Current at the end of each
            // pass, so identity fields, previous coordinates and the distance total flow from one
            // record into the next.
            for (OBDDeviceData Current : olst) {

                // Missing coordinates become "0" so that Double.parseDouble below never receives
                // null.
                if (Current.GPSLatitude == null)
                    Current.GPSLatitude = "0";
                if (Current.GPSLongitude == null)
                    Current.GPSLongitude = "0";

                // The service flag, driver and VIN here, and the SIM, company, APN, unit, WFS and
                // vehicle type below, are copied from Prev. This replaces any value the frame
                // decoders set.
                Current.HasServie = Prev.HasServie;

                Current.DriverId = Prev.DriverId;
                Current.VIN = Prev.VIN;
                Current.PortNo = PortNo.toString();
                // The previous point is Prev's position, or "0.0" when absent. Parsing a
                // non-numeric coordinate throws, and the outer catch then ends the whole call.
                Current.GPSPrevLatitude = (Prev.GPSLatitude == null ? "0.0" : Prev.GPSLatitude);
                Current.GPSPrevLongitude = (Prev.GPSLongitude == null ? "0.0" : Prev.GPSLongitude);

                // Distance in kilometres from the previous point to this one. For two records one
                // degree of latitude apart on the same meridian it is about 111.19 km.
                Current.GPSDistance = getDistance(Double.parseDouble(Current.GPSPrevLatitude), Double.parseDouble(Current.GPSPrevLongitude),
                        Double.parseDouble(Current.GPSLatitude), Double.parseDouble(Current.GPSLongitude == null ? "0.0" : Current.GPSLongitude));

                // Running total: a previous total of 10.0 plus a hop of 0.5 gives 10.5. A record
                // seeded from its own position adds zero.
                Current.GPSTotalDistance = Current.GPSDistance + Prev.GPSTotalDistance;
                Current.SIM = Prev.SIM;
                Current.CompanyId = Prev.CompanyId;
                Current.CompanyName = Prev.CompanyName;
                Current.APN = Prev.APN;
                Current.UnitNo = Prev.UnitNo;
                Current.WFS = Prev.WFS;
                Current.VehicleType = Prev.VehicleType;

                Current.GPSSpeed = (Current.GPSSpeed != null ? Current.GPSSpeed.intValue() : 0);
                if (LastAddress.GPSLatitude != "0") {
                    int Hours = 2;
                    // Address fields are reused from LastAddress when the whole hours between the
                    // two TimeStamps, reduced modulo 24, are under 2. Frames 90 minutes apart give
                    // 1 and reuse the address, 3 hours apart give 3 and trigger a new lookup, and
                    // 25 hours apart give 1 and reuse it again.
                    if (LastAddress.TimeStamp != null && (((Current.TimeStamp.getTime() - LastAddress.TimeStamp.getTime()) / (1000 * 60 * 60)) % 24) < Hours) {

                        Current.Location = LastAddress.Location;
                        Current.City = LastAddress.City;
                        Current.State = LastAddress.State;
                        Current.Country = LastAddress.Country;
                        Current.PostalCode = LastAddress.PostalCode;
                    } else {
                        // A fresh BingAddress is built for each lookup.
                        // RetrieveFormatedAddressFromBing receives the coordinates and the record,
                        // and the five address fields are then copied from the BingAddress object.
                        BingAddress oAddress = new BingAddress();

                        oAddress.RetrieveFormatedAddressFromBing(Current.GPSLatitude, Current.GPSLongitude, Current);

                        if (oAddress != null) {
                            Current.Location = oAddress.Location;
                            Current.City = oAddress.City;
                            Current.State = oAddress.State;
                            Current.Country = oAddress.Country;
                            Current.PostalCode = oAddress.PostalCode;
                        }

                    }
                }

                boolean DoWriteFile = false;
                if (DoWriteFile) {
                    String JsonFilePath = "E:\\Dev-Projects\\OBD_Tracker\\DeviceJsonFinal";

                    GsonBuilder builder = new GsonBuilder();

                    Gson gson = builder.create();
// convert java object to JSON format,
// and returned as JSON formatted string
                    String json = gson.toJson(Current);

                    String VIN = Current.VIN.isEmpty() ? Current.DeviceId.trim() : Current.VIN.trim();
                    String OBDName = Current.DeviceId;

                    String FileName = String.format("%1$s\\%2$s_%3$s.txt", JsonFilePath, VIN.toUpperCase(), Current.TimeStamp.getTime());

                    OBDName = String.format("%1$s\\%2$s_%3$s.txt", JsonFilePath, Current.DeviceId.toUpperCase(), Current.TimeStamp.getTime());

                    try {

                        if (OBDName != FileName) {
                            File fileObd = new File(OBDName);

                            if (fileObd.exists()) {
                                AppendAllText(FileName, ReadAllLines(OBDName));

                                fileObd.delete();
                            }

                        }
                        AppendAllText(FileName, json + "\n");
                    } catch (Exception ex) {
                        System.out.println("Exception:" + ex.getMessage());
                        AppendAllText(System.getProperty("user.dir") + "\\DummyData\\JSON_" + (new Date()).getTime() + ".txt", (new Date()) + " :- " + ex.getMessage() + ex.getLocalizedMessage() + ex.getStackTrace().toString());

                    }
                }
                // Every processed record becomes the address source for the next, whether its
                // address was looked up or reused.
                LastAddress = Current;

                // Prev now points at this record, so the method returns the last frame's record
                // rather than the caller's object.
                Prev = Current;

            }

            try {
                boolean DoWriteFilePRoc = false;
                if (DoWriteFilePRoc) {
                    String JsonFilePath = "E:\\Dev-Projects\\OBD_Tracker\\DeviceJsonFinalPro";
                }
            } catch (Exception ex) {
                System.out.println("Exception:" + ex.getMessage());
                AppendAllText(System.getProperty("user.dir") + "\\DummyData\\JSON_" + (new Date()).getTime() + ".txt", (new Date()) + " :- " + ex.getMessage() + ex.getLocalizedMessage() + ex.getStackTrace().toString());

            }
            if (olst != null) {
                return Prev;
            } else {
                return new OBDDeviceData();
            }
        } catch (Exception ex) {
            System.out.println(ex);
            AppendAllText(System.getProperty("user.dir") + "\\DummyData\\JSON_" + (new Date()).getTime() + ".txt", (new Date()) + " :- " + ex.getMessage() + ex.getLocalizedMessage() + ex.getStackTrace().toString());
            return Prev;
        }
    }


    /**
     * Reads the file line by line and joins the lines with "\n", adding one after the last line,
     * so "\r\n" endings come back as "\n". A missing or unreadable file prints the IOException and
     * returns what was read so far, possibly an empty string. The result is also echoed to
     * standard output.
     */
    public static String ReadAllLines(String path) {

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(path))) {

            // read line by line
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }

        } catch (IOException e) {
            System.err.format("IOException: %s%n", e);
        }
        System.out.println(sb);
        return sb.toString();
    }

    /**
     * Great-circle distance in kilometres between two points given in decimal degrees, with south
     * latitudes and west longitudes negative.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        char unit = 'K';
        return distance(lat1, lon1, lat2, lon2, unit);
    }

    /**
     * Uses the spherical law of cosines. The cosine of the central angle is clamped at 1 so that
     * rounding just above 1 cannot make acos return NaN for identical points. The angle is turned
     * into degrees, then into statute miles at 60 nautical miles per degree times 1.1515. Unit 'K'
     * scales to kilometres and 'N' to nautical miles; any other unit leaves miles. One degree
     * gives 69.09 miles, or 111.19 km.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }

        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    public static List<OBDDeviceData> DecodeUsingText(String odbText) {

        // Bytes come from the platform default charset, and any byte above 0x7F inside a frame
        // makes TextFrameFormatCheck reject that frame.
        byte[] textData = odbText.getBytes();
        return DataDecode(textData);
    }


    /**
     * Scans for '*', takes the next '#' as the frame end, validates the span, decodes it and
     * resumes after the '#'. A rejected start just moves on one byte, so garbage between frames is
     * skipped. Empty input gives an empty list, and the result is never null.
     */
    static List<OBDDeviceData> DataDecode(byte[] buffer) {
        List<OBDDeviceData> oLstOBDDeviceData = new ArrayList<OBDDeviceData>();
        if (buffer.length == 0) {
            return oLstOBDDeviceData;
        }

        int Offset = 0;

        // A start position is examined only while more than MinPacketLen bytes lie beyond it, so
        // in a 30-byte buffer only offsets 0 to 7 are tried.
        while ((Offset + MinPacketLen) < buffer.length) {
            if (buffer[Offset] != txtStartChar) {
                Offset++;
                continue;
            }

            String bufferStr = new String(buffer);
            int endPos = bufferStr.indexOf(txtEndChar, Offset + 1);
            // This start is rejected when no '#' follows the '*' or the '#' lies fewer than 20
            // bytes on.
            if (endPos == -1 || endPos - Offset < (MinPacketLen - 2)) {
                Offset++;
                continue;
            }

            if (!TextFrameFormatCheck(buffer, Offset, endPos)) {
                Offset++;
                continue;

            }

            String strFrame = bufferStr.substring(Offset, endPos + 1);
            OBDDeviceData oModel = TextFrameDecode(strFrame);

            // TextFrameDecode returns null for a bad header. Such a frame is dropped, but the scan
            // still jumps past its '#'.
            if (oModel != null) oLstOBDDeviceData.add(oModel);

            Offset = endPos + 1;
        }

        return oLstOBDDeviceData;
    }

    /**
     * Decodes one validated frame, '*' through '#', into a new record. Fields are comma separated:
     * header, device ID, timestamp, then KEY:value pairs dispatched by their three-letter key.
     * Returns null only for a bad header or fewer than four fields. A failure inside a field
     * decoder is caught, so the record comes back with whatever was set before it.
     */
    private static OBDDeviceData TextFrameDecode(String str) {
        OBDDeviceData oOBDDeviceData = new OBDDeviceData();
        try {

            String TabChars = "    ";
            String[] infoKeyWords = new String[]{"GPS", "LBS", "STT", "MGR", "ADC", "GFS", "OBD", "OAL", "FUL", "HDB", "CAN", "HVD", "VIN", "RFI", "EVT", "BCN", "EGT", "TRP", "SAT"};
            OutputText(String.format("TXT frame: %1$s\r\n", str));
            // Drops the trailing '#' so the last field's value is clean.
            str = str.substring(0, str.length() - 1);
            String[] info = str.split(",");
            String protocolVer = String.format("%02d", ProtocolVersion);
            String frameFirst = String.format("*TS%1$s", protocolVer);
            // The header must equal "*TS01", ignoring case, and at least the timestamp and one
            // further field must follow the device ID.
            if (info.length < 4 || !info[0].equalsIgnoreCase(frameFirst)) {
                OutputText(String.format("%1$sFrame error!\r\n", TabChars));
                return null;
            }

            OutputText(String.format("%1$sDevice ID: %2$s\r\n", TabChars, info[1]));
            String strDeviceID = info[1];
            oOBDDeviceData.DeviceId = strDeviceID;

            // A 12-character timestamp is parsed as HHmmssddMMyy; any other length leaves
            // TimeStamp untouched.
            if (info[2].length() == 12 && info[2] != "000000000000") {
                oOBDDeviceData.TimeStamp = GetDateTimeFromString(info[2]);
                oOBDDeviceData.strTimeStamp = oOBDDeviceData.TimeStamp.toString();

            } else {
                OutputText(String.format("%1$sTime stamp: %2$s\r\n", TabChars, "Unknown"));
            }

            // Every field after the timestamp is read as KEY:value. Fields with no colon, more
            // than one colon or an empty value are ignored.
            for (int i = 3; i < info.length; i++) {
                int keyId = 0;
                String[] strFields = info[i].split(":");
                if (strFields.length == 2 && !strFields[1].equals("")) {
                    int keyIndex = 0;
                    // Keywords are matched as prefixes. When nothing matches, keyIndex ends at 19,
                    // the table's length, and the switch's default ignores the field.
                    for (; keyIndex < infoKeyWords.length; keyIndex++) {
                        if (strFields[0].startsWith(infoKeyWords[keyIndex])) {
                            // Digits after the three-letter key become keyId, so "FUL2" gives 2.
                            // Non-digit trailing text throws, and the catch below abandons the
                            // rest of the frame.
                            if (strFields[0].length() > 3) {
                                keyId = Integer.parseInt(strFields[0].substring(3));
                            }
                            break;
                        }
                    }
                    // Case numbers are positions in infoKeyWords: GPS is 0, CAN is 10, VIN is 12
                    // and EGT is 16. RFI, EVT, BCN, TRP and SAT have no case and are skipped.
                    switch (keyIndex) {
                        case 0:
                            GpsDecodeFromString(strFields[1], oOBDDeviceData);
                            break;
                        case 1:
                            LbsDecodeFromString(strFields[1]);
                            break;
                        case 2:
                            SttDecodeFromString(strFields[1], oOBDDeviceData);
                            break;
                        case 3:
                            MgrDecodeFromString(strFields[1], oOBDDeviceData);
                            break;
                        case 4:
                            AdcDecodeFromString(strFields[1], oOBDDeviceData);
                            break;
                        case 5:
                            GfsDecodeFromString(strFields[1]);
                            break;
                        case 6:
                            ObdDecodeFromString(strFields[1], oOBDDeviceData);
                            break;
                        case 7:
                            OalDecodeFromString(strFields[1]);
                            break;
                        case 8:
                            FulDecodeFromString(strFields[1], keyId, oOBDDeviceData);
                            break;
                        case 9:
                            HdbDecodeFromString(strFields[1]);
                            break;
                        case 10:
                            CanDecodeFromString(strFields[1], oOBDDeviceData);
                            break;
                        case 11:
                            HvdDecodeFromString(strFields[1]);
                            break;
                        case 12:
                            VinDecodeFromString(strFields[1], oOBDDeviceData);
                            break;

                        case 16:
                            EgtDecodeFromString(strFields[1], oOBDDeviceData);
                            break;
                        default:
                            break;
                    }
                }
            }
            OutputText("\r\n");
        } catch (Exception ex) {
            System.out.println("Exception:" + ex.getMessage());
            String ProblemFilePath = "E:\\Dev-Projects\\OBD_Tracker\\DeviceJsonFinalPro";
            String ProblemFileName = String.format("%1$s_%2$s_problen.txt", ProblemFilePath, new Random().longs().toString().substring(0, 8));

            AppendAllText(ProblemFileName, str + "\n");

        }


        return oOBDDeviceData;
    }

    private static void EgtDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        OutputText(String.format("    Engine seconds: {0}(seconds)\r\n", str));
        // Engine seconds are stored as the raw text, with no numeric check.
        oOBDDeviceData.EngineSeconds = str;
    }


    private static void VinDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        String strVin = String.format("    VIN: {0}\r\n", str);
        OutputText(strVin);
        oOBDDeviceData.VIN = str;
    }

    private static void HvdDecodeFromString(String str) {
        // The value is hex, two characters per byte, and an odd length is ignored. A non-hex pair
        // throws to TextFrameDecode's catch. The parsed bytes are only printed by J1708DataDecode,
        // and nothing is stored.
        if (str.length() % 2 != 0) {
            return;
        }
        OutputText("    J1708:\r\n");
        int[] j1708data = new int[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            j1708data[i] = Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        J1708DataDecode(j1708data);
    }

    // J1708 (J1587) parameters: a mark byte (top 2 bits the type, low 6 bits the length of id and value), the id, the value
    private static void J1708DataDecode(int[] hvddata) {
        int pos = 0;
        // Each parameter takes len + 1 bytes. A zero len, or one that runs past the array, stops
        // the walk. Only types 2 and 3 are printed, and type 3 adds 256 to the id byte. Mark 0x83
        // is type 2 with len 3, so the id and two value bytes follow and the next mark is four
        // bytes on.
        while (pos < hvddata.length) {
            int type = (hvddata[pos] >> 6) & 0x03;
            int len = hvddata[pos] & 0x3F;
            if (len < 1 || pos + 1 + len > hvddata.length) {
                break;
            }
            if (type >= 2) {
                int pid = hvddata[pos + 1] + (type == 3 ? 256 : 0);
                String hex = "";
                for (int i = pos + 2; i < pos + 1 + len; i++) {
                    hex += String.format("%02X ", hvddata[i]);
                }
                OutputText(String.format("        PID%1$s: %2$s\r\n", pid, hex));
            }
            pos += (len + 1);
        }
    }

    /**
     * The hex value holds two characters per byte, and each pair is printed with its index as it
     * is parsed. An odd length is ignored, and the parsed bytes go to J1939DataDecode.
     */
    private static void CanDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        if (str.length() % 2 != 0) {
            return;
        }
        OutputText("    J1939:\r\n");
        int[] j1939data = new int[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {

            System.out.println(i + " >>>> " + str.substring(2 * i, 2 * i + 2));
            j1939data[i] = Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);

        }
        J1939DataDecode(j1939data, oOBDDeviceData);
    }

    /**
     * Walks length-prefixed records: a length byte, a byte that must be zero, a two-byte PGN read
     * high byte first, then length - 3 data bytes. In "0B00F004407D83C31200F483", 0x0B is 11, the
     * PGN is 0xF004, eight data bytes follow and the next record starts 12 bytes on. A length
     * running past the end stops the walk. A length below 4 or a nonzero second byte skips the
     * record.
     */
    private static void J1939DataDecode(int[] candata, OBDDeviceData oOBDDeviceData) {
        int pos = 0;
        while (pos < candata.length) {
            int len = candata[pos];
            if (len + pos + 1 > candata.length) {
                break;
            }
            if (len < 4 || candata[pos + 1] != 0) {
                pos += (len + 1);
                continue;
            }
            int pgn = ReadUint16(candata, pos + 2);
            int[] value = new int[len - 3];
            System.arraycopy(candata, pos + 4, value, 0, value.length);
            J1939PgnDecode(value, pgn, oOBDDeviceData);
            pos += (len + 1);
        }
    }

    /**
     * Decodes known PGNs into record fields, mostly as scale times a little-endian value plus an
     * offset, hence ReverseBytes16/32 applied to the big-endian ReadUint16/32. Bytes missing from
     * a short payload read as 0, so a truncated record still sets its fields, to offset-only
     * values. A field written by two PGNs, such as WheelBasedVehicleSpeed from 0xFEF1 and 0xFEBF,
     * keeps the value from the later record.
     */
    private static void J1939PgnDecode(int[] value, int pgn, OBDDeviceData oOBDDeviceData) {
        String hex = "";
        for (int i = 0; i < value.length; i++) {
            hex += String.format("{0:X2} ", value[i]);
        }
        String strCan = String.format("        PGN{0}: {1}- ", pgn, hex);
        String blanks = "                    ";
        switch (pgn) {
            case 0xF004:  // 61444
            {
                strCan += "Electronic Engine Controller 1\r\n";
                // With data 40 7D 83 C3 12 00 F4 83, byte 0 is 0x40, so the torque mode is 0 and
                // the high-resolution torque is 0.125 × 4 = 0.5.
                strCan += String.format("{0}{1}-Engine Torque Mode\r\n", blanks, ReadUnsignedByte(value, 0) & 0x0F);
                oOBDDeviceData.EngineTorqueMode = ReadUnsignedByte(value, 0) & 0x0F;

                strCan += String.format("{0}{1} ActualEngine - Percent Torque High Resolution\r\n", blanks, 0.125 * ((ReadUnsignedByte(value, 0) >> 4) & 0x0F));
                oOBDDeviceData.ActualEngineTorqueHR = 0.125 * ((ReadUnsignedByte(value, 0) >> 4) & 0x0F);

                // Driver's demand and actual torque are stored as the raw bytes, 125 and 131 in
                // that example. Only Engine Demand below subtracts 125.
                strCan += String.format("{0}{1}-Driver's Demand Engine - Percent Torque\r\n", blanks, ReadUnsignedByte(value, 1));
                oOBDDeviceData.DriverDemandedTorquePer = ReadUnsignedByte(value, 1);

                strCan += String.format("{0}{1}-Actual Engine - Percent Torque\r\n", blanks, ReadUnsignedByte(value, 2));
                oOBDDeviceData.ActualTorquePer = ReadUnsignedByte(value, 2);

                // Bytes 3-4 are C3 12. ReadUint16 gives 0xC312, which reverses to 0x12C3 = 4803,
                // and 0.125 times that is 600.375 rpm. Any nonzero raw speed makes EngineRunning
                // true.
                strCan += String.format("{0}{1}RPM-Engine speed\r\n", blanks, 0.125 * ReverseBytes16(ReadUint16(value, 3)));
                oOBDDeviceData.RPMEngineSpeed = 0.125 * ReverseBytes16(ReadUint16(value, 3));
                oOBDDeviceData.EngineRunning = oOBDDeviceData.RPMEngineSpeed > 0;

                strCan += String.format("{0}{1}-Source Address of Controlling Device for Engine Control\r\n", blanks, ReadUnsignedByte(value, 5));
                oOBDDeviceData.SourceAddress = ReadUnsignedByte(value, 5);

                strCan += String.format("{0}{1}-Engine Starter Mode\r\n", blanks, ReadUnsignedByte(value, 6) & 0x0F);
                oOBDDeviceData.EngineStarterMode = ReadUnsignedByte(value, 6) & 0x0F;

                // Offset -125, so 0x83 = 131 gives 6.
                strCan += String.format("{0}{1} Engine Demand \u2013 Percent Torque\r\n", blanks, -125 + ReadUnsignedByte(value, 7));
                oOBDDeviceData.EngineDemandTorquePer = -125 + ReadUnsignedByte(value, 7);
            }
            break;
            case 0xFEF1:  // 65265
            {
                strCan += "Cruise Control/Vehicle Speed\r\n";


                // Byte 0 packs four 2-bit switch states, starting at bits 1-0, each ranging 0 to
                // 3.
                strCan += String.format("{0}{1}-Two Speed Axle Switch\r\n", blanks, ReadUnsignedByte(value, 0) & 3);
                oOBDDeviceData.TwoSpeedAxleSwitch = ReadUnsignedByte(value, 0) & 3;

                strCan += String.format("{0}{1}-Parking Brake Switch\r\n", blanks, (ReadUnsignedByte(value, 0) >> 2) & 3);
                oOBDDeviceData.ParkingBrakeSwitch = (ReadUnsignedByte(value, 0) >> 2) & 3;

                strCan += String.format("{0}{1}-Cruise Control Pause Switch\r\n", blanks, (ReadUnsignedByte(value, 0) >> 4) & 3);
                oOBDDeviceData.CruiseControlPauseSwitch = (ReadUnsignedByte(value, 0) >> 4) & 3;

                strCan += String.format("{0}{1}-Park Brake Release Inhibit Request\r\n", blanks, (ReadUnsignedByte(value, 0) >> 6) & 3);
                oOBDDeviceData.ParkBrakeReleaseInhibitRequest = (ReadUnsignedByte(value, 0) >> 6) & 3;

                // Bytes 1-2 are little-endian over 256: raw bytes 00 32 become 0x3200 = 12800, or
                // 50.0 km/h.
                strCan += String.format("{0}{1}km/h-Wheel-Based Vehicle Speed\r\n", blanks, ReverseBytes16(ReadUint16(value, 1)) / 256.0f);
                oOBDDeviceData.WheelBasedVehicleSpeed = ReverseBytes16(ReadUint16(value, 1)) / 256.0f;

                strCan += String.format("{0}{1}-Cruise Control Active\r\n", blanks, ReadUnsignedByte(value, 3) & 3);
                oOBDDeviceData.CruiseControlActive = ReadUnsignedByte(value, 3) & 3;

                strCan += String.format("{0}{1}-Cruise Control Enable Switch\r\n", blanks, (ReadUnsignedByte(value, 3) >> 2) & 3);
                oOBDDeviceData.CruiseControlEnableSwitch = (ReadUnsignedByte(value, 3) >> 2) & 3;

                strCan += String.format("{0}{1}-Brake Switch\r\n", blanks, (ReadUnsignedByte(value, 3) >> 4) & 3);
                oOBDDeviceData.BrakeSwitch = (ReadUnsignedByte(value, 3) >> 4) & 3;

                strCan += String.format("{0}{1}-Clutch Switch\r\n", blanks, (ReadUnsignedByte(value, 3) >> 6) & 3);
                oOBDDeviceData.ClutchSwitch = (ReadUnsignedByte(value, 3) >> 6) & 3;

                strCan += String.format("{0}{1}-Cruise Control Set Switch\r\n", blanks, (ReadUnsignedByte(value, 4)) & 3);
                oOBDDeviceData.CruiseControlSetSwitch = (ReadUnsignedByte(value, 4)) & 3;

                strCan += String.format("{0}{1}-Cruise Control Coast (Decelerate) Switch\r\n", blanks, (ReadUnsignedByte(value, 4) >> 2) & 3);
                oOBDDeviceData.CruiseControlCoastDecelerateSwitch = (ReadUnsignedByte(value, 4) >> 2) & 3;

                strCan += String.format("{0}{1}-Cruise Control Resume Switch\r\n", blanks, (ReadUnsignedByte(value, 4) >> 4) & 3);
                oOBDDeviceData.CruiseControlResumeSwitch = (ReadUnsignedByte(value, 4) >> 4) & 3;

                strCan += String.format("{0}{1}-Cruise Control Accelerate Switch\r\n", blanks, (ReadUnsignedByte(value, 4) >> 6) & 3);
                oOBDDeviceData.CruiseControlAccelerateSwitch = (ReadUnsignedByte(value, 4) >> 6) & 3;

                strCan += String.format("{0}{1}km/h-Cruise Control Set Speed\r\n", blanks, ReadUnsignedByte(value, 5));
                oOBDDeviceData.CruiseControlSetSpeedKmPerHr = ReadUnsignedByte(value, 5);

                // Byte 6 splits into a 5-bit PTO state (0-31) and a 3-bit cruise state (0-7).
                strCan += String.format("{0}{1}-PTO Governor State\r\n", blanks, ReadUnsignedByte(value, 6) & 0x1F);
                oOBDDeviceData.PTOGovernorState = ReadUnsignedByte(value, 6) & 0x1F;

                strCan += String.format("{0}{1}-Cruise Control States\r\n", blanks, (ReadUnsignedByte(value, 6) >> 5) & 0x07);
                oOBDDeviceData.CruiseControlStates = (ReadUnsignedByte(value, 6) >> 5) & 0x07;

                strCan += String.format("{0}{1}-Engine Idle Increment Switch\r\n", blanks, ReadUnsignedByte(value, 7) & 0x03);
                oOBDDeviceData.EngineIdleIncrementSwitch = ReadUnsignedByte(value, 7) & 0x03;

                strCan += String.format("{0}{1}-Engine Idle Decrement Switch\r\n", blanks, (ReadUnsignedByte(value, 7) >> 2) & 0x03);
                oOBDDeviceData.EngineIdleDecrementSwitch = (ReadUnsignedByte(value, 7) >> 2) & 0x03;

                strCan += String.format("{0}{1}-Engine Test Mode Switch\r\n", blanks, (ReadUnsignedByte(value, 7) >> 4) & 0x03);
                oOBDDeviceData.EngineTestModeSwitch = (ReadUnsignedByte(value, 7) >> 4) & 0x03;

                strCan += String.format("{0}{1}-Engine Shutdown Override Switchh\r\n", blanks, (ReadUnsignedByte(value, 7) >> 6) & 0x03);
                oOBDDeviceData.EngineShutdownOverrideSwitch = (ReadUnsignedByte(value, 7) >> 6) & 0x03;
            }
            break;
            case 0xF003:  // 61443
            {
                strCan += "Electronic Engine Controller 2\r\n";
                strCan += String.format("{0}{1} Accelerator Pedal Position\r\n", blanks, 0.4 * ReadUnsignedByte(value, 1));
                // Byte 1 at 0.4 per bit, so 250 gives 100.0.
                oOBDDeviceData.AccPedalPos = 0.4 * ReadUnsignedByte(value, 1);
            }
            break;

            case 0xFEFC:  // 65276
            {
                strCan += "(R)Dash Display\r\n";
                strCan += String.format("{0}{1} Washer Fluid Level\r\n", blanks, 0.4 * ReadUnsignedByte(value, 0));
                oOBDDeviceData.WasherFluidLevel = 0.4 * ReadUnsignedByte(value, 0);

                strCan += String.format("{0}{1} Fuel Level 1\r\n", blanks, 0.4 * ReadUnsignedByte(value, 1));
                // Fuel level at 0.4 per bit, so 0xA4 = 164 gives 65.6.
                oOBDDeviceData.FuelLevelOne = 0.4 * ReadUnsignedByte(value, 1);

                strCan += String.format("{0}{1}kPa-Engine Fuel Filter Differential Pressure\r\n", blanks, 2 * ReadUnsignedByte(value, 2));
                oOBDDeviceData.EngineFuelFilterDifferentialPressureKPA = 2 * ReadUnsignedByte(value, 2);

                strCan += String.format("{0}{1}kPa-Engine Oil Filter Differential Pressure\r\n", blanks, 0.5 * ReadUnsignedByte(value, 3));
                oOBDDeviceData.EngineOilFilterDifferentialPressureKPA = 0.5 * ReadUnsignedByte(value, 3);

                // Bytes 4-5 are little-endian at 0.03125 deg C per bit with a -273 offset.
                // All-ones FF FF gives 65535 × 0.03125 - 273 = 1774.97.
                strCan += String.format("{0}{1}deg C-Cargo Ambient Temperature\r\n", blanks, -273 + 0.03125 * ReverseBytes16(ReadUint16(value, 4)));
                oOBDDeviceData.CargoAmbientTemperatureDEGC = -273 + 0.03125 * ReverseBytes16(ReadUint16(value, 4));

                strCan += String.format("{0}{1} Fuel Level 2\r\n", blanks, 0.4 * ReadUnsignedByte(value, 6));
                oOBDDeviceData.FuelLevelTwo = 0.4 * ReadUnsignedByte(value, 6);

            }
            break;

            case 0xFEE5:  // 65253
            {
                strCan += "Engine Hours, Revolutions\r\n";
                // Four bytes little-endian at 0.05 h per bit, stored as text. 6A A8 01 00 reverses
                // to 0x0001A86A = 108650, giving "5432.5".
                strCan += String.format("{0}{1}H-Engine Total Hours of Operation\r\n", blanks, 0.05 * ReverseBytes32(ReadUint32(value, 0)));
                oOBDDeviceData.EngineHours = (0.05 * ReverseBytes32(ReadUint32(value, 0))) + "";

                strCan += String.format("{0}{1:0}r-Engine Total Revolutions\r\n", blanks, 1000.0 * ReverseBytes32(ReadUint32(value, 4)));
                oOBDDeviceData.EngineTotalRevolutions = 1000.0 * ReverseBytes32(ReadUint32(value, 4));

            }
            break;
            case 0xFEE8:  // 65256
            {
                // Direction, speed, pitch and altitude are only printed; no record field is set.
                strCan += "Vehicle Direction/Speed\r\n";
                strCan += String.format("{0}{1}deg-Compass Bearing\r\n", blanks, ReverseBytes16(ReadUint16(value, 0)) / 128.0);
                strCan += String.format("{0}{1}km/h-Navigation-Based Vehicle Speed\r\n", blanks, ReverseBytes16(ReadUint16(value, 2)) / 256.0);
                strCan += String.format("{0}{1}deg-Pitch\r\n", blanks, ReverseBytes16(ReadUint16(value, 4)) / 128.0 - 200.0);
                strCan += String.format("{0}{1}m-Altitude\r\n", blanks, ReverseBytes16(ReadUint16(value, 6)) / 8.0 - 2500.0);
            }
            break;
            case 0xFEE9:  // 65257
            {
                strCan += "Fuel Consumption (Liquid)\r\n";
                // Trip and total fuel at 0.5 L per bit. BA ED 03 00 reverses to 257466, giving
                // 128733.0.
                strCan += String.format("{0}{1}L-Engine trip fuel\r\n", blanks, 0.5 * ReverseBytes32(ReadUint32(value, 0)));
                oOBDDeviceData.EngineTripFuel = 0.5 * ReverseBytes32(ReadUint32(value, 0));

                strCan += String.format("{0}{1}L-Engine total fuel used\r\n", blanks, 0.5 * ReverseBytes32(ReadUint32(value, 4)));
                oOBDDeviceData.EngineTotalFuel = 0.5 * ReverseBytes32(ReadUint32(value, 4));

            }
            break;

            case 0xFEEE:  // 65262    //Engine Temperature 1
            {
                strCan += "Engine Temperature 1\r\n";
                // Offset -40 at 1 deg C per bit, stored as text, so 0x6C = 108 gives "68.0".
                strCan += String.format("{0}{1}deg C-Engine Coolant Temperature\r\n", blanks, (ReadUnsignedByte(value, 0) - 40.0));
                oOBDDeviceData.EngineCoolantTemperature = (ReadUnsignedByte(value, 0) - 40.0) + "";
            }
            break;
            case 0xFEEF:  // 65263        Engine Fluid Level/Pressure 1
            {
                strCan += "Engine Fluid Level/Pressure 1\r\n";
                strCan += String.format("{0}{1}kPa-Engine Fuel Delivery Pressure\r\n", blanks, 4 * ReadUnsignedByte(value, 0));
                // 4 kPa per bit, so 0xA7 = 167 gives 668.
                oOBDDeviceData.EngineFuelDeliveryPresure = 4 * ReadUnsignedByte(value, 0);

                strCan += String.format("{0}{1}kPa-Engine Extended Crankcase Blow-by Pressure\r\n", blanks, 0.05 * ReadUnsignedByte(value, 1));
                oOBDDeviceData.EngineExtendedCrankcaseBlowbyPressure = 0.05 * ReadUnsignedByte(value, 1);

                strCan += String.format("{0}{1} Engine Oil Level\r\n", blanks, 0.4 * ReadUnsignedByte(value, 2));
                oOBDDeviceData.EngineOilLevel = 0.4 * ReadUnsignedByte(value, 2);

                strCan += String.format("{0}{1}kPa-Engine Oil Pressure\r\n", blanks, 4 * ReadUnsignedByte(value, 3));
                oOBDDeviceData.EngineOilPressureKPA = 4 * ReadUnsignedByte(value, 3);

                // Bytes 4-5 little-endian over 128 with a -225 offset. All-ones gives 511.99 - 225
                // = 286.99.
                strCan += String.format("{0}{1}kPa-Engine Crankcase Pressure\r\n", blanks, -225f + ReverseBytes16(ReadUint16(value, 4)) / 128.0f);
                oOBDDeviceData.EngineCrankcasePressureKPA = -225f + ReverseBytes16(ReadUint16(value, 4)) / 128.0f;

                strCan += String.format("{0}{1}kPa-Engine Coolant Pressure\r\n", blanks, 2 * ReadUnsignedByte(value, 6));
                oOBDDeviceData.EngineCoolantPressureKPA = 2 * ReadUnsignedByte(value, 6);

                strCan += String.format("{0}{1} Engine Coolant Level\r\n", blanks, 0.4 * ReadUnsignedByte(value, 7));
                oOBDDeviceData.EngineCoolantLevel = 0.4 * ReadUnsignedByte(value, 7);
            }
            break;

            case 0xFEF6:  // 65270
            {
                strCan += "Inlet/Exhaust Conditions 1\r\n";
                strCan += String.format("{0}{1}kPa-Engine Diesel Particulate Filter Inlet Pressure\r\n", blanks, 0.5 * ReadUnsignedByte(value, 0));
                oOBDDeviceData.EngineDieselParticulateFilterInletPressureKPA = 0.5 * ReadUnsignedByte(value, 0);

                strCan += String.format("{0}{1}kPa-Engine Intake Manifold #1 Pressure\r\n", blanks, 2 * ReadUnsignedByte(value, 1));
                oOBDDeviceData.EngineIntakeManifoldOnePressureKPA = 2 * ReadUnsignedByte(value, 1);

                strCan += String.format("{0}{1}deg C-Engine Intake Manifold 1 Temperature\r\n", blanks, -40 + ReadUnsignedByte(value, 2));
                oOBDDeviceData.EngineIntakeManifoldOneTemperatureDEGC = -40 + ReadUnsignedByte(value, 2);

                strCan += String.format("{0}{1}kPa-Engine Air Inlet Pressure\r\n", blanks, 2 * ReadUnsignedByte(value, 3));
                oOBDDeviceData.EngineAirInletPressureKPA = 2 * ReadUnsignedByte(value, 3);

                strCan += String.format("{0}{1}kPa-Engine Air Filter 1 Differential Pressure\r\n", blanks, 0.05 * ReadUnsignedByte(value, 4));
                oOBDDeviceData.EngineAirFilterOneDifferentialPressureKPA = 0.05 * ReadUnsignedByte(value, 4);

                strCan += String.format("{0}{1}deg C-Engine Exhaust Gas Temperature\r\n", blanks, -273 + 0.03125 * ReverseBytes16(ReadUint16(value, 5)));
                oOBDDeviceData.EngineExhaustGasTemperatureDEGC = -273 + 0.03125 * ReverseBytes16(ReadUint16(value, 5));

                strCan += String.format("{0}{1}kPa-Engine Coolant Filter Differential Pressure\r\n", blanks, 0.5 * ReadUnsignedByte(value, 7));
                oOBDDeviceData.EngineCoolantFilterDifferentialPressureKPA = 0.5 * ReadUnsignedByte(value, 7);

            }
            break;

            case 0xFEF7:  // 65271
            {
                strCan += "Vehicle Electrical Power 1\r\n";
                strCan += String.format("{0}{1}A-Net Battery Current\r\n", blanks, -125 + ReadUnsignedByte(value, 0));
                // Offset -125 A at 1 A per bit, so raw 125 gives 0.
                oOBDDeviceData.NetBatteryCurrentA = -125 + ReadUnsignedByte(value, 0);

                strCan += String.format("{0}{1}A-Alternator Current\r\n", blanks, ReadUnsignedByte(value, 1));
                oOBDDeviceData.AlternatorCurrentA = ReadUnsignedByte(value, 1);

                strCan += String.format("{0}{1}V-Charging System Potential (Voltage)\r\n", blanks, 0.05 * ReverseBytes16(ReadUint16(value, 2)));
                oOBDDeviceData.ChargingSystemPotentialVoltage = 0.05 * ReverseBytes16(ReadUint16(value, 2));

                // Bytes 4-5 little-endian at 0.05 V per bit. 19 01 reverses to 0x0119 = 281,
                // giving 14.05 V.
                strCan += String.format("{0}{1}V-Battery Potential / Power Input 1\r\n", blanks, 0.05 * ReverseBytes16(ReadUint16(value, 4)));
                oOBDDeviceData.BatteryPotentialPowerInputOneV = 0.05 * ReverseBytes16(ReadUint16(value, 4));

                strCan += String.format("{0}{1}V-Keyswitch Battery Potential\r\n", blanks, 0.05 * ReverseBytes16(ReadUint16(value, 6)));
                oOBDDeviceData.KeyswitchBatteryPotentialV = 0.05 * ReverseBytes16(ReadUint16(value, 6));

            }
            break;
            case 0xFEBF:  // 65215
            {
                strCan += "Wheel Base Speed\r\n";
                // Sets the same field as 0xFEF1, with the same 1/256 km/h scale.
                oOBDDeviceData.WheelBasedVehicleSpeed = (ReverseBytes16(ReadUint16(value, 0))) / 256.0f;
            }
            break;

            case 0xFEC1:  // 65217
            {
                strCan += "High Resolution Vehicle Distance\r\n";
                // The same 32-bit value at 5 m per bit is stored twice, once as text and once as a
                // number. CA C3 94 04 reverses to 76858314, or 384291.57 km.
                oOBDDeviceData.HighResolutionVehicleDistanceInKM = String.valueOf(ReverseBytes32(ReadUint32(value, 0)) / 200.0);
                strCan += String.format("{0}{1}km-High Resolution Total Vehicle Distance\r\n", blanks, (ReverseBytes32(ReadUint32(value, 0)) / 200.0));
                oOBDDeviceData.HighResolutionTotalVehicleDistanceInKM = ((ReverseBytes32(ReadUint32(value, 0)) / 200.0));
            }
            break;

            case 0xFEE0:  // 65248
            {
                strCan += "Vehicle Distance\r\n";

                strCan += String.format("{0}{1}km-Trip Distance\r\n", blanks, (ReverseBytes32(ReadUint32(value, 0)) / 8.0));
                // Trip and total distance at 1/8 km per bit. 1D E9 2E 00 reverses to 3074333,
                // giving 384291.625 km.
                oOBDDeviceData.TripDistanceInKM = (ReverseBytes32(ReadUint32(value, 0))) / 8.0;
                strCan += String.format("{0}{1}km-Total Vehicle Distance\r\n", blanks, (ReverseBytes32(ReadUint32(value, 4)) / 8.0));
                oOBDDeviceData.TotalVehcileDistance = (ReverseBytes32(ReadUint32(value, 4))) / 8.0;
            }
            break;

            case 0xFE6C:  // 65132
            {
                // Only the speed from bytes 6-7 is printed; nothing is stored.
                strCan += "Tachograph\r\n";
                strCan += String.format("{0}{1}km/h-Vehicle speed\r\n", blanks, ReverseBytes16(ReadUint16(value, 6)) / 256.0);
            }
            break;

            case 0xFECA:  // 65226
            {
                strCan += "(DM1)Active DTCs and lamp status information\r\n";
                // DM1 and DM2 both write the four lamp fields, so when both appear in a frame the
                // later one wins.
                strCan += J1939DtcsDecode(value, oOBDDeviceData);
            }
            break;
            case 0xFECB:  // 65227
            {
                strCan += "(DM2)Previously active DTCs and lamp status information\r\n";
                strCan += J1939DtcsDecode(value, oOBDDeviceData);
            }
            break;
            default: {
                strCan += "\r\n";
            }
            break;
        }
        OutputText(strCan);
    }

    /**
     * Swaps the two low bytes of a 16-bit value, so 0xC312 becomes 0x12C3. Inputs come from
     * ReadUint16 and never exceed 0xFFFF.
     */
    private static Integer ReverseBytes16(Integer value) {
        return ((value & 0x00FF) << 8) | ((value & 0xFF00) >> 8);
    }

    /**
     * Reverses the four bytes into a long so that the result stays non-negative. The -1 that
     * ReadUint32 returns for FF FF FF FF becomes 4294967295. Masking each byte after widening
     * discards the sign extension of negative inputs.
     */
    private static Long ReverseBytes32(Integer value) {
        return (((long) value & 0x000000FFL) << 24)
                | (((long) value & 0x0000FF00L) << 8)
                | (((long) value & 0x00FF0000L) >> 8)
                | (((long) value & 0xFF000000L) >> 24);
    }

    private static Long ReverseBytes64(Long value) {
        return ((value & 0x00000000000000FFL) << 56) |
                ((value & 0x000000000000FF00L) << 40) |
                ((value & 0x0000000000FF0000L) << 24) |
                ((value & 0x00000000FF000000L) << 8) |
                ((value & 0x000000FF00000000L) >> 8) |
                ((value & 0x0000FF0000000000L) >> 24) |
                ((value & 0x00FF000000000000L) >> 40) |
                ((value & 0xFF00000000000000L) >> 56);
    }

    /**
     * Lamp states occupy byte 0, two bits each (MIL bits 7-6, RSL 5-4, AWL 3-2, PL 1-0), mapped 0
     * to OFF, 1 to ON, and 2 or 3 to Unknown. Byte 1 is skipped, and each four bytes after it form
     * one DTC, so eight bytes give (8 - 2) / 4 = 1 DTC and leftover bytes are ignored. Fewer than
     * seven bytes returns empty text and leaves the lamp fields unchanged.
     */
    private static String J1939DtcsDecode(int[] value, OBDDeviceData oOBDDeviceData) {
        String str = "";
        if (value.length < 7) return str;

        String[] LampStatus = {"OFF", "ON", "Unknown", "Unknown",};
        str += "              MIL: ";
        str += LampStatus[(value[0] >> 6) & 3] + "\r\n";
        oOBDDeviceData.MIL = LampStatus[(value[0] >> 6) & 3];
        str += "              RSL: ";
        str += LampStatus[(value[0] >> 4) & 3] + "\r\n";
        oOBDDeviceData.RSL = LampStatus[(value[0] >> 4) & 3];
        str += "              AWL: ";
        str += LampStatus[(value[0] >> 2) & 3] + "\r\n";
        oOBDDeviceData.AWL = LampStatus[(value[0] >> 2) & 3];
        str += "              PL: ";
        str += LampStatus[value[0] & 3] + "\r\n";
        oOBDDeviceData.PL = LampStatus[value[0] & 3];
        for (int i = 0; i < (value.length - 2) / 4; i++) {
            str += String.format("              DTC{0}:\r\n", i);
            // The SPN has 19 bits: the top 3 bits of the third DTC byte, then the second byte,
            // then the first. FMI is the low 5 bits of the third byte and OC the low 7 bits of the
            // fourth. Bytes 6E 00 04 01 give SPN 110, FMI 4 and OC 1.
            Integer SPN = (value[2 + 4 * i + 2] >> 5);
            SPN = (SPN << 8) + value[2 + 4 * i + 1];
            SPN = (SPN << 8) + value[2 + 4 * i];
            Byte FMI = (byte) (value[2 + 4 * i + 2] & 0x1f);
            Byte OC = (byte) (value[2 + 4 * i + 3] & 0x7f);
            str += String.format("                  SPN: {0}\r\n", SPN);
            str += String.format("                  FMI: {0}\r\n", FMI);
            str += String.format("                  OC: {0}\r\n", OC);
        }
        return str;
    }

    /**
     * Reads four bytes high byte first, or returns 0 when fewer than four remain at pos. A top
     * byte of 0x80 or more wraps the result negative, and ReverseBytes32 handles that.
     */
    private static Integer ReadUint32(int[] dat, int pos) {
        if (pos + 4 > dat.length) return 0;
        Integer val = 0;
        for (int i = 0; i < 4; i++) {
            val = (val << 8) + dat[pos + i];
        }
        return val;
    }


    /**
     * Returns the byte at pos, or 0 past the end, so short PGN payloads decode as zeros instead of
     * throwing.
     */
    private static int ReadUnsignedByte(int[] dat, int pos) {
        if (pos + 1 > dat.length) return 0;
        return dat[pos];
    }

    /**
     * Reads two bytes high byte first, or returns 0 when fewer than two remain.
     */
    private static Integer ReadUint16(int[] dat, int pos) {
        if (pos + 2 > dat.length) return 0;
        Integer val = 0;
        for (int i = 0; i < 2; i++) {
            val = (val << 8) + dat[pos + i];
        }
        return val;
    }


    /**
     * A hex bitmask of driver-behaviour events. Only bits 0-7 are printed, a zero value returns
     * without output, and nothing is stored on the record.
     */
    private static void HdbDecodeFromString(String str) {

        int hdb = Integer.parseInt(str, 16);
        if (hdb == 0) {
            return;
        }
        OutputText("    Driver Behavior:\r\n");
        String[] infoBehavior = new String[]{"Rapid acceleration", "Rough braking", "Harsh course",
                "No warmup", "Long idle", "Fatigue driving", "Rough terrain", "High RPM"};
        for (int i = 0; i < 8; i++) {
            Integer bitMask = 1 << i;
            if ((hdb & bitMask) != 0) {
                String strHdb = String.format("            [Bit{0}]-{1}\r\n", i, infoBehavior[i]);
                OutputText(strHdb);
            }
        }
    }


    /**
     * Stores the fuel value as sent; the key suffix id is only printed.
     */
    private static void FulDecodeFromString(String str, int id, OBDDeviceData oOBDDeviceData) {

        String strFul = String.format("    Fuel consumption: Algorithm[{0}]{1}\r\n", id, str);
        OutputText(strFul);
        oOBDDeviceData.FuelConsumption = str;
    }

    private static void OalDecodeFromString(String str) {
        if (str.length() % 2 != 0) {
            return;
        }
        OutputText("    OBDII Alarm:\r\n");
        int[] obdalarm = new int[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            obdalarm[i] = Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
    }


    /**
     * The hex payload holds two characters per byte, and an odd length is ignored. The parsed
     * bytes go to ObdDataDecode.
     */
    private static void ObdDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        if (str.length() % 2 != 0) {
            return;
        }
        OutputText("    OBDII:\r\n");
        int[] obddata = new int[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            obddata[i] = Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        ObdDataDecode(obddata, oOBDDeviceData);

    }

    /**
     * Each record's first byte holds its total length, header included, in the high nibble and the
     * OBD service in the low nibble. A zero length, or one that overruns, stops the walk; lengths
     * below 3 or above 8 are skipped. For "310D32", 0x31 gives length 3 and service 1, then PID
     * 0x0D with value 50, which is stored as a speed of 50 km/h.
     */
    private static void ObdDataDecode(int[] obddata, OBDDeviceData oOBDDeviceData) {
        int pos = 0;
        while (pos < obddata.length) {
            int len = (obddata[pos] >> 4) & 0x0F;
            if (len == 0 || len + pos > obddata.length) {
                break;
            }
            if (len < 3) {
                pos += len;
                continue;
            }
            if (len > 8) {
                pos += len;
                continue;
            }
            int service = obddata[pos] & 0x0F;
            switch (service) {
                case 0x01:
                case 0x02: {
                    int pid = obddata[pos + 1];
                    int[] pidValue = new int[len - 2];
                    System.arraycopy(obddata, pos + 2, pidValue, 0, pidValue.length);
                    ObdService0102Decode(pidValue, service, pid, oOBDDeviceData);
                }
                break;
                case 0x03: {
                    // Service 3 has no PID byte, so every byte after the header forms the value.
                    int[] Value = new int[len - 1];
                    System.arraycopy(obddata, pos + 1, Value, 0, Value.length);
                    ObdService03Decode(Value);
                }
                break;
                default:
                    break;
            }
            pos += len;
        }
    }

    /**
     * Bytes are taken in pairs. With an odd count, the first byte is left out of the pairing, and
     * pairs where both bytes are zero are skipped. The letter index comes from the top two bits of
     * the first byte of each pair.
     */
    private static void ObdService03Decode(int[] value) {
        int offset = value.length % 2 != 0 ? 1 : 0;
        String strDtcs = "";
        String[] dtcChars = new String[]{"P", "C", "B", "U"};
        for (int i = 0; i < value.length / 2; i++) {
            int dtcA = value[2 * i + offset];
            int dtcB = value[2 * i + offset + 1];
            if (dtcA == 0 && dtcB == 0) {
                continue;
            }
            strDtcs += String.format("{0}{1:X2}{2:X2}/", dtcChars[(dtcA >> 6) & 0x03], dtcA & 0x3F, dtcB);
        }
        // Drops the final separator; Math.max keeps the empty case at substring(0, 0).
        strDtcs = strDtcs.substring(0, Math.max(strDtcs.length() - 1, 0));
        strDtcs = String.format("        [03]: {0}\r\n", strDtcs);
        OutputText(strDtcs);
    }

    /**
     * Only three PIDs set record fields: 0x05 for coolant temperature, 0x0C for RPM and 0x0D for
     * speed. The rest are only printed. Each PID checks its value length and returns with no
     * output on a mismatch, and services 1 and 2 are decoded alike.
     */
    private static void ObdService0102Decode(int[] value, int service, int pid, OBDDeviceData oOBDDeviceData) {
        String str;
        switch (pid) {
            case 0x01: {
                if (value.length != 4) return;
                str = String.format("        [{0:X2}][{1:X2}]: DTC_CNT: {2}, MIL: {3}\r\n", service, pid, (value[0] & 0x7F), ((value[0] & 0x80) != 0 ? "ON" : "OFF"));
                str += String.format("                  MIS_SUP:{0}, FUEL_SUP: {1}, CCM_SUP: {2}, MIS_RDY: {3}, FUEL_RDY: {4}, CCM_RDY: {5}\r\n",
                        (value[1] & 0x01) != 0 ? "YES" : "NO",
                        (value[1] & 0x02) != 0 ? "YES" : "NO",
                        (value[1] & 0x04) != 0 ? "YES" : "NO",
                        (value[1] & 0x10) != 0 ? "YES" : "NO",
                        (value[1] & 0x20) != 0 ? "YES" : "NO",
                        (value[1] & 0x40) != 0 ? "YES" : "NO");
                str += String.format("                  CAT_SUP: {0}, HCAT_SUP: {1}, EVAP_SUP: {2}, AIR_SUP: {3}, " +
                                "ACRF_SUP: {4}, O2S_SUP: {5}, HTR_SUP: {6}, EGR_SUP: {7}\r\n",
                        (value[2] & 0x01) != 0 ? "YES" : "NO",
                        (value[2] & 0x02) != 0 ? "YES" : "NO",
                        (value[2] & 0x04) != 0 ? "YES" : "NO",
                        (value[2] & 0x08) != 0 ? "YES" : "NO",
                        (value[2] & 0x10) != 0 ? "YES" : "NO",
                        (value[2] & 0x20) != 0 ? "YES" : "NO",
                        (value[2] & 0x40) != 0 ? "YES" : "NO",
                        (value[2] & 0x80) != 0 ? "YES" : "NO");
                str += String.format("                  CAT_RDY: {0}, HCAT_RDY: {1}, EVAP_RDY: {2}, AIR_RDY: {3}, " +
                                "ACRF_RDY: {4}, O2S_RDY: {5}, HTR_RDY: {6}, EGR_RDY: {7}\r\n",
                        (value[3] & 0x01) != 0 ? "YES" : "NO",
                        (value[3] & 0x02) != 0 ? "YES" : "NO",
                        (value[3] & 0x04) != 0 ? "YES" : "NO",
                        (value[3] & 0x08) != 0 ? "YES" : "NO",
                        (value[3] & 0x10) != 0 ? "YES" : "NO",
                        (value[3] & 0x20) != 0 ? "YES" : "NO",
                        (value[3] & 0x40) != 0 ? "YES" : "NO",
                        (value[3] & 0x80) != 0 ? "YES" : "NO");
            }
            break;

            case 0x04: {
                if (value.length != 1) return;
                // Scaled as raw × 100 / 255, so 255 gives 100.0 and 0 gives 0.
                double clv = value[0] * 100.0 / 255.0;
                str = String.format("        [{0:X2}][{1:X2}]: {2:F} Calculated LOAD Value\r\n", service, pid, clv);
            }
            break;
            case 0x05: {
                if (value.length != 1) return;
                Integer ect = value[0];
                // Offset -40, so raw 123 gives 83, stored as "83". The J1939 0xFEEE record writes
                // the same field, so whichever of the two comes later in the frame wins.
                ect -= 40;
                str = String.format("        [{0:X2}][{1:X2}]: {2}Celsius-Engine Coolant Temperature\r\n", service, pid, ect);
                oOBDDeviceData.EngineCoolantTemperature = ect + "";
            }
            break;
            case 0x06: {
                if (value.length == 1) {
                    // Fuel trim is (raw - 128) / 128 × 100 percent, so raw 128 gives 0, raw 0
                    // gives -100 and raw 255 gives about 99.2.
                    str = String.format("        [{0:X2}][{1:X2}]: Bank1:{2:F}%% Short Term Fuel Trim\r\n",
                            service, pid,
                            (value[0] - 128.0) / 128.0 * 100.0);
                } else if (value.length == 2) {
                    str = String.format("        [{0:X2}][{1:X2}]: Bank1:{2:F}%%,Bank3:{3:F} Short Term Fuel Trim\r\n",
                            service, pid,
                            (value[0] - 128.0) / 128.0 * 100.0,
                            (value[1] - 128.0) / 128.0 * 100.0);
                } else {
                    return;
                }
            }
            break;

            case 0x07: {
                if (value.length == 1) {
                    str = String.format("        [{0:X2}][{1:X2}]: Bank1:{2:F}%% Long Term Fuel Trim\r\n",
                            service, pid,
                            (value[0] - 128.0) / 128.0 * 100.0);
                } else if (value.length == 2) {
                    str = String.format("        [{0:X2}][{1:X2}]: Bank1:{2:F}%%,Bank3:{3:F} Long Term Fuel Trim\r\n",
                            service, pid,
                            (value[0] - 128.0) / 128.0 * 100.0,
                            (value[1] - 128.0) / 128.0 * 100.0);
                } else {
                    return;
                }
            }
            break;
            case 0x08: {
                if (value.length == 1) {
                    str = String.format("        [{0:X2}][{1:X2}]: Bank2:{2:F}%% Short Term Fuel Trim\r\n",
                            service, pid,
                            (value[0] - 128.0) / 128.0 * 100.0);
                } else if (value.length == 2) {
                    str = String.format("        [{0:X2}][{1:X2}]: Bank2:{2:F}%%,Bank4:{3:F} Short Term Fuel Trim\r\n",
                            service, pid,
                            (value[0] - 128.0) / 128.0 * 100.0,
                            (value[1] - 128.0) / 128.0 * 100.0);
                } else {
                    return;
                }
            }
            break;

            case 0x09: {
                if (value.length == 1) {
                    str = String.format("        [{0:X2}][{1:X2}]: Bank2:{2:0.2}%% Long Term Fuel Trim\r\n",
                            service, pid,
                            (value[0] - 128.0) / 128.0 * 100.0);
                } else if (value.length == 2) {
                    str = String.format("        [{0:X2}][{1:X2}]: Bank2:{2:0.2}%%,Bank4:{3:0.2} Long Term Fuel Trim\r\n",
                            service, pid,
                            (value[0] - 128.0) / 128.0 * 100.0,
                            (value[1] - 128.0) / 128.0 * 100.0);
                } else {
                    return;
                }
            }
            break;
            case 0x0A: {
                if (value.length != 1) return;
                str = String.format("        [{0:X2}][{1:X2}]: {2}kPa-Fuel Rail Pressure\r\n", service, pid, (value[0] * 3));
            }
            break;
            case 0x0B: {
                if (value.length != 1) return;
                str = String.format("        [{0:X2}][{1:X2}]: {2}kPa-Intake Manifold Absolute Pressure\r\n", service, pid, value[0]);
            }
            break;
            case 0x0C: {
                if (value.length != 2) return;
                // Computed as (A × 256 + B) / 4. Bytes 1A F8 give 6904 / 4 = 1726.0, stored as
                // "1726.0".
                Double rpm = (value[0] * 256 + value[1]) / 4.0;
                str = String.format("        [{0:X2}][{1:X2}]: {2:F}rpm-Engine RPM\r\n", service, pid, rpm);
                oOBDDeviceData.EngineRPM = rpm + "";
            }
            break;
            case 0x0D: {
                if (value.length != 1) return;
                int speed = value[0];
                str = String.format("        [{0:X2}][{1:X2}]: {2}km/h-Vehicle Speed\r\n", service, pid, (speed));
                oOBDDeviceData.VehicleSpeedKmPerHours = speed;
            }
            break;
            case 0x0E: {
                if (value.length != 1) return;
                str = String.format("        [{0:X2}][{1:X2}]: {2:F}degree-Ignition Timing Advance for #1 Cylinder\r\n", service, pid, (value[0] - 128.0) / 2);
            }
            break;
            case 0x0F: {
                if (value.length != 1) return;
                int iat = value[0];
                iat -= 40;
                str = String.format("        [{0:X2}][{1:X2}]: {2}Celsius-Intake Air Temperature\r\n", service, pid, (iat));
            }
            break;
            case 0x10: {
                if (value.length != 2) return;
                double maf = (value[0] * 256 + value[1]) / 100.0;
                str = String.format("        [{0:X2}][{1:X2}]: {2:F}g/s-Air Flow Rate from Mass Air Flow Sensor\r\n", service, pid, (maf));
            }
            break;


            case 0x11: {
                if (value.length != 1) return;
                double position = value[0] * 100.0 / 255.0;
                str = String.format("        [{0:X2}][{1:X2}]: {2:F} Absolute Throttle Position\r\n", service, pid, position);
            }
            break;


            case 0x21: {
                if (value.length != 2) return;
                int distance = 256 * value[0] + value[1];
                str = String.format("        [{0:X2}][{1:X2}]: {2}km-Distance Travelled While MIL is Activated\r\n", service, pid, distance);
            }
            break;
            case 0x2F: {
                if (value.length != 1) return;
                double percent = value[0] * 100.0 / 255.0;
                str = String.format("        [{0:X2}][{1:X2}]: {2:F} Fuel level\r\n", service, pid, percent);
            }
            break;
            case 0x31: {
                if (value.length != 2) return;
                int distance = 256 * value[0] + value[1];
                str = String.format("        [{0:X2}][{1:X2}]: {2}km-Distance traveled since codes cleared\r\n", service, pid, distance);
            }
            break;

            default: {
                String hex = "";
                for (int i = 0; i < value.length; i++) {
                    hex += String.format("{0:X2} ", value[i]);
                }
                str = String.format("        [{0:X2}][{1:X2}]: {2}\r\n", service, pid, hex);

            }
            break;
        }
        OutputText(str);
    }

    /**
     * Prints the given path with a notice and returns; no file is created or changed.
     */
    public static void AppendAllText(String path, String contents) {
        System.out.println("writing ignored!! " + path);
    }


    /**
     * Expects "status;alarm" in hex, each up to 32 bits. parseUnsignedInt lets values from
     * 0x80000000 upward fit as negative ints, and the bit tests still work. Bits 0-31 of each are
     * printed in two rows, and nothing is stored.
     */
    private static void GfsDecodeFromString(String str) {

        String TabChars = "    ";
        String[] gfs = str.split(";");
        if (gfs.length != 2) {
            return;
        }
        OutputText(TabChars + "Geo-fence:" + "\r\n");
        TabChars += TabChars;
        Integer iStatus = Integer.parseUnsignedInt(gfs[0], 16);
        Integer iAlarm = Integer.parseUnsignedInt(gfs[1], 16);

        OutputText(TabChars + "Status:\r\n");
        OutputText("            ");
        for (int i = 0; i < 16; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strStatus = String.format("%1$s:%2$s, ", iStr, (iStatus & bitMask) != 0 ? "I" : "O");
            OutputText(strStatus);
        }
        OutputText("\r\n");
        OutputText("            ");
        for (int i = 16; i < 32; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strStatus = String.format("%1$s:%2$s, ", iStr, (iStatus & bitMask) != 0 ? "I" : "O");
            OutputText(strStatus);
        }
        OutputText("\r\n");
        OutputText(TabChars + "Alarm:\r\n");
        OutputText("            ");
        for (int i = 0; i < 16; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strAlarm = String.format("%1$s:%2$s, ", iStr, (iAlarm & bitMask) != 0 ? "Y" : "N");
            OutputText(strAlarm);
        }
        OutputText("\r\n");
        OutputText("            ");
        for (int i = 16; i < 32; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strAlarm = String.format("%1$s:%2$s, ", iStr, (iAlarm & bitMask) != 0 ? "Y" : "N");
            OutputText(strAlarm);
        }
        OutputText("\r\n");
    }


    /**
     * The value is a list of index;value pairs, and an odd part count is ignored. A pair at
     * position i is used only when its index text equals i and i is below 4. So
     * "0;13.98;1;55.64;2;4.10" stores car battery 13.98, device temperature 55.64 and inner
     * battery 4.10, while a list starting "1;..." stores nothing for its first pair.
     */
    private static void AdcDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        String TabChars = "    ";
        String[] adc = str.split(";");

        if (adc.length % 2 != 0) {
            return;
        }

        OutputText(TabChars + "Analog value:" + "\r\n");
        TabChars += TabChars;
        String[] infoAdc = new String[]{"Car Battery", "Device Temp.", "Inner Battery", "Input voltage"};
        String[] infoUnit = new String[]{"(V)", "(Celsius)", "(V)", "(V)"};

        for (Integer i = 0; i < adc.length / 2; i++) {
            if (i < infoAdc.length && i.toString().equals(adc[2 * i])) {
                String strAdc = String.format("%1$s%2$s: %3$s{3}-{4}\r\n", TabChars, i, adc[2 * i + 1], infoUnit[i], i < infoAdc.length ? infoAdc[i] : "Unknow");
                OutputText(strAdc);
                switch (infoAdc[i]) {
                    case "Car Battery":
                        oOBDDeviceData.CarBatteryInVolts = adc[2 * i + 1];
                        break;
                    case "Device Temp.":
                        oOBDDeviceData.DeviceTemp = adc[2 * i + 1];
                        break;
                    case "Inner Battery":
                        oOBDDeviceData.InnerBatteryInVolts = adc[2 * i + 1];
                        break;
                    case "Input voltage":
                        oOBDDeviceData.InputVoltage = adc[2 * i + 1];
                        break;
                    default:
                        break;
                }
            }
        }

    }


    /**
     * The mileage text is stored as sent, without validation.
     */
    private static void MgrDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        OutputText(String.format("    Mileage: %1$s(meters)\r\n", str));
        oOBDDeviceData.MileageInMeters = str;
    }


    /**
     * Expects "status;alarm" as hex, and any other part count is ignored. Each of status bits 0-15
     * sets its Status field to true or false, so every call overwrites all sixteen fields. Alarm
     * bits are only printed, and bits above 15 are ignored. The sample status C242 sets Moving,
     * ACC, Engine, Roaming and Inter roaming.
     */
    private static void SttDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {

        String TabChars = "    ";
        String[] stt = str.split(";");
        if (stt.length != 2) {
            return;
        }

        OutputText(TabChars + "STT:" + "\r\n");
        TabChars += TabChars;
        Integer iStatus = Integer.parseInt(stt[0], 16);
        Integer iAlarm = Integer.parseInt(stt[1], 16);
        String[] infoStatus = new String[]{"Power cut", "Moving", "Over speed", "Jamming", "Geo-fence alarming", "Immobolizer", "ACC", "Input high level", "Input mid level", "Engine", "Panic", "OBD alarm", "Course rapid change", "Speed rapid change", "Roaming", "Inter roaming"};
        String[] infoAlarm = new String[]{"Power cut", "Moved", "Over speed", "Jamming", "Geo-fence", "Towing", "Reserved", "Input low", "Input high", "Reserved", "Panic", "OBD", "Reserved", "Reserved", "Accident", "Battery low"};

        OutputText(TabChars + "Status:" + "\r\n");

        for (int i = 0; i < 16; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strStatus = String.format("            [Bit%1$s]:%2$s-%3$s\r\n", iStr, (iStatus & bitMask) != 0 ? 1 : 0, infoStatus[i]);
            OutputText(strStatus);

            switch (infoStatus[i]) {
                case "Power cut":
                    oOBDDeviceData.StatusPowerCut = (iStatus & bitMask) != 0;
                    break;
                case "Roaming":
                    oOBDDeviceData.StatusRoaming = (iStatus & bitMask) != 0;
                    break;
                case "Inter roaming":
                    oOBDDeviceData.StatusInterRoaming = (iStatus & bitMask) != 0;
                    break;
                case "Immobolizer":
                    oOBDDeviceData.StatusImmobolizer = (iStatus & bitMask) != 0;
                    break;
                case "Panic":
                    oOBDDeviceData.StatusPanic = (iStatus & bitMask) != 0;
                    break;
                case "Geo-fence alarming":
                    oOBDDeviceData.StatusGeoFenceAlarming = (iStatus & bitMask) != 0;
                    break;
                case "OBD alarm":
                    oOBDDeviceData.StatusOBDAlarm = (iStatus & bitMask) != 0;
                    break;
                case "Engine":
                    oOBDDeviceData.StatusEngine = (iStatus & bitMask) != 0;
                    break;
                case "Moving":
                    oOBDDeviceData.StatusMoving = (iStatus & bitMask) != 0;
                    break;
                case "Jamming":
                    oOBDDeviceData.StatusJamming = (iStatus & bitMask) != 0;
                    break;
                case "Over speed":
                    oOBDDeviceData.StatusOverSpeed = (iStatus & bitMask) != 0;
                    break;
                case "Input high level":
                    oOBDDeviceData.StatusInputHighLevel = (iStatus & bitMask) != 0;
                    break;
                case "Input mid level":
                    oOBDDeviceData.StatusInputMidLevel = (iStatus & bitMask) != 0;
                    break;
                case "ACC":
                    oOBDDeviceData.StatusACC = (iStatus & bitMask) != 0;
                    break;
                case "Course rapid change":
                    oOBDDeviceData.StatusCourseRapidChange = (iStatus & bitMask) != 0;
                    break;
                case "Speed rapid change":
                    oOBDDeviceData.StatusSpeedRapidChange = (iStatus & bitMask) != 0;
                    break;
                default:
                    break;
            }
        }

        OutputText(TabChars + "Alarm:" + "\r\n");
        for (int i = 0; i < 16; i++) {
            Integer bitMask = 1 << i;
            String iStr = String.format("%02d", i);
            String strAlarm = String.format("            [Bit%1$s]:%2$s-%3$s\r\n", iStr, (iAlarm & bitMask) != 0 ? 1 : 0, infoAlarm[i]);
            OutputText(strAlarm);
        }

    }


    /**
     * Expects MCC;MNC followed by LAC;CID;dbm triples, and fewer than five parts is ignored.
     * (parts - 2) / 3 cells are printed, at most seven, and nothing is stored.
     */
    private static void LbsDecodeFromString(String str) {

        String TabChars = "    ";
        String[] lbs = str.split(";");
        if (lbs.length < 5) {
            return;
        }

        OutputText(TabChars + "LBS:" + "\r\n");
        TabChars += TabChars;
        OutputText(String.format("%1$sMCC: %2$s(dec), MNC: %3$s(dec)\r\n", TabChars, lbs[0], lbs[1]));
        int stations = (lbs.length - 2) / 3;
        for (int i = 0; i < stations && i < 7; i++) {
            OutputText(String.format("%1$sCell%2$s: LAC: %3$s(hex), CID: {3}(hex), dbm: -{4}\r\n", TabChars, i, lbs[2 + i * 3], lbs[2 + i * 3 + 1], lbs[2 + i * 3 + 2]));
        }
    }

    /**
     * Expects exactly six parts: fix, latitude, longitude, speed, course and HDOP. Fix "3" maps to
     * 3D, "2" to 2D and anything else to No fixed. The hemisphere letter is replaced by a sign, so
     * "N49.177049" becomes "49.177049" and "W122.723174" becomes "-122.723174"; an empty
     * coordinate makes substring throw.
     */
    private static void GpsDecodeFromString(String str, OBDDeviceData oOBDDeviceData) {
        String TabChars = "    ";
        String[] gps = str.split(";");
        if (gps.length != 6) {
            return;
        }
        OutputText(TabChars + "GPS:" + "\r\n");
        TabChars += TabChars;
        OutputText(String.format("%1$sStatus: %2$s\r\n", TabChars, gps[0].equals("3") ? "3D" : gps[0].equals("2") ? "2D" : "No fixed"));
        oOBDDeviceData.GPSStatus = gps[0].equals("3") ? "3D" : gps[0].equals("2") ? "2D" : "No fixed";

        OutputText(String.format("%1$sLatitude: %2$s%3$s\r\n", TabChars, gps[1].substring(0, 1).equals("S") ? "-" : "", gps[1].substring(1)));
        oOBDDeviceData.GPSLatitude = (gps[1].substring(0, 1).equals("S") ? "-" : "") + gps[1].substring(1);

        OutputText(String.format("%1$sLongitude: %2$s%3$s\r\n", TabChars, gps[2].substring(0, 1).equals("W") ? "-" : "", gps[2].substring(1)));
        oOBDDeviceData.GPSLongitude = (gps[2].substring(0, 1).equals("W") ? "-" : "") + gps[2].substring(1);
        OutputText(String.format("%1$sSpeed: %2$s\r\n", TabChars, gps[3]));
        // An empty speed becomes 0. Otherwise it must parse as a whole number, or the frame's
        // remaining fields are lost to the catch in TextFrameDecode.
        oOBDDeviceData.GPSSpeed = gps[3].isEmpty() ? 0 : Integer.parseInt(gps[3]);

        OutputText(String.format("%1$sCourse: %2$s\r\n", TabChars, gps[4]));
        oOBDDeviceData.GPSCourse = gps[4];
        OutputText(String.format("%1$sHDOP: %2$s\r\n", TabChars, gps[5]));
        oOBDDeviceData.GPSHDOP = gps[5];
    }

    // Input is HHmmssddMMyy; Date takes years since 1900 and zero-based months
    private static Date GetDateTimeFromString(String str) {

        Date dt;
        try {
            // The sample "051913170919" gives 05:19:13 on day 17, month index 8 (September), year
            // 19 + 100, which is 2019, in the local time zone.
            dt = new Date((Integer.parseInt(str.substring(10, 12)) + 100), (Integer.parseInt(str.substring(8, 10)) - 1),
                    Integer.parseInt(str.substring(6, 8)),
                    Integer.parseInt(str.substring(0, 2)),
                    Integer.parseInt(str.substring(2, 4)),
                    Integer.parseInt(str.substring(4, 6)));
        } catch (Exception e) {
            // Any parse failure, such as a non-digit, gives 2000-01-01 00:00:00 instead of
            // throwing.
            dt = new Date(100, 0, 1, 0, 0, 0);
        }
        return dt;
    }


    /**
     * Confirms the candidate starts with "*TS01", ends at '#', and holds only bytes 0x20 to 0x7F,
     * with no second '*', in between. Java bytes are signed, so bytes above 0x7F are negative and
     * fail the lower-bound test.
     */
    private static boolean TextFrameFormatCheck(byte[] buffer, int first, int end) {
        String protocolVer = String.format("%02d", ProtocolVersion);
        String frameFirst = String.format("*TS%1$s", protocolVer);

        for (int i = 0; i < frameFirst.length(); i++) {
            if (buffer[first + i] != frameFirst.toCharArray()[i]) {
                return false;
            }
        }

        if (buffer[end] != txtEndChar) {
            return false;
        }

        for (int i = first + frameFirst.length(); i < end; i++) {
            if (buffer[i] < 0x20 || buffer[i] > 0x7F || buffer[i] == txtStartChar) {
                return false;
            }
        }
        return true;
    }

    /**
     * All decode tracing goes to standard output, with one println per call, so each piece appears
     * on its own line.
     */
    private static void OutputText(String value) {
        System.out.println(value);
    }

    /**
     * Splits on '#' and uses the first frame containing the key. "*TS01,ID,TIME,APN:internet"
     * loses "APN:", and its fourth comma field, "internet", is returned. If no frame contains the
     * key, "NoSIM" is returned.
     */
    private static String GetCode(String data, String key) {
        String[] frames = data.split("#");
        for (String frame : frames) {
            if (frame.contains(key)) {
                return frame.replace(key, "").split(",")[3];
            }
        }
        return "NoSIM";
    }





    /**
     * Decodes one sample frame starting from an empty record and prints the result. testString has
     * no GPS field, so its single record keeps zero coordinates and a distance of zero.
     */
    public static void main(String[] args) {
        String odbText = "*TS01,861107033601593,051913170919,GPS:3;N49.177049;W122.723174;0;0;1.19,STT:C242;0,MGR:709596933,ADC:0;13.98;1;55.64;2;4.10,CAN:0B00F004407D83C31200F4830B00FEC1CAC39404FFFFFFFF0B00FEE01DE92E001DE92E000B00FEEE6C3B962AFFFF3AFF0B00FEE56AA80100FFFFFFFF0B00FEE8402E0000FFFFA94F0B00FEE9BAED0300BAED03000B00F003D1000AFFFFFF5FFF0B00FEEFA7FFFF49FFFFFFFA0B00FEF6FF004D32FFFFFFFF0B00FEF7FFFFFFFF1901FFFF0B00FEFCFFA4FFFFFFFFFFFF,EGT:19350812,EVT:1#";
        String odbText2 = "*TS01,861107033601593,051913170919,GPS:3;N49.177049;W122.723174;0;0;1.19,STT:C242;0,MGR:709596933,ADC:0;13.98;1;55.64;2;4.10,CAN:0B00F004407D83C31200F4830B00FEC1CAC39404FFFFFFFF0B00FEE01DE92E001DE92E000B00FEEE6C3B962AFFFF3AFF0B00FEE56AA80100FFFFFFFF0B00FEE8402E0000FFFFA94F0B00FEE9BAED0300BAED03000B00F003D1000AFFFFFF5FFF0B00FEEFA7FFFF49FFFFFFFA0B00FEF6FF004D32FFFFFFFF0B00FEF7FFFFFFFF1901FFFF0B00FEFCFFA4FFFFFFFFFFFF,EGT:19350812,EVT:1#";
        String vn3 = "*TS01,861107033606360,054327280619,GPS:3;N45.696322;W120.823610;38;58;1.47,STT:C242;0,MGR:190514427,ADC:0;14.20;1;44.13;2;4.07,CAN:0B00F004F19E9ED12900FF9E0B00FEFCFFCFFFFFFFFFFFFF0B00FEE599AA0600AF1018000B00FEC1F3FBE010F3FBE0100B00FEEE8357202FFFFF4BFF,EGT:10479639,EVT:1#";

        String coded = "*TS01,861107033606360,054327280619,CAN:0B00F00448E1E05A2F00F4E00B00FEC18EC65C0FFFFFFFFF0B00FEE0B60C9D00B60C9D000B00FEEE844D802FFFFF55FF0B00FEE5F7B205002E5614000B00FEE95524050074360E000B00F003DD0000FFFFFF00FF0B00FEEFC1FFFF54FFFFFFFA0B00FEF6FF305463FF8943FF0B00FEF7FFFFFFFF1D011D010B00FEFCFF77FFFFFFFFFFFF,EGT:25371098,EVT:1#";
        String newCode = "*TS01,861107034211905,043806261119,CAN:0B00F004607D87DA15000F880B00FEC129EA9303FFFFFFFF0B00FEE097E80700F7A224000B00FEEE4EFF5027FFFFFFFF0B00FEE5693A010097C504000B00FEE8FFFFFFFFFFFF9E4D0B00FEE9CAE70000AE2604000B00F003D10015FFFF4F5E800B00FEEFFFFEFF450F7DEFFA0B00FEF6FF033AFFFFFFFFFF0B00FEF7FFFFFFFF1501FFFF0B00FEFCFFFFFFFFFFFFFFFF#";
        String longstr = "*TS01,868323029228761,024432250219,GPS:3;N49.177366;W122.723542;0;344;0.91,STT:C242;0,MGR:490784638,ADC:0;14.49;1;24.65;2;4.11,CAN:0B00F00471AAA9E31F00F4AA0B00FEC15ECE9C00829C9C000B00FEE0B2450600B24506000B00FEEE733E232BFFFF32FF0B00FEE583310000FFFFFFFF0B00FEE85B2D3E3EFFFFB54F0B00FEE9D28A00004B8A00000B00F003D07E1CFFFF0C82FF0B00FEEFADFFFF6FFFFFFFFA0B00FEBF933B7C7D868687860B00FEF6FF1A434DFFFFFFFF0B00FEF7FFFFFFFF1D01FFFF0B00FEFCFF93FFFFFFFFFFFF#";

        String testString = "*TS01,861641041996397,015555020921,CAN:0B00F004047D7DA62B00F47D0B00FEC180B0670280B067020B00FEF1FFF16FFCFFFF00FF0B00FEF6FF1A4E4DFFFFFFFF0B00FEEE80544B2FFFFF46FF0B00FEEFA9FFFF51FFFFFFFA0B00FEFCFFEFFFFFFFFFFFFF0B00FEF2000000FB0E06FFFF0B00FEE0A9A01800A9A018000B00FEBF8E717C7D757577760B00FD098014FC032933F803#";

        System.out.println(System.getProperty("java.class.path"));

        Decoder decoder = new Decoder();

        OBDDeviceData data = decoder.DecodeTextAndSave(testString, new OBDDeviceData());

        System.out.println(" ============== output ================" );
        System.out.println(coded);
        System.out.println(data);
    }

}

/*
 * Static helpers for the SDK. parseBeacons walks a raw BLE advertisement and builds a RECOBeacon
 * from any 16-bit service data, 128-bit service UUID and iBeacon-format manufacturer data it
 * finds, using the private byte checks below. The service-data path shares the static
 * decodedPayload: parseBeacons sizes it, decodeHeaderCO fills it, and parseBeacons then reads it.
 * Also here are dBm/milliwatt conversion, a Messenger send helper and the location-permission
 * check the manager runs before ranging or monitoring requests.
 */
package com.vellatra.recosdk;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.UUID;

public class BeaconUtils {
    /**
     * Converts dBm to milliwatts as 10^(dbm/10); for example -30 dBm gives 0.001 mW and 0 dBm
     * gives 1 mW.
     */
    protected static double dbmToMilliwatts(int dbm) {
        return java.lang.Math.pow(10.0, (dbm * 1.0) / 10.0);
    }


    /**
     * Masks to 0..255 so a byte such as 0xFF compares as 255 rather than -1.
     */
    private static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Inverse of dbmToMilliwatts, rounded: 0.001 mW gives round(-30.0) = -30. For 0 mW, log10 is
     * negative infinity, Math.round gives Long.MIN_VALUE and intValue keeps its low 32 bits, so
     * the result is 0; a negative input gives NaN, which also rounds to 0.
     */
    protected static int milliwattsToDbm(double mw){
        return Long.valueOf(Math.round(Math.log10(mw) * 10)).intValue();
    }

    /**
     * Reference UUID that matchesUuid compares a received 128-bit service UUID against.
     */
    static final UUID BEACON_UUID = UUID.fromString("28F67260-1000-48B3-ADE7-6CDA36C999D5");

    /**
     * offset is the type byte of a manufacturer-data structure, and the four bytes after it are
     * checked against fixed values. The caller must keep offset + 4 in range, which parseBeacons
     * does by first requiring a length of at least 26.
     */
    private static boolean isIBeaconPrefix(byte[] bytes, int offset) {
        return unsignedByte(bytes[offset + 1]) == 0x4c && unsignedByte(bytes[offset + 2]) == 0
                && unsignedByte(bytes[offset + 3]) == 2
                && unsignedByte(bytes[offset + 4]) == 21;
    }


    /**
     * Builds hex from the bytes at offset+iLength down to offset, reversing them because BLE
     * carries a 128-bit UUID least significant byte first, then compares the result with
     * BEACON_UUID. For a UUID structure of length 17, parseBeacons passes iLength 15, so the 16
     * bytes i+16 down to i+1 are read.
     */
    @SuppressLint("DefaultLocale")
    private static boolean matchesUuid(byte[] bytes, int offset, int iLength) {
        int i = 0;
        StringBuilder str = new StringBuilder();
        for (i = offset + iLength; i >= offset; i--) {
            str.append(String.format("%02X", bytes[i]));
        }
        str.setLength(str.length());
        String strReceivedUuid = str.toString().toUpperCase();
        // Dashes are removed so both strings are 32 uppercase hex digits.
        String strStoredUuid = BEACON_UUID.toString().replaceAll("-", "").toUpperCase();
        if(strReceivedUuid.equals(strStoredUuid)){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Shared between parseBeacons and decodeHeaderCO. Each service-data structure replaces it, so
     * its contents belong to the most recent parse.
     */
    static byte[] decodedPayload;

    /**
     * Compares iLength bytes at iOffset with the characters of "RE" and returns false at the first
     * mismatch. An iLength above 2 would index past that string and throw.
     */
    private static boolean checkHeaderRE(byte[] bytes, int iOffset, int iLength){
        boolean ret = true;
        int i=0, iCharRE=0;
        for(i=0; i<iLength; i++){
            iCharRE = unsignedByte( bytes[ iOffset + i ] );
            if(iCharRE != "RE".charAt(i)){
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Copies iLength bytes into decodedPayload, which the caller must size to at least iLength.
     * The first two bytes are copied unchanged; each later byte is XORed with the key bytes,
     * cycling by i % 2, so byte 2 uses the first key byte and byte 3 the second. Returns whether
     * the two unchanged bytes read "CO".
     */
    private static boolean decodeHeaderCO(byte[] bytes, int iOffset, int iLength){
        String strKey = "BK";
        byte[] bytesKey = strKey.getBytes( Charset.forName("UTF-8") );
        int i=0;
        for(i=0; i<iLength; i++){
            if(i<2){
                decodedPayload[i] = bytes[i+iOffset];
            }
            else{
                decodedPayload[i] = (byte) (bytes[i+iOffset] ^ bytesKey[i % bytesKey.length]);
            }
        }

        boolean ret = true;
        for(i=0; i<2; i++){
            if(unsignedByte(decodedPayload[i]) != "CO".charAt(i)){
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Returns a RECOBeacon built from a raw scan record, or null. Fields that are not found stay
     * Integer.MIN_VALUE and the UUID stays empty. In strict mode a record is accepted only if a
     * service-data structure passes both header checks or a 128-bit UUID matches BEACON_UUID;
     * iBeacon data alone never sets recoBeaconTypeCheck.
     */
    protected static RECOBeacon parseBeacons(byte[] scanRecord, boolean isStrict) {
        boolean recoBeaconTypeCheck = false;
        int major = Integer.MIN_VALUE, minor = Integer.MIN_VALUE, txPower = Integer.MIN_VALUE, batteryEnhanced = Integer.MIN_VALUE;
        int t, n;
        byte offset = 0;
        String strUUID = "";
        // Walk the length-prefixed structures of the advertisement
        scan:
        for (int i = 0; i < scanRecord.length; i += offset) {
            // Each structure is a length byte that counts the type byte and the data, followed by
            // the type byte. offset is a signed byte, so lengths above 127 read as negative and
            // end the walk, as do a zero length and a structure that would run past the array.
            offset = scanRecord[i];
            if(offset==0)
                break;
            if(offset < 0 || i + offset >= scanRecord.length)
                break;
            // Pre-incrementing moves i onto the type byte, and the loop's i += offset then lands
            // on the next length byte. For example, a structure at 0 with length 3 has its type at
            // 1 and the next length at 4.
            t = unsignedByte(scanRecord[++i]);
            switch (t) {
                case ScanRecord.DATA_TYPE_SERVICE_DATA_16_BIT:
                {
                    // A length of 5 covers the type byte, two header bytes and two payload bytes.
                    // A failed check here or below breaks out of the whole walk, so later
                    // structures are not read.
                    if(offset < 5) { break scan; }
                    int pos = i + 1;
                    boolean flagHeaderRE = checkHeaderRE(scanRecord, pos, 2);
                    if(!flagHeaderRE) { break scan; }
                    pos += 2;

                    // The payload is what remains after the type byte and the two header bytes, so
                    // a length of 14 gives 11 bytes.
                    decodedPayload = new byte[ offset-3 ];
                    boolean flagHeaderCO = decodeHeaderCO(scanRecord, pos, offset-3);
                    if(!flagHeaderCO) { break scan; }

                    ByteBuffer buffer = ByteBuffer.wrap(decodedPayload);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // With at least 11 bytes, the buffer skips 2 + 4 bytes and reads the
                    // little-endian signed short at payload bytes 6 and 7 as batteryEnhanced.
                    // Shorter payloads leave it at Integer.MIN_VALUE.
                    if(decodedPayload.length >= 11){
                        buffer.getShort();
                        buffer.getInt();
                        batteryEnhanced = buffer.getShort();
                    }
                    recoBeaconTypeCheck = true;
                }
                    break;
                case ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    // 128-bit service UUID
                {
                    // With a length of 17, offset - 2 selects the 16 UUID bytes starting at i+1.
                    if(!matchesUuid(scanRecord, i+1, offset-2)) {
                        break scan;
                    }
                    recoBeaconTypeCheck = true;
                }
                    break;
                case ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // manufacturer data: iBeacon uuid, major, minor, tx power
                {
                    // Unlike the other failures, a short or non-matching manufacturer structure
                    // returns null from the whole parse, whatever isStrict is.
                    if(offset < 26 || !isIBeaconPrefix(scanRecord, i))
                    return null;
                    // The sixteen bytes i+5..i+20 are appended in order as uppercase hex with no
                    // dashes.
                    for (n = i + 5; n <= i + 20; n++) {
                    strUUID += String.format("%02X", scanRecord[n]);
                }
                    // Major and minor are big-endian, so bytes 0x01 0x02 give 258. txPower keeps
                    // the sign of its byte, so 0xC5 gives -59.
                    major = unsignedByte(scanRecord[i + 21]) * 256
                        + unsignedByte(scanRecord[i + 22]);
                    minor = unsignedByte(scanRecord[i + 23]) * 256
                        + unsignedByte(scanRecord[i + 24]);
                    txPower = scanRecord[i + 25];
                }
                break;
                default:
                {
                    break;
                }
            }
        }
        // In non-strict mode a beacon is returned even when no structure matched, possibly with
        // every field unset.
        if(!recoBeaconTypeCheck && isStrict) {
            return null;
        }
        return new RECOBeacon(strUUID, major, minor, txPower, batteryEnhanced);
    }

    /**
     * Does nothing when there is no target messenger, and sets replyTo only when a reply messenger
     * is given. A RemoteException is swallowed, so callers get no signal that the send failed.
     */
    protected static void sendMessage(Messenger sendMessenger, Messenger myMessenger, int iWhat, Object obj) {
        if (sendMessenger == null) {
            return;
        }
        Message msg = Message.obtain(null, iWhat);
        msg.obj = obj;

        if(myMessenger != null) {
            msg.replyTo = myMessenger;
        }
        try {
            sendMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Either coarse or fine location is enough. Below API 23 the check is skipped and true is
     * returned, because those versions grant manifest permissions at install.
     */
    protected static boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}

/*
 * Shifts each char of a string up by a fixed amount to encode and down by it to decode, so the two
 * round-trip.
 */
package somo.common.utils;

public class StringCoder {


    private static final short CODESHIFT = 49;

    /**
     * Simple IMEI string encryption - just shifts chars by CODESHIFT value
     *
     * @param deviceId device id
     * @param encode true if encoding, false if decoding
     * @return encoded or decoded string
     */
    public static String encodeDeviceId(final String deviceId, boolean encode) {


        char[] buff = new char[deviceId.length()];


        short shift = encode ? CODESHIFT : (short)(- CODESHIFT);
        deviceId.getChars(0, deviceId.length(), buff, 0);
        for (int i = 0; i < buff.length; i++) {
            // The char cast keeps 16 bits, so shifts wrap modulo 65536 and still reverse.
            buff[i] = (char)(((short)buff[i]) + shift);
        }
        return new String(buff);

    }
}

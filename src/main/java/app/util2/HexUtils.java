package app.util2;

public final class HexUtils {
    private static void appendHexByte(final StringBuffer hexstr, byte b) {
        final String toHex = "0123456789ABCDEF";
        hexstr.append(toHex.charAt((b >> 4) & 0x0F));
        hexstr.append(toHex.charAt(b & 0x0F));
    }

    public static String hexToString(String hexString)
    {
        return new String(hexToBytes(hexString));
    }

    public static byte[] hexToBytes(String hexString)
    {
        int bufSize = hexString.length() / 2;
        byte[] retVal = new byte[bufSize];
        for (int i = 0; i < bufSize; i++) {
            int idx = i * 2;
            retVal[i] = Integer.valueOf(hexString.substring(idx, idx + 2), 16).byteValue();
        }
        return retVal;
    }

    public static String stringToHex(String inString) {
        byte[] byteArray = inString.getBytes();
        return bytesToHex(byteArray);
    }

    /**
     *  Converts a byte array into an uppercase hex String, two digits per byte.

     *  @param buffer The buffer to convert.
     *  @return The hex string, or an empty string if the buffer is null.
     */
    public static String bytesToHex(byte [] buffer)
    {
        String retVal;
        if (null == buffer) {
            retVal = "";
        } else {
            final StringBuffer hexstr = new StringBuffer(2 * buffer.length);
            for (int x = 0; x < buffer.length; x++) {
                appendHexByte(hexstr, buffer[x]);
            }
            retVal = hexstr.toString();
        }
        return retVal;
    }
}

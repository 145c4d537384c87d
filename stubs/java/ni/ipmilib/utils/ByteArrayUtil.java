// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.ipmilib.utils;

public class ByteArrayUtil {
	public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
		return intXFromByteArrayLsbFirst(data, offset, 2);
	}

	/** Reads length bytes, least significant first, as an unsigned value. */
	public static int intXFromByteArrayLsbFirst(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
}

/*
 * Keeps three 32-bit state words. seed resets them to fixed values and then stirs in each key byte
 * through update, which chains a table-driven CRC-32 step, a multiply-and-add step and a second
 * CRC step. nextByte derives a byte from the third word alone and leaves the state unchanged.
 */
package crypto;

import net.lingala.zip4j.util.Zip4jUtil;

public class ChecksumRandom {
	private final int[] state;

	public ChecksumRandom() {
		state = new int[3];
	}

	private int crcStep(int crc, byte data) {
		int tableIndex = (crc ^ data) & 0xFF;
		return crcTable[tableIndex] ^ (crc >>> 8);
	}

	public byte nextByte() {
		int a = state[2] | 2;
		int result = a * (a ^ 1);
		return (byte) (result >>> 8);
	}

	public void seed(char[] key) {
		state[0] = 0x12345678;
		state[1] = 0x23456789;
		state[2] = 0x34567890;

		for (byte b : Zip4jUtil.convertCharArrayToByteArray(key, true)) {
			int unsigned = b & 0xFF;
			update((byte) unsigned);
		}
	}

	public void update(byte input) {
		// Order matters: word 1 uses the freshly updated word 0, and word 2 takes the top byte of
		// the new word 1.
		state[0] = crcStep(state[0], input);
		state[1] = state[1] + (state[0] & 0xFF);
		int temp = state[1] * 134775813 + 1;
		state[1] = temp;
		state[2] = crcStep(state[2], (byte) (temp >> 24));
	}

	private static final int[] crcTable = new int[256];
	static {
		int polynomial = 0xEDB88320;
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) == 1) {
					crc = (crc >>> 1) ^ polynomial;
				} else {
					crc = crc >>> 1;
				}
			}
			crcTable[i] = crc;
		}
	}
}

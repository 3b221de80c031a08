/*
 * Decrypts hex text with a 64-bit block cipher under a 16-byte key. setKey() fixes the key;
 * decrypt() turns hex into bytes, runs crypt() on each 8-byte block and trims the decoded string.
 * crypt() expands the key into 52 subkeys with expandKey(), builds the reversed, inverted schedule
 * with mulInverse() and negation, and runs eight rounds of multiplication modulo 65537, addition
 * modulo 65536 and XOR on four 16-bit words.
 */
package unnamed;

public final class IdeaCipher {

	private byte[] key;
	
	public final byte[] setKey(String key) {
		// Shorter keys are filled out with '0' characters and longer ones are cut, so "abc" gains
		// thirteen zeros.
		int length = key.length();
		if (length < 16) {
			for (int i = 0; i < 16 - length; i++) {
				key = key.concat("0");
			}
		} else {
			key = key.substring(0, 16);
		}
		
		// Bytes use the platform default charset, so only single-byte characters give exactly 16
		// bytes.
		this.key = key.getBytes();
		
		return this.key;
	}
	
	public final String decrypt(String text) {
		String result = "";
		
		try {
			// An odd hex length, a bad hex digit, or no key set yet is printed and leaves result
			// empty.
			text = new String(crypt(key, hexToBytes(text.getBytes()), false));
			// 去掉末尾6个字符
			result = text.substring(0, text.length() - 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	// algorithm utilities
	private static int readShort(final byte[] data, final int offset) {
		return ((data[offset] << 8) & 0xFF00) + (data[offset + 1] & 0xFF);
	}
	
	private static void writeShort(final int value, final byte[] data, final int offset) {
		data[offset] = (byte)(value >>> 8);
		data[offset + 1] = (byte)value;
	}
	
	// multiplication modulo 65537, where 0 stands for 65536
	private static int mulMod(final int a, final int b) {
		int result;
		// A zero factor stands for 65536, which is -1 modulo 65537, so it negates the other
		// factor; two zeros give 65537 & 0xFFFF = 1.
		if (a == 0) {
			result = 65537 - b;
		}
		else if (b == 0) {
			result = 65537 - a;
		}
		else {
			// The product may exceed Integer.MAX_VALUE, but the mask and the unsigned shift read
			// its 32 bits as unsigned. Since 65536 is -1 modulo 65537, the product reduces to low
			// - high, and the +1 with the final mask adds 65537 when that is negative; 2 × 32768
			// has low 0 and high 1, giving 0, which means 65536.
			final int product = a * b;
			final int low = product & 0xFFFF;
			final int high = product >>> 16;
			result = low - high + ((low < high) ? 1 : 0);
		}
		return result & 0xFFFF;
	}
	
	private int[] expandKey(final byte[] keyBytes) {
		final int[] subKeys = new int[52];
		byte[] padded = keyBytes;
		if (keyBytes.length < 16) {
			padded = new byte[16];
			System.arraycopy(keyBytes, 0, padded, padded.length - keyBytes.length, keyBytes.length);
		}
		for (int i = 0; i < 8; ++i) {
			subKeys[i] = readShort(padded, i << 1);
		}
		// Each later subkey joins the low 7 bits of one earlier subkey, shifted up 9, with the top
		// 9 bits of another; the j & 7 cases pick both from the previous group of eight, wrapping
		// within it.
		for (int j = 8; j < 52; ++j) {
			if ((j & 0x7) < 6) {
				subKeys[j] = ((subKeys[j - 7] & 0x7F) << 9 | subKeys[j - 6] >> 7);
				subKeys[j] &= 0xFFFF;
			}
			else if ((j & 0x7) == 0x6) {
				subKeys[j] = ((subKeys[j - 7] & 0x7F) << 9 | subKeys[j - 14] >> 7);
				subKeys[j] &= 0xFFFF;
			}
			else {
				subKeys[j] = ((subKeys[j - 15] & 0x7F) << 9 | subKeys[j - 14] >> 7);
				subKeys[j] &= 0xFFFF;
			}
		}
		return subKeys;
	}
	
	// multiplicative inverse modulo 65537
	private static int mulInverse(int n) {
		// 0 and 1 are their own inverses and come back unchanged.
		if (n >= 2) {
			int inverse = 1;
			// Extended Euclid on 65537 and n with 16-bit coefficients; for n = 2 the remainder is
			// 1 at once, and 1 - 32768 masks to 32769, since 2 × 32769 = 65538, which is 1 modulo
			// 65537.
			int coefficient = 65537 / n;
			int remainder = 65537 % n;
			while (true) {
				if (remainder == 1) {
					inverse = 1 - coefficient;
					break;
				}
				final int q1 = n / remainder;
				n %= remainder;
				inverse += coefficient * q1;
				inverse &= 0xFFFF;
				if (n == 1) {
					break;
				}
				final int q2 = remainder / n;
				remainder %= n;
				coefficient += inverse * q2;
				coefficient &= 0xFFFF;
			}
			return inverse & 0xFFFF;
		}
		return n;
	}

	private static byte[] pad(final byte[] data, final int blockSize) {
		final int length = data.length;
		// Always adds 1 to blockSize bytes, each holding the count: 5 bytes at block size 8 gain
		// three 3s, and a 16-byte key gains sixteen 16s.
		final int padLength = blockSize - length % blockSize;
		final byte[] padded = new byte[length + padLength];
		System.arraycopy(data, 0, padded, 0, length);
		for (int i = length; i < padded.length; ++i) {
			padded[i] = (byte)padLength;
		}
		return padded;
	}
	
	private byte[] crypt(final byte[] keyBytes, final byte[] input, final boolean encrypt) {
		final byte[] paddedKey = pad(keyBytes, 16);
		// Ciphertext is whole blocks and is taken as it is; only a partial last block is padded.
		final byte[] paddedInput = input.length % 8 == 0 ? input : pad(input, 8);
		final int blocks = paddedInput.length / 8;
		final byte[] result = new byte[paddedInput.length];
		for (int i = 0; i < blocks; ++i) {
			final byte[] blockKey = new byte[16];
			final byte[] block = new byte[8];
			// Only the first 16 bytes of the padded key are used, so the bytes from setKey() pass
			// through unchanged.
			System.arraycopy(paddedKey, 0, blockKey, 0, 16);
			System.arraycopy(paddedInput, i << 3, block, 0, 8);
			final byte[] key = blockKey;
			final byte[] in = block;
			int mode = 0;
			final byte[] out = new byte[8];
			final int[] subKeys;
			if (mode == 0) {
				// decryption subkeys: inverted and in reverse order
				final int[] encryptionKeys = this.expandKey(key);
				int dst = 52;
				int src = 0;
				final int[] inverted = new int[52];
				final int inv1 = mulInverse(encryptionKeys[src++]);
				final int neg1 = 0 - encryptionKeys[src++] & 0xFFFF;
				final int neg2 = 0 - encryptionKeys[src++] & 0xFFFF;
				final int inv2 = mulInverse(encryptionKeys[src++]);
				inverted[--dst] = inv2;
				inverted[--dst] = neg2;
				inverted[--dst] = neg1;
				inverted[--dst] = inv1;
				// Middle groups store their two negated additive keys swapped, unlike the end
				// groups, while each mixing key pair moves unchanged.
				for (int j = 1; j < 8; ++j) {
					final int mix1 = encryptionKeys[src++];
					final int mix2 = encryptionKeys[src++];
					inverted[--dst] = mix2;
					inverted[--dst] = mix1;
					final int inv3 = mulInverse(encryptionKeys[src++]);
					final int neg3 = 0 - encryptionKeys[src++] & 0xFFFF;
					final int neg4 = 0 - encryptionKeys[src++] & 0xFFFF;
					final int inv4 = mulInverse(encryptionKeys[src++]);
					inverted[--dst] = inv4;
					inverted[--dst] = neg3;
					inverted[--dst] = neg4;
					inverted[--dst] = inv3;
				}
				final int mix3 = encryptionKeys[src++];
				final int mix4 = encryptionKeys[src++];
				inverted[--dst] = mix4;
				inverted[--dst] = mix3;
				final int inv5 = mulInverse(encryptionKeys[src++]);
				final int neg5 = 0 - encryptionKeys[src++] & 0xFFFF;
				final int neg6 = 0 - encryptionKeys[src++] & 0xFFFF;
				final int inv6 = mulInverse(encryptionKeys[src]);
				inverted[--dst] = inv6;
				inverted[--dst] = neg6;
				inverted[--dst] = neg5;
				inverted[--dst] = inv5;
				subKeys = inverted;
			}
			else {
				subKeys = this.expandKey(key);
			}
			final int[] keys = subKeys;
			int keyIndex = 0;
			int x1 = readShort(in, 0);
			int x2 = readShort(in, 2);
			int x3 = readShort(in, 4);
			int x4 = readShort(in, 6);
			for (int k = 0; k < 8; ++k) {
				final int p1 = mulMod(x1, keys[keyIndex++]);
				final int p2 = (x2 + keys[keyIndex++]) & 0xFFFF;
				final int p3 = (x3 + keys[keyIndex++]) & 0xFFFF;
				final int p4 = mulMod(x4, keys[keyIndex++]);
				// The middle words come out swapped each round; the output step reads x3 into y2
				// and x2 into y3 to undo the last swap.
				final int t1 = p3 ^ p1;
				final int t2 = p2 ^ p4;
				final int t3 = mulMod(t1, keys[keyIndex++]);
				final int t4 = (t2 + t3) & 0xFFFF;
				final int t5 = mulMod(t4, keys[keyIndex++]);
				final int t6 = (t3 + t5) & 0xFFFF;
				x1 = (p1 ^ t5);
				x4 = (p4 ^ t6);
				x2 = (t5 ^ p3);
				x3 = (t6 ^ p2);
			}
			final int y1 = mulMod(x1, keys[keyIndex++]);
			final int y2 = (x3 + keys[keyIndex++]) & 0xFFFF;
			final int y3 = (x2 + keys[keyIndex++]) & 0xFFFF;
			final int y4 = mulMod(x4, keys[keyIndex]);
			writeShort(y1, out, 0);
			writeShort(y2, out, 2);
			writeShort(y3, out, 4);
			writeShort(y4, out, 6);
			System.arraycopy(out, 0, result, i << 3, 8);
		}
		return result;
	}
	
	private static byte[] hexToBytes(final byte[] hex) {
		if (hex.length % 2 != 0) {
			throw new IllegalArgumentException("Length Not Double Num");
		}
		final byte[] bytes = new byte[hex.length / 2];
		for (int i = 0; i < hex.length; i += 2) {
			bytes[i / 2] = (byte)Integer.parseInt(new String(hex, i, 2), 16);
		}
		return bytes;
	}
}

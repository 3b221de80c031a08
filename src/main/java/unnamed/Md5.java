/*
 * Computes an MD5 digest of a string as 32 lowercase hex digits. hash packs the characters into
 * 32-bit words, adds padding and the bit length, then runs 64 steps over each 16-word block. Each
 * step goes through a round helper into rotateAdd, and every addition uses addUnsigned. toHex
 * formats the four state words in turn.
 */
package unnamed;

public final class Md5 {
	private String hexDigits = "0123456789abcdef";

	/**
	 * Writes the bytes of value lowest first, each as high then low nibble, so 0x01234567 becomes
	 * "67452301".
	 */
	private String toHex(int value) {
		String hex = "";
		for (int i = 0; i <= 3; i++)
			hex = new StringBuffer(String.valueOf(hex)).append(this.hexDigits.charAt(0xf & value >> i * 8 + 4)).append(this.hexDigits.charAt(0xf & value >> i * 8)).toString();
		return hex;
	}

	/**
	 * Wrapping 32-bit add: the low 31 bits are summed and both sign bits are folded in by XOR, so
	 * 0x80000000 + 0x80000000 gives 0.
	 */
	private static int addUnsigned(int x, int y) {
		return (x & 0x7fffffff) + (y & 0x7fffffff) ^ x & 0x80000000 ^ y & 0x80000000;
	}

	/**
	 * One step: adds q, a, message word x and constant t, rotates the sum left by s bits, then
	 * adds b.
	 */
	private int rotateAdd(int q, int a, int b, int x, int s, int t) {
		int sum = addUnsigned(addUnsigned(a, q), addUnsigned(x, t));
		return addUnsigned(sum << s | sum >>> 32 - s, b);
	}

	/**
	 * F takes each bit from c where b is 1 and from d where b is 0.
	 */
	private int roundF(int a, int b, int c, int d, int x, int s, int t) {
		return rotateAdd(b & c | ~b & d, a, b, x, s, t);
	}

	/**
	 * G takes each bit from b where d is 1 and from c where d is 0.
	 */
	private int roundG(int a, int b, int c, int d, int x, int s, int t) {
		return rotateAdd(b & d | c & (d ^ 0xffffffff), a, b, x, s, t);
	}

	private int roundH(int a, int b, int c, int d, int x, int s, int t) {
		return rotateAdd(b ^ c ^ d, a, b, x, s, t);
	}

	private int roundI(int a, int b, int c, int d, int x, int s, int t) {
		return rotateAdd(c ^ (b | d ^ 0xffffffff), a, b, x, s, t);
	}

	public final String hash(String text) {
		// Leaves room for the text, the 0x80 marker and the 64-bit length, rounded up to whole
		// 16-word blocks: 0 to 55 characters give 16 words, and 56 to 119 give 32.
		int[] words = new int[((text.length() + 8 >> 6) + 1 << 4)];
		int i;
		for (i = 0; i < words.length; i++)
			words[i] = 0;
		for (i = 0; i < text.length(); i++)
			words[i >> 2] |= text.charAt(i) << 8 * (i % 4);
		// i now equals the length, so the marker lands right after the text; for "abc" it fills
		// the top byte of word 0.
		words[i >> 2] |= 128 << 8 * (i % 4);
		// The bit count goes in the next-to-last word, and the last word stays zero as the high
		// half.
		words[words.length - 2] = text.length() << 3;
		int a = 1732584193;
		int b = -271733879;
		int c = -1732584194;
		int d = 271733878;
		// Each pass mixes one 16-word block in four rounds of 16 steps, each step with its own
		// word, rotation and constant.
		for (int block = 0; block < words.length; block += 16) {
			int oldA = a;
			int oldB = b;
			int oldC = c;
			int oldD = d;
			a = roundF(a, b, c, d, words[(block + 0)], 7, -680876936);
			d = roundF(d, a, b, c, words[(block + 1)], 12, -389564586);
			c = roundF(c, d, a, b, words[(block + 2)], 17, 606105819);
			b = roundF(b, c, d, a, words[(block + 3)], 22, -1044525330);
			a = roundF(a, b, c, d, words[(block + 4)], 7, -176418897);
			d = roundF(d, a, b, c, words[(block + 5)], 12, 1200080426);
			c = roundF(c, d, a, b, words[(block + 6)], 17, -1473231341);
			b = roundF(b, c, d, a, words[(block + 7)], 22, -45705983);
			a = roundF(a, b, c, d, words[(block + 8)], 7, 1770035416);
			d = roundF(d, a, b, c, words[(block + 9)], 12, -1958414417);
			c = roundF(c, d, a, b, words[(block + 10)], 17, -42063);
			b = roundF(b, c, d, a, words[(block + 11)], 22, -1990404162);
			a = roundF(a, b, c, d, words[(block + 12)], 7, 1804603682);
			d = roundF(d, a, b, c, words[(block + 13)], 12, -40341101);
			c = roundF(c, d, a, b, words[(block + 14)], 17, -1502002290);
			b = roundF(b, c, d, a, words[(block + 15)], 22, 1236535329);
			a = roundG(a, b, c, d, words[(block + 1)], 5, -165796510);
			d = roundG(d, a, b, c, words[(block + 6)], 9, -1069501632);
			c = roundG(c, d, a, b, words[(block + 11)], 14, 643717713);
			b = roundG(b, c, d, a, words[(block + 0)], 20, -373897302);
			a = roundG(a, b, c, d, words[(block + 5)], 5, -701558691);
			d = roundG(d, a, b, c, words[(block + 10)], 9, 38016083);
			c = roundG(c, d, a, b, words[(block + 15)], 14, -660478335);
			b = roundG(b, c, d, a, words[(block + 4)], 20, -405537848);
			a = roundG(a, b, c, d, words[(block + 9)], 5, 568446438);
			d = roundG(d, a, b, c, words[(block + 14)], 9, -1019803690);
			c = roundG(c, d, a, b, words[(block + 3)], 14, -187363961);
			b = roundG(b, c, d, a, words[(block + 8)], 20, 1163531501);
			a = roundG(a, b, c, d, words[(block + 13)], 5, -1444681467);
			d = roundG(d, a, b, c, words[(block + 2)], 9, -51403784);
			c = roundG(c, d, a, b, words[(block + 7)], 14, 1735328473);
			b = roundG(b, c, d, a, words[(block + 12)], 20, -1926607734);
			a = roundH(a, b, c, d, words[(block + 5)], 4, -378558);
			d = roundH(d, a, b, c, words[(block + 8)], 11, -2022574463);
			c = roundH(c, d, a, b, words[(block + 11)], 16, 1839030562);
			b = roundH(b, c, d, a, words[(block + 14)], 23, -35309556);
			a = roundH(a, b, c, d, words[(block + 1)], 4, -1530992060);
			d = roundH(d, a, b, c, words[(block + 4)], 11, 1272893353);
			c = roundH(c, d, a, b, words[(block + 7)], 16, -155497632);
			b = roundH(b, c, d, a, words[(block + 10)], 23, -1094730640);
			a = roundH(a, b, c, d, words[(block + 13)], 4, 681279174);
			d = roundH(d, a, b, c, words[(block + 0)], 11, -358537222);
			c = roundH(c, d, a, b, words[(block + 3)], 16, -722521979);
			b = roundH(b, c, d, a, words[(block + 6)], 23, 76029189);
			a = roundH(a, b, c, d, words[(block + 9)], 4, -640364487);
			d = roundH(d, a, b, c, words[(block + 12)], 11, -421815835);
			c = roundH(c, d, a, b, words[(block + 15)], 16, 530742520);
			b = roundH(b, c, d, a, words[(block + 2)], 23, -995338651);
			a = roundI(a, b, c, d, words[(block + 0)], 6, -198630844);
			d = roundI(d, a, b, c, words[(block + 7)], 10, 1126891415);
			c = roundI(c, d, a, b, words[(block + 14)], 15, -1416354905);
			b = roundI(b, c, d, a, words[(block + 5)], 21, -57434055);
			a = roundI(a, b, c, d, words[(block + 12)], 6, 1700485571);
			d = roundI(d, a, b, c, words[(block + 3)], 10, -1894986606);
			c = roundI(c, d, a, b, words[(block + 10)], 15, -1051523);
			b = roundI(b, c, d, a, words[(block + 1)], 21, -2054922799);
			a = roundI(a, b, c, d, words[(block + 8)], 6, 1873313359);
			d = roundI(d, a, b, c, words[(block + 15)], 10, -30611744);
			c = roundI(c, d, a, b, words[(block + 6)], 15, -1560198380);
			b = roundI(b, c, d, a, words[(block + 13)], 21, 1309151649);
			a = roundI(a, b, c, d, words[(block + 4)], 6, -145523070);
			d = roundI(d, a, b, c, words[(block + 11)], 10, -1120210379);
			c = roundI(c, d, a, b, words[(block + 2)], 15, 718787259);
			b = roundI(b, c, d, a, words[(block + 9)], 21, -343485551);
			// Adding back the saved state closes the block, so each block builds on all earlier
			// ones.
			a = addUnsigned(a, oldA);
			b = addUnsigned(b, oldB);
			c = addUnsigned(c, oldC);
			d = addUnsigned(d, oldD);
		}
		return new StringBuffer(String.valueOf(toHex(a))).append(toHex(b)).append(toHex(c)).append(toHex(d)).toString();
	}
}

/*
 * Keeps two static key bitmasks and converts between device key codes or game actions and single
 * mask bits. heldKeys marks keys still counted as down, and pressedKeys marks presses not yet
 * read. wasPressed treats a pressed bit as one-shot by clearing it, while a held bit keeps
 * answering true. consumeKey answers only to a pressed bit and then clears it from both sets.
 * reset zeroes both.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {

    /**
     * Bit set in the keyCodeToMask layout; wasPressed never clears it, while consumeKey and reset
     * do.
     */
    public static int heldKeys = 0;

    /**
     * Bits here are cleared by whichever of wasPressed or consumeKey reads them first.
     */
    public static int pressedKeys = 0;

    /**
     * Always returns false; no area test is made.
     */
    public static boolean checkArea(int x, int y, int width, int height) {
        return false;
    }

    /**
     * Each recognised code maps to its own bit, with the numeric keys on bits 0 to 9, so results
     * can be ORed into one mask. Game actions share this switch with key codes; for example,
     * Canvas.UP gives 1024 and the -21 soft key gives 32768.
     */
    public static int keyCodeToMask(int code) {
        switch (code) {
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_POUND:
                return 524288;
            case Canvas.UP:
                return 1024;
            case Canvas.DOWN:
                return 2048;
            case Canvas.LEFT:
                return 4096;
            case Canvas.RIGHT:
                return 8192;
            case Canvas.FIRE:
                return 16384;
            case Canvas.GAME_B:
                return 1048576;
            case Canvas.GAME_C:
                return 2097152;
            // soft keys
            case -21:
                return 32768;
            case -22:
                return 65536;
        }
        // An unknown code gives 0, which sets no bit when ORed in.
        return 0;
    }

    /**
     * Reverses keyCodeToMask one bit at a time. A mask with several bits, the GAME_B or GAME_C
     * bit, or an unknown bit all give 0.
     */
    public static final int maskToKeyCode(int mask) {
        switch (mask) {
            case 1:
                return Canvas.KEY_NUM0;
            case 2:
                return Canvas.KEY_NUM1;
            case 4:
                return Canvas.KEY_NUM2;
            case 8:
                return Canvas.KEY_NUM3;
            case 16:
                return Canvas.KEY_NUM4;
            case 32:
                return Canvas.KEY_NUM5;
            case 64:
                return Canvas.KEY_NUM6;
            case 128:
                return Canvas.KEY_NUM7;
            case 256:
                return Canvas.KEY_NUM8;
            case 512:
                return Canvas.KEY_NUM9;
            case 1024:
                return Canvas.UP;
            case 2048:
                return Canvas.DOWN;
            case 8192:
                return Canvas.RIGHT;
            case 4096:
                return Canvas.LEFT;
            case 16384:
                return Canvas.FIRE;
            case 32768:
                return -21;
            case 65536:
                return -22;
            case 262144:
                return Canvas.KEY_STAR;
            case 524288:
                return Canvas.KEY_POUND;
        }
        return 0;
    }

    /**
     * True if any bit of mask is pressed or held. Only the matched pressed bits are cleared, so
     * with mask 1028 and only bit 1024 pressed, a first call returns true and a second returns
     * false unless 1024 is also held.
     */
    public static boolean wasPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            pressedKeys &= ~mask;
            return true;
        }
        // A held bit answers true on every call without being cleared.
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A held bit alone returns false, so this answers once per press and then drops the bits from
     * both sets.
     */
    public static boolean consumeKey(int mask) {
        if ((pressedKeys & mask) != 0) {
            pressedKeys &= ~mask;
            heldKeys &= ~mask;
            return true;
        }
        return false;
    }

    /**
     * Clears both sets at once, so no earlier press or hold carries over.
     */
    public static final void reset() {
        pressedKeys = heldKeys = 0;
    }

}

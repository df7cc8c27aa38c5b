/*
 * Turns key presses into characters. In direct mode each press queues one character, tagged with a
 * mode byte, in a 60-slot circular buffer that a consumer drains through nextChar. In multi-tap
 * mode, digit keys instead edit textBuffer, cycling through the letters defined for each key. The
 * constructor splits the definition string on '^' into ten per-key character lists. The public
 * input and read methods are synchronized on the instance, so buffer writes from key events and
 * reads do not interleave.
 */
package app.quiz;

import z.playw.bubbleboom.Mid;

/** Multi-tap text input fed through a circular buffer of key events */
public final class MultiTapInput {

    /* Last character read from the buffer and input flags */
    public byte mode;
    /**
     * Gates keyPressed only; keyPressedAlt is gated by alphaEnabled instead.
     */
    public boolean enabled = true;
    public char lastChar;
    public boolean hasPending = false;
    public boolean alphaEnabled = true;
    public StringBuffer textBuffer;

    /* Circular input buffer */
    private char[][] keyChars;
    private short readPos;
    private short writePos;
    private byte[] modes;
    private char[] chars;

    /* Multi-tap state */
    private boolean multiTap = false;
    /**
     * Length cap for textBuffer checked in cycleKey before a new character starts.
     */
    private int maxLength = 0;
    private int lastKeyIndex = -1;
    private int cycleIndex = 0;
    /**
     * Together with lastKeyIndex, decides whether a repeat press within 1000 ms cycles the last
     * character instead of adding one.
     */
    private long lastPressTime;

    public MultiTapInput(String keyDefs) {
        parseKeyMap(keyDefs);
    }

    private void parseKeyMap(String keyDefs) {
        // Entry i lists the characters for digit key i. Only the first ten '^'-separated parts are
        // read, and because keyChars has length 10, the indices 10 and 11 that keyToDigit gives
        // for '*' and '#' fail cycleKey's range check.
        char[][] defs = new char[10][];
        String[] lines = GameContext.splitString(keyDefs, '^');
        for (int i = 0; i < defs.length; i++) {
            String line = lines[i];
            defs[i] = new char[line.length()];
            if (line != null) {
                for (int j = 0; j < line.length(); j++) {
                    defs[i][j] = line.charAt(j);
                }
            } else {
                defs[i] = new char[0];
            }
        }
        initBuffers(defs, 60);
        multiTap = false;
        cycleIndex = 0;
        textBuffer = null;
    }

    /** Synchronized: clears input buffer */
    public final synchronized void clearBuffer() {
        // Moving the read index onto the write index discards every unread entry.
        readPos = writePos;
        hasPending = false;
    }

    private void initBuffers(char[][] keys, int bufSize) {
        this.keyChars = keys;
        writePos = 0;
        readPos = 0;
        modes = new byte[bufSize];
        chars = new char[bufSize];
        hasPending = false;
    }

    /** Returns next character from buffer, or \b if empty */
    public final synchronized char nextChar() {
        // '\b' doubles as the empty-buffer result, the same value the key handlers treat as an
        // unmapped key.
        if (!hasPending) return '\b';
        // The entry's mode and character are left in public fields so the caller can read the mode
        // along with the returned character.
        mode = modes[readPos];
        lastChar = chars[readPos];
        advanceRead();
        return lastChar;
    }

    /** Synchronized: key pressed handling for input events */
    public final synchronized void keyPressed(int code) {
        if (!enabled) return;
        if (multiTap) {
            multiTapPress(code);
        } else {
            int digit = keyToDigit(code);
            if (digit != -1) {
                // Digit, '*' and '#' keys queue their own character: code 42 gives index 10, which
                // selects '*' from the string.
                appendChar((byte) 0, "0123456789*#".charAt(digit));
                return;
            }
            char ch = Mid.keyToChar(code);
            if (ch == '\b') return;
            appendChar((byte) 0, ch);
        }
    }

    /** Synchronized: key pressed handling for alternate input (mode=1) */
    public final synchronized void keyPressedAlt(int code) {
        // Ignored while multi-tap is active; entries queued here carry mode 1.
        if (!alphaEnabled | multiTap) return;
        int digit = keyToDigit(code);
        if (digit != -1) {
            appendChar((byte) 1, "0123456789*#".charAt(digit));
            return;
        }
        char ch = Mid.keyToChar(code);
        if (ch == '\b') return;
        appendChar((byte) 1, ch);
    }

    /** Synchronized: multi-tap cycling logic */
    private synchronized void multiTapPress(int keyCode) {
        int digit = keyToDigit(keyCode);
        if (digit != -1) {
            cycleKey(digit);
        } else {
            char ch = Mid.keyToChar(keyCode);
            if (ch != '\b') appendChar((byte) 0, ch);
        }
    }

    /** Cycles through chars for a given key index during multi-tap input */
    private void cycleKey(int keyIndex) {
        long now = System.currentTimeMillis();
        // For a key defined as "abc": the first press appends 'a'; a second press within 1000 ms
        // deletes it and appends 'b'; a third gives 'c'; a fourth wraps to 'a'. Keys with a single
        // character never cycle and append on each press.
        if (keyIndex >= 0 && keyIndex < keyChars.length && keyChars[keyIndex].length > 0) {
            if (keyIndex == lastKeyIndex && lastPressTime + 1000L > now && keyChars[keyIndex].length > 1) {
                deleteLastChar();
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length;
            } else {
                cycleIndex = 0;
                // When the text is at maxLength, the character at the last allowed position is
                // removed so the new one takes its place.
                if (textBuffer.length() >= maxLength) {
                    textBuffer.deleteCharAt(maxLength - 1);
                }
            }
            textBuffer.append(keyChars[keyIndex][cycleIndex]);
            lastPressTime = now;
            lastKeyIndex = keyIndex;
        }
    }

    /** Maps keycode to digit 0-9, *=10, #=11, returns -1 otherwise */
    private static int keyToDigit(int code) {
        // The codes are the character values of '0' to '9', '*' and '#', which MIDP uses as its
        // standard keypad codes.
        switch (code) {
            case 48:  return 0;
            case 49:  return 1;
            case 50:  return 2;
            case 51:  return 3;
            case 52:  return 4;
            case 53:  return 5;
            case 54:  return 6;
            case 55:  return 7;
            case 56:  return 8;
            case 57:  return 9;
            case 42:  return 10;
            case 35:  return 11;
            default:  return -1;
        }
    }

    /** Deletes last char from text buffer */
    private void deleteLastChar() {
        if (textBuffer.length() > 0) {
            textBuffer.deleteCharAt(textBuffer.length() - 1);
        }
    }

    /** Appends a char with mode to the circular input buffer */
    private void appendChar(byte inputMode, char ch) {
        // Writes do not check readPos, so once 60 entries are unread, later ones overwrite the
        // oldest.
        modes[writePos] = inputMode;
        chars[writePos] = ch;
        writePos++;
        if (writePos == chars.length) {
            writePos = 0;
        }
        hasPending = true;
    }

    /** Advances read position in circular buffer */
    private void advanceRead() {
        readPos++;
        if (readPos == chars.length) {
            readPos = 0;
        }
        // Reading the last unread entry clears hasPending, which is how nextChar tells an empty
        // buffer.
        hasPending = readPos != writePos;
    }
}

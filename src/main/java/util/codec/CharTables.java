package util.codec;

/**
 * The character code tables of the codec: two inverse lookups. Code 0 means "unsupported".
 * Codes 1..3 are tab, line feed and carriage return; codes 4..97 are the printable ASCII
 * characters from ' ' (32) to '}' (125) in order; codes 98..116 are reserved and decode to 0.
 */
public final class CharTables {
    /**
     * Indexed by char, so 126 entries cover up to '}'; callers must check that a char is below 126
     * first.
     */
    public static final byte[] charToCode = new byte[126];
    public static final char[] codeToChar = new char[117];

    static {
        int code = 1;
        for (char c : new char[] {'\t', '\n', '\r'}) {
            codeToChar[code] = c;
            // Entries that are never assigned stay 0, the unsupported code.
            charToCode[c] = (byte) code;
            code++;
        }
        for (char c = ' '; c <= '}'; c++) {
            codeToChar[code] = c;
            charToCode[c] = (byte) code;
            code++;
        }
    }

    private CharTables() {
    }
}

/*
 * Maps characters to byte codes and back through lookup tables, returning zero outside each
 * table's range.
 */
package util.codec;

public final class CodeTable {
    public static final byte encodeChar(char index)
    {
        return index < 126 ? CharTables.charToCode[index] : (byte) 0;
    }

    public static final char decodeChar(int index)
    {
        return index < 117 ? CharTables.codeToChar[index] : 0;
    }
}

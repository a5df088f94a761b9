/*
 * Sink interface for writing characters, names, strings and long values.
 */
package util.codec;

public interface ValueWriter {
    void writeChar(char code);

    void writeName(String name);

    void writeString(String value);

    void writeLong(long value);
}

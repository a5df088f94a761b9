/*
 * Checks the character code table and MapFactory. Supported characters map to a nonzero byte code
 * and back, while unsupported characters and codes map to 0, and codes 1 through 97 are exactly
 * the ones in use.
 */
package util.codec;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CodecTest {
    @Test
    public void codeTableEncodesAndDecodes() {
        String text = "Hi there}\t\r\n";
        byte[] expected = {44, 77, 4, 88, 76, 73, 86, 73, 97, 1, 3, 2};
        StringBuilder back = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            byte code = CodeTable.encodeChar(text.charAt(i));
            assertEquals(expected[i], code);
            // Decoding each code rebuilds the text, including the tab, CR and LF.
            back.append(CodeTable.decodeChar(code));
        }
        assertEquals(text, back.toString());
        assertEquals(0, CodeTable.encodeChar('~'));
        assertEquals(0, CodeTable.encodeChar('\u00e9'));
        assertEquals(0, CodeTable.decodeChar(117));
    }

    @Test
    public void tablesAgreeUnsupportedGiveZero() {
        for (char c = 0; c < 200; c++) {
            byte code = CodeTable.encodeChar(c);
            // Over chars 0 to 199, encoding then decoding returns the char, or 0 when the char has
            // no code.
            assertEquals(code == 0 ? 0 : c, CodeTable.decodeChar(code));
        }
        for (int code = 1; code < 200; code++) {
            char c = CodeTable.decodeChar(code);
            assertEquals(c == 0 ? 0 : code, CodeTable.encodeChar(c));
            assertEquals(code <= 97, c != 0);
        }
    }

    @Test
    public void mapFactoryMapRejectsNull() {
        // The argument 2 does not cap the size, since a third entry is kept.
        Map<String, Integer> map = MapFactory.createMap(2);
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        assertEquals(3, map.size());
        assertEquals(Integer.valueOf(2), map.get("b"));
        // Null values are rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> map.put("d", null));
    }
}

/*
 * Checks the STDF cell decoders directly against one shared property collection. The null marker
 * defines nothing, and invalid values throw only when throwIfInvalid is set. Escaped text
 * round-trips through the encoder's safeString, and binary values drop their prefix before
 * decoding.
 */
package com.dravotec.pp.tibco.stdfio.decode;

import com.dravotec.pp.tibco.stdfio.encode.TibcoFromPilotEncoder;
import com.scitegic.pilot.PilotException;
import com.scitegic.pilot.PropertyCollection;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DecodersTest {

    private final PropertyCollection props = new PropertyCollection();

    @Test
    void theNullMarkerDefinesNothing() {
        for (TibcoDecoder decoder : new TibcoDecoder[] {new IntegerDecoder(true), new StringDecoder(true),
                new Blob2BytesDecoder(true, 2)}) {
            // Even the binary decoder, which would otherwise cut two characters, returns null
            // before parsing the marker.
            assertNull(decoder.decode("\\?", "x", props));
        }
        assertFalse(props.isDefined("x"));
    }

    @Test
    void anInvalidValueFailsOnlyWhenAsked() {
        // 1,5 is not a Java double, so the true flag turns the parse error into a PilotException
        // naming both the column and the value.
        PilotException e = assertThrows(PilotException.class, () -> new DoubleDecoder(true).decode("1,5", "Weight", props));
        assertTrue(e.getMessage().contains("Weight") && e.getMessage().contains("1,5"), e.getMessage());
        assertNull(new IntegerDecoder(false).decode("1.5", "Count", props));
        assertNull(new BooleanDecoder(false).decode("yes", "Active", props));
        // Neither failure with the false flag defined a property, so the collection is still
        // empty.
        assertEquals(0, props.getSize());
        // Case is ignored: FALSE decodes to false and is defined.
        assertEquals(false, new BooleanDecoder(true).decode("FALSE", "Active", props));
        assertTrue(props.isDefined("Active"));
    }

    @Test
    void textUndoesTheEncodersEscapes() {
        // The text holds a semicolon, literal backslashes, including one before an s, and a CR LF
        // pair; safeString escapes all of these and parse restores them.
        String text = "a;b\\s\\\\c\r\nd";
        assertEquals(text, new StringDecoder(false).decode(TibcoFromPilotEncoder.safeString(text), "Note", props));
        assertEquals(text, props.getString("Note"));
        // UnknownTypeDecoder undoes no escapes, so backslash-s stays two characters.
        assertEquals("raw\\s", new UnknownTypeDecoder(false).decode("raw\\s", "When", props));
    }

    @Test
    void binaryValuesDropTheirPrefix() {
        String blob = TibcoFromPilotEncoder.BASE64_PREFIX + "aMOpbGxv";
        // With prefix length 2 the decoders skip BASE64_PREFIX. Blob2StringDecoder turns the bytes
        // into UTF-8 text, while StringDecoder keeps the Base64 text itself.
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), (byte[]) new Blob2BytesDecoder(false, 2).decode(blob, "b", props));
        assertEquals("héllo", new Blob2StringDecoder(false, 2).decode(blob, "s", props));
        assertEquals("aMOpbGxv", new StringDecoder(false, 2).decode(blob, "t", props));
        // Text after the prefix that is not Base64 throws inside parse, and with the false flag
        // decode returns null.
        assertNull(new Blob2BytesDecoder(false, 2).decode("\\#not base64!", "bad", props));
    }
}

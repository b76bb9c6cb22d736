/*
 * Checks edge cases of the encoders that turn pipeline values into SBDF values. A boolean array
 * yields its first element and a calendar yields its Date. An empty string array yields the time
 * types' invalid value, or the null marker as text. The four list encoders report a STRING column
 * and return its invalid value for null or plain-text input.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.PropertyCollection;
import com.scitegic.pilot.Value;
import com.spotfire.sbdf.ValueType;
import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class EncodersTest {

    private static Value value(Object object) {
        // Wraps an object in a defined property so the encoders get a Value as they would from a
        // real record.
        return new PropertyCollection().define("x", object).getValue();
    }

    @Test
    void aBooleanArrayGivesItsFirstElement() {
        assertEquals(false, new BooleanEncoder().encodeBinary(value(new boolean[] {false, true})));
    }

    @Test
    void aDateGivesTheDayOfTheCalendar() {
        Calendar made = new GregorianCalendar(2024, Calendar.JANUARY, 15);
        assertEquals(made.getTime(), new DateEncoder().encodeBinary(value(made)));
    }

    @Test
    void anEmptyStringArrayGivesTheInvalidValue() {
        Value empty = value(new String[0]);
        assertSame(ValueType.TIME.getInvalidValue(), new TimeEncoder().encodeBinary(empty));
        assertSame(ValueType.DATETIME.getInvalidValue(), new DateTimeEncoder().encodeBinary(empty));
        // The text form of the same empty value is the null marker that the decoders skip.
        assertEquals("\\?", new DateTimeEncoder().encode(empty));
    }

    @Test
    void listsGiveTheInvalidValueOfTheirStringColumn() {
        for (TibcoFromPilotEncoder encoder : new TibcoFromPilotEncoder[] {new DoubleListEncoder(), new IntegerListEncoder(),
                new BooleanListEncoder(), new DateTimeListEncoder()}) {
            // Lists are written as STRING columns, so their invalid value is STRING's even for
            // input that is not a list.
            assertSame(ValueType.STRING, encoder.getDataTypeBinary());
            assertSame(ValueType.STRING.getInvalidValue(), encoder.encodeBinary(null));
            assertSame(ValueType.STRING.getInvalidValue(), encoder.encodeBinary(value("text")));
        }
    }
}

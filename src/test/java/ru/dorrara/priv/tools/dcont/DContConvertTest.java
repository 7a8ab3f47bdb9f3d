/*
 * Checks the static DCont converters. Numbers come from Number values by narrowing or from trimmed
 * text, and null or blank text gives zero. Dates are parsed with the default yyyy-MM-dd pattern,
 * null or blank gives null, and a Date passes through as the same object. Bad input throws a
 * runtime exception whose cause is the original parse error.
 */
package ru.dorrara.priv.tools.dcont;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DContConvertTest {

    @Test
    void numbersComeFromNumbersOrTrimmedTextAndBlankIsZero() {
        assertEquals(12, DCont.convertToInt(" 12 "));
        // 7.9 is a Number, so it narrows to 7 instead of being parsed.
        assertEquals(7, DCont.convertToInt(7.9));
        assertEquals(0, DCont.convertToInt(""));
        assertEquals(0L, DCont.convertToLong(null));
        assertEquals(-3, DCont.convertToShort("-3"));
        assertEquals(2.5, DCont.convertToDouble("2.5"));
        RuntimeException bad = assertThrows(RuntimeException.class, () -> DCont.convertToInt("x"));
        assertInstanceOf(NumberFormatException.class, bad.getCause());
    }

    @Test
    void datesUseTheDefaultPatternAndBlankIsNull() {
        assertEquals("2020-01-05", DCont.convertToSqlDate(" 2020-01-05 ").toString());
        // Both conversions must give the same instant, so the java.sql.Date carries the parsed
        // time unchanged.
        assertEquals(DCont.convertToSqlDate("2020-01-05").getTime(), DCont.convertToDate("2020-01-05").getTime());
        Date date = new Date();
        assertSame(date, DCont.convertToDate(date));
        assertNull(DCont.convertToDate(" "));
        assertNull(DCont.convertToSqlDate(null));
        // A dd.MM.yyyy text does not match the default pattern, so it fails rather than being read
        // some other way.
        RuntimeException bad = assertThrows(RuntimeException.class, () -> DCont.convertToDate("05.01.2020"));
        assertInstanceOf(ParseException.class, bad.getCause());
    }
}

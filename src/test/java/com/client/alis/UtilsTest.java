/*
 * Unit tests of two Utils date helpers: dateTimeComparator under each flag, an unknown flag and a
 * date in another format, and getFirstDateOfCurrentMonth checked against java.time.
 */
package com.client.alis;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest {

    @Test
    public void dateTimeComparatorHonoursEachFlag() {
        // The two times differ by one minute, so the equal pair passes FLAG_EQUAL and the
        // inclusive flags, while the strict flags need the other pair.
        String early = "2026-05-01 10:00", late = "2026-05-01 10:01";
        assertTrue(Utils.dateTimeComparator(early, "2026-05-01 10:00", Utils.FLAG_EQUAL));
        assertFalse(Utils.dateTimeComparator(early, late, Utils.FLAG_EQUAL));
        assertTrue(Utils.dateTimeComparator(early, late, Utils.FLAG_LESS));
        assertFalse(Utils.dateTimeComparator(late, early, Utils.FLAG_LESS));
        assertTrue(Utils.dateTimeComparator(late, early, Utils.FLAG_GREATER));
        assertFalse(Utils.dateTimeComparator(early, early, Utils.FLAG_GREATER));
        assertTrue(Utils.dateTimeComparator(early, early, Utils.FLAG_LESS_EQUAL));
        assertFalse(Utils.dateTimeComparator(late, early, Utils.FLAG_LESS_EQUAL));
        assertTrue(Utils.dateTimeComparator(early, early, Utils.FLAG_GREATER_EQUAL));
        assertFalse(Utils.dateTimeComparator(early, late, Utils.FLAG_GREATER_EQUAL));
        // An unrecognised flag and a date in another format both give false rather than an
        // exception.
        assertFalse(Utils.dateTimeComparator(early, late, 7));
        assertFalse(Utils.dateTimeComparator("01-05-26", late, Utils.FLAG_LESS));
    }

    @Test
    public void firstDateOfCurrentMonthIsTheFirstOfThisMonth() {
        // The expected value is built with java.time in dd-MM-yy form, so the helper must format
        // the first day of the month the same way.
        assertEquals(LocalDate.now().withDayOfMonth(1).format(DateTimeFormatter.ofPattern("dd-MM-yy")),
                Utils.getFirstDateOfCurrentMonth());
    }
}

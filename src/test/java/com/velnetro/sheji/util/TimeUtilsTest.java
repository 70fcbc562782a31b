/*
 * Checks that TimeUtils formats dates as zero-padded ISO year-month-day and year-month, and as a
 * given pattern.
 */
package com.velnetro.sheji.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

    @Test
    void formatsTodayThisMonthAndTheGivenMonth() {
        LocalDate today = LocalDate.now();
        assertEquals(String.format("%d-%02d-%02d", today.getYear(), today.getMonthValue(), today.getDayOfMonth()),
                TimeUtils.getToday());
        assertEquals(String.format("%d-%02d", today.getYear(), today.getMonthValue()), TimeUtils.getMonth());
        // Both the last minute and the first minute of March give "2026-03", so the result is the
        // month of the given date itself.
        assertEquals("2026-03", TimeUtils.getLastMonthFirstDate(LocalDateTime.of(2026, 3, 31, 23, 59)));
        assertEquals("2026-03", TimeUtils.getLastMonthFirstDate(LocalDateTime.of(2026, 3, 1, 0, 0)));
        // The pattern is applied as given, so day 1 becomes "01".
        assertEquals("01/02/2026", TimeUtils.format(LocalDate.of(2026, 2, 1), "dd/MM/yyyy"));
    }
}

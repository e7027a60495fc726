/*
 * Checks two library helpers: the age of a birth date and the name of the calling method.
 */
package nz.co.meldavia.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The library's age and method-name helpers.
 */
public class JSAUtilTest {

    @Test
    @SuppressWarnings("deprecation")
    public void ageOfADateBornThirtyYearsAndADayAgoIsThirty() {
        Calendar birth = new GregorianCalendar();
        // Thirty years and one day back means the thirtieth birthday has just passed, so the age
        // is 30.
        birth.add(Calendar.YEAR, -30);
        birth.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(30, JSATimeUtil.calculateAge(birth.getTime()));
    }

    @Test
    public void currentMethodNameIsTheCallersMethod() {
        // The name comes back as the simple class name and method name joined by a dot.
        assertEquals("JSAUtilTest.currentMethodNameIsTheCallersMethod", JSALogUtil.getCurrentMethodName());
    }
}

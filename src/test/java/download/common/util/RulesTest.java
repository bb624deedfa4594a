/*
 * Unit tests for the mobile number rule and the byte-size formatting.
 */
package download.common.util;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class RulesTest {

    @Test
    public void isMobileTakesElevenDigitMainlandNumbers() {
        assertTrue(PhoneNumberUtil.isMobile("13812345678"));
        assertTrue(PhoneNumberUtil.isMobile("19912345678"));
        // Rejected: empty, second digit 2, ten digits, twelve digits, a leading 2, and a letter.
        for (String bad : new String[]{"", "12812345678", "1381234567", "138123456789", "23812345678", "1381234567a"}) {
            assertFalse(bad, PhoneNumberUtil.isMobile(bad));
        }
    }

    @Test
    public void formatFileSizePicksTheUnit() {
        // Fixes the decimal point, because DecimalFormat follows the default locale.
        Locale.setDefault(Locale.US);
        assertEquals("1023B", FileUtil.formatFileSize(1023));
        assertEquals("1.50KB", FileUtil.formatFileSize(1536));
        assertEquals("1.00MB", FileUtil.formatFileSize(1024 * 1024));
        assertEquals("2.50GB", FileUtil.formatFileSize(5L * 512 * 1024 * 1024));
    }
}

/*
 * Validates a mobile number with a whole-string regex; a null argument throws
 * NullPointerException.
 */
package download.common.util;

public class PhoneNumberUtil {

    /**
     * 大陆手机号：11位，1开头，第二位3-9
     */
    public static boolean isMobile(String mobile) {
        return mobile.matches("1[3-9]\\d{9}");
    }
}

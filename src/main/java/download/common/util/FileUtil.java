/*
 * Formats a byte count in binary units with two decimals.
 */
package download.common.util;

import java.text.DecimalFormat;

public class FileUtil {

    /**
     * 字节数转为可读的大小
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Each unit starts at 1024 of the one below, so 1536 bytes gives 1536 / 1024.0 = 1.50KB;
        // the separator follows the default locale.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }
}

// Host stand-in: file path helpers.
package kd.bos.util;

public class FileNameUtils {

    public static String getImageAttFileName(String tenantId, String accountId, String entity, Object pk, String fileName) {
        return String.join("/", tenantId, accountId, entity, String.valueOf(pk), fileName);
    }
}

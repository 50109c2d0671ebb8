// Host stand-in: the resource manager: gives the default text, formatted with its args.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        return args.length > 0 ? String.format(text, args) : text;
    }
}

package hk.edu.lorsatix.dbsandroidlibrary.tools.utils;

public class StringUtil {

    /**
     * Appends pad to s until it is length characters long, e.g. ("abc", 5, "0") gives "abc00".
     * A string already that long is returned unchanged.
     */
    public static String rightPadding(String s, int length, String pad) {
        StringBuilder builder = new StringBuilder(s);
        while (builder.length() < length) {
            builder.append(pad);
        }
        return builder.substring(0, Math.max(length, s.length()));
    }

}

/*
 * Both helpers call toString first, so a null text throws NullPointerException; trim strips
 * characters up to U+0020 from both ends.
 */
package unnamed;

public final class Strings {
    private Strings() {
    }

    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }
}

/*
 * Builds an InputFilter that caps text at a byte budget and keeps only characters matching a
 * one-character regex. Each inserted character is weighed against the text outside the replaced
 * range plus what was already accepted, with one-byte characters counting 1 and others 2. The
 * accepted text replaces the inserted range, keeping spans when the source has them.
 */
package jp.co.ixtevan.ixgsystem;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

class SafeTextFilter {

    /**
     * Uses the platform default charset: a character encoded in at most one byte counts 1, and
     * anything longer counts 2.
     */
    private static int byteLength(String s) {
        int result = 0;
        for (int i = 0; i < s.length(); i++) {
            final String c = String.valueOf(s.charAt(i));
            result += (c.getBytes().length <= 1) ? 1 : 2;
        }
        return result;
    }

    public static InputFilter[] createDefaultFilters() {
        // The pattern is a negated class, so any single character outside the listed set is kept;
        // the budget is 24.
        return createFilters(24, "[^#\\*,\\[\\]`\\{\\|\\}~<=>'\\\\\\n]");
    }

    private static StringBuilder filteredBuffer;

    public static InputFilter[] createFilters(final int maxBytes, final String forbiddenChars) {
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        final String old = dest.toString();
                        final String oldPrefix = old.substring(0, dstart);
                        final String oldPostfix = old.substring(dend);
                        final String oldPrePostfix = oldPrefix + oldPostfix;

                        filteredBuffer = new StringBuilder(source.length());

                        for (int i = start; i < end; i++) {
                            String c = String.valueOf(source.charAt(i));
                            final int len = byteLength(oldPrePostfix) + byteLength(String.valueOf(filteredBuffer));

                            if (len >= maxBytes) {
                                break;
                            } else if (len == 23 && c.getBytes().length>1) {
                                break;
                            } else if (oldPrePostfix.length() == 0 && i == start && c.matches("&")) {
                                break;
                            }

                            // Turned into a backslash before the pattern check.
                            if (c.matches("¥")) {
                                c = "\\";
                            }
                            if (c.matches(forbiddenChars)) {
                                filteredBuffer.append(c);
                            } else if (c.toUpperCase().matches(forbiddenChars)) {
                                char upper = Character.toUpperCase(c.charAt(0));
                                filteredBuffer.append(upper);
                            } else if (c.toLowerCase().matches(forbiddenChars)) {
                                char lower = Character.toLowerCase(c.charAt(0));
                                filteredBuffer.append(lower);
                            }
                        }
                        CharSequence ret = filteredBuffer.toString();

                        if (source instanceof Spanned) {
                            final SpannableString spannableString = new SpannableString(filteredBuffer);
                            TextUtils.copySpansFrom((Spanned) source,
                                    start,
                                    start + filteredBuffer.length(),
                                    null,
                                    spannableString,
                                    0);

                            ret = spannableString;
                        }

                        return ret;
                    }
                }
        };
    }
}

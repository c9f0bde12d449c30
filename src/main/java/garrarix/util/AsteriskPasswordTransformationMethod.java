/*
 * Masks text for display: the returned sequence keeps the source's length but answers '*' at every
 * index, so the view draws stars while the typed text is left unchanged.
 */
package garrarix.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import java.util.Arrays;

/**
 * Shows every character of the system code as '*'.
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        // Length is read from source on each call, so the mask follows later edits to the text.
        return new CharSequence() {
            public int length() {
                return source.length();
            }

            public char charAt(int index) {
                return '*';
            }

            public CharSequence subSequence(int start, int end) {
                return toString().substring(start, end);
            }

            public String toString() {
                char[] stars = new char[source.length()];
                Arrays.fill(stars, '*');
                return new String(stars);
            }
        };
    }
}

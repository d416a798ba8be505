/*
 * Input filter that rejects an inserted chunk of text when it holds a symbol outside the allowed
 * set. Letters, digits, space, period, comma, newline and characters with codes strictly between
 * 0x14 and 0x7f all pass, as do the symbols listed in the table.
 */
package ixritra.ui;

import android.text.InputFilter;
import android.text.Spanned;

import fenralix.app.ixritra.InputTextActivity1;

/**
 * 허용된 문자 외의 특수문자 입력 방지 처리.
 */
public class SymbolInputFilter implements InputFilter {

    /**
     * The activity argument is not stored, and the filter keeps no state.
     */
    public SymbolInputFilter(InputTextActivity1 activity) {

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        int chars[] = {
                0x20a9,
                0x00a5,
                0x00a3,
                0x00d7,
                0x00f7,
                0x00b0,

                //• 불릿
                0x2022,

                //○
                0x25cb,

                //●
                0x25cf,

                //□
                0x25a1,

                //■
                0x25a0,

                //♤
                0x2664,

                //♡
                0x2661,

                //♢
                0x2662,

                //♧
                0x2667,

                //☆
                0x2606,

                //▪
                0x25aa,

                0x00a4,

                //《
                0x300a,

                //》
                0x300b,

                //¡
                0x00a1,

                //¿
                0x00bf};

        char c;

        outer:
        for (int i = start; i < end; i++) {

            c = source.charAt(i);

            if (!Character.isLetterOrDigit(source.charAt(i))) {

                if (source.charAt(i) == 0x0020 || source.charAt(i) == 0x002e ||
                        source.charAt(i) == 0x002c || source.charAt(i) == 0x000a) {
                    continue;
                }

                if (0x0014 < (int) c && (int) c < 0x007f) {
                    continue;
                } else {

                    for (int temp : chars) {
                        if (temp == (int) c)
                            continue outer;
                    }

                    // Returning an empty string drops the whole inserted range, so pasting "ab♪"
                    // inserts nothing. Returning null keeps the source as typed.
                    return "";
                }
            }
        }

        return null;
    }
}

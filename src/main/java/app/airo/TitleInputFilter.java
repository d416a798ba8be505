package app.airo;

import android.text.InputFilter;
import android.text.Spanned;

import fenralix.app.airophotobook.AiroMakeIxritraActivity;

/**
 * The book title field of the airo photobook: inserted text holding an emoji (a surrogate pair
 * or a symbol from U+2600 to U+27BF) is dropped whole and the user is told why.
 */
public class TitleInputFilter implements InputFilter {

    public final AiroMakeIxritraActivity activity;

    public TitleInputFilter(AiroMakeIxritraActivity activity) {
        this.activity = activity;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF)) {
                activity.showMessageDialog("이모티콘 문자는 사용하실수 없습니다.");
                return "";
            }
        }
        return null;
    }
}

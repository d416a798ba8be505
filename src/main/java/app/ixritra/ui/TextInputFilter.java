package app.ixritra.ui;

import android.text.InputFilter;
import android.text.Spanned;

import fenralix.app.newphotobook.InputTextActivity1;
import text.CharText;

/**
 * Rejects the whole inserted text if it holds a character outside the allowed set.
 */
public class TextInputFilter implements InputFilter
{
	/**
	 * The activity argument is not kept or used.
	 */
	public TextInputFilter(InputTextActivity1 activity) {
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		int[] symbols = new int[]{
				(int) '\u20a9', // 원화
				(int) '\u00a5', // 엔화
				(int) '\u00a3', // 파운드
				(int) '\u00d7', // 곱하기
				(int) '\u00f7', // 나누기
				(int) '\u00b0', // 도
				(int) '\u2022', // 글머리 기호
				(int) '\u25cb', // 동그라미
				(int) '\u25cf', // 검은 동그라미
				(int) '\u25a1', // 빈 사각형
				(int) '\u25a0', // 검은 사각형
				(int) '\u2664', // 빈 스페이드
				(int) '\u2661', // 빈 하트
				(int) '\u2662', // 빈 다이아몬드
				(int) '\u2667', // 빈 클로버
				(int) '\u2606', // 빈 별
				(int) '\u25aa', // 검은 네모
				(int) '\u00a4', // 동전 기호
				'\u300a', '\u300b', // 《 》
				(int) '\u00a1', // 거꾸로 된 느낌표
				(int) '\u00bf'  // 거꾸로 된 물음표
		};
		// Letters and digits fall through to the next character.
		outer:
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (Character.isLetterOrDigit(source.charAt(i)) || CharText.isAt(source, i, " ") || CharText.isAt(source, i, ".") || CharText.isAt(source, i, ",") || CharText.isAt(source, i, "\n") || CharText.isAt(source, i, "\r")) {
				;
			}
			else if ((int)'\u0014' < (int)c && (int)c < (int)'\u007f') {
				// OK, 문자코드 21~126
				continue;
			}
			else {
				for (int symbol : symbols) {
					if (symbol == (int)c) {
						continue outer;
					}
				}
				// An empty result discards the entire insertion, not only this character.
				return "";
			}
		}
		return null;
	}
}

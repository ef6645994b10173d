// Stand-in for the connector agent's bidirectional text engine (host API, not project code).
// A format is five letters: [0] I(mplicit)/V(isual) ordering, [1] L(eft to right)/R(ight to left);
// the others (symmetric swapping, shaping, numerals) are not applied here.
package AppSide_Connector;

import java.text.Bidi;

public class CwBiDiEngine {
	public static String BiDiStringTransformation(String text, String fromFormat, String toFormat) {
		if (text == null || fromFormat == null || toFormat == null || fromFormat.equals(toFormat))
			return text;
		boolean fromVisual = fromFormat.length() > 0 && fromFormat.charAt(0) == 'V';
		boolean toVisual = toFormat.length() > 0 && toFormat.charAt(0) == 'V';
		boolean fromRtl = fromFormat.length() > 1 && fromFormat.charAt(1) == 'R';
		boolean toRtl = toFormat.length() > 1 && toFormat.charAt(1) == 'R';
		if (fromVisual == toVisual)
			return fromRtl == toRtl ? text : reverse(text);
		// implicit (logical) order to visual order, or back: the same reordering for the base
		// direction of the implicit side; visual right-to-left text is held reversed.
		boolean rtl = fromVisual ? toRtl : fromRtl;
		String logical = fromVisual && fromRtl ? reverse(text) : text;
		String reordered = toVisual(logical, rtl);
		return toVisual && toRtl ? reverse(reordered) : reordered;
	}

	private static String toVisual(String text, boolean rtl) {
		Bidi bidi = new Bidi(text, rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
		int runs = bidi.getRunCount();
		byte[] levels = new byte[runs];
		Object[] pieces = new Object[runs];
		for (int i = 0; i < runs; i++) {
			levels[i] = (byte) bidi.getRunLevel(i);
			String run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
			pieces[i] = (levels[i] & 1) == 1 ? reverse(run) : run;
		}
		Bidi.reorderVisually(levels, 0, pieces, 0, runs);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < runs; i++)
			sb.append(pieces[i]);
		return sb.toString();
	}

	private static String reverse(String s) {
		return new StringBuffer(s).reverse().toString();
	}
}

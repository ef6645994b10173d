// Stand-in for the connector agent's BO runtime (host API, not project code):
// the serialized form of a BO.
package CxCommon;

import java.nio.charset.StandardCharsets;

public class StringMessage {
	private final String text;

	StringMessage(String text) {
		this.text = text;
	}

	public int getSizeInBytes() {
		return text.getBytes(StandardCharsets.UTF_8).length;
	}
}

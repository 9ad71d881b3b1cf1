package mfc.constants;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The message bundle, its texts filled in with MessageFormat.
 */
public class ZiZiResources {

	private final ResourceBundle res;

	public ZiZiResources(ResourceBundle res) {
		this.res = res;
	}

	public String getString(String key, Object... arguments) {
		return MessageFormat.format(res.getString(key), arguments);
	}
}

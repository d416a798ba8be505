/*
 * Serializable pair of masking and background image names, both defaulting to empty.
 */
package product.config;

import java.io.Serializable;

public class StringPair
	implements Serializable {

	public String maskingImage = "";
	public String backgroundImage = "";
}

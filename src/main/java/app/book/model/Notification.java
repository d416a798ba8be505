/*
 * A Gson-mapped push notification payload of title, body and promotion data, compared and hashed
 * by all three fields.
 */
package app.book.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public final class Notification {

	@SerializedName("title")
	private String title = null;
	@SerializedName("body")
	private String body = null;
	@SerializedName("data")
	private PromotionData data = null;

	// fields keep their declared defaults; the arguments are not used
	public Notification(String title, String body, PromotionData data, int defaultsMask) {}

	/**
	 * Both constructors leave every field null. The fields change only through the setters or
	 * reflection-based mapping, and data has no setter.
	 */
	public Notification() {
		this(null, null, null, 7);
	}

	public final String getBody() {
		return body;
	}

	public final PromotionData getData() {
		return data;
	}

	public final String getTitle() {
		return title;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Notification)) {
			return false;
		}
		Notification other = (Notification) o;
		if (!Objects.equals(title, other.title)) {
			return false;
		}
		if (!Objects.equals(body, other.body)) {
			return false;
		}
		if (!Objects.equals(data, other.data)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the three hashes with multiplier 31, with null counting as 0. A title hash of
		// 97 with null body and data gives 97*31=3007, then 3007*31=93217.
		int result = (title == null ? 0 : title.hashCode()) * 31;
		result = (result + (body == null ? 0 : body.hashCode())) * 31;
		return result + (data != null ? data.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "Notification(title=" + title + ", body=" + body + ", data=" + data + ')';
	}
}

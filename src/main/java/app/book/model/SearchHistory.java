/*
 * A search keyword with its history id, compared and hashed by both values.
 */
package app.book.model;

import kotlin.jvm.internal.Intrinsics;

public final class SearchHistory {

    public int historyId;

    public String keyword;

    public SearchHistory(int historyId, String keyWord) {
        // Intrinsics.checkNotNull throws at once when keyWord is null, so a new entry always has a
        // keyword.
        Intrinsics.checkNotNull(keyWord, "keyWord");
        this.historyId = historyId;
        this.keyword = keyWord;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchHistory)) {
            return false;
        }
        SearchHistory searchHistory = (SearchHistory) obj;
        if (this.historyId != searchHistory.historyId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.keyword, searchHistory.keyword)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // With id 2 and keyword "a" (hash 97), this gives 97 + 2*31 = 159. Equal entries share id
        // and keyword, so they hash alike.
        return this.keyword.hashCode() + (this.historyId * 31);
    }

    @Override
    public String toString() {
        StringBuilder discount = new StringBuilder("SearchHistory(id=");
        discount.append(this.historyId);
        discount.append(", keyWord=");
        discount.append(this.keyword);
        discount.append(')');
        return discount.toString();
    }
}

// Stand-in for the chat SDK's EMCursorResult (the served SDK needs Android-only native libraries and
// its vendor's cloud): one page of a paged fetch and the cursor of the next page (empty after the
// last; null on a new result, which asks for the first page).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMCursorResult<T> {
    String cursor;
    List<T> data = new ArrayList<>();

    public String getCursor() {
        return cursor;
    }

    public List<T> getData() {
        return data;
    }
}

// Stand-in for the chat UI kit's EaseSmileUtils (the served kit needs the chat SDK's Android-only
// native libraries): the kit turns emoji codes into images; this one has no emoji set, so the text
// comes back as it is, as a Spannable.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;

public class EaseSmileUtils {
    public static Spannable getSmiledText(Context context, CharSequence text) {
        return Spannable.Factory.getInstance().newSpannable(text);
    }
}

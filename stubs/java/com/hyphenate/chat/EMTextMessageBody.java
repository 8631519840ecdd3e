// Stand-in for the chat SDK's EMTextMessageBody (the served SDK needs Android-only native libraries and
// its vendor's cloud): the text of a text message.
package com.hyphenate.chat;

public class EMTextMessageBody extends EMMessageBody {
    private final String message;

    /**
     * Package-private in this stub, unlike the SDK's public constructor.
     */
    EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

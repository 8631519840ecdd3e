// Stand-in for the chat SDK's EMMessageBody (the served SDK needs Android-only native libraries and its
// vendor's cloud): the content of a message; this chat server carries text bodies only.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}

// Stand-in for the Baidu cloud video player SDK's IMediaPlayer (the SDK is a native renderer that is
// not served): the player interface with its error listener, as the live room hands it on.
package com.baidu.cloud.media.player;

public interface IMediaPlayer {

    interface OnErrorListener {
        /** Told when the player cannot play; returns whether the error was handled. */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}

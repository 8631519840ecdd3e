package com.baidu.cloud.mediaprocess.muxer;

/**
 * Base for remuxers that rewrite H.264 frames using an orientation and an adaptive bitrate value.
 */
public abstract class VideoStreamRemuxer {
    public abstract SrsUtils.SrsFlvFrameBytes remuxNaluTag(SrsUtils.SrsFlvFrameBytes hardNalu, int orientation, int adaptiveBitrate);

    public abstract SrsUtils.SrsFlvFrameBytes remuxSequenceHeader(byte[] sequenceHeader, int orientation, int adaptiveBitrate);
}

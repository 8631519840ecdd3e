package com.baidu.cloud.mediaprocess.muxer;

/**
 * Base for remuxers that turn H.264 or H.265 NAL units and sequence headers into FLV video tags.
 */
public abstract class VideoStreamRemuxer {
    public abstract SrsUtils.SrsFlvFrameBytes remuxNaluTag(SrsUtils.SrsFlvFrameBytes hardNalu, int dts, int pts);

    public abstract SrsUtils.SrsFlvFrameBytes remuxSequenceHeader(byte[] sequenceHeader, int length, int timestamp);
}

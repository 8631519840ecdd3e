/*
 * Wraps a native audio processor that is reached through a long handle. The constructor allocates
 * the handle and passes it every setting. Audio is pushed with putBytes, flushed with finish, and
 * processed bytes are pulled with getBytes or getBytesWithTwoChannels; close frees the handle. The
 * Java fields mirror the settings for the getters. Tempo, rate and pitch setters also update the
 * native side, while channels, sampling rate and bytes per sample only change the stored value, so
 * the native instance keeps the constructor's values for those.
 */
package com.baidu.cloud.soundtouch;

public final class SoundTouch {
	private static final int DEFAULT_BUFFER_SIZE = 2048;
	
	static {
		// Runs once when the class is first initialized, loading stlport_shared before
		// bdsoundutils.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("bdsoundutils");		
	}
	
	/**
	 * Passed to every native call; after close it is 0, and later calls pass 0 to native code.
	 */
	long nativeHandle = 0L;
    private int bytesPerSample;
    private int channels;
    private float pitchSemi;
    private float rate;
    private int samplingRate;
    private float tempo;

    public SoundTouch(int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi, float rate)
    {
        this.nativeHandle = SoundTouch.newInstance();
        this.channels = channels;
        this.samplingRate = samplingRate;
        this.bytesPerSample = bytesPerSample;
        this.tempo = tempo;
        this.pitchSemi = pitchSemi;
        this.rate = rate;
        setup(this.nativeHandle, channels, samplingRate, bytesPerSample, tempo, pitchSemi, rate);
    }

    private static final native long newInstance();

    private final native void putBytes(long handle, byte[] buffer, int length);

    private final native void finish(long handle, int bufferSize);

    private final native int getBytes(long handle, byte[] buffer, int length);

    private final native void clearBytes(long handle);

    private final native void setup(long handle, int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi, float rate);

    private final native void deleteInstance(long handle);

    private final native long getOutputBufferSize(long handle);

    private final native void setTempoChange(long handle, float tempoChange);

    private final native void setTempo(long handle, float tempo);

    private final native void setRate(long handle, float rate);

    private final native void setPitchSemi(long handle, float pitchSemi);

    private final native void setSpeech(long handle, boolean flag);
    
    private final native int getBytesWithTwoChannels(long handle, byte[] samples, int numSamples);

    public final void close()
    {
        // Buffered samples are cleared before the instance is deleted; the handle is zeroed so it
        // is not reused.
        clearBytes(this.nativeHandle);
        deleteInstance(this.nativeHandle);
        this.nativeHandle = 0L;
    }


    public final void finish()
    {
        // Flushes remaining input using the fixed DEFAULT_BUFFER_SIZE of 2048.
        finish(this.nativeHandle, DEFAULT_BUFFER_SIZE);
    }

    public final int getBytes(byte[] bytesOrig)
    {
        // Requests up to the whole array length and returns the count that native code reports.
        return getBytes(this.nativeHandle, bytesOrig, bytesOrig.length);
    }

    public final int getBytesPerSample()
    {
        return this.bytesPerSample;
    }

    public final int getChannels()
    {
        return this.channels;
    }

    public final long getOutputBufferSize()
    {
        return getOutputBufferSize(this.nativeHandle);
    }

    public final float getPitchSemi()
    {
        return this.pitchSemi;
    }

    public final float getRate()
    {
        return this.rate;
    }

    public final int getSamplingRate()
    {
        return this.samplingRate;
    }


    public final float getTempo()
    {
        return this.tempo;
    }

    public final void putBytes(byte[] buffer)
    {
        putBytes(this.nativeHandle, buffer, buffer.length);
    }

    public final void setBytesPerSample(int bytesPerSample)
    {
        this.bytesPerSample = bytesPerSample;
    }

    public final void setChannels(int channels)
    {
        this.channels = channels;
    }


    public final void setPitchSemi(float pitchSemi)
    {
        this.pitchSemi = pitchSemi;
        setPitchSemi(this.nativeHandle, pitchSemi);
    }

    public final void setRate(float rate)
    {
        this.rate = rate;
        setRate(this.nativeHandle, rate);
    }

    public final void setSamplingRate(int samplingRate)
    {
        this.samplingRate = samplingRate;
    }

    public final void setSpeech(boolean speech)
    {
        setSpeech(this.nativeHandle, speech);
    }

    public final void setTempo(float tempo)
    {
        this.tempo = tempo;
        setTempo(this.nativeHandle, tempo);
    }

    public final void setTempoChange(float tempoChange)
    {
        // Accepts a percentage from -50 to 100 and silently ignores values outside that range,
        // leaving tempo unchanged.
        if (tempoChange < -50.0F)
            return;
        if (tempoChange > 100.0F)
            return;
        // The stored tempo is a factor: 25 gives 1.25 and -50 gives 0.5.
        this.tempo = (1.0F + 0.01F * tempoChange);
        setTempoChange(this.nativeHandle, tempoChange);
    }

	public final int getBytesWithTwoChannels(byte[] buffer) {
		// The array length is passed as the native numSamples argument.
		return getBytesWithTwoChannels(this.nativeHandle, buffer, buffer.length);
	}

}

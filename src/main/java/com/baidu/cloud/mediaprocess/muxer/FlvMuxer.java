package com.baidu.cloud.mediaprocess.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import com.baidu.cloud.rtmpsocket.BidirectRtmpSocket;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns MediaCodec output into FLV audio and video tags and sends them over the RTMP socket. Tags
 * are dropped while the socket is null or disconnected.
 */
public class FlvMuxer {
	private BidirectRtmpSocket rtmpSocket = null;
	
	private SrsFlv flv;
	private long epoch = 0;
	private long lastTimestamp = 0;
	/**
	 * Static, so calling setFPS on one instance changes the offset for every FlvMuxer.
	 */
	private static int ptsOffset;
	private int fps = 0;
	
	// probe mp4 muxer, used to extract the video decoder configuration record
	private MediaMuxer probeMuxer = null;
	private File probeFile = null;
	private int probeTrackIndex = -1;
	private byte[] decoderConfig = null;
	
	/**
	 * Create Mux
	 * @param s
	 * 	rtmp socket used to send the flv tags
	 */
	public FlvMuxer(BidirectRtmpSocket s) {
		if(s == null) {
			throw new IllegalArgumentException("rtmpSocket is null.");
		}
		rtmpSocket = s;
		flv = new SrsFlv();
	}
	
	/**
	 * add a track with specified format
	 * @param format
	 * 	track format.
	 * @return
	 * 	100 for a video track, 101 for an AAC audio track, 102 for an unsupported format.
	 */
	public int addTrack(MediaFormat format) {
		if(format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_VIDEO_AVC)
				|| format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
			// The first video sample goes into a throwaway MP4 so MediaMuxer writes an stsd box,
			// which holds the decoder configuration record. If the probe file can't be created, no
			// sequence header is ever sent.
			if(decoderConfig == null) {
				String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				
				probeFile = new File(sdcardPath + "/csd_probe.mp4");
				if(probeFile.exists()) {
					probeFile.delete();
				}
				try {
					probeFile.createNewFile();
					probeMuxer = new MediaMuxer(probeFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				} catch (IOException e) {
					Log.e("FlvMuxer", "Create CSDParser failed! Please enable writing sdcard permission!");
					probeMuxer = null;
				}
				if(probeMuxer != null) {
					probeTrackIndex = probeMuxer.addTrack(format);
					probeMuxer.start();
				}
			}
			flv.setVideoTrack(format);
			// Callers pass this value back as trackIndex. writeSampleData treats any other value,
			// including 102, as audio.
			return 100;
		} else if(format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
			flv.setAudioTrack(format);
			return 101;
		}
		
		return 102;
	}
	
	
	/**
	 * 返回当前推流码率
	 *
	 */
	public double getUploadBindwidthInKBps() {
		if(rtmpSocket == null) {
			return 0.0d;
		}
		
		return rtmpSocket.getCurrentBandwidthKBps();
	}
	
	/**
	 * 返回当前推流帧率
	 *
	 */
	public double getUploadFps() {
		if(rtmpSocket == null) {
			return  0.0d;
		}
		
		return rtmpSocket.getSendFPS();
	}

	/**
	 * set epoch time of buffer start. call me before writing samples.
	 * @param epochNs
	 * 	epoch time in nanoseconds, as returned by System.nanoTime()
	 */
	public void setEpoch(long epochNs) {
		epoch = epochNs;
	}
	
	public void setFPS(int Fps) {
		fps = Fps;
		// For example, fps 30 gives 3000/30 + 1 = 101. fps 0 throws ArithmeticException.
		ptsOffset = 3000 / fps + 1;
	}
	
	public void setRtmpSocket(BidirectRtmpSocket socket) {
		rtmpSocket = socket;
	}
	
	/**
	 * write an encoded sample firstly.
	 * @param trackIndex
	 * 	track index of MediaStream. get this by addTrack()
	 * @param byteBuf
	 * 	encoded sample data
	 * @param bufferInfo
	 * 	encoded sample info
	 * @exception Exception
	 * 	mux failed, you should restart the Muxer.
	 */
	public void writeSampleData(int trackIndex, ByteBuffer byteBuf,
			MediaCodec.BufferInfo bufferInfo) throws Exception {
		if(bufferInfo.offset > 0) {
			Log.w("FlvMuxer", String.format("encoded frame %dB, offset=%d pts=%dms", 
					bufferInfo.size, bufferInfo.offset, bufferInfo.presentationTimeUs/1000));
		}
		if(100 == trackIndex) {
			flv.writeVideoSample(byteBuf, bufferInfo);
		} else {
			flv.writeAudioSample(byteBuf, bufferInfo);
		}
	}
	
	class SrsFlv {
		private int			achannel;
		private int			asample_rate;
		private VideoStreamRemuxer remuxer;
		
		boolean audioConfigSet = false;
		private SrsUtils utils = new SrsUtils();
		private byte[] audioConfig = null;
		private boolean audioHeaderSent = false;
		
		public SrsFlv() {
		}
		
		/**
		 * Synchronized so that concurrent audio and video writes send one tag at a time.
		 */
		private synchronized void sendFrame(int type, int now_ts, SrsUtils.SrsFlvFrameBytes data) {
			if(rtmpSocket != null && rtmpSocket.isConnected()) {
				rtmpSocket.sendRtmpPacket(data.frame.array(), data.size, now_ts, type);
			}
		}
		
		/**
		 * Add MediaFormat of Audio track manually
		 */
		public void setAudioTrack(MediaFormat format) {
			achannel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			asample_rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			
			ByteBuffer csd = format.getByteBuffer("csd-0");
			if(csd != null && csd.remaining() > 0) {
				audioConfig = csd.array();
				audioConfigSet = true;
			}
		}
		
		/**
		 * Add MediaFormat of Video track manually
		 */
		public void setVideoTrack(MediaFormat format) {
			if(format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
				remuxer = new H264StreamRemuxer();
			} else if(format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
				remuxer = new H265StreamRemuxer();
			}
		}
		
		/**
		 * send an AAC sample as a flv audio tag;
		 * the first call sends the AAC sequence header instead.
		 */
		public void writeAudioSample(ByteBuffer bb, MediaCodec.BufferInfo bi) {
			int now_ts = (int)(bi.presentationTimeUs / 1000);
			now_ts +=  ptsOffset;
			
			System.nanoTime();
			
			byte aac_packet_type = 1; // 1 = AAC raw
			byte[] audio_specific_config;
			// The first audio call sends only the AAC sequence header. The sample passed in on
			// that call is not read or sent.
			if(!audioHeaderSent) {
				audioHeaderSent = true;
				aac_packet_type = 0; // 0 = AAC sequence header
				
				audio_specific_config = new byte[4];
				if(!audioConfigSet) {
					byte[] config = new byte[2];
					int profile = 2;  //AAC LC
					int freqIndex = 4;  //44.1KHz
					if(asample_rate == 22050) {
						freqIndex = 7;
					} else if(asample_rate == 11025) {
						freqIndex = 10;
					}
					int chanCfg = 2;  //channel configuration
					if(achannel == 1) {
						chanCfg = 1;
					}
					// Packs a 5-bit profile, a 4-bit frequency index and a 4-bit channel config.
					// AAC LC, 44.1 kHz, stereo gives 0x12 0x10. Rates other than 22050 and 11025
					// fall back to index 4.
					config[0] = (byte) ((profile << 3) & 0xF8);
					config[0] |= (byte)((freqIndex >> 1) & 0x7);
					config[1] = (byte) ((freqIndex << 7) & 0x80);
					config[1] |= (byte) ((chanCfg << 3) & 0x78);
					audioConfig = config;
					
					audioConfigSet = true;
				}
				// Bytes 0 and 1 are left for the FLV audio tag header filled in below.
				System.arraycopy(audioConfig, 0, audio_specific_config, 2, audioConfig.length);
				
			} else {
				audio_specific_config = new byte[bi.size + 2];
				bb.get(audio_specific_config, 2, audio_specific_config.length - 2);
			}
			
			// These fields build the first tag byte. AAC, 44100 Hz, stereo gives 0xAF.
			int sound_format = 10; // AAC
			int sound_type = 0; // 0 = Mono sound
			if(achannel == 2){
				sound_type = 1; // 1 = Stereo sound
				
			}
			int sound_size = 1; // 1 = 16-bit samples
			int sound_rate = 3; // 44100, 22050, 11025
			if(asample_rate == 22050){
				sound_rate = 2;
			}else if(asample_rate == 11025){
				sound_rate = 1;
			}
			
			/**
			 *	flv tag header + audio tag header
			 * 	1 byte  	-  format|rate|size|type
			 *  n bytes 	-  AAC config data or raw aac data (based AACPacketType)
			 */
			audio_specific_config[0] = (byte)((sound_format << 4)|(sound_rate << 2)|(sound_size << 1)|sound_type);
			audio_specific_config[1] = aac_packet_type;
			
			SrsUtils.SrsFlvFrameBytes tag = new SrsUtils.SrsFlvFrameBytes();
			tag.frame = ByteBuffer.wrap(audio_specific_config);
			tag.size = audio_specific_config.length;
			
			sendFrame(8, now_ts, tag); // 8 = flv audio tag
		}
		
		/**
		 * parse the MediaCodec.BufferInfo, 
		 * convert the ByteBuffer to annexb of h.264/h.265(NAL unit),
		 * then remux the annexb to flv tag.
		 * @param bb the video data in annexb.
		 */
		public void writeVideoSample(final ByteBuffer bb, MediaCodec.BufferInfo bi) throws Exception {
			long nowTime = System.nanoTime();
			int pts = (int)(bi.presentationTimeUs / 1000);
			pts += ptsOffset;
			// dts starts as wall-clock milliseconds since epoch. If it passes pts, it drops to the
			// raw presentation time, then it is raised to lastTimestamp + 1 if needed, so it
			// always increases. For example, fps 30 and presentationTimeUs 1,000,000 give pts
			// 1101. A wall clock of 1200 ms gives dts 1000, and with lastTimestamp 1000, dts
			// becomes 1001.
			int dts = (int)((nowTime - epoch) / 1000000);
			if(pts < dts) {
				dts = pts - ptsOffset;	
			} 
			if(dts <= lastTimestamp) {
				dts = (int) (lastTimestamp + 1);
			}
			
			lastTimestamp = dts;
			
			/**
			 * handle the CSD of h264/h265
			 */
			if(probeMuxer != null && decoderConfig == null) {
				probeMuxer.writeSampleData(probeTrackIndex, bb, bi);
				probeMuxer.stop();
				probeMuxer.release();
				probeMuxer = null;
				
				Mp4Parser parser = Mp4Parser.getInstance();
				parser.parse(probeFile.getAbsolutePath());
				if(remuxer instanceof H265StreamRemuxer) {
					decoderConfig = parser.getStsdBox().getHevcDecoderConfigurationRecord();
				} else {
					decoderConfig = parser.getStsdBox().getAvcDecoderConfigurationRecord();
				}
				parser.close();
				
				if(decoderConfig != null && decoderConfig.length > 0) {
					SrsUtils.SrsFlvFrameBytes frame = remuxer.remuxSequenceHeader(decoderConfig, decoderConfig.length, 0);
					if(frame != null) {
						// The sequence header goes out with timestamp 0, ahead of every NALU tag.
						sendFrame(9, 0, frame); // 9 = flv video tag
					}
					decoderConfig = null;
				} else {
					Log.w("FlvMuxer", "Parsing SequenceHeader failed! Video stream may not playable!");
				}
				probeFile.delete();
			}
			
			/**
			 * parse all the NALU and convert them to flv frame
			 */
			while(bb.position() < bi.size) {
				SrsUtils.SrsFlvFrameBytes frame = new SrsUtils.SrsFlvFrameBytes();
				//check security zone
				if(bb.position() < bi.size) {
					SrsUtils.SrsAnnexbSearch res = SrsUtils.findAnnexbStartCode(bb, bi);
					
					// An nbStartCodeIndex below 3 is handled like no match. The head of the buffer
					// is logged and the exception tells the caller to restart the muxer.
					if(!res.match || res.nbStartCodeIndex < 3) {
						// error happens, dump the head of the frame and abort
						Log.e("FlvMuxer", "annexb not match.");
						byte[] dumpFrame = bb.hasArray() ? bb.array() : null;
						if(dumpFrame != null) {
							StringBuilder s = new StringBuilder();
							int N = dumpFrame.length > 16 ? 16 : dumpFrame.length;
							int lineSize = 16;
							int i = 0;
							while(i < N) {
								s.append(String.format("0x%02X ", dumpFrame[i] & 0x0FF));
								i+= 1;
								
								if(i % lineSize == 0) {
									Log.i("FlvMuxer", String.format("%03d-%03d: %s", (i - 1) / lineSize * lineSize, i - 1, s.toString()));
									s = new StringBuilder();
								}
							}
							
							if(s.length() > 0) {
								Log.i("FlvMuxer", String.format("%03d-%03d: %s", i / lineSize * lineSize, i-1, s.toString()));
							}
						}
						
						throw new Exception(String.format("annexb not match for %dB, pos=%d", bi.size, bb.position()));
					} else {
						// handle the frame
						bb.slice();
						// Skips the start-code bytes so the slice begins at the NAL header.
						for(int i = 0; i < res.nbStartCodeIndex; i++) {
							bb.get();
						}
						
						frame.frame = bb.slice();
						
						int pos = bb.position();
						while(bb.position() < bi.size) {
							res = SrsUtils.findAnnexbStartCode(bb, bi);
							if(res.match) {
								break;
							}
							bb.get();
						}
						
						// Size runs up to the next start code or bi.size, so the following start
						// code is excluded.
						frame.size = bb.position() - pos;
						if(bb.position() < bi.size) {
							Log.d("FlvMuxer", String.format("annexb multiple match ok, pts=%d", bi.presentationTimeUs/1000));
						}
					}
				}
				
				SrsUtils.SrsFlvFrameBytes tag = remuxer.remuxNaluTag(frame, dts, pts);
				if(tag != null) {
					sendFrame(9, dts, tag); // 9 = flv video tag
				}
			}
		}
	}
}

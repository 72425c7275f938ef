import ddf.minim.UGen;

/**
 * The sample-and-repeat effect. Inactive, the input passes through unchanged. activate() captures
 * the incoming audio for the given number of beats and then repeats that slice until
 * deactivate().
 */
public class SampleAndRepeat extends UGen {

	public UGenInput audio;

	private float mBPM;
	private float mBeats;

	private float[] mSlice;
	private int mSliceFrames;
	private int mFrame;
	private boolean mCapturing;
	private boolean mActive;

	public SampleAndRepeat(float bpm, float beats) {
		audio = new UGenInput(InputType.AUDIO);
		mBPM = bpm;
		mBeats = beats;
		mActive = false;
		// The frame count uses the rate known now; sampleRateChanged() recomputes it once the
		// chain sets the rate.
		calcSliceFrames();
	}

	/**
	 * The slice buffer holds one sample per channel for each frame, so it is made here, where the
	 * channel count of the chain is known.
	 */
	public void activate() {
		mSlice = new float[mSliceFrames * channelCount()];
		mFrame = 0;
		mCapturing = true;
		mActive = true;
	}

	public void deactivate() {
		mActive = false;
	}

	public boolean isActive() {
		return mActive;
	}

	/**
	 * Example: half a beat at 121 bpm and 44100 Hz is 0.5 * 60/121 * 44100, about 10933 frames.
	 */
	private void calcSliceFrames() {
		mSliceFrames = (int)(mBeats * (60/mBPM) * sampleRate());
	}

	protected void sampleRateChanged() {
		calcSliceFrames();
	}

	protected void uGenerate(float[] channels) {
		float[] in = audio.getLastValues();
		if(!mActive) {
			System.arraycopy(in, 0, channels, 0, channels.length);
			return;
		}

		// The slice is interleaved: frame n fills mSlice[n * channels] onward, one sample per
		// channel.
		int offset = mFrame * channels.length;
		if(mCapturing) {
			System.arraycopy(in, 0, mSlice, offset, channels.length);
		}
		System.arraycopy(mSlice, offset, channels, 0, channels.length);

		mFrame++;
		// After the first full slice, capture stops and the same slice plays again from its start
		// until deactivate().
		if(mFrame == mSliceFrames) {
			mFrame = 0;
			mCapturing = false;
		}
	}
}

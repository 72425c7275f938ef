package net.compartmental.contraptions;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Stand-in for the contraptions animation library, which no registry serves. One playing copy of
 * an animation loaded by AnimationSystem: it steps through the frames at the frame rate, looping
 * or stopping on the last frame.
 */
public class AnimationInstance {

	PApplet mParent;
	PImage[] mFrames;
	float mFrameRate;
	boolean mLoops;

	private float mTime;

	AnimationInstance(PApplet parent, PImage[] frames, float frameRate, boolean loops) {
		mParent = parent;
		mFrames = frames;
		mFrameRate = frameRate;
		mLoops = loops;
		mTime = 0.f;
	}

	public void advance(float seconds) {
		mTime += seconds;
		if(mLoops) {
			mTime %= mFrames.length / mFrameRate;
		}
	}

	/**
	 * A looping animation never finishes; one that plays once finishes after its last frame.
	 */
	boolean isFinished() {
		return !mLoops && mTime * mFrameRate >= mFrames.length;
	}

	private PImage currentFrame() {
		return mFrames[Math.min((int)(mTime * mFrameRate), mFrames.length - 1)];
	}

	/**
	 * Draws the current frame at 0,0 in the caller's image mode and tint.
	 */
	public void draw() {
		mParent.image(currentFrame(), 0, 0);
	}

	public float width() {
		return currentFrame().width;
	}

	public float height() {
		return currentFrame().height;
	}
}

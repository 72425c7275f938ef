package net.compartmental.contraptions;

import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PImage;
import processing.data.XML;

/**
 * Stand-in for the contraptions animation library, which no registry serves. It loads the named
 * animations of an XML file, each with its frame images, frame rate and whether it loops, and
 * hands out playing copies of them.
 */
public class AnimationSystem {

	private PApplet mParent;
	private HashMap<String, AnimationInstance> mAnimations;

	public AnimationSystem(PApplet parent) {
		mParent = parent;
		mAnimations = new HashMap<String, AnimationInstance>();
	}

	/**
	 * Reads elements of the form
	 * &lt;animation name="walk" frameRate="6" loop="true"&gt;&lt;frame image="a.png"/&gt;...&lt;/animation&gt;.
	 */
	public void loadAnimations(String file) {
		for(XML anim : mParent.loadXML(file).getChildren("animation")) {
			XML[] frameXML = anim.getChildren("frame");
			PImage[] frames = new PImage[frameXML.length];
			for(int i = 0; i < frames.length; i++) {
				frames[i] = mParent.loadImage(frameXML[i].getString("image"));
			}
			mAnimations.put(anim.getString("name"),
							new AnimationInstance(mParent, frames, anim.getFloat("frameRate"), anim.getString("loop").equals("true")));
		}
	}

	public AnimationInstance createAnimationInstance(String name) {
		AnimationInstance anim = mAnimations.get(name);
		return new AnimationInstance(mParent, anim.mFrames, anim.mFrameRate, anim.mLoops);
	}
}

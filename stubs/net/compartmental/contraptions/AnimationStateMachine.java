package net.compartmental.contraptions;

import java.util.ArrayList;

import processing.data.XML;
import processing.xml.XMLElement;

/**
 * Stand-in for the contraptions animation library, which no registry serves. A state machine over
 * animations, read from XML of the form
 * &lt;stateMachine start="idle"&gt;
 *   &lt;state name="idle" animation="playerIdle"&gt;&lt;transition event="walk" state="walk"/&gt;&lt;/state&gt;
 *   &lt;state name="collect" animation="playerCollect" end="idle"&gt;...&lt;/state&gt;
 * &lt;/stateMachine&gt;.
 * An event the current state has no transition for is ignored, so a repeated event does not
 * restart an animation. When the animation of a state with an end event finishes, the machine
 * sends itself that event. Listeners hear every event that the machine takes.
 */
public class AnimationStateMachine {

	public interface EventListener {
		public void eventSent(Event event);
	}

	public static class Event {
		private String mName;

		Event(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	private AnimationSystem mSystem;
	private XML mXML;
	private XML mState;
	private AnimationInstance mAnimation;
	private ArrayList<EventListener> mListeners;

	public AnimationStateMachine(AnimationSystem system, XMLElement xml) {
		mSystem = system;
		mXML = xml.getXML();
		mListeners = new ArrayList<EventListener>();
		enterState(mXML.getString("start"));
	}

	private void enterState(String name) {
		for(XML state : mXML.getChildren("state")) {
			if(state.getString("name").equals(name)) {
				mState = state;
				mAnimation = mSystem.createAnimationInstance(state.getString("animation"));
			}
		}
	}

	public void addEventListener(EventListener listener) {
		mListeners.add(listener);
	}

	public void sendEvent(String name) {
		for(XML transition : mState.getChildren("transition")) {
			if(transition.getString("event").equals(name)) {
				enterState(transition.getString("state"));
				Event event = new Event(name);
				for(EventListener listener : new ArrayList<EventListener>(mListeners)) {
					listener.eventSent(event);
				}
				return;
			}
		}
	}

	public void update(float seconds) {
		mAnimation.advance(seconds);
		if(mAnimation.isFinished() && mState.hasAttribute("end")) {
			sendEvent(mState.getString("end"));
		}
	}

	public void draw() {
		mAnimation.draw();
	}

	public AnimationInstance currentAnimation() {
		return mAnimation;
	}

	public String getCurrentStateName() {
		return mState.getString("name");
	}
}

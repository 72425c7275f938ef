/*
 * Runs a side-scrolling music game: a background thread loads images, audio and gameplay objects
 * while a title screen shows, then each frame updates and draws the stage, avatar, pickups and
 * inventory. Audio runs through one chain. A beat-synchronised mixer of looping sample buffers
 * feeds a bypassable granulator, a repeat effect, a swept low-pass filter and a gain, then the
 * line out. Queued loops start only on four-measure boundaries, and registered listeners are told
 * when such a boundary passes. Almost all state lives in fields of the outer applet that every
 * inner class reads directly, so the loader must finish before play begins. Walkable areas are
 * axis-aligned rectangles linked into an adjacency graph that limits where the avatar can move.
 */
import ddf.minim.AudioOutput;
import ddf.minim.AudioSample;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;
import ddf.minim.effects.ChebFilter;
import ddf.minim.ugens.Bypass;
import ddf.minim.ugens.EnvelopeFollower;
import ddf.minim.ugens.Gain;
import ddf.minim.ugens.GranulateSteady;
import ddf.minim.ugens.Line;
import ddf.minim.ugens.Sink;
import ddf.minim.ugens.Summer;
import ddf.minim.UGen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import net.compartmental.contraptions.AnimationInstance;
import net.compartmental.contraptions.AnimationStateMachine;
import net.compartmental.contraptions.AnimationSystem;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.xml.XMLElement;

public class boombox extends PApplet {

	//CONSTANTS
	boolean DRAW_COLLISION = false;
	/**
	 * Semi-transparent green fill used to paint the ground, platform and elevator rectangles when
	 * DRAW_COLLISION is true.
	 */
	int COLLISION_COLOR = color(0,255,0,128);

	/**
	 * Whether this thread is still alive is the only signal the title screen uses to tell that
	 * loading has finished; the loader sets no flag of its own.
	 */
	Thread loaderThread;

	TitleScreen titleScreen;
	GameplayScreen gameplayScreen;

	/**
	 * The 3D camera call in GameplayScreen.draw and the textured QUADS in Stage.draw need a
	 * 3D-capable renderer such as OPENGL.
	 */
	public void settings() {
		size(640, 480, OPENGL);
	}

	/**
	 * The loader starts first, so the title images load on this thread while assets load on the
	 * other; GameplayScreen's constructor reads only width, so it does not wait for the loader.
	 */
	public void setup() {
		loaderThread = new Thread(new AssetLoader(this));
		loaderThread.start();

		titleScreen = new TitleScreen();
		gameplayScreen = new GameplayScreen();
	}

	/**
	 * frameRate is Processing's smoothed estimate rather than the last frame's real duration; at
	 * 60 fps delta is about 0.0167 s, and every update below scales speeds by it.
	 */
	public void draw() {
		float delta = (1.0f/frameRate);
		if(titleScreen.isActive()){
			titleScreen.draw();
		} else {
			gameplayScreen.update(delta);
			gameplayScreen.draw();
		}
	}

	/**
	 * Input goes to whichever screen is active; the title screen reacts only to clicks.
	 */
	public void mousePressed(){
		if(titleScreen.isActive()){
			titleScreen.mousePressed();
		} else {
			gameplayScreen.mousePressed();
		}
	}

	public void mouseMoved(){
		if(!titleScreen.isActive()){
			gameplayScreen.mouseMoved();
		}
	}

	public void mouseReleased(){
		if(!titleScreen.isActive()){
			gameplayScreen.mouseReleased();
		}
	}

	public void keyPressed(){
		if(!titleScreen.isActive()){
			gameplayScreen.keyPressed();
		}
	}

	public void keyReleased(){
		if(!titleScreen.isActive()){
			gameplayScreen.keyReleased();
		}
	}

	/**
	 * Shows the title art until loading ends, then starts the music and hands control to gameplay
	 * on the first click.
	 */
	class TitleScreen {
		PFont titleFont;
		boolean m_active;
		PImage titleImg, loading, clickPlay;

		TitleScreen(){
			titleFont = loadFont("ComicSansMS-48.vlw");
			m_active = true;

			titleImg = loadImage("Title.png");
			loading = loadImage("Loading.png");
			clickPlay = loadImage("ClickToPlay.png");
		}

		public boolean isActive() { return m_active; }

		public void draw() {
			imageMode(CORNER);
			image(titleImg, 0,0);

			imageMode(CENTER);
			// While the loader runs, a loading image is shown instead of the click prompt, 50 px
			// below the centre.
			if(loaderThread.isAlive()){
				image(loading, width/2, height/2+50);
			} else {
				image(clickPlay, width/2, height/2+50);
			}
		}

		public void mousePressed() {
			// Clicks during loading are ignored, because jamSyncer, allJams and the effect chain
			// do not exist until the loader thread ends.
			if(!loaderThread.isAlive()) {
				m_active = false;

				//set up the song here
				jamSyncer.playJam(allJams.get(0));
				// patch returns its argument, so this wires the mixer through the granulate
				// bypass, the repeat effect, the low-pass filter and the 0 dB gain into the line
				// out, in that order.
				jamSyncer.patch(granulateBypass).patch(sampleRepeat).patch(lowPass).patch(globalGain).patch(mainOut);
			}
		}
		
	};
	
	/**
	 * Per-frame gameplay: moves the camera after the player, collects pickups on contact, and
	 * turns mouse and key input into avatar movement and effect toggles.
	 */
	class GameplayScreen {

		//camera stuff
		float cameraPosition = 0.f;
		/**
		 * World x of the screen's left edge; used to turn mouse x into world x and to keep the sky
		 * and HUD fixed to the screen.
		 */
		float cameraOffset = 0.f;

		//stars
		ArrayList<Star> mStars;

		GameplayScreen() {
			// Starts at width/2, the lowest value the clamp in update allows, so the view opens at
			// the world's left edge.
			cameraPosition = width/2;
			mStars = new ArrayList<Star>();
		}

		public void addStar(float x, float y) {
			mStars.add(new Star(x,y));
		}

		public void update(float delta) {
			// Called every frame because the Mouse class draws its own cursor in place of the
			// system one.
			noCursor();

			// Holding a button steers the avatar only while the pointer is away from the inventory
			// strip, so clicks on tapes don't also move the player.
			if(!inventory.isActive() && mousePressed) doMouseMove();

			theStage.update(delta);
			player.update(delta);
			inventory.update(delta);			
			
			// A star reports true once it has finished growing; removal goes through the iterator
			// so the list can shrink while it is walked.
			for(Iterator<Star> iter = mStars.iterator(); iter.hasNext(); ) {
				Star star = iter.next();
				if( star.update(delta) ) {
					iter.remove();
				}
			}

			// The camera moves at 175 px/s. Within 100 px of the player it moves away from them,
			// beyond 200 px it moves toward them, and between those it stays put. With the camera
			// at 320, a player at 500 (diff 180) holds it still, while a player at 600 (diff 280)
			// pulls it right.
			float playerPos = player.getPos().x;
			float diff = abs(playerPos - cameraPosition);
			float rate = 175.f;
			if(diff < 100.f){
				if(playerPos < cameraPosition){
					cameraPosition += (rate * delta);
				} else {
					cameraPosition -= (rate * delta);
				}
			} else if(diff > 200.f){
				if(playerPos < cameraPosition){
					cameraPosition -= (rate * delta);
				} else {
					cameraPosition += (rate * delta);
				}
			}
			// Camera x stays between 320 and moreGround's right edge minus 320; moreGround spans
			// 2400 to 3900, so the upper limit is 3580.
			cameraPosition = constrain(cameraPosition, width/2, theStage.moreGround.getBounds().maxX - width/2);
			cameraOffset = cameraPosition-width/2;
		}
	
		public void draw() {
			//background
			float lpFreq = lowPass.frequency();
			// Linear map from cutoff to colour: at 21000 Hz the background is grey (24,24,24), at
			// 400 Hz it is blue (0,0,60), and at 10700 Hz about (12,12,42). map does not clamp, so
			// cutoffs outside that range extrapolate.
			float r = map(lpFreq, lowPassCutoffHi, lowPassCutoffLo, 24, 0);
			float g = r;
			float b = map(lpFreq, lowPassCutoffHi, lowPassCutoffLo, 24, 60);
			background(r,g,b);
			
			// The eye sits at z = (height/2)/tan(PI/6), Processing's default viewing distance;
			// moving eye and centre x together pans the view sideways with no perspective change.
			camera(cameraPosition, height/2.0f, (height/2.0f) / tan(PI/6), cameraPosition, height/2.0f, 0, 0, 1, 0);

			theStage.draw();

			//draw jams
			for(Iterator<Jam> iter = worldJams.iterator(); iter.hasNext();) {
				Jam curr = iter.next();
		
				// Pickup happens during drawing: a tape touching the player's rectangle leaves the
				// world list through the iterator, goes to the inventory, and plays the collect
				// sound and animation instead of being drawn.
				if(player.getCollisionRectangle().collidesWith(curr.getCollisionRectangle())) {
					iter.remove();
					inventory.addJam(curr);
					player.collect();
				} else {
					curr.draw();
				}
			}

			//draw effects
			for(Iterator<EffectPickup> iter = worldEffects.iterator(); iter.hasNext();) {
				EffectPickup curr = iter.next();
		
				if(player.getCollisionRectangle().collidesWith(curr.getCollisionRectangle())) {
					iter.remove();
					inventory.addEffect(curr);
					player.collect();
				} else {
					curr.draw();
				}

			}

			for(Star star : mStars) {
				star.draw();
			}

			// After the camera pan, this shift by cameraOffset makes later drawing line up with
			// screen coordinates, so the inventory and cursor stay fixed on screen.
			translate(cameraPosition-width/2, 0, 0);
			inventory.draw();
			mouse.draw();


		}

		public void mousePressed() {
			inventory.mousePressed();
		}

		/**
		 * Releasing any button stops both axes, including movement started by held keys.
		 */
		public void mouseReleased() {
			player.setXDir(0);
			player.setYDir(0);
		}

		public void mouseMoved() {
			inventory.mouseMoved();
		}

		/**
		 * Mouse x is turned into world x by adding cameraOffset. A dead zone of ±40% of the
		 * current frame width stops jitter: with width 100 and the player at 500, the player moves
		 * left below 460 and right above 540. Vertically the mouse is compared with the sprite's
		 * top (pos.y minus height) and its feet (pos.y); the camera never pans vertically, so no
		 * offset is needed.
		 */
		public void doMouseMove() {
			float mx = mouseX;
			float my = mouseY;

			PVector pos = player.getPos();

			if(cameraOffset + mx < pos.x - player.getWidth()*.4f) {
				player.setXDir(-1);
			} else if(cameraOffset + mx > pos.x + player.getWidth()*.4f) {
				player.setXDir(1);
			} else {
				player.setXDir(0);
			}
		
			if(my < pos.y - player.getHeight()) {
				player.setYDir(-1);
			} else if(my > pos.y){
				player.setYDir(1);
			} else {
				player.setYDir(0);
			}
		}


		/**
		 * Movement keys set one axis each. The r, f and g branches check the effect's state first,
		 * so key auto-repeat doesn't restart an effect that is already on.
		 */
		public void keyPressed() {
			switch(key) {
			case 'd':
			case 'D':
				player.setXDir(1);
				break;
			case 'a':
			case 'A':
				player.setXDir(-1);
				break;

			case 'w':
			case 'W':
				player.setYDir(-1);
				break;

			case 's':
			case 'S':
				player.setYDir(1);
				break;

			case 'r':
			case 'R':
				if(!sampleRepeat.isActive()) {
					sampleRepeat.activate();
				}
				break;
			case 'f':
			case 'F':
				if(!filterOn) {
					println(" Activating Low Pass Sweep!");
					// Sweeps from the cutoff's current value toward 400 Hz over one measure, so a
					// sweep started mid-release goes on from where it is.
					lowPassCutoff.activate(lowPassCutoffSweepLength, lowPassCutoff.getLastValues()[0], lowPassCutoffLo);
					filterOn = true;
				}
				break;
			case 'g':
			case 'G':
				// A Bypass that is active skips the granulator, so turning the bypass off is what
				// makes granulation heard while the key is held.
				if(granulateBypass.isActive()) {
					granulateBypass.deactivate();
				}
				break;
			}
		}

		/**
		 * Releasing a key undoes what its press started: movement on that axis stops, repeat ends,
		 * the cutoff rises back to 21000 Hz over 0.2 s from its current value, and the granulator
		 * is bypassed again.
		 */
		public void keyReleased() {
			switch(key) {
			case 'd':
			case 'D':
				player.setXDir(0);
				break;

			case 'a':
			case 'A':
				player.setXDir(0);
				break;
			case 'w':
			case 'W':
				player.setYDir(0);
				break;
			case 's':
			case 'S':
				player.setYDir(0);
				break;
			case 'r':
			case 'R':
				sampleRepeat.deactivate();
				break;
			case 'f':
			case 'F':
				lowPassCutoff.activate(0.2f, lowPassCutoff.getLastValues()[0], lowPassCutoffHi);
				filterOn = false;
				break;
			case 'g':
			case 'G':
				granulateBypass.activate();
				break;
			}
		}
	};

	//MINIM STUFF
	boolean filterOn = false;
	Minim minim;
	JamSyncer jamSyncer;
	SampleAndRepeat sampleRepeat;
	Bypass granulateBypass;
	GranulateSteady granulate;
	ChebFilter lowPass;
	Gain globalGain;
	AudioOutput mainOut;
	/**
	 * Patched into the filter's cutoff input; each new sweep starts from its last output value, so
	 * the cutoff never jumps.
	 */
	Line lowPassCutoff;
	/**
	 * Set by the loader to 240/bpm, the length of one four-beat measure: about 1.983 s at 121 bpm.
	 */
	float lowPassCutoffSweepLength;

	float lowPassCutoffHi = 21000.f;
	float lowPassCutoffLo = 400.f;

	/**
	 * Each Elevator's envelope follower is patched into this sink, and the loader patches the sink
	 * into the line out.
	 */
	Sink envFollowSink;

	// sound effects
	AudioSample tapeGet;
	AudioSample tapePlay;
	AudioSample tapeStop;


	//regular objects
	Avatar player;
	Mouse mouse;
	Inventory inventory;
	Stage theStage;
	AnimationSystem animationSystem;

	/**
	 * Order matters: index 0 is the backing loop started on the title screen, and Stage, worldJams
	 * and the Dudes refer to the other tapes by index.
	 */
	ArrayList<Jam> allJams;
	/**
	 * Tapes still lying in the world; GameplayScreen.draw removes each one the player touches.
	 */
	ArrayList<Jam> worldJams;
	ArrayList<EffectPickup> worldEffects;


	// Class designed for managing the loading of assets while the title screen displays
	class AssetLoader implements Runnable 
	{
		/**
		 * Needed by AnimationSystem and Minim, which both take the sketch in their constructors.
		 */
		PApplet m_parent;

		AssetLoader(PApplet parent){
			m_parent = parent;
		}

		/**
		 * Order matters. The animation system must exist before any JamImage, Avatar or Dude
		 * builds animations. TAPE and the pedal image must load before Jams and EffectPickups read
		 * their sizes, and Minim must exist before samples load. Stage comes last because its
		 * constructor reads allJams, mainOut and animationSystem.
		 */
		public void run() {
			animationSystem = new AnimationSystem(m_parent);
			animationSystem.loadAnimations("animation/animations.xml");

			loadEffectImage();

			TAPE = loadImage("BoomBox_Cassette_No_Teeth.png");

			loadSpeakerImages();
			loadStarImages();

			float bpm = 121;
			// 60/121 is about 0.496 s per beat.
			float beatTime = 60/bpm;

			minim = new Minim(m_parent);
			// Stereo line out with a 512-sample buffer; the waveform drawing and the FFT use that
			// same buffer size.
			mainOut = minim.getLineOut(Minim.STEREO, 512);

			jamSyncer = new JamSyncer(bpm);
			sampleRepeat = new SampleAndRepeat(bpm, 0.5f);
		
			//it will grab random parts out of that range
			float jitter = 0.03f;
			// The first two arguments scale the beat by 0.095 and 0.155, about 0.047 s and 0.077 s
			// at 121 bpm.
			granulate = new GranulateSteady(beatTime*(0.125f-jitter), beatTime*(0.125f+jitter), 0.0005f,0.f,1.0f);


			granulateBypass = new Bypass(granulate);
			// Granulation starts bypassed; the g key and the Bypasser pickup turn it on by turning
			// the bypass off.
			granulateBypass.activate();

			// The filter starts at the high cutoff of 21000 Hz, so at first it leaves the music
			// almost unchanged.
			lowPass = new ChebFilter(lowPassCutoffHi, 1, 2, 4, mainOut.sampleRate());
			globalGain = new Gain(0.f);


			// Four beats of 60/bpm seconds each, i.e. one measure.
			lowPassCutoffSweepLength = (240.f/bpm);

			lowPassCutoff = new Line(lowPassCutoffSweepLength, lowPassCutoffHi, lowPassCutoffLo);

			lowPassCutoff.patch(lowPass.cutoff);

			//Pulls the elevators' envelope followers so they keep ticking.
			envFollowSink = new Sink();
			envFollowSink.patch(mainOut);
		

			tapeGet = minim.loadSample("tape_on.wav");
			// AudioSample gain is in decibels, so each cue plays 2 dB louder.
			tapeGet.setGain(2.f);

			tapePlay = minim.loadSample("tape_in.wav");
			tapePlay.setGain(2.f);

			tapeStop = minim.loadSample("tape_stop.wav");
			tapeStop.setGain(2.f);

			// Each Jam loads its sound file as it is built. The x and y are starting world
			// positions, and Stage later moves the tapes it places. The backing loop sits off
			// screen at (-100,-100) and is never collected.
			allJams = new ArrayList<Jam>();
			allJams.add(new Jam("backing_loop.wav",         JamCategory.OTHER,  color(  0,  0,  0),      -100, -100));
			allJams.add(new Jam("drums_LP01.wav",  JamCategory.DRUMS,  0xFF01E4FF, 580, 120));
			allJams.add(new Jam("bass_LP01.wav",   JamCategory.BASS,   0xFF77DA6F, 600, 400));
			allJams.add(new Jam("blip_LP01.wav",   JamCategory.BLIP,   0xFFFFFFFF, 200, 600));
			allJams.add(new Jam("pad_LP04.wav",    JamCategory.PAD,    0xFFA966CF, 100, 450));
		
			allJams.add(new Jam("drums_LP02.wav",  JamCategory.DRUMS,  0xFF28A0AE, 580,120));
			allJams.add(new Jam("chords_LP02.wav", JamCategory.CHORD,  0xFF212BC0, 600, 400));
			allJams.add(new Jam("blip_LP02.wav",   JamCategory.BLIP,   0xFFFFEE33, 200, 600));  
			allJams.add(new Jam("pad_LP02.wav",    JamCategory.PAD,    0xFF292928, 100, 450));

			allJams.add(new Jam("drums_LP03.wav",  JamCategory.DRUMS,  0xFFD93C65, 580, 120));
			allJams.add(new Jam("bass_LP03.wav",   JamCategory.BASS,   0xFFFE867D, 600, 400));
			allJams.add(new Jam("blip_LP03.wav",   JamCategory.BLIP,   0xFFE7A858, 200, 600));
			allJams.add(new Jam("blip_LP05.wav",   JamCategory.BLIP,   0xFFF4BE2E, 100, 450));

			//Gameplay related stuff here
			worldJams = new ArrayList<Jam>();
			// Indices 1, 3, 5, 8, 9 and 11 lie in the world; 2, 4, 6, 7, 10 and 12 are rewards
			// from Dudes. These 12 tapes are allJams.size()-1, the count Inventory.isFull waits
			// for.
			worldJams.add(allJams.get(1));
			worldJams.add(allJams.get(3));
			worldJams.add(allJams.get(5));
			worldJams.add(allJams.get(8));
			worldJams.add(allJams.get(9));
			worldJams.add(allJams.get(11));

			worldEffects = new ArrayList<EffectPickup>();
			// Three pedals: a one-measure cutoff sweep, the granulator switch, and sample repeat,
			// placed at x 800, 1350 and 3150.
			worldEffects.add(new EffectPickup(new LineSweep(lowPassCutoff,lowPassCutoffHi, lowPassCutoffLo,lowPassCutoffSweepLength),	800, 450, 0xFFAFA38B));
			worldEffects.add(new EffectPickup(new Bypasser(granulateBypass), 1350, 400, 0xFFFFFFFF));
			worldEffects.add(new EffectPickup(new SampleRepeat(sampleRepeat),	3150, 410, 0xFF67606B));
		

			// The player starts at (50, 380), inside theGround, the rectangle Stage starts
			// collision in.
			player = new Avatar(50.f, height-100);
			mouse = new Mouse();
			inventory = new Inventory();
			theStage = new Stage();
		}
		
	
	};

	/**
	 * The player character: moves at a fixed speed inside the stage's walkable rectangles and
	 * plays animation events for walking, collecting and handling tapes.
	 */
	class Avatar {
		private PVector mPos;
		private PVector mGoal;
		/**
		 * Pixels per second; at 60 fps one step is about 2.9 px.
		 */
		private float   mSpeed = 175.f;

		private int mXDir;
		private int mYDir;
		/**
		 * ±1 horizontal flip; it changes only for a nonzero direction, so the avatar keeps facing
		 * its last direction when it stops.
		 */
		private float mScale;
	
		private AnimationStateMachine mAnims;

		Avatar(float x, float y) {
			mXDir = 0;
			mYDir = 0;
			mScale = 1.f;

			mPos = new PVector(x,y);
			mGoal = new PVector(mPos.x, mPos.y);
			mAnims = new AnimationStateMachine(animationSystem, new XMLElement(boombox.this, "animation/player.xml"));

		}

		public void setXDir(int dir) {
			if(mXDir != dir) {
				mXDir = dir;
				if(mXDir < 0) {
					mScale = -1.f;
				} else if(mXDir > 0) {
					mScale = 1.f;	
				}
			}
		}

		public void setYDir(int dir) {
			if(mYDir != dir) {
				mYDir = dir;
			}
		}

		public void setGoal(float x, float y) {
			mGoal.set(x,y,0);
		}

		public void clearGoal() {
			mGoal.set(mPos.x, mPos.y, 0);
		}

		public void setYPos(float y) {
			mPos.y = y;
		}

		/**
		 * Returns a new vector, so callers can't move the avatar by changing the result.
		 */
		public PVector getPos() {
			return new PVector(mPos.x, mPos.y);
		}

		/**
		 * 80% of the current animation frame, anchored at the feet (CENTER, BOTTOM), so the hit
		 * box changes size with the animation.
		 */
		public Rectangle getCollisionRectangle() {
			return new Rectangle(mPos.x,
								 mPos.y,
								 getWidth()*.8f,
								 getHeight()*.8f, 
								 CENTER, 
								 BOTTOM);
		}

		public float getWidth() {
			return mAnims.currentAnimation().width();
		}

		public float getHeight() {
			return mAnims.currentAnimation().height();
		}

		/**
		 * Movement happens only in the idle and walk states, so collect, play, eject and jam
		 * animations freeze the avatar. Normalizing makes diagonals as fast as straight moves:
		 * (1,1) becomes about (0.707,0.707). A zero vector stays zero. The stage may pull the
		 * target back, and walk or idle is chosen after that, so pushing against an edge shows
		 * idle.
		 */
		public void update(float delta) {

			String s = mAnims.getCurrentStateName();
			if(s.equals("idle") || s.equals("walk")) {
				PVector newPos = new PVector(mXDir, mYDir);
				newPos.normalize();
				newPos.mult(mSpeed*delta);

				PVector target = new PVector(mPos.x + newPos.x, mPos.y + newPos.y);
				theStage.constrainMovement(mPos, target);

				if(!(mPos.x == target.x && mPos.y == target.y)) {
					mAnims.sendEvent("walk");
				} else {
					mAnims.sendEvent("idle");
				}

				mPos.set(target);
			}

			mAnims.update(delta);
		}

		public void draw() {
			pushMatrix();

			imageMode(CENTER);
			tint(255);
			// The animation is drawn centred, so the origin is raised by half the frame height to
			// put the feet at mPos.
			translate(mPos.x, mPos.y - mAnims.currentAnimation().height()/2.f);
			scale(mScale,1);
			mAnims.draw();
			popMatrix();
		}

		public void collect() {
			tapeGet.trigger();
			mAnims.sendEvent("collect");
		}

		public void play() {
			mAnims.sendEvent("play");
		}

		public void eject() {
			mAnims.sendEvent("eject");
		}

		public void jam() {
			mAnims.sendEvent("jam");
		}

		public boolean isJamming() {
			return mAnims.getCurrentStateName().equals("jam"); 
		}

		public void idle() {
			mAnims.sendEvent("idle");
		}

	};

	/**
	 * A character who waits for a set of tapes to be playing, then plays its own tape, and after
	 * one full phrase of it hands that tape to the player.
	 */
	class Dude implements LoopListener, AnimationStateMachine.EventListener{
	
		private Rectangle mRect;
		private Rectangle mJamArea;

		private Jam[] mWantToHear;
		private Jam mMyJam;
		boolean mJammed;
		private int mLoops;

		boolean mCanJam;
		boolean mGaveJam;

		private PVector mPos;

		//Animation
		private AnimationStateMachine mAnims;
		static final int IDLE = 0;
		static final int SHAKE = 1;
		static final int JUMP = 2;
	
		Dude(float x, float y, Jam[] wantToHear, Jam myJam) {
			mPos = new PVector(x,y);
		
			// mRect gives the drawing anchor at the feet. mJamArea is 256×64 centred on the same
			// point, so the player must be within 128 px sideways and 32 px vertically to
			// interact.
			mRect = new Rectangle(x, y, 64.f, 64.f, CENTER, BOTTOM);
			mJamArea = new Rectangle(x, y, 256.f, 64.f, CENTER, CENTER);

			mWantToHear = wantToHear;
			mMyJam = myJam;
			mJammed = false;
			mGaveJam = false;
			mCanJam = false;
			mLoops = 0;

			// The state machine calls eventSent back, and that is how the play event queues this
			// Dude's tape.
			mAnims = new AnimationStateMachine(animationSystem, new XMLElement(boombox.this, "animation/dude.xml"));
			mAnims.addEventListener(this);
		}

		public PVector getPos() {
			return mRect.getPos();
		}

		/**
		 * queue() toggles: a tape still waiting is cancelled, a playing one is marked for removal
		 * at the end of the measure. The loop count is reset and the listener removed so a later
		 * play starts counting again.
		 */
		public void ejectJam() {
			mAnims.sendEvent("eject");
			mMyJam.queue();
			mLoops = 0;
			jamSyncer.removeLoopListener(this);
			if(player.isJamming()) {
				player.idle();
			}
		}

		/**
		 * Until the reward is given: with the player in range and every wanted tape playing or
		 * queued, an idle own tape gets "yesjam"; if the wish is not met, a playing or queued own
		 * tape is ejected, otherwise "nojam". Out of range, only a tape still waiting is
		 * cancelled, and the Dude idles unless its eject animation is running. After the reward
		 * the Dude just jams while its tape plays.
		 */
		public void update(float delta){
			if(!mGaveJam) {
				mMyJam.update(delta);
				if(mJamArea.pointInside(player.getPos())) {
					boolean jam = wantToJam();
					if(jam && !mMyJam.isPlaying() && !mMyJam.willPlay() && !mMyJam.willEject()) {
						mAnims.sendEvent("yesjam");
					} else if(!jam) {
						if((mMyJam.isPlaying() || mMyJam.willPlay()) && !(mMyJam.willEject())) {
							ejectJam();
						} else {
							mAnims.sendEvent("nojam");
						}
					}
				}	else {
					if(mMyJam.willPlay()) {

						ejectJam();

					} else if(!mAnims.getCurrentStateName().equals("eject")) {
						mAnims.sendEvent("idle");
					}
				}
			} else {
				if(mMyJam.isPlaying()) {
					mAnims.sendEvent("jam");
				} else {
					if(!mMyJam.willPlay() && !mMyJam.willEject()) {
						mAnims.sendEvent("idle");
					}
				}
			}
			mAnims.update(delta);
		}

		/**
		 * True for an empty list. Each wanted tape must be playing or queued, and one marked for
		 * ejection counts as not wanted.
		 */
		public boolean wantToJam(){
			for(int i = 0; i < mWantToHear.length; i++) {
				if(!(mWantToHear[i].isPlaying() || mWantToHear[i].willPlay()) || mWantToHear[i].willEject())
					return false;
			}
			return true;
		}

		/**
		 * Called from the audio thread at each four-measure boundary while registered. The syncer
		 * starts queued tapes before telling listeners, so the first call comes when this tape
		 * begins (dude and player start jamming) and the second after one full four-measure phrase
		 * of it (reward, star, listener removed).
		 */
		public void looped() {
			mLoops++;
			if(mLoops == 1) {
				mAnims.sendEvent("jam");
				player.jam();
			} else if(mLoops == 2) {
				inventory.addJam(mMyJam);
				mGaveJam = true;
				player.collect();
				jamSyncer.removeLoopListener(this);
				gameplayScreen.addStar(mPos.x, mPos.y-100);
			}		
		}
		
		/**
		 * Queuing is tied to the animation's play event, not to update, so the tape is queued when
		 * the state machine reaches that point.
		 */
		public void eventSent(AnimationStateMachine.Event event) {

			if(event.getName().equals("play")) {
				mMyJam.queue();
				jamSyncer.addLoopListener(this);
			}
		}

		public void draw(){
		
			//draw the avatar
			pushMatrix();
			
			tint(0,255,255);
			imageMode(CENTER);
			translate(mPos.x, mPos.y - mAnims.currentAnimation().height()/2.f);
			// Mirrors the sprite so the Dude faces the player.
			if(player.getPos().x < mPos.x) {
				scale(-1,1);
			}
			mAnims.draw();
			popMatrix();

			if(!mGaveJam) {
				//draw the description...
				PVector pos = mRect.getPos();
				rectMode(CENTER);

				stroke(0);
				strokeWeight(2.f);
				fill(255);
				// Two small squares between head and bubble, drawn like a thought bubble.
				rect(pos.x+5, pos.y-55, 5, 5);
				rect(pos.x+10, pos.y-68, 10, 10);

				// Width fits n tapes with 5 px between and 10 px of padding: for two tapes of
				// width T, 2T + 20. The height is the tape height plus 15 px above and below.
				float w = getTapeWidth()*mWantToHear.length + 5*mWantToHear.length + 10.f;
				float h = getTapeHeight() + 15*2;
				float y = pos.y-105;
				rect(pos.x, y, w, h);

				if(!(mMyJam.isPlaying() || mMyJam.willPlay())) {
					// Centre of the first tape: the bubble's left edge, plus half a tape, plus an
					// 8 px margin.
					float start = pos.x - w*.5f + getTapeWidth()*.5f + 8f;
					for(int i = 0; i < mWantToHear.length; i++) {
						mWantToHear[i].getImage().draw(start + i * (getTapeWidth() + 5), y, 1.f);
					}
				} else {
					// Once the Dude's own tape is queued or playing, the bubble shows it instead;
					// draw adds the countdown ring while it waits, drawOnlyImage omits it once it
					// plays.
					mMyJam.setPos(pos.x, y);
					if(mMyJam.isPlaying()) {
						mMyJam.drawOnlyImage();
					} else {
						mMyJam.draw();
					}
				}
			}
		} 
	};

	/**
	 * Loaded by the loader before any Jam is built; getTapeWidth, getTapeHeight, JamImage and the
	 * JAM cursor all read it.
	 */
	PImage TAPE = null;

	//EFFECT_ON/OFF LOADING
	PImage EFFECT = null;
	PImage EFFECT_ON = null;

	/**
	 * An audio change that a pedal pickup switches on and off from the inventory.
	 */
	interface Effect {
		public void activate();
		public void deactivate();
	};

	public void loadEffectImage() {
		EFFECT = loadImage("Pedal.png");
		EFFECT_ON = loadImage("Pedal_RedLight.png");
	}
	/**
	 * A pedal that lies in the world until collected, then sits in the inventory as an on/off
	 * switch for its Effect.
	 */
	class EffectPickup {
		private PVector mPos;
		private float mWidth;
		private float mHeight;
		private float mScale;
		private int   mColor;
		private boolean mIsActive;

		private Effect mEffect;

		EffectPickup(Effect effect, float x, float y, int color) {
			mPos = new PVector(x,y);
			// Size comes from the pedal image, so loadEffectImage must run before any pickup is
			// built.
			mWidth = EFFECT.width;
			mHeight = EFFECT.height;
			mScale = 1.f;
			mColor = color;
			mIsActive = false;
			mEffect = effect;
		}

		public boolean isActive() {
			return mIsActive;
		}

		/**
		 * The flag keeps activate and deactivate from reaching the Effect twice in a row.
		 */
		public void activate() {
			if(!mIsActive) {
				mIsActive = true;
				mEffect.activate();
			}
		}

		public void deactivate() {
			if(mIsActive) {
				mIsActive = false;
				mEffect.deactivate();
			}
		}

		public void setPos(float x, float y) {
			mPos.set(x,y,0);
		}

		public PVector getPos() {
			// Returns the live vector, unlike Avatar.getPos, so changes to it move the pedal.
			return mPos;
		}

		public void setScale(float scale) {
			mScale = scale;
		}

		public Rectangle getCollisionRectangle() {
			return new Rectangle(mPos.x,
								 mPos.y,
								 getWidth(),
								 getHeight(),
								 CENTER,
								 CENTER);
		}

    	public float getWidth() {
			return mWidth * mScale;
		}

    	public float getHeight() {
			return mHeight * mScale;
		}

		/**
		 * Strict inequalities, so a point on the edge is outside; Inventory passes mouseY -
		 * mBottom to turn the mouse into the strip's coordinates.
		 */
		public boolean pointInside(float x, float y){
			float halfWidth = getWidth() * 0.5f;
			float halfHeight = getHeight() * 0.5f;
			if(x > mPos.x - halfWidth && x < mPos.x + halfWidth &&
			   y > mPos.y - halfHeight && y < mPos.y + halfHeight){
				return true;
			}
			return false;
		}

		/**
		 * The tinted pedal is always drawn; when active, the red-light image is overlaid without
		 * tint.
		 */
		public void draw() {
			imageMode(CENTER);
			tint(mColor);
			image(EFFECT, mPos.x, mPos.y, getWidth(), getHeight());
			if(isActive()) {
				noTint();
				image(EFFECT_ON, mPos.x, mPos.y, getWidth(), getHeight());
			}
		}
	};

	/**
	 * Effect that sweeps the shared cutoff Line down to mLo over mLength when on, and back to mHi
	 * in 0.2 s when off, each time starting from its current value.
	 */
	class LineSweep implements Effect {
		
		private Line  mLine;
		private float mHi;
		private float mLo;
		private float mLength;

		LineSweep(Line l, float hi, float lo, float length){
			mLine = l;
			mHi = hi;
			mLo = lo;
			mLength = length;
		}

		public void activate() {
			mLine.activate(mLength, mLine.getLastValues()[0], mLo);
		}

		public void deactivate() {
			mLine.activate(0.2f, mLine.getLastValues()[0], mHi);
		}
	};


	/**
	 * Inverts a Bypass: turning the effect on deactivates the bypass so the wrapped unit is heard.
	 */
	class Bypasser implements Effect {
		private Bypass mBypass;
		Bypasser(Bypass bypass) {
			mBypass = bypass;
		}
	
		public void activate() {
			mBypass.deactivate();
		}

		public void deactivate() {
			mBypass.activate();
		}
	};

	class SampleRepeat implements Effect {
	
		private SampleAndRepeat mSample;

		SampleRepeat(SampleAndRepeat sample) {
			mSample = sample;
		}

		public void activate() {
			mSample.activate();
		}
	
		public void deactivate() {
			mSample.deactivate();
		}
	};

	/**
	 * A lift whose height follows the loudness of one tape: it rises while that tape plays and
	 * sinks to its base when it is silent, carrying the player with it.
	 */
	class Elevator {
		private Rectangle mRect;

		private float mX;
		private float mMinY;
		private float mMaxY;
		private EnvelopeFollower mFollower;

		private int mColor;
		Elevator(float x, float maxY, float dist, Jam j) { 
			// 100 px wide, 10 px thick, centred on x with its top edge at y.
			mRect = new Rectangle(x, maxY, 100.f, 10.f, CENTER, TOP);

			mX = x;
			mMaxY = maxY;
			// Screen y grows downward, so mMinY is the highest point: for maxY 341 and dist 181
			// the lift tops out at y 160.
			mMinY = mMaxY-dist;

			mColor = j.getColor();

			mFollower = new EnvelopeFollower(0.05f, 12.f, 512);
			// The tape goes into a follower and then into the sink that the line out pulls, so the
			// follower runs even though its output is never heard.
			j.patch(mFollower).patch(envFollowSink);
		}

		public Rectangle getRect() {
			return mRect;
		}

		public void update(float delta) {
			// The envelope is scaled by 10000 px and clamped to the travel range: an envelope of
			// 0.005 lifts 50 px, and with 181 px of travel anything above 0.0181 pins it at the
			// top. A paused tape outputs zeros, so the lift settles at its base.
			float newY = constrain(mMaxY - (mFollower.getLastValues()[0]*10000.f), mMinY, mMaxY);

			PVector playerPos = player.getPos();
			// The test uses the lift's old position; a player standing on it is moved by the same
			// dy so it rides along.
			if(mRect.pointInside(playerPos)) {
				float diff = newY - mRect.getPos().y;
				player.setYPos(playerPos.y + diff);
			}

			mRect.setPos(mX, newY);
		}

		/**
		 * Four coloured slats with 4 px gaps: (100-12)/4 = 22 px each, at offsets 0, 26, 52 and
		 * 78. Under each, a quad fades from alpha 128 to 0 down to the lift's base.
		 */
		public void draw() {

			rectMode(CORNER);

			Rectangle.Bounds bounds = mRect.getBounds();
		
			noStroke();
			float width = (bounds.maxX - bounds.minX);
			float height = (bounds.maxY - bounds.minY);

			float frameWidth = (width - 12.f)*0.25f;
			float dowelWidth = 4;
			for(int i = 0; i < 4; i++){
				float xPos = i*(frameWidth+dowelWidth);
				fill(mColor);
				rect(bounds.minX + xPos, bounds.minY, frameWidth, height);

				int grad = 128;
				float min = bounds.minX+xPos;
				float max = bounds.minX+xPos+frameWidth;
				float minY = bounds.maxY;
				float maxY = mMaxY + height;
				beginShape(QUADS);
				fill(mColor, grad);
				vertex(min, minY);
				fill(mColor, 0);
				vertex(min, maxY);
				vertex(max, maxY);
				fill(mColor, grad);
				vertex(max, minY);
				endShape();
				
			}

			if(DRAW_COLLISION) {
				noStroke();
				fill(COLLISION_COLOR);
				mRect.draw();
			}
		}

	};

	/**
	 * Draws the replacement cursor. Inventory.update sets its shape only while the pointer is over
	 * the strip; elsewhere the last shape stays.
	 */
	class Mouse {

		//tool types
		static final int EMPTY = 0;
		static final int JAM   = 1;
		static final int PLAY  = 2;
		static final int EJECT = 3;

		private int mState;
	
		Mouse() {
			mState = EMPTY;
		}

		public void setState(int state) {
			mState = state;
		}

		public void draw() {
			switch(mState) {
			case EMPTY:
				noFill();
				stroke(0x38, 0xD6, 0xD4);
				strokeWeight(1.2f);
				ellipseMode(CENTER);
				ellipse(mouseX, mouseY, 8, 8);
				break;
			case JAM: 
				tint(255);
				// The tape cursor is drawn at half its normal size.
				image(TAPE, mouseX , mouseY, getTapeWidth()*.5f, getTapeHeight() *.5f);
				break;
			case EJECT:
				fill(0x38, 0xD6, 0xD4);
				noStroke();
				rectMode(CENTER);
				rect(mouseX, mouseY,  10, 10);
				break;
			case PLAY:
				fill(0x38, 0xD6, 0xD4);
				noStroke();
				triangle(mouseX - 5, mouseY - 5, mouseX - 5, mouseY + 5, mouseX + 5, mouseY);	
				break;
			}
		}
	};

	public float getTapeWidth() {
		return TAPE.width;
	}

	public float getTapeHeight() { 
		return TAPE.height;
	}

	/**
	 * The look of a tape: a tinted cassette with animated teeth that turn while the tape plays and
	 * hold still otherwise.
	 */
	class JamImage {

		private int mTint;

		private PImage mTape;
		private AnimationInstance mTeethTurn;
		private AnimationInstance mTeethStill;
		private AnimationInstance mCurrentAnim;

		JamImage(int tint) {
			mTint = tint;
			mTape = TAPE;

			mTeethTurn  = animationSystem.createAnimationInstance("tapeTeethTurn");
			mTeethStill = animationSystem.createAnimationInstance("tapeTeethStill");

			// Each instance advances only while current, so the turning teeth pick up where they
			// stopped.
			mCurrentAnim = mTeethStill;
		}

		public int getColor() {
			return mTint;
		}

		public void update(float delta){
			mCurrentAnim.advance(delta);
		}

		public void play()  { mCurrentAnim = mTeethTurn; }

		public void pause() { mCurrentAnim = mTeethStill; }

		/**
		 * Translate and scale first so the cassette and teeth share one centred frame; tint(220)
		 * slightly dims the teeth against the tinted body.
		 */
		public void draw(float x, float y, float scale) {
			imageMode(CENTER);
			tint(mTint);
			pushMatrix();
			translate(x,y);
			scale(scale);
			image(TAPE, 0, 0, getTapeWidth(), getTapeHeight());
			tint(220);

			mCurrentAnim.draw();

			popMatrix();
		}
	};

	/**
	 * Told each time JamSyncer passes a four-measure phrase boundary.
	 */
	interface LoopListener {
		public void looped();
	};

	/**
	 * Mixes the active tapes and counts sample frames so tape changes happen only on measure or
	 * phrase boundaries. Game code queues changes into mToAdd and mToRemove, and the audio
	 * callback applies them. The synchronized methods keep the audio thread and the game thread
	 * from changing these lists at the same time.
	 */
	class JamSyncer extends UGen {

		private ArrayList<Jam> mActive;
		private ArrayList<Jam> mToRemove;
		private ArrayList<Jam> mToAdd;

		private ArrayList<LoopListener> mLoopListeners;
	
		/**
		 * Sample frames since the current measure began; uGenerate runs once per frame.
		 */
		private int mSampleCount;
		/**
		 * At 44100 Hz and 121 bpm: 4 × 44100 × 0.4959 is about 87471 frames per measure.
		 */
		private int mSamplesInMeasure;
		private int mMeasureCount;

		private Summer mSink;
		private float mBPM;
	
		JamSyncer(float bpm) {
			mActive = new ArrayList<Jam>();
			mToRemove = new ArrayList<Jam>();
			mToAdd = new ArrayList<Jam>();
			mLoopListeners = new ArrayList<LoopListener>();

			mSink = new Summer();

			mSampleCount = 0;
			mMeasureCount = 0;
			mSamplesInMeasure = 0;

			mBPM = bpm;
		}

		public synchronized void addLoopListener(LoopListener listener) {
			mLoopListeners.add(listener);
		}

		public synchronized void removeLoopListener(LoopListener listener) {
			mLoopListeners.remove(listener);
		}

		public boolean willJamPlay(Jam jam) {
			return mToAdd.contains(jam);
		}

		public boolean willJamEject(Jam jam) {
			return mToRemove.contains(jam);
		}

		public boolean isJamPlaying(Jam jam) {
			return mActive.contains(jam);
		}

		public int getSampleCount() { return mSampleCount;}

		public int getLength() { return mSamplesInMeasure; }

		public int getMeasureCount() { return mMeasureCount; }

		/**
		 * Toggle semantics. A tape that isn't playing is queued if it wasn't, or un-queued if it
		 * was. A playing tape is marked for removal once; queuing it again while marked does
		 * nothing, so an eject cannot be taken back. Each change plays its cue sound.
		 */
		public synchronized void queueJam(Jam j) {
			boolean active =mActive.contains(j);
			if(!active) {
				if(mToAdd.contains(j)){ //remove from the to add
					mToAdd.remove(j);
					tapeStop.trigger();
				} else {	//add to the toAdd
					mToAdd.add(j);
					tapePlay.trigger();
				}
			} else if(active) {
				if(!mToRemove.contains(j)){
					mToRemove.add(j);
					tapeStop.trigger();
				}
			}
		}
	
		/**
		 * The cast truncates, so any fraction of a frame is lost and measures are counted in whole
		 * frames.
		 */
		private void calcSamplesInMeasure() {
			float beatTime = (60/mBPM);
			float totalSamples = 4 * sampleRate() * beatTime;
			println("calcSamplesInMeasure: totalSamples = " + totalSamples);
			mSamplesInMeasure = (int)totalSamples;
		}

		public void setBPM(float bpm) {
			mBPM = bpm;
			calcSamplesInMeasure();
		}

		protected void sampleRateChanged() {
			calcSamplesInMeasure();
		}

		/**
		 * A jam patched to mSink takes its channel count, so mSink keeps the syncer's stereo count.
		 */
		protected void channelCountChanged() {
			mSink.setChannelCount(channelCount());
		}

		/**
		 * Rewinds and unpauses the tape so it starts at its first sample; the exclusive-category
		 * swap and the backing-loop start both use this.
		 */
		public void playJam(Jam jam) {
			mActive.add(jam);
			jam.setSampleNum(0);
			jam.setPaused(false);
			jam.patch(mSink);
		}

		/**
		 * Pausing makes the tape output silence, so the lifts driven by it sink.
		 */
		private void removeJam(Jam jam){
			jam.unpatch(mSink);
			jam.setPaused(true);
			mActive.remove(jam);
		}
		
		/**
		 * Each active tape is ticked into a scratch buffer and added to the output, so two tapes
		 * each at 0.3 sum to 0.6; the sum is not limited here.
		 */
		protected synchronized void uGenerate(float[] samples) {
			mSampleCount++;

			for(int i = 0; i < samples.length; i++) {
				samples[i] = 0.f;
			}
			float[] outSamples = new float[samples.length];
			for(int i = 0; i < mActive.size(); i++) {
				mActive.get(i).tick(outSamples);
	
				for(int j = 0; j < outSamples.length; j++) { //mix down
					samples[j] += outSamples[j];
				}
			}

			// Ejects take effect at the end of every measure, but additions wait for a measure
			// count that is a multiple of 4: at 4, 8, 12 and so on.
			if(mSampleCount == mSamplesInMeasure) {
				for(int i = 0; i < mToRemove.size(); i++) {
					removeJam(mToRemove.get(i));
				}
				mToRemove.clear();

				mSampleCount = 0;
				mMeasureCount++;

				if((mMeasureCount % 4) == 0) {
					for(int i = 0; i < mToAdd.size(); i++) {
						Jam jamToAdd = mToAdd.get(i);
						// If the incoming tape's category reports exclusive, the first active tape
						// of that same category is removed, so the new one replaces it.
						if(jamToAdd.getCategory().isExclusive()) {
							for(Jam active : mActive) {
								if(active.getCategory() == jamToAdd.getCategory()) {
									removeJam(active);
									break;
								}
							}
						}
						playJam(jamToAdd);
					}
					mToAdd.clear();
					// Every active tape rewinds to sample 0 at each phrase, so loops of any length
					// realign on the phrase.
					for(int i = 0; i < mActive.size(); i++) {
						mActive.get(i).setSampleNum(0);
					}
					granulate.reset();

					// A listener may remove itself in looped(), so the phrase is told to a copy.
					ArrayList<LoopListener> listeners = new ArrayList<LoopListener>(mLoopListeners);
					for(int i = 0; i < listeners.size(); i++) {
						listeners.get(i).looped();
					}
				}
			}
		}

	};

	/**
	 * A tape: a looping stereo sample that JamSyncer ticks, and also a pickup in the world and an
	 * icon in the inventory. Sorting compares categories in enum order, which keeps the inventory
	 * grouped by category.
	 */
	class Jam extends UGen implements Comparable<Jam>{

		private PVector mPos;
		private float mScale;

		private JamImage mImage;
		private String mName;
		private float[] mLeftChannel;
		private float[] mRightChannel;
	
		private int mSampleNum;
	
		private boolean mPaused;

		private Rectangle mCollision;

		private JamCategory mCategory;


		Jam(String name, JamCategory category, int tint, float x, float y){
		
			mPos = new PVector(x,y);
			mScale = 1.f;

			mImage = new JamImage(tint);
			mName = name;
			mCategory = category;

			AudioSample sample = minim.loadSample(mName);

			mLeftChannel = sample.getChannel(AudioSample.LEFT);
			mRightChannel = sample.getChannel(AudioSample.RIGHT);
			mSampleNum = 0;
			mPaused = true;
		}

		public int compareTo(Jam other) {
			return mCategory.compareTo(other.mCategory);
		}

		public JamCategory getCategory() { 
			return mCategory; 
		}

		public JamImage getImage(){
			return mImage;
		}

		public int getColor(){
			return mImage.getColor();
		}

		public void setSampleNum(int sampleNum) {
			mSampleNum = sampleNum;
		}

		public void setPaused(boolean pause) {
			mPaused = pause;
		}

		/**
		 * Paused tapes output silence but keep their position; playing tapes step one frame per
		 * call and wrap at the end of the left channel.
		 */
		public void uGenerate(float[] samps) {
		
			if(!mPaused){
				samps[0] = mLeftChannel[mSampleNum];
				samps[1] = mRightChannel[mSampleNum];
			
				mSampleNum++;
				if(mSampleNum == mLeftChannel.length){
					mSampleNum = 0;
				}
			} else {

				samps[0]= 0;
				samps[1]= 0;
			}

		}

		public void setPos(float x, float y) {
			mPos.set(x,y,0);
		}

		public PVector getPos() {
			return mPos;
		}

		public void setScale(float scale) {
			mScale = scale;
		}

		public Rectangle getCollisionRectangle() {
			return new Rectangle(mPos.x,
								 mPos.y,
								 getWidth(),
								 getHeight(), 
								 CENTER, 
								 CENTER);
		}

    	public float getWidth() {
			return getTapeWidth() * mScale;
		}

    	public float getHeight() {
			return getTapeHeight() * mScale;
		}

		public boolean pointInside(float x, float y){
			float halfWidth = getWidth() * 0.5f;
			float halfHeight = getHeight() * 0.5f;
			if(x > mPos.x - halfWidth && x < mPos.x + halfWidth &&
			   y > mPos.y - halfHeight && y < mPos.y + halfHeight){
				return true;
			}
			return false;
		}

		/**
		 * Teeth turn only while the syncer counts this tape as active.
		 */
		public void update(float delta){
			if(isPlaying()){
				mImage.play();
			} else {
				mImage.pause();
			}
			mImage.update(delta);
		}

		public void drawOnlyImage() {
			mImage.draw(mPos.x, mPos.y, mScale);
		}

		public void draw(){
		
			//draw the image
			mImage.draw(mPos.x, mPos.y, mScale);

			//draw the indicator
			strokeWeight(2);
			stroke(255,255,255);
			if(willPlay()) {
				strokeWeight(1);
				fill(0);
			
				// The ring fills as the phrase nears its end. rads = map(sampleCount +
				// (measureCount%4) × length, 0, 4 × length, 0, 2π). Halfway through the third
				// measure of a phrase that is 2.5/4 of the circle, 225°. It starts at twelve
				// o'clock and is full just as the queued tape starts.
				float rads = map(jamSyncer.getSampleCount() + (jamSyncer.getMeasureCount()%4) * jamSyncer.getLength(), 
								 0, 
								 jamSyncer.getLength()*4, 
								 0, 
								 radians(360));
				arc(mPos.x, mPos.y, 20, 20, -HALF_PI, -HALF_PI+rads);

				strokeWeight(2);
				line(mPos.x -5, mPos.y, mPos.x + 5, mPos.y);
				line(mPos.x, mPos.y +5, mPos.x, mPos.y -5);

			} else if(willEject()) {
				// A lone minus marks a tape that will stop at the end of the measure; a queued
				// tape shows a plus over its ring.
				line(mPos.x -5, mPos.y, mPos.x + 5, mPos.y);
			}
		}

		public boolean willPlay()  { return jamSyncer.willJamPlay(this); }
		public boolean willEject() { return jamSyncer.willJamEject(this); }
		public boolean isPlaying() { return jamSyncer.isJamPlaying(this); }

		public void queue() {
			jamSyncer.queueJam(this);
		}
	};

	/**
	 * A class for rectangle work
	 */
	class Rectangle {

		//horizontal alignment options
		static final int LEFT = PApplet.LEFT;
		static final int CENTER = PApplet.CENTER;
		static final int RIGHT = PApplet.RIGHT;

		//vertical allignment options
		static final int BASELINE = 3;
		/**
		 * BOTTOM puts y on the bottom edge so the box extends upward, TOP puts y on the top edge,
		 * and BASELINE (3) centres the box on y.
		 */
		static final int BOTTOM = PApplet.BOTTOM;
		static final int TOP = PApplet.TOP;

	
		/**
		 * Allocated once and refreshed by calcBounds, so a Bounds obtained earlier follows every
		 * setPos.
		 */
		private Bounds mBounds;
		private float mWidth;
		private float mHeight;

		private float mX;
		private float mY;

		private int mHorzAlign;
		private int mVertAlign;

		/**
		 * Links built both ways by Stage.connect; Stage.constrainMovement checks these neighbours
		 * when the avatar steps out of its current rectangle.
		 */
		ArrayList<Rectangle> AdjacentRects;

		class Bounds {
			float minX;
			float minY;
			float maxX;
			float maxY;

			Bounds(float MinX, float MinY, float MaxX, float MaxY) {
				minX = MinX;
				minY = MinY;
				maxX = MaxX;
				maxY = MaxY;
			}

			/**
			 * Edges count as inside, unlike the strict tests in Jam and EffectPickup.
			 */
			public boolean pointInside(float x, float y) { 
				if(x >= minX && x <= maxX && 
				   y >= minY && y <= maxY)
					return true;
				else
					return false;
			}

			/**
			 * Separating-axis test: the boxes overlap unless one lies fully above, below, left or
			 * right of the other, and touching edges count as overlap.
			 */
			public boolean collidesWith(Bounds other) {
				if(maxY < other.minY) {
					return false;
				}
				if(minY > other.maxY) {
					return false;
				}
				if(maxX < other.minX) {
					return false;
				}
				if(minX > other.maxX) {
					return false;
				}
			
				return true;
			}

			public void constrain(PVector pos) {
				pos.x = PApplet.constrain(pos.x, minX, maxX);
				pos.y = PApplet.constrain(pos.y, minY, maxY);
			}

		};
	
		Rectangle (float x, float y, float sizeX, float sizeY, int horzAlign, int vertAlign){
			mX = x;
			mY = y;

			mWidth = sizeX;
			mHeight = sizeY;

			mHorzAlign = horzAlign;
			mVertAlign = vertAlign;

			AdjacentRects = new ArrayList<Rectangle>();

			mBounds = new Bounds(0,0,0,0);

			calcBounds();
		}

		public void draw(){
			rectMode(CORNERS);
			rect(mBounds.minX, mBounds.minY, mBounds.maxX, mBounds.maxY);
		}

		public PVector getPos() {
			return new PVector(mX, mY);
		}

		public void setPos(float x, float y){
			mX = x;
			mY = y;
			calcBounds();
		}

		public Bounds getBounds(){
			return mBounds;
		}

		public void constrain(PVector pos){
			mBounds.constrain(pos);
		}

		public boolean pointInside(PVector point){
		
			return pointInside(point.x, point.y);
		}

		public boolean pointInside(float x, float y){
			return mBounds.pointInside(x,y);
		}

		//i see this name being misinterpret...
		//maybe call it overlaps instead
		//or intersects
		public boolean collidesWith(Rectangle other){
			return mBounds.collidesWith(other.mBounds);
		}

		/**
		 * Starts from a left/top anchor and shifts by alignment. Rectangle(410, 420, 64, 64,
		 * CENTER, BOTTOM) gives x 378..442 and y 356..420.
		 */
		public void calcBounds() {
		
			mBounds.minX = mX;
			mBounds.minY = mY;
			mBounds.maxX = mX + mWidth;
			mBounds.maxY = mY + mHeight;

			switch(mHorzAlign) {
			case CENTER:
				mBounds.minX -= mWidth*0.5f;
				mBounds.maxX -= mWidth*0.5f;
				break;
			case RIGHT:
				mBounds.minX -= mWidth;
				mBounds.maxX -= mWidth;
				break;
			}

			switch(mVertAlign) {
			case BASELINE:
				mBounds.minY -= mHeight*0.5f;
				mBounds.maxY -= mHeight*0.5f;
				break;
			case BOTTOM: //up actually
				mBounds.minY -= mHeight;
				mBounds.maxY -= mHeight;
			break;
			}

		}
	};

	/**
	 * The strip at the top of the screen that lists collected tapes (grouped by category) and
	 * pedals, sets the cursor shape, and turns clicks into queue or effect toggles.
	 */
	class Inventory {
		private ArrayList<Jam> mJams;
		private Jam mCurrentJam;	//currently pointed to jam

		private ArrayList<EffectPickup> mEffects;

		/**
		 * mHeight is the strip's full height of 50 px; mBottom is where its lower edge is now,
		 * sliding between 0 and 50.
		 */
		private float mHeight;
		private float mBottom;

		private float mBegin;

		/**
		 * Slide animation: mBottom moves from mBegin to mTarget while mCurrTime counts up to
		 * mLerpTime (0.5 s).
		 */
		private float mTarget;
		private float mLerpTime;
		private float mCurrTime;
	
		private float mTapeScale;

		private boolean mMouseInside;

		Inventory() {
			mHeight = 50.f;
			mBottom = 0.f;
			mBegin = 0.f;
			mTarget = 0.f;

			mLerpTime = 0.5f;

			mTapeScale = 1.f;

			mJams = new ArrayList<Jam>();
			mEffects = new ArrayList<EffectPickup>();
			mCurrentJam = null;
			mCurrTime = mLerpTime;

			// With mCurrTime at mLerpTime, open() resets it to 0, so the strip slides down from 0
			// to 50 px over the first half second.
			open();
		}

		/**
		 * 12 collectable tapes is allJams.size()-1, leaving out the backing loop. key keeps the
		 * last key typed, so while that is 'C' this also reports full.
		 */
		public boolean isFull() {
			if(mJams.size() == allJams.size()-1 ||
			   key == 'C') {
				return true;
			}
			return false;
		}

		public void update(float delta){
			//update the lerp
			if(mCurrTime != mLerpTime) {
				// mBottom is set before time advances, and the clamp then snaps it to the target
				// exactly, so the slide ends on 50 and not just short of it.
				mBottom = map(mCurrTime, 0, mLerpTime, mBegin, mTarget);
				mCurrTime += delta;
				if(mCurrTime >= mLerpTime) {
					mCurrTime = mLerpTime;
					mBottom = mTarget;
				}
			}

			for(int i = 0; i < mJams.size(); i++){
				mJams.get(i).update(delta);
			}
		
			// The pointer counts as over the strip when it is above the strip's bottom plus 15 px:
			// y < 65 when fully open.
			mMouseInside = mouseY < (mBottom+15);
		
			mCurrentJam = null;
			if(mMouseInside) {
				for(Jam currJam : mJams) {
					// Tapes are drawn shifted down by mBottom, so the mouse is shifted back before
					// the hit test; x needs no change because the strip is drawn in screen space.
					if(currJam.pointInside(mouseX, mouseY - mBottom)) {
						mCurrentJam = currJam;
						break;
					}
				}
			
				if(mCurrentJam != null){
					if(mCurrentJam.isPlaying()) 
						mouse.setState(Mouse.EJECT);
					else if(!mCurrentJam.willPlay())
						mouse.setState(Mouse.PLAY);
					else 
						mouse.setState(Mouse.EMPTY);
				} else {
					mouse.setState(Mouse.EMPTY);
				}
			
			
			}
		
		}

		public boolean isActive(){
			return mMouseInside;
		}

		public void mouseMoved(){
		}

		/**
		 * With no tape under the pointer, every pedal under it is toggled. Otherwise the avatar
		 * plays a play animation for an idle tape or an eject animation for a queued or playing
		 * one, and queue() then toggles the tape in the syncer.
		 */
		public void mousePressed() {
			if(mCurrentJam == null){
				for(int i = 0; i < mEffects.size(); i++) {
					EffectPickup curr = mEffects.get(i);
					println("Testing effect " + i);
					if(curr.pointInside(mouseX, mouseY - mBottom)){
						if(!curr.isActive()) {
							println("Activating effect.");
							curr.activate();
						} else {
							println("Deactivating effect.");
							curr.deactivate();
						}
					} else { println("Point wasn't inside."); }
				}
				return;
			}
			if(!(mCurrentJam.isPlaying() || mCurrentJam.willPlay())) {
				if(!mCurrentJam.willPlay()) {
					player.play();
				}
			} else {
				player.eject();
			}
			mCurrentJam.queue();
		}
	
		public void open(){
			mBegin = mBottom;
			mTarget = mHeight; 
			// Continues from the current time rather than restarting: after a finished slide
			// (mCurrTime 0.5) the new slide begins at 0.
			mCurrTime = mLerpTime - mCurrTime;
		}

		public void close(){
			mBegin = mBottom;
			mTarget = 0.f;
			mCurrTime = mLerpTime - mCurrTime;
		}

		/**
		 * Draws a grey backing from the first tape's left edge to the last tape's right edge, 5 px
		 * and 6 px outside them, then the tapes; it clears the list so draw can build the next
		 * group in it.
		 */
		public void drawGroup(ArrayList<Jam> group){
			int groupSize = group.size();
			if(groupSize > 0){
				fill(100);
				noStroke();

				rectMode(CORNERS);
				Jam first = group.get(0);
				Jam last  = group.get(groupSize-1);


				float dx = 5.f;
				float dy = 6.f;

				float minX = first.getPos().x - first.getWidth()*.5f - dx;
				float minY = first.getPos().y - first.getHeight()*.5f - dy;
				float maxX = last.getPos().x + last.getWidth()*.5f + dx;
				float maxY = last.getPos().y + last.getHeight()*.5f + dy;
				rect(minX, minY, maxX, maxY);

				for(int j = 0; j < groupSize; j++){
					group.get(j).draw();
				}
				group.clear();
			}
		}
	
		/**
		 * Same backing as drawGroup, but the list is left alone, since it is mEffects itself.
		 */
		public void drawEffectGroup(ArrayList<EffectPickup> group){
			int groupSize = group.size();
			if(groupSize > 0){
				fill(100);
				noStroke();

				rectMode(CORNERS);
				EffectPickup first = group.get(0);
				EffectPickup last  = group.get(groupSize-1);


				float dx = 5.f;
				float dy = 6.f;

				float minX = first.getPos().x - first.getWidth()*.5f - dx;
				float minY = first.getPos().y - first.getHeight()*.5f - dy;
				float maxX = last.getPos().x + last.getWidth()*.5f + dx;
				float maxY = last.getPos().y + last.getHeight()*.5f + dy;
				rect(minX, minY, maxX, maxY);

				for(int j = 0; j < groupSize; j++){
					group.get(j).draw();
				}
			}
		}

		/**
		 * Layout starts at x 30, each tape taking its width plus 4 px, with 12 px more between
		 * categories. With 60 px tapes, two drums sit at 30 and 94 and a following bass at 170.
		 * Pedals follow 4 px later, 1.4 widths apart. setPos moves each item, which is safe
		 * because collected items no longer take part in world collision.
		 */
		public void draw(){
			pushMatrix();

			translate(0, mBottom);

			noStroke();
			fill(0x43,0x43,0x43);

			rectMode(CORNERS);
			rect(0, -mHeight, width, 0);

			int currX = 30;

			Jam[] jamArr = mJams.toArray(new Jam[0]);

			ArrayList<Jam> currGroup = new ArrayList<Jam>();

			Jam lastJam = null;
			for(int i = 0; i < jamArr.length; i++) {
				Jam currJam = jamArr[i];
			
				if(lastJam != null && (lastJam.getCategory() != currJam.getCategory())){
					drawGroup(currGroup);
					currX += 3*4;
				} 
			

				currJam.setPos(currX,-mHeight/2);
				currGroup.add(currJam);
				currX += (int)currJam.getWidth()+4;

				lastJam = currJam;
			}
			drawGroup(currGroup);
		
			currX += 4;

			EffectPickup[] effectArr = mEffects.toArray(new EffectPickup[0]);
		
			for(int i = 0; i < effectArr.length; i++) {
				EffectPickup curr = effectArr[i];
				curr.setPos(currX,-mHeight/2);
				currX = (int)(currX + (int)curr.getWidth()*1.4f);
			}
			drawEffectGroup(mEffects);
		
			stroke(255, 255, 255);
			strokeWeight(2);

			line(0, 0, width, 0);


			popMatrix();
		}

		/**
		 * Sorting after each add keeps tapes of one category next to each other, so draw can group
		 * them.
		 */
		public void addJam(Jam j){
			j.setScale(mTapeScale);
			mJams.add(j);
			Collections.sort(mJams);
		}

		public void addEffect(EffectPickup effect) {
			mEffects.add(effect);
		}

	};

	//SPEAKER LOADING HERE
	PImage speakerBox;
	PImage speakerConeTop;
	PImage speakerConeBottom;

	public void loadSpeakerImages() {
		speakerBox = loadImage("SpeakerBox.png");
		speakerConeTop = loadImage("SpeakerTopCone.png");
		speakerConeBottom = loadImage("BottomSpeaker.gif");
	}
	/**
	 * A speaker cabinet whose cones swell with the line out's current level.
	 */
	class Speaker {
	
		PVector mPos;
		float mScale;
	
		Speaker(float x, float y, float scale){
			mPos = new PVector(x,y);
			mScale = scale;
		}

		public void draw(){
			pushMatrix();
			translate(mPos.x, mPos.y);
			scale(mScale);
			noTint();
			imageMode(CENTER);

			image(speakerBox, 0, -speakerBox.height/2.0f, speakerBox.width, speakerBox.height);
			
			// mix.level() is the buffer's RMS, so a level of 0.25 enlarges the cones by 1.2 times;
			// the cones sit 72% and 30% of the box height above its base.
			float amp = (1f+mainOut.mix.level()*.8f);
			image(speakerConeTop, 
				  0, 
				  -speakerBox.height*.72f,
				  speakerConeTop.width*amp, 
				  speakerConeTop.height*amp);

			image(speakerConeBottom, 
			  0, 
			  -speakerBox.height*.30f,
			  speakerConeBottom.width*amp, 
			  speakerConeBottom.height*amp);

			popMatrix();
		}

		/**
		 * Parallelogram shadow 40% of the box height tall, slanting left by 0.8 box widths below
		 * the base.
		 */
		public void drawShadow(){
			pushMatrix();
			translate(mPos.x, mPos.y);
			scale(mScale);

			noStroke();
			fill(0,64);
			beginShape(QUADS);
			float minX = -speakerBox.width*0.5f;
			float slant = -speakerBox.width*0.8f;
			float maxX = speakerBox.width*0.5f;
			float maxY = speakerBox.height * .4f;
			vertex(minX, 0);
			vertex(minX + slant, maxY);
			vertex(maxX + slant, maxY);
			vertex(maxX, 0);
			endShape();
			popMatrix();
		}
	};

	//STAR STUFF
	PImage dopeStar = null;
	PImage freshStar = null;

	public void loadStarImages() {
		dopeStar = loadImage("StarDope.png");
		freshStar = loadImage("StarFresh.png");
	}
	/**
	 * A burst shown when a Dude hands over a tape: it grows from 0.1 to 3 times size at 3 per
	 * second (about 0.97 s) while fading out.
	 */
	class Star {
		private PImage mStar;
		private PVector mPos;
		private float mScale;

		private float s_startScale = 0.1f;
		private float s_endScale = 3.f;
		private float s_scaleRate = 3.f;
	
		Star(float x, float y) {
			if(random(1) < 0.5f){
				mStar = dopeStar;
			} else {
				mStar = freshStar;
			}
			mScale = s_startScale;
			mPos = new PVector(x,y);
		}

		/**
		 * Returns true once the star is past its end scale; GameplayScreen then drops it.
		 */
		public boolean update(float delta) {
			mScale = mScale + s_scaleRate * delta;
			if(mScale > s_endScale) {
				return true;
			}
			return false;
		}

		public void draw() {
			float alphaChan = map(mScale, s_startScale, s_endScale, 255, 0);
			tint(255,  alphaChan);
			imageMode(CENTER);
			pushMatrix();
			translate(mPos.x, mPos.y);
			scale(mScale);
			image(mStar, 0, 0);
			popMatrix();

		}
	};

	/**
	 * Builds the level, with ground, platforms, lifts, speakers and Dudes, then per frame moves
	 * the lifts and Dudes, limits the avatar to linked rectangles, and draws the scene with audio
	 * visuals.
	 */
	class Stage {
	
		//Visual
		Rectangle theGround;
		Rectangle moreGround;

		PImage theSky;
		/**
		 * Rises 64 per second once the inventory is full, so the sky fades in over about 4 s.
		 */
		float mSkyAlpha = 0.f;
		PImage groundTex;
	
		//Elements
		ArrayList<Elevator> mElevators;
		ArrayList<Speaker> mSpeakers;
		ArrayList<Rectangle> mPlatforms;
		ArrayList<Dude> mDudes;
	
		//Collision
		ArrayList<Rectangle> mCollision;
		Rectangle currCollision;

		//Visualization
		FFT mFFT;


		float horizonHeight;
	
		Stage() {
			horizonHeight = height*.7f;
			mFFT = new FFT(mainOut.bufferSize(), mainOut.sampleRate());
			// Log averages with a minimum bandwidth of 11 Hz and 2 bands per octave; the equalizer
			// below reads the first 11 bands.
			mFFT.logAverages(11,2);

			theSky = loadImage("bg_01.png");
			groundTex = loadImage("ground_02.png");
		
			mElevators = new ArrayList<Elevator>();
			mPlatforms = new ArrayList<Rectangle>();
			mDudes = new ArrayList<Dude>();
			mCollision = new ArrayList<Rectangle>();
			mSpeakers = new ArrayList<Speaker>();

			// With a horizon at 336, groundTop is 341. theGround spans x 0..2150 and y 349..478;
			// moreGround spans x 2400..3900. The gap between them is crossed through plat2 and its
			// lifts.
			float groundTop = horizonHeight+5;

			theGround = new Rectangle(0, groundTop+8,
									  2150, height-horizonHeight-15,
									  LEFT, TOP);
		
			moreGround = new Rectangle(2400, groundTop+8,
									   1500, height-horizonHeight-15,
									   LEFT, TOP);

			mCollision.add(theGround);
			mCollision.add(moreGround);
			// The rectangle the avatar counts as standing in; the player spawns at (50,380),
			// inside theGround.
			currCollision = theGround;
		
			//level setup... please find better way to do this.

			//FIRST JAM
			allJams.get(1).setPos(230,410);

			//first dude...
			Dude dude0 = new Dude(410,420, new Jam[]{ allJams.get(1) }, allJams.get(2));
			mDudes.add(dude0);
		

			//SECOND JAM
			allJams.get(3).setPos(440,150);
			
			//first platform...
			Rectangle plat0 = makePlatform(400,160,460);

			//Bounce up
			Elevator elevator0 = new Elevator(910, groundTop, groundTop-160, allJams.get(2));

			connect(theGround, elevator0);
			connect(elevator0, plat0);

			mElevators.add(elevator0);
			mCollision.add(elevator0.getRect());
		
			//Add some speaker cabinets.
			mSpeakers.add(new Speaker(455, groundTop, 0.66f));
			mSpeakers.add(new Speaker(805, groundTop, 0.66f));

		
			//Dude 1
			Dude dude1 = new Dude(1030,450, new Jam[]{ allJams.get(3) }, allJams.get(4));
			mDudes.add(dude1);

			//THIRD JAM
			Dude dude2 = new Dude(1500,220, new Jam[]{ allJams.get(2), allJams.get(4) }, allJams.get(6));
			mDudes.add(dude2);
		
			allJams.get(5).setPos(1500,450);
		
			//Add a platform...
			Rectangle plat1 = makePlatform(1200,220,400);
			//And elevators for getting to it...
		
			Elevator elevator1 = new Elevator(1150, groundTop, groundTop - 220, allJams.get(4));
			Elevator elevator2 = new Elevator(1650, groundTop, groundTop - 220, allJams.get(4));

			connect(theGround, elevator1);
			connect(elevator1, plat1);
			connect(plat1, elevator2);
			connect(elevator2, theGround);

			mElevators.add(elevator1);
			mElevators.add(elevator2);

			mCollision.add(elevator1.getRect());
			mCollision.add(elevator2.getRect());

			//Speakers, fool.
			mSpeakers.add(new Speaker(1255, groundTop, 0.41f)); 
			mSpeakers.add(new Speaker(1545, groundTop, 0.41f));

			//FOURTH JAM
			allJams.get(11).setPos(2000,400);

			//Add a platform....
			Rectangle plat2 = makePlatform(2100, 220, 350);

			Elevator elevator3 = new Elevator(2050, groundTop, groundTop - 220, allJams.get(5));
			Elevator elevator4 = new Elevator(2500, groundTop, groundTop - 220, allJams.get(5));

			connect(theGround, elevator3);
			connect(elevator3, plat2);
			connect(plat2, elevator4);
			connect(elevator4, moreGround);

			mElevators.add(elevator3);
			mElevators.add(elevator4);

			mCollision.add(elevator3.getRect());
			mCollision.add(elevator4.getRect());

			mSpeakers.add(new Speaker(2145, groundTop, 0.41f));
			mSpeakers.add(new Speaker(2405, groundTop, 0.41f));

		
			//FIFTH JAM
			allJams.get(8).setPos(2850, 400);
		
			Dude dude3 = new Dude(2550, 470, new Jam[]{ allJams.get(3), allJams.get(6), allJams.get(8) }, allJams.get(7));

			Dude dude4 = new Dude(3075, 225, new Jam[]{ allJams.get(9), allJams.get(2), allJams.get(11), allJams.get(4), allJams.get(8) }, allJams.get(12));

			mDudes.add(dude3);
			mDudes.add(dude4);
		
		
			float plat3Width = 225;
			float plat4y = 225;
			Rectangle plat3 = makePlatform(2675,125,plat3Width);
			Rectangle plat4 = makePlatform(3000,plat4y,150);

			Elevator elevator5 = new Elevator(2625, groundTop, groundTop-125, allJams.get(10));
			// Base 223 and 102 px of travel give a top of 121, linking plat3 (y 125) to plat4 (y
			// 225).
			Elevator elevator6 = new Elevator(2950, plat4y-2, 102, allJams.get(7));

			connect(moreGround, elevator5);
			connect(elevator5, plat3);
			connect(plat3, elevator6);
			connect(elevator6, plat4);

			mElevators.add(elevator5);
			mElevators.add(elevator6);

			mCollision.add(elevator5.getRect());
			mCollision.add(elevator6.getRect());

			mSpeakers.add(new Speaker(2675+plat3Width*.5f, groundTop, 0.80f));
			mSpeakers.add(new Speaker(3075, groundTop, 0.39f));

			//SIXTH JAM
			allJams.get(9).setPos(3750, 120);

			Dude dude5 = new Dude(3675, 450, new Jam[]{ allJams.get(4), allJams.get(5), allJams.get(3) }, allJams.get(10));

			mDudes.add(dude5);

			Rectangle plat5 = makePlatform(3400, 225, 150);
			Rectangle plat6 = makePlatform(3650, 125, 150);

			// Travel is groundTop minus plat5's y, so the top lines up with plat5 at 225;
			// elevator8 then rises from 225 to 125 to reach plat6.
			Elevator elevator7 = new Elevator(3350, groundTop, groundTop-plat5.getPos().y, allJams.get(1));
			Elevator elevator8 = new Elevator(3600, 225, 100, allJams.get(6));

			connect(moreGround, elevator7);
			connect(elevator7, plat5);
			connect(plat5, elevator8);
			connect(elevator8, plat6);

			mElevators.add(elevator7);
			mElevators.add(elevator8);

			mCollision.add(elevator7.getRect());
			mCollision.add(elevator8.getRect());

			//more speakini
			mSpeakers.add(new Speaker(3425, groundTop, 0.39f));
			mSpeakers.add(new Speaker(3525, groundTop, 0.39f));
			mSpeakers.add(new Speaker(3725, groundTop, 0.80f));
		
		}

		/**
		 * An 8 px thick platform with its top-left at (x, y), added to both the drawing list and
		 * the collision list.
		 */
		public Rectangle makePlatform(float x, float y, float width) {
			Rectangle platform = new Rectangle(x, y, width, 8, LEFT, TOP);
			mPlatforms.add(platform);
			mCollision.add(platform);
			return platform;
		}
	
		/**
		 * Links are added both ways, so the avatar can move in either direction between the two
		 * rectangles.
		 */
		private void connect(Rectangle r1, Rectangle r2) {
			r1.AdjacentRects.add(r2);
			r2.AdjacentRects.add(r1);
		}

		private void connect(Elevator e1, Rectangle r2) {
			connect(e1.getRect(), r2);
		}
		private void connect(Rectangle r1, Elevator e2) {
			connect(r1, e2.getRect());
		}

		public void update(float delta){

			if(inventory.isFull() && mSkyAlpha < 255.f) {
				mSkyAlpha += 64.f * delta;
			}

			for(int i = 0; i < mElevators.size(); i++){
				mElevators.get(i).update(delta);
			
			}
		
			for(int i = 0; i < mDudes.size(); i++){
				mDudes.get(i).update(delta);
			}
		}

		/**
		 * A target inside the current rectangle or any neighbour is accepted as is. Otherwise, if
		 * a neighbour holds the current point, the target is clamped into it and that neighbour
		 * becomes current; failing that, it is clamped into the current rectangle. Example:
		 * standing in theGround at y 355 below elevator0 (y 341..351), a step to 345 is accepted;
		 * a step to 335 fails both, so it clamps to 341 and currCollision becomes elevator0.
		 */
		public void constrainMovement(PVector current, PVector target){
			//just first test the current Rectangle
		
			boolean collides = currCollision.pointInside(target);

			for(int j = 0; j < currCollision.AdjacentRects.size(); j++) {
				collides = collides || currCollision.AdjacentRects.get(j).pointInside(target);
			}

			if(!collides) { //we're outside of the current rectangle

				//now test against all adjacent rects and see if it's inside
				//if it is, then switch currCollision to the point it's in...
				for(int i = 0; i < currCollision.AdjacentRects.size(); i++) {
					Rectangle r = currCollision.AdjacentRects.get(i);
					if(r.pointInside(current)) {
						r.constrain(target);
						currCollision = r;
						return;
					}
				}
			
				//constrian outside... from your original pos...
				currCollision.constrain(target);
			} 
		}

		public void draw() {
			rectMode(CORNERS);

			pushMatrix();
	
			//draw the sky
			if(inventory.isFull()) {
				// Shifting by cameraOffset keeps the sky fixed to the screen while the world pans.
				translate(gameplayScreen.cameraOffset, 0, 0);
				tint(255, mSkyAlpha);
				imageMode(CORNER);
				image(theSky, 0, 0, width, height);
			}
			popMatrix();

			//draw the audio wave
			stroke(255,0,162, 128);
			strokeWeight(2);
			float waveheight = 200.f;
			float wavewidth = 8;
			float wavespacing = 0;
			// 511 segments 8 px wide span about 4088 px of world, centred on y 200, 100 px per
			// unit of amplitude.
			for(int i = 0; i < mainOut.bufferSize() - 1; i++){	
				float x1 = (i*(wavewidth + wavespacing));
				float x2 = x1 + wavewidth;
				float y1 = waveheight - mainOut.mix.get(i)*100;
				float y2 = waveheight - mainOut.mix.get(i+1)*100;
				line(x1, y1, x2, y2);
			}

			rectMode(CENTER);

			//draw the equalizer visualization
			mFFT.forward(mainOut.mix); 

			// Bars fill the gap between the grounds: x 2170 to 2380, width (210-12)/6 = 33 px,
			// spacing 12/6 = 2 px in integer division, base y 369.
			float startX = theGround.getBounds().maxX+20;

			float endX = moreGround.getBounds().minX-20;

			int numBoxes = 12;
			float width = ((endX-startX)-12)/(numBoxes/2);
			float spacing = 12/(numBoxes/2);
			float maxY = theGround.getBounds().minY+20;

			for(int i = 0; i < numBoxes/2; i++){
				float xStart = startX + i*(width+spacing);
				float xEnd = xStart + width;
				// Each frame the band average is scaled by a fresh random 0.2 to 0.3, so bars
				// flicker even on a steady signal.
				float yStart = maxY - mFFT.getAvg(i) * random(0.2f, 0.3f);
				float yEnd = height;
			
				noStroke();
				beginShape(QUADS);
				fill(0,0, 200);
				vertex(xStart, yStart);
				fill(0,0,100);
				vertex(xStart, yEnd);
				vertex(xEnd, yEnd);
				fill(0,0,200);
				vertex(xEnd, yStart);
				endShape();
				stroke(200);
				strokeWeight(2);
				line(xStart, yStart, xEnd, yStart);
			}

		
			// A second row, 20 px lower and offset by half a bar, draws five bars from bands 6 to
			// 10.
			maxY = maxY+20;



			for(int i = 0; i < numBoxes/2-1; i++){
				float xStart = startX + width*.5f +  i*(width+spacing);
				float xEnd = xStart + width;
				float yStart = maxY - mFFT.getAvg(i+numBoxes/2) * random(0.3f, 0.4f);
				float yEnd = height;
			
				noStroke();
				beginShape(QUADS);
				fill(0,0, 200);
				vertex(xStart, yStart);
				fill(0,0,100);
				vertex(xStart, yEnd);
				vertex(xEnd, yEnd);
				fill(0,0,200);
				vertex(xEnd, yStart);
				endShape();
				stroke(200);
				strokeWeight(2);
				line(xStart, yStart, xEnd, yStart);
			}


			rectMode(CORNERS);
		

		
			//draw ground

			Rectangle.Bounds bounds = moreGround.getBounds();
	
			noFill();
			noStroke();		
			
			float currY = horizonHeight;
			float endY = horizonHeight + groundTex.height;
			beginShape(QUADS);
			texture(groundTex);
			// NORMAL mode uses 0..1 texture coordinates, so each quad shows one whole tile of the
			// ground texture.
			textureMode(NORMAL);

			tint(105, 122, 144);

			for(int i = -10; i < theGround.getBounds().maxX+30; i+= groundTex.width){
				vertex(i, currY, 0, 0);
				vertex(i, endY, 0, 1);
				vertex(i + groundTex.width, endY, 1, 1);
				vertex(i + groundTex.width, currY, 1, 0);
			}
		
			float start = moreGround.getBounds().minX-30;
			float end = moreGround.getBounds().maxX+30;
		
			for(float i = start; i < end; i+= groundTex.width){
				vertex(i, currY, 0, 0);
				vertex(i, endY, 0, 1);
				vertex(i + groundTex.width, endY, 1, 1);
				vertex(i + groundTex.width, currY, 1, 0);
			}
		
			
			endShape();

			//draw horizon line
			strokeWeight(2);
			stroke(0);


			//draw line of where ground meets sky
			line(-10, horizonHeight, theGround.getBounds().maxX+34, horizonHeight);
			line(bounds.minX -30, horizonHeight, bounds.maxX +30, horizonHeight);



	
			//draw the SPEAKAHS
			for(int i = 0; i < mSpeakers.size(); i++){
				Speaker speaker = mSpeakers.get(i);
				speaker.draw();
			}

			//draw the platforms
			for(int i = 0; i < mPlatforms.size(); i++){
				Rectangle plat = mPlatforms.get(i);
				Rectangle.Bounds b = plat.getBounds();

				// Platforms are drawn 10 px deeper than their 8 px collision box. IMAGE mode takes
				// texture coordinates in pixels: rows 0 to 22 of the texture are drawn.
				float platTop = b.minY;
				float platBottom = b.maxY + 10;

				float startV = 22;
				noStroke();
				tint(105, 122, 144);
				beginShape(QUADS);
				texture(groundTex);
				textureMode(IMAGE);

				for(float j = b.minX; j < b.maxX; j += groundTex.width){

					float texEndX = groundTex.width;
					// The last tile is cut short in both width and texture coordinate so it isn't
					// stretched: a 400 px platform with a 256 px texture gets a 256 px tile and a
					// 144 px tile.
					if(j + groundTex.width > b.maxX) {
						texEndX = b.maxX-j;
					}

					vertex(j, platTop, 0, 0);
					vertex(j, platBottom, 0, startV);
					vertex(j + texEndX, platBottom, texEndX, startV);
					vertex(j + texEndX, platTop, texEndX, 0);
				}
			
				endShape();

				strokeWeight(2);
				stroke(179, 183, 188);

				line(b.minX, b.minY, b.maxX, b.minY);			
			}

			//DRAW THE COLLISION WEEEEEEE
			if(DRAW_COLLISION){
				noStroke();
				fill(COLLISION_COLOR);
				theGround.draw();
			}

			if(DRAW_COLLISION) {
				noStroke();
				fill(COLLISION_COLOR);
				for(int i = 0; i < mPlatforms.size(); i++){
					mPlatforms.get(i).draw();
				}
			}
		
			//BE SURE TO DRAW THE ELEVATORS & DUDES
			for(int i = 0; i < mElevators.size(); i++) {
				mElevators.get(i).draw();
			}
		
			// Dudes whose feet are at or above the player's are drawn before the player and the
			// rest after, so lower figures appear in front.
			ArrayList<Dude> behind = new ArrayList<Dude>();
			ArrayList<Dude> front = new ArrayList<Dude>();
		
			for(int i = 0; i < mDudes.size(); i++){
				if(mDudes.get(i).getPos().y <= player.getPos().y){
					behind.add(mDudes.get(i));
				}
				else{ 
					front.add(mDudes.get(i));
				}
			}
		
			for(int i = 0; i < behind.size(); i++){
				behind.get(i).draw();
			}
		
			player.draw();
		
			for(int i = 0; i < front.size(); i++){
				front.get(i).draw();
			}
		}
	}

	public static void main(String[] args) {
		// Starts the sketch by its class name with a white window background.
		PApplet.main(new String[]{"--bgcolor=#FFFFFF", "boombox"});
	}
}

import processing.core.PApplet;

/**
 * Starts the sketch once for all tests, the way boombox.main does, and waits for its AssetLoader.
 * The draw loop is then stopped: a test moves the game on with update() or frame() itself.
 */
class Game {
	static boombox sketch;

	static synchronized boombox loaded() throws InterruptedException {
		if(sketch == null) {
			sketch = new boombox();
			PApplet.runSketch(new String[]{"boombox"}, sketch);
			// loaderThread is set by the running sketch, not by runSketch, so it is polled before
			// the join.
			while(sketch.loaderThread == null) {
				Thread.sleep(20);
			}
			sketch.loaderThread.join();
			sketch.noLoop();
			Thread.sleep(300);
		}
		return sketch;
	}

	/** The game after the click on the title, with a fresh inventory and the player at x, y. */
	static boombox started(float x, float y) throws InterruptedException {
		boombox b = loaded();
		// The sketch is shared: only the first caller finds the title and clicks it away.
		if(b.titleScreen.isActive()) {
			b.mousePressed();
		}
		b.inventory = b.new Inventory();
		b.inventory.update(1.f);
		b.player = b.new Avatar(x, y);
		b.theStage.currCollision = b.theStage.theGround;
		b.key = 0;
		b.mousePressed = false;
		b.mouseY = 300;
		return b;
	}

	/** Runs one update and draw of the sketch on its own animation thread. */
	static void frame() throws InterruptedException {
		int count = sketch.frameCount;
		// redraw() only asks for a frame; a rising frameCount shows it has run.
		sketch.redraw();
		while(sketch.frameCount == count) {
			Thread.sleep(5);
		}
		Thread.sleep(20);
	}

	/**
	 * A JamSyncer of the program's own, stereo at the line's rate as the chain makes it, that the
	 * game uses from now on and that the test ticks itself.
	 */
	static boombox.JamSyncer syncer() {
		boombox.JamSyncer syncer = sketch.new JamSyncer(121);
		syncer.setSampleRate(sketch.mainOut.sampleRate());
		syncer.setChannelCount(2);
		// The game reads this syncer from now on, so jam queries go through the one the test
		// ticks.
		sketch.jamSyncer = syncer;
		return syncer;
	}

	static void tick(boombox.JamSyncer syncer, int frames) {
		float[] frame = new float[2];
		for(int i = 0; i < frames; i++) {
			syncer.tick(frame);
		}
	}

	static void key(char key, boolean down) {
		sketch.key = key;
		if(down) {
			sketch.keyPressed();
		} else {
			sketch.keyReleased();
		}
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Gives up after about 3 s without failing; the caller asserts the condition itself.
		for(int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}
}

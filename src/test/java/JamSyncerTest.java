/*
 * Drives JamSyncer timing frame by frame through Game.tick. Queued jams wait for the next phrase
 * of four measures and ejects wait for the next measure. An exclusive category swaps its jam, and
 * each phrase rewinds the loops and calls the loop listeners. Clicks on a tape in the bar go
 * through the same queue, cancel and eject states. Tests eject what they started, because the
 * sketch and its line out are shared.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JamSyncerTest {

	@Test
	void clicksOnATapeInTheBarQueueCancelPlayAndEjectIt() throws Exception {
		boombox b = Game.started(100, 400);
		boombox.JamSyncer syncer = Game.syncer();
		boombox.Jam tape = b.allJams.get(9);
		b.inventory.addJam(tape);
		Game.frame();
		// The mouse at the tape's x and at y 25 puts the click on that tape in the bar.
		b.mouseX = (int)tape.getPos().x;
		b.mouseY = 25;
		b.inventory.update(0.f);

		b.mousePressed();
		assertTrue(tape.willPlay());
		// A second click withdraws the queue, and the third queues the tape again.
		b.mousePressed();
		assertFalse(tape.willPlay());
		b.mousePressed();
		Game.tick(syncer, 4 * syncer.getLength());
		assertTrue(tape.isPlaying());

		b.inventory.update(0.f);
		b.mousePressed();
		assertTrue(tape.willEject());
		Game.tick(syncer, syncer.getLength());
		assertFalse(tape.isPlaying());
		assertFalse(tape.willEject());
	}

	@Test
	void queuedJamsStartOnlyOnEveryFourthMeasureAndEjectsWaitForTheNextMeasure() throws Exception {
		boombox b = Game.started(100, 400);
		boombox.JamSyncer syncer = Game.syncer();
		boombox.Jam jam = b.allJams.get(11);
		int measure = syncer.getLength();

		syncer.queueJam(jam);
		// With a measure of M frames, 4M - 1 ticks end inside the fourth measure, count 3, so the
		// jam still waits; tick 4M starts it.
		Game.tick(syncer, 4 * measure - 1);
		assertEquals(3, syncer.getMeasureCount());
		assertTrue(syncer.willJamPlay(jam));
		Game.tick(syncer, 1);
		assertTrue(syncer.isJamPlaying(jam));
		assertFalse(syncer.willJamPlay(jam));

		// A second eject request is ignored, and the eject happens at the next measure boundary.
		syncer.queueJam(jam);
		syncer.queueJam(jam);
		assertTrue(syncer.willJamEject(jam));
		// The phrase ended on a boundary, so M - 1 ticks stay inside the measure and the next tick
		// ejects.
		Game.tick(syncer, measure - 1);
		assertTrue(syncer.isJamPlaying(jam));
		Game.tick(syncer, 1);
		assertFalse(syncer.isJamPlaying(jam));
		assertFalse(syncer.willJamEject(jam));
	}

	@Test
	void anExclusiveCategorySwapsOutItsPlayingJamOthersPlayTogether() throws Exception {
		boombox b = Game.started(100, 400);
		boombox.JamSyncer syncer = Game.syncer();
		boombox.Jam drums = b.allJams.get(9), otherDrums = b.allJams.get(5);
		boombox.Jam blip = b.allJams.get(11), otherBlip = b.allJams.get(12);
		syncer.playJam(drums);
		syncer.playJam(blip);
		syncer.queueJam(otherDrums);
		syncer.queueJam(otherBlip);
		// After a phrase the queued drums replace the playing ones, while both blips play
		// together.
		Game.tick(syncer, 4 * syncer.getLength());
		assertFalse(syncer.isJamPlaying(drums));
		assertTrue(syncer.isJamPlaying(otherDrums));
		assertTrue(syncer.isJamPlaying(blip));
		assertTrue(syncer.isJamPlaying(otherBlip));
	}

	@Test
	void everyPhraseRewindsEveryLoopAndTellsTheListeners() throws Exception {
		boombox b = Game.started(100, 400);
		boombox.JamSyncer syncer = Game.syncer();
		int[] looped = {0};
		syncer.addLoopListener(() -> looped[0]++);
		syncer.playJam(b.allJams.get(8));
		float[] fromStart = record(syncer, 200);

		// Counting the 200 recorded frames, this stops one frame short of the phrase end at 4M.
		Game.tick(syncer, 4 * syncer.getLength() - 200 - 1);
		assertEquals(0, looped[0]);
		Game.tick(syncer, 1);
		assertEquals(1, looped[0]);
		// Right after the phrase, playback has been rewound to the start.
		assertArrayEquals(fromStart, record(syncer, 200));

		// At frame 11M + 200 only the boundary at 8M has passed since, so the listener count is 2.
		Game.tick(syncer, 7 * syncer.getLength());
		assertEquals(2, looped[0]);
		syncer.queueJam(b.allJams.get(8));
		Game.tick(syncer, syncer.getLength());
	}

	/**
	 * Returns the left channel of the next given number of frames.
	 */
	private float[] record(boombox.JamSyncer syncer, int frames) {
		float[] out = new float[frames];
		float[] frame = new float[2];
		for(int i = 0; i < frames; i++) {
			syncer.tick(frame);
			out[i] = frame[0];
		}
		return out;
	}
}

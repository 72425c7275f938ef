/*
 * Checks the effects chain. Pedals picked up from the world toggle granulate, sample-and-repeat
 * and the low-pass sweep from the bar, and held keys do the same. A SampleAndRepeat patched after
 * a JamSyncer passes, captures and repeats audio as the test ticks it. Ticking a Minim UGen ticks
 * its input first, so the syncer's last values are the input the effect saw on that tick.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class EffectsTest {

	@Test
	void pedalsPickedUpToggleTheirEffectsFromTheBar() throws Exception {
		boombox b = Game.started(100, 440);
		ArrayList<boombox.EffectPickup> pedals = new ArrayList<boombox.EffectPickup>(b.worldEffects);
		for(boombox.EffectPickup pedal : pedals) {
			// Every pedal goes ten pixels above the player at 100, 440, so one frame collects them
			// all.
			pedal.setPos(100, 430);
		}
		Game.frame();
		assertTrue(b.worldEffects.isEmpty());

		boolean[] on = {true, false};
		for(boolean active : on) {
			for(boombox.EffectPickup pedal : pedals) {
				b.mouseX = (int)pedal.getPos().x;
				b.mouseY = 25;
				// A zero-time update refreshes the bar after the mouse moves and before the click.
				b.inventory.update(0.f);
				b.mousePressed();
				assertEquals(active, pedal.isActive());
			}
			assertEquals(!active, b.granulateBypass.isActive());
			assertEquals(active, b.sampleRepeat.isActive());
			// The low-pass cutoff moves over time, so the test waits before reading it.
			Thread.sleep(600);
			assertEquals(active, b.lowPass.frequency() < b.lowPassCutoffHi - 1000);
		}
	}

	@Test
	void heldKeysRepeatSweepAndGranulate() throws Exception {
		boombox b = Game.started(100, 400);
		Game.key('r', true);
		assertTrue(b.sampleRepeat.isActive());
		Game.key('r', false);
		assertFalse(b.sampleRepeat.isActive());

		Game.key('g', true);
		assertFalse(b.granulateBypass.isActive());
		Game.key('g', false);
		assertTrue(b.granulateBypass.isActive());

		// F sweeps the cutoff down over a measure and a release brings it back up in 0.2 s.
		Game.key('f', true);
		// A second press while the key is held, as key repeat would send. A second later the sweep
		// must still be under way, between the low cutoff and 15000 Hz.
		Game.key('f', true);
		Thread.sleep(1000);
		float cutoff = b.lowPass.frequency();
		assertTrue(cutoff < 15000 && cutoff > b.lowPassCutoffLo);
		Game.key('f', false);
		Thread.sleep(400);
		assertEquals(b.lowPassCutoffHi, b.lowPass.frequency(), 1.f);
	}

	@Test
	void sampleAndRepeatInTheChainRepeatsItsCapturedSliceWhileActive() throws Exception {
		boombox b = Game.started(100, 400);
		boombox.JamSyncer syncer = Game.syncer();
		SampleAndRepeat repeat = new SampleAndRepeat(121, 0.5f);
		syncer.patch(repeat);
		// What patching the end of the chain to the line out does.
		repeat.setSampleRate(b.mainOut.sampleRate());
		repeat.setChannelCount(2);
		syncer.playJam(b.allJams.get(3));
		// Mirrors calcSliceFrames for half a beat at 121 bpm.
		int slice = (int)(0.5f * 60 / 121 * b.mainOut.sampleRate());

		float[] frame = new float[2];
		for(int i = 0; i < 100; i++) {
			repeat.tick(frame);
			// While inactive, each frame is the input unchanged.
			assertArrayEquals(syncer.getLastValues(), frame);
		}

		repeat.activate();
		float[] captured = new float[slice];
		for(int i = 0; i < slice; i++) {
			repeat.tick(frame);
			assertEquals(syncer.getLastValues()[0], frame[0]);
			captured[i] = frame[0];
		}
		boolean inputMoved = false;
		// Two more slices replay the captured samples in order, with frame i giving captured[i %
		// slice].
		for(int i = 0; i < 2 * slice; i++) {
			repeat.tick(frame);
			assertEquals(captured[i % slice], frame[0]);
			inputMoved |= syncer.getLastValues()[0] != frame[0];
		}
		// The input must differ somewhere from the replay, or the repeat check would also pass on
		// unchanging input.
		assertTrue(inputMoved);

		repeat.deactivate();
		repeat.tick(frame);
		assertArrayEquals(syncer.getLastValues(), frame);
		// Queuing the playing jam ejects it at the next measure, so the shared sketch goes quiet
		// again.
		syncer.queueJam(b.allJams.get(3));
		Game.tick(syncer, syncer.getLength());
	}
}

/*
 * Exercises a Dude standing at the player's spot. With every wanted jam playing or queued, he
 * queues his own jam. It starts with the next phrase and sets the player jamming, and a phrase
 * later he hands it over. Each test takes the shared sketch from Game.started, installs a fresh
 * JamSyncer and moves it on by ticking it frame by frame, while dude.update drives his reaction
 * timer.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DudeTest {

	/** A dude at 410, 420 who wants jam 1 and has jam 2, reacting until his own jam is queued. */
	private boombox.Dude reactingDude(boombox b) {
		boombox.Dude dude = b.new Dude(410, 420, new boombox.Jam[]{ b.allJams.get(1) }, b.allJams.get(2));
		b.allJams.get(1).queue();
		// Seven updates of 0.1 s leave jam 2 unqueued and the eighth queues it, so the reaction
		// delay lies between 0.7 and 0.8 s.
		for(int i = 0; i < 7; i++) {
			dude.update(0.1f);
			assertFalse(b.allJams.get(2).willPlay());
		}
		dude.update(0.1f);
		assertTrue(b.allJams.get(2).willPlay());
		return dude;
	}

	@Test
	void dudeQueuesHisJamJamsAfterAPhraseAndGivesItAfterTheNext() throws Exception {
		boombox b = Game.started(410, 420);
		boombox.JamSyncer syncer = Game.syncer();
		boombox.Dude dude = reactingDude(b);
		int stars = b.gameplayScreen.mStars.size();

		Game.tick(syncer, 4 * syncer.getLength());
		assertTrue(b.allJams.get(2).isPlaying());
		assertTrue(b.player.isJamming());

		Game.tick(syncer, 4 * syncer.getLength());
		assertTrue(dude.mGaveJam);
		assertFalse(b.player.isJamming());
		// Handing the jam over adds exactly one star.
		assertEquals(stars + 1, b.gameplayScreen.mStars.size());
		b.allJams.get(2).setPos(0, 0);
		Game.frame();
		// Moved to 0, 0, the handed-over jam is put back in the bar row at y -25 by one frame.
		assertEquals(-25.f, b.allJams.get(2).getPos().y, 0.01f);
		// Queuing playing jams asks to eject them, and one measure later they stop, leaving the
		// shared sketch quiet for the next test.
		b.allJams.get(1).queue();
		b.allJams.get(2).queue();
		Game.tick(syncer, syncer.getLength());
	}

	@Test
	void leavingTheAreaCancelsHisQueuedJamAndStoppedWantedJamsEjectIt() throws Exception {
		boombox b = Game.started(410, 420);
		boombox.JamSyncer syncer = Game.syncer();
		boombox.Dude dude = reactingDude(b);
		b.player = b.new Avatar(100, 420);
		// With the player moved away, a single update withdraws the queued jam.
		dude.update(0.1f);
		assertFalse(b.allJams.get(2).willPlay());

		b.allJams.get(1).queue();
		b.player = b.new Avatar(410, 420);
		dude = reactingDude(b);
		Game.tick(syncer, 4 * syncer.getLength());
		// Queuing a playing wanted jam marks it for eject, and the dude answers by ejecting his
		// own.
		b.allJams.get(1).queue();
		dude.update(0.1f);
		assertTrue(b.allJams.get(2).willEject());
		Game.tick(syncer, syncer.getLength());
		assertFalse(b.allJams.get(2).isPlaying());
	}

	@Test
	void wantsToJamOnlyWithEveryWantedJamPlayingOrQueuedAndNoneEjecting() throws Exception {
		boombox b = Game.started(100, 400);
		boombox.JamSyncer syncer = Game.syncer();
		boombox.Jam first = b.allJams.get(11), second = b.allJams.get(12);
		boombox.Dude dude = b.new Dude(410, 420, new boombox.Jam[]{ first, second }, b.allJams.get(10));
		// A dude with no wanted jams always wants to jam.
		assertTrue(b.new Dude(0, 0, new boombox.Jam[0], b.allJams.get(10)).wantToJam());
		assertFalse(dude.wantToJam());
		first.queue();
		assertFalse(dude.wantToJam());
		second.queue();
		assertTrue(dude.wantToJam());
		Game.tick(syncer, 4 * syncer.getLength());
		assertTrue(dude.wantToJam());
		first.queue();
		// A wanted jam waiting to eject counts against jamming even while it still plays.
		assertFalse(dude.wantToJam());
		Game.tick(syncer, syncer.getLength());
		second.queue();
		Game.tick(syncer, syncer.getLength());
	}
}

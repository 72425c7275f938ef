/*
 * Moves the player through gameplayScreen.update with chosen time steps. It checks walking by keys
 * and by held mouse, clamping to the ground, the dead-zone camera, tape pickup with its collect
 * animation, and the elevator that rises while its jam plays. Keys and mouse are set straight on
 * the shared sketch, while pickups and drawing go through Game.frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlayerTest {

	@Test
	void walksWithKeysAndHeldMouseAndStaysOnTheGround() throws Exception {
		boombox b = Game.started(100, 400);
		Game.key('d', true);
		b.gameplayScreen.update(0.1f);
		// 17.5 px in 0.1 s gives a walking speed of 175 px/s.
		assertEquals(117.5f, b.player.getPos().x, 0.01f);
		Game.key('d', false);
		b.gameplayScreen.update(0.1f);
		assertEquals(117.5f, b.player.getPos().x, 0.01f);

		// Walking up stops at the top of the ground.
		Game.key('w', true);
		b.gameplayScreen.update(1.f);
		Game.key('w', false);
		// A full second of walking up ends at the ground's top edge and goes no further.
		assertEquals(b.theStage.theGround.getBounds().minY, b.player.getPos().y, 0.01f);

		// Holding the mouse to the left of the player walks it there.
		b.mouseX = 10;
		b.mouseY = (int)b.player.getPos().y - 10;
		b.mousePressed = true;
		b.gameplayScreen.update(0.1f);
		b.gameplayScreen.update(0.1f);
		// Two steps of 0.1 s toward the mouse must cover more than 17 px.
		assertTrue(b.player.getPos().x < 117.5f - 17.f);
		b.mousePressed = false;
		b.mouseReleased();
		float x = b.player.getPos().x;
		b.gameplayScreen.update(0.1f);
		// Releasing the mouse stops the walk.
		assertEquals(x, b.player.getPos().x, 0.01f);
	}

	@Test
	void deadZoneCameraDriftsHoldsChasesAndIsClamped() throws Exception {
		boombox b = Game.started(1000, 400);
		// The player is at x 1000, and each step is 0.1 s, so the camera moves 17.5 px, as in
		// walking. A camera 50 px to the right drifts to 1067.5, away from him, and one 150 px off
		// holds. One 250 px to the right or 300 px to the left moves 17.5 toward him.
		float[][] cameraBeforeAfter = {
			{1050, 1067.5f},	// within 100 px: drifts away
			{950, 932.5f},
			{1150, 1150},		// between 100 and 200 px: holds
			{1250, 1232.5f},	// beyond 200 px: chases
			{700, 717.5f},
		};
		for(float[] c : cameraBeforeAfter) {
			b.gameplayScreen.cameraPosition = c[0];
			b.gameplayScreen.update(0.1f);
			assertEquals(c[1], b.gameplayScreen.cameraPosition, 0.01f);
			// The offset stays the camera position less half the screen width.
			assertEquals(c[1] - b.width/2, b.gameplayScreen.cameraOffset, 0.01f);
		}
		b.player = b.new Avatar(10, 400);
		b.gameplayScreen.cameraPosition = 330;
		b.gameplayScreen.update(0.1f);
		// Near the left end the camera clamps to half the width. At the far end it clamps to the
		// right edge of moreGround less half the width.
		assertEquals(b.width/2, b.gameplayScreen.cameraPosition, 0.01f);
		b.gameplayScreen.cameraPosition = 5000;
		b.gameplayScreen.update(0.1f);
		assertEquals(b.theStage.moreGround.getBounds().maxX - b.width/2, b.gameplayScreen.cameraPosition, 0.01f);
	}

	@Test
	void picksUpATapeIntoTheBarAndFreezesWhileCollecting() throws Exception {
		boombox b = Game.started(100, 440);
		boombox.Jam tape = b.allJams.get(3);
		assertTrue(b.worldJams.contains(tape));
		tape.setPos(100, 410);
		Game.frame();
		assertFalse(b.worldJams.contains(tape));
		// The tape now lies first in the bar, and the collect animation holds the player still.
		assertEquals(30.f, tape.getPos().x, 0.01f);
		assertEquals(-25.f, tape.getPos().y, 0.01f);
		Game.key('d', true);
		float x = b.player.getPos().x;
		// Two steps of 0.2 s keep the player still, and after 0.3 s more he walks.
		b.gameplayScreen.update(0.2f);
		b.gameplayScreen.update(0.2f);
		assertEquals(x, b.player.getPos().x, 0.01f);
		b.gameplayScreen.update(0.2f);
		b.gameplayScreen.update(0.1f);
		assertTrue(b.player.getPos().x > x);
		Game.key('d', false);
	}

	@Test
	void elevatorRisesWithItsJamAndCarriesThePlayer() throws Exception {
		boombox b = Game.started(910, 345);
		boombox.Elevator elevator = b.theStage.mElevators.get(0);
		b.theStage.currCollision = elevator.getRect();
		float bottom = elevator.getRect().getPos().y;

		boombox.JamSyncer syncer = Game.syncer();
		syncer.playJam(b.allJams.get(2));
		// waitFor gives up after 300 tries, each advancing the elevator 0.02 s; the assert after
		// it fails if the rise never passed 100 px.
		Game.waitFor(() -> {
			elevator.update(0.02f);
			return elevator.getRect().getPos().y < bottom - 100;
		});
		assertTrue(elevator.getRect().getPos().y < bottom - 100);
		// The player rides 4 px below the elevator's position.
		assertEquals(4.f, b.player.getPos().y - elevator.getRect().getPos().y, 0.01f);

		syncer.queueJam(b.allJams.get(2));
		Game.tick(syncer, syncer.getLength());
		assertFalse(syncer.isJamPlaying(b.allJams.get(2)));
	}
}

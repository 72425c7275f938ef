/*
 * Checks how a Rectangle aligns on its anchor and collides, and how Stage movement hands over
 * between connected rectangles. It also checks the bar's category order and fullness with the sky
 * it tints, and that sound reaches the FFT and that stars expire. Bounds are compared as one array
 * of minX, minY, maxX, maxY, so a failure shows all four. Tests change the shared sketch and reset
 * what later tests read, such as the sky alpha and the key.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.core.PVector;

class StageTest {

	private void assertBounds(boombox.Rectangle r, float minX, float minY, float maxX, float maxY) {
		boombox.Rectangle.Bounds bounds = r.getBounds();
		assertArrayEquals(new float[]{minX, minY, maxX, maxY},
						  new float[]{bounds.minX, bounds.minY, bounds.maxX, bounds.maxY});
	}

	@Test
	void rectanglesAlignOnTheirAnchorAndTouchingEdgesCollide() throws Exception {
		boombox b = Game.loaded();
		boombox.Rectangle centreBottom = b.new Rectangle(100, 50, 64, 64, boombox.Rectangle.CENTER, boombox.Rectangle.BOTTOM);
		// CENTER, BOTTOM at 100, 50 with size 64 spans x 68 to 132 and y -14 to 50, so the
		// position is the bottom middle.
		assertBounds(centreBottom, 68, -14, 132, 50);
		boombox.Rectangle rightTop = b.new Rectangle(100, 50, 20, 10, boombox.Rectangle.RIGHT, boombox.Rectangle.TOP);
		assertBounds(rightTop, 80, 50, 100, 60);
		rightTop.setPos(200, 0);
		assertBounds(rightTop, 180, 0, 200, 10);
		boombox.Rectangle leftBaseline = b.new Rectangle(0, 0, 10, 10, boombox.Rectangle.LEFT, boombox.Rectangle.BASELINE);
		// BASELINE centres vertically: a height of 10 at y 0 spans -5 to 5.
		assertBounds(leftBaseline, 0, -5, 10, 5);

		boombox.Rectangle touching = b.new Rectangle(10, 5, 10, 10, boombox.Rectangle.LEFT, boombox.Rectangle.TOP);
		// The two share only the corner at 10, 5, and touching edges count as a collision both
		// ways.
		assertTrue(leftBaseline.collidesWith(touching));
		assertTrue(touching.collidesWith(leftBaseline));
		touching.setPos(10.5f, 5);
		assertFalse(leftBaseline.collidesWith(touching));
		touching.setPos(0, 5.5f);
		assertFalse(touching.collidesWith(leftBaseline));
		// pointInside includes the edges: 10, 5 is inside and 10.1 is out.
		assertTrue(leftBaseline.pointInside(10, 5));
		assertFalse(leftBaseline.pointInside(10.1f, 5));
	}

	@Test
	void movementHandsOverToConnectedRectanglesAndIsClampedOtherwise() throws Exception {
		boombox.Stage stage = Game.started(100, 400).theStage;
		boombox.Rectangle elevator = stage.mElevators.get(0).getRect();

		// Into a connected rectangle: walkable.
		PVector target = new PVector(910, 345);
		// The step into the connected elevator is allowed, and the ground stays current.
		stage.constrainMovement(new PVector(910, 350), target);
		assertEquals(new PVector(910, 345), target);
		assertSame(stage.theGround, stage.currCollision);

		// Out of everything while standing in a connected rectangle: handed over to it.
		target = new PVector(910, 300);
		stage.constrainMovement(new PVector(910, 350), target);
		// Leaving everything from within a connected rectangle stops at y 341 on the elevator and
		// makes the elevator current.
		assertEquals(new PVector(910, 341), target);
		assertSame(elevator, stage.currCollision);

		// Otherwise clamped to the current rectangle, even where an unconnected one lies.
		stage.currCollision = stage.theGround;
		target = new PVector(100, 300);
		stage.constrainMovement(new PVector(100, 400), target);
		// The target is clamped to the ground, at y 349 here and at x 2150 below, whatever other
		// rectangles lie there.
		assertEquals(new PVector(100, 349), target);
		target = new PVector(2500, 400);
		stage.constrainMovement(new PVector(2140, 400), target);
		assertEquals(new PVector(2150, 400), target);
		assertSame(stage.theGround, stage.currCollision);
	}

	@Test
	void barSortsTapesByCategoryAndIsFullWithEveryJamButTheBackingLoop() throws Exception {
		boombox b = Game.started(100, 400);
		// Adds from the last jam down to index 2, so the bar's order must come from sorting and
		// not from the order of adding.
		for(int i = b.allJams.size() - 1; i > 1; i--) {
			b.inventory.addJam(b.allJams.get(i));
		}
		Game.frame();
		for(int i = 2; i < b.allJams.size(); i++) {
			for(int j = 2; j < b.allJams.size(); j++) {
				boombox.Jam a = b.allJams.get(i), c = b.allJams.get(j);
				// A jam of a lower category must lie further left.
				if(a.getCategory().compareTo(c.getCategory()) < 0) {
					assertTrue(a.getPos().x < c.getPos().x);
				}
			}
		}
		assertFalse(b.inventory.isFull());
		b.theStage.update(1.f);
		// The bar is not full, so the sky alpha stays 0 after a second.
		assertEquals(0.f, b.theStage.mSkyAlpha);
		// With key set to C, isFull reports true.
		b.key = 'C';
		assertTrue(b.inventory.isFull());
		b.key = 0;

		b.inventory.addJam(b.allJams.get(1));
		assertTrue(b.inventory.isFull());
		b.theStage.update(1.f);
		// Once the bar is full, a second of update raises the sky alpha to 64, which is then reset
		// to 0 for later tests.
		assertEquals(64.f, b.theStage.mSkyAlpha);
		b.theStage.mSkyAlpha = 0.f;
	}

	@Test
	void soundDrivesTheWaveEqualiserSpeakersAndStars() throws Exception {
		boombox b = Game.started(100, 400);
		assertTrue(b.mainOut.mix.level() > 0.01f);
		b.theStage.mFFT.forward(b.mainOut.mix);
		float sum = 0;
		for(int i = 0; i < b.theStage.mFFT.avgSize(); i++) {
			sum += b.theStage.mFFT.getAvg(i);
		}
		// The averages of the mix's spectrum sum above zero, so sound reaches the FFT.
		assertTrue(sum > 0);
		Game.frame();

		b.gameplayScreen.mStars.clear();
		b.gameplayScreen.addStar(100, 100);
		for(int i = 0; i < 9; i++) {
			b.gameplayScreen.update(0.1f);
		}
		// A star outlives nine updates of 0.1 s and is gone after the tenth.
		assertEquals(1, b.gameplayScreen.mStars.size());
		b.gameplayScreen.update(0.1f);
		assertTrue(b.gameplayScreen.mStars.isEmpty());
	}
}

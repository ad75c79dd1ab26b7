/*
 * Checks the drawing model without any window: how arms chain from the centre, how one draw step
 * turns them, and that drawing uses the colour picker's applied colour. Each test builds its own
 * Talbetix and calls reset before populate.
 */
package talbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.Test;

import altavio.ColorPickerFrame;

public class TalbetixTest {

	@Test
	public void armsChainFromTheCentreAndFollowTheirParent() {
		Talbetix talbetix = new Talbetix(800, 600);
		talbetix.reset();
		talbetix.populate(new String[] { "100:5", "50:100" });
		Line first = talbetix.getLines().get(0);
		Line second = talbetix.getLines().get(1);
		// The first arm starts at the centre of 800 by 600 and points straight up, 100 pixels
		// long.
		assertEquals(new Point(400, 300), first.getStart());
		assertEquals(new Point(400, 200), first.getEnd());
		// The second arm's start is the same Point object as the first's end, so turning the first
		// moves the second.
		assertSame(first.getEnd(), second.getStart());
		assertEquals(new Point(400, 150), second.getEnd());

		first.draw(new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).getGraphics(), 2);
		// One draw with step 2 turns the first arm from 270 to 272.5 degrees and carries the
		// second arm's start with it.
		assertEquals(272.5, first.getTheta(), 1e-9);
		assertEquals(new Point(404, 201), second.getStart());
	}

	@Test
	public void drawTracesInTheAppliedColourAndResetEmptiesTheArms() {
		Talbetix talbetix = new Talbetix(400, 400);
		talbetix.reset();
		talbetix.populate(new String[] { "100:5", "50:100" });
		BufferedImage panel = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
		Graphics g = panel.getGraphics();
		for (int i = 0; i < 30; i++)
			talbetix.draw(g, 1);
		// The colour picker frame is shared, so the trace is compared with whatever colour it
		// currently has applied.
		int applied = ColorPickerFrame.getColorPickerFrame().getAppliedSelectedColor().getRGB();
		boolean traced = false;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 400; y++)
				traced |= panel.getRGB(x, y) == applied;
		assertTrue(traced);

		talbetix.reset();
		assertTrue(talbetix.getLines().isEmpty());
	}
}

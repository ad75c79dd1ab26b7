/*
 * Drives the running grapher end to end through its Swing components, acting as a user would.
 * start calls main once, finds the frame and recovers the MainWindow instance through the Begin
 * button's listener. The numbered tests then run in name order on the shared frame, window and
 * list, and each depends on the state the earlier ones leave; for example, test12 starts from the
 * lines that test10 and test11 built. Helpers find components by type and text and run actions on
 * the event thread, waiting or not. The until helper polls for results that arrive asynchronously,
 * and checks read private fields by reflection or compare saved screenshots pixel by pixel.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import altavio.ColorPickerFrame;
import talbetix.Talbetix;

/**
 * Starts the program once, as a user does, and works one feature a test, in order, on the same
 * window. The window is never closed, since that exits the JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
	/**
	 * Accepts pixels whose red and blue bytes are zero and whose green byte is above 0x80;
	 * 0xff00c000 passes, and 0x0000c010 fails on blue. Alpha is masked out.
	 */
	private static final IntPredicate GREEN = p -> (p & 0xff00ff) == 0 && (p & 0xff00) > 0x8000;
	/**
	 * Requires the top four bits of every colour byte, so 0xf5f2f0 counts as white; alpha is
	 * ignored.
	 */
	private static final IntPredicate WHITE = p -> (p & 0xf0f0f0) == 0xf0f0f0;

	/**
	 * Set once in start and shared by every test, so none of the tests can run on its own.
	 */
	private static JFrame frame;
	private static MainWindow window;
	private static JList<?> list;

	@BeforeClass
	public static void start() throws Exception {
		MainWindow.main(new String[0]);
		// Polling lets the frame show up after main returns; it is matched by its title among the
		// showing frames.
		frame = until(() -> (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> f.isShowing() && "The Talbetix Grapher!".equals(f.getTitle())).findFirst().orElse(null));
		// The first action listener on Begin is an inner class whose this$0 field holds the
		// enclosing MainWindow, which gives the tests reflective access to its private state.
		window = (MainWindow) field(button(frame, "Begin").getActionListeners()[0], "this$0");
		// The first JList in depth-first order is taken to be the line list.
		list = all(frame, JList.class).get(0);
		// Waits for sg, because every check on the arms reads it.
		until(() -> field(window, "sg") != null);
	}

	@Test
	public void test01StartListsTheDefaultLines() throws Exception {
		lines("100.0:5.0", "50.0:100.0");
	}

	@Test
	public void test02BeginDrawsPauseAndOpenMenusStop() throws Exception {
		click("Begin");
		// The drawing panel is the left side of the first split pane.
		Component panel = all(frame, JSplitPane.class).get(0).getLeftComponent();
		until(() -> {
			// Captures the real screen, so the panel must be visible and not covered; at least one
			// pixel must match each predicate.
			BufferedImage seen = new Robot().createScreenCapture(new Rectangle(panel.getLocationOnScreen(), panel.getSize()));
			return count(seen, GREEN) > 0 && count(seen, WHITE) > 0;
		});
		JMenu file = (JMenu) button(frame, "File");
		// Motion is checked against theta with the File menu selected and then deselected.
		edt(() -> file.setSelected(true));
		assertFalse(moving());
		edt(() -> file.setSelected(false));
		assertTrue(moving());
		click("Pause");
		assertFalse(moving());
	}

	@Test
	public void test03ResetClearsTraceAndRestartsArms() throws Exception {
		// p != 0 counts any pixel that is not all-zero ARGB, so after Reset the saved trace must
		// be entirely empty.
		assertTrue(count(screenshot(button(frame, "Screenshot")), p -> p != 0) > 0);
		click("Reset");
		// Reset is finished once there are two lines and the first arm's theta is 270.
		until(() -> sg().getLines().size() == 2 && sg().getLines().get(0).getTheta() == 270);
		assertEquals(0, count(screenshot(button(frame, "Screenshot")), p -> p != 0));
		lines("100.0:5.0", "50.0:100.0");
	}

	@Test
	public void test04LevelOfDetailSetsStepAndLabel() throws Exception {
		JSlider slider = all(frame, JSlider.class).get(0);
		JLabel label = label("normal");
		String[] names = { "Low", "normal", "good", "great", "best" };
		// Each value falls in a different label band, and lod is expected to be 25 * value / 1000;
		// for example, 140 gives 3.5.
		int[] values = { 20, 60, 140, 420, 820 };
		for (int i = 0; i < values.length; i++) {
			drag(slider, values[i]);
			assertEquals(names[i], label.getText());
			assertEquals(25f * values[i] / 1000, (float) field(window, "lod"), 1e-5);
		}
	}

	@Test
	public void test05TimestepSetsFpsAndLabel() throws Exception {
		JLabel label = label("Target TimeStep: 60 fps");
		drag(all(frame, JSlider.class).get(1), 250);
		// The exact text is checked, and after a drag it no longer contains "Target".
		assertEquals("TimeStep: 250 fps", label.getText());
	}

	@Test
	public void test06ScreenshotButtonAndMenuWriteTheTrace() throws Exception {
		// Begin resumes drawing after test02's Pause and test03's Reset, so a saved trace
		// eventually contains white.
		click("Begin");
		until(() -> count(screenshot(button(frame, "Screenshot")), WHITE) > 0);
		assertTrue(count(screenshot(item("File", "Screenshot")), WHITE) > 0);
	}

	@Test
	public void test07SaveGraphDetailsWritesTheTable() throws Exception {
		File saved = saved(item("File", "Save Graph Details"), ".txt");
		// The header line is followed by the default lengths and speeds, with no decimals.
		assertEquals(Arrays.asList("length to speed table", "100:5", "50:100"), Files.readAllLines(saved.toPath()));
	}

	@Test
	public void test08LoadPresets() throws Exception {
		edt(item("Load", "Amersand")::doClick);
		lines("100.0:1.65", "50.0:-2.65", "50.0:2.65");
		edt(item("Load", "Person")::doClick);
		lines("100.0:5.0", "50.0:-15.0", "50.0:30.0");
	}

	@Test
	public void test09EditLineAppliesNumbersOnly() throws Exception {
		// The returned text shows the row's current length 50.0 and speed -15.0 from the Person
		// preset; a non-numeric length such as "x" leaves every line unchanged.
		click(1, MouseEvent.BUTTON1);
		assertTrue(answer("Swap value at [1]", "OK", "60", "7").contains("|50.0|Enter a new Speed|-15.0"));
		lines("100.0:5.0", "60.0:7.0", "50.0:30.0");
		click(1, MouseEvent.BUTTON1);
		answer("Swap value at [1]", "OK", "x", "8");
		lines("100.0:5.0", "60.0:7.0", "50.0:30.0");
	}

	@Test
	public void test10RemoveLineAsksAndKeepsTheLast() throws Exception {
		// Answering No keeps all three lines, and the final attempt on the one remaining line
		// gives only a warning.
		click(1, MouseEvent.BUTTON3);
		assertTrue(answer("Remove Element?", "No").contains("Would you like to remove element [1]?"));
		lines("100.0:5.0", "60.0:7.0", "50.0:30.0");
		click(1, MouseEvent.BUTTON3);
		answer("Remove Element?", "Yes");
		lines("100.0:5.0", "50.0:30.0");
		click(0, MouseEvent.BUTTON3);
		answer("Remove Element?", "Yes");
		lines("50.0:30.0");
		click(0, MouseEvent.BUTTON3);
		assertTrue(answer("Warning", "OK").contains("You may not have less than one leg."));
		lines("50.0:30.0");
	}

	@Test
	public void test11AppendNewLineNeedsNumbers() throws Exception {
		// The index in the dialog title equals the current number of lines, and pressing OK with
		// empty fields appends nothing.
		later(button(frame, "Append New Line")::doClick);
		answer("Append value at [2]", "OK", "80", "3");
		lines("50.0:30.0", "80.0:3.0");
		later(button(frame, "Append New Line")::doClick);
		answer("Append value at [3]", "OK");
		lines("50.0:30.0", "80.0:3.0");
	}

	@Test
	public void test12SetTalbetixAsksInTheConsole() throws Exception {
		// The answers are the line count, then each length, then each speed: 2, then 120 and 40,
		// then 3 and -9, which gives 120:3 and 40:-9.
		console("2", "120", "40", "3", "-9");
		lines("120.0:3.0", "40.0:-9.0");
		assertTrue(answer("Set list info", "OK").endsWith("Enter Speed for line 2:-9\nDone\n"));

		// "abc" fails to parse as a number, the error is echoed in the pane, and the lines stay
		// the same even after Reset.
		JEditorPane pane = console("1", "abc", "5");
		until(() -> pane.getText().endsWith("Done\nNot applied: For input string: \"abc\"\n"));
		answer("Set list info", "OK");
		click("Reset");
		lines("120.0:3.0", "40.0:-9.0");
	}

	@Test
	public void test13HelpDialogs() throws Exception {
		later(item("Help", "How to Use")::doClick);
		String help = answer("Help", "OK");
		assertTrue(help.contains("The Timestep is used to increase") && help.contains("the speed of each line."));
		later(item("Help", "Credits")::doClick);
		assertTrue(answer("Credits", "OK").contains("Author: Jordan Sample"));
	}

	@Test
	public void test14SelectColorPicksAndAppliesTheTraceColour() throws Exception {
		click("Begin");
		later(item("Color Effects", "Select Color")::doClick);
		// The picker is reached through its static getter and polled until it shows.
		ColorPickerFrame picker = until(() -> ColorPickerFrame.getColorPickerFrame().isShowing() ? ColorPickerFrame.getColorPickerFrame() : null);
		assertFalse(moving());
		JComponent wheel = (JComponent) all(picker, JSplitPane.class).get(0).getLeftComponent();
		List<JSlider> sources = all(picker, JSlider.class);
		// Each of the three sliders sets one source's angle, and the wheel rim at that angle must
		// then show pure red, green or blue.
		int[] angles = { 300, 45, 160 };
		int[] colours = { 0xff0000, 0x00ff00, 0x0000ff };
		edt(() -> {
			for (int i = 0; i < 3; i++)
				sources.get(i).setValue(angles[i]);
		});
		Robot robot = new Robot();
		Point at = wheel.getLocationOnScreen();
		int r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2;
		for (int i = 0; i < 3; i++) {
			// Takes a point on the rim opposite the angle, measured from the centre; with r = 100
			// and 300 degrees, cos is 0.5 and sin is -0.866, so the point is (at.x + 49, at.y +
			// 185).
			int x = at.x + r - (int) (Math.cos(Math.toRadians(angles[i])) * r) - 1;
			int y = at.y + r - (int) (Math.sin(Math.toRadians(angles[i])) * r) - 1;
			int colour = colours[i];
			until(() -> (robot.getPixelColor(x, y).getRGB() & 0xffffff) == colour);
		}
		// The colour is sampled on screen at the same local offset that the release event uses
		// below, so the swatch should take exactly this colour.
		Color picked = robot.getPixelColor(at.x + r + r / 3, at.y + r + r / 4);
		edt(() -> wheel.dispatchEvent(new MouseEvent(wheel, MouseEvent.MOUSE_RELEASED, 0, 0, r + r / 3, r + r / 4, 1, false, MouseEvent.BUTTON1)));
		AbstractButton apply = button(picker, "Apply");
		// The swatch is the first JPanel that shares Apply's parent.
		Component swatch = Arrays.stream(apply.getParent().getComponents()).filter(c -> c instanceof JPanel).findFirst().get();
		until(() -> swatch.getBackground().equals(picked));
		edt(apply::doClick);
		assertFalse(picker.isShowing());
		// getRGB includes alpha, so the saved trace must have pixels equal to the picked colour
		// with full opacity.
		until(() -> count(screenshot(button(frame, "Screenshot")), p -> p == picked.getRGB()) > 0);
	}

	private static Talbetix sg() throws Exception {
		return (Talbetix) field(window, "sg");
	}

	/** Each expected entry is "length:speed"; both the list rows and the arms must match. */
	private static void lines(String... expected) throws Exception {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < expected.length; i++)
			rows.add("line " + (i + 1) + ": " + expected[i].replace(":", "px, rotation speed: "));
		Callable<List<String>> shown = () -> {
			List<String> shownRows = new ArrayList<>();
			for (int i = 0; i < list.getModel().getSize(); i++)
				shownRows.add(String.valueOf(list.getModel().getElementAt(i)));
			return shownRows;
		};
		Callable<List<String>> arms = () -> sg().getLines().stream().map(l -> l.getLength() + ":" + l.getSpeed()).collect(Collectors.toList());
		try {
			// Polling absorbs updates that have not happened yet; on timeout the code falls
			// through so the failure shows the actual values.
			until(() -> rows.equals(shown.call()) && Arrays.asList(expected).equals(arms.call()));
		} catch (AssertionError timedOut) {
			// the asserts below say what differs
		}
		assertEquals(rows, shown.call());
		assertEquals(Arrays.asList(expected), arms.call());
	}

	/** Opens Set Talbetix and types each answer when the console asks for it. */
	private static JEditorPane console(String... answers) throws Exception {
		later(button(frame, "Set Talbetix")::doClick);
		JEditorPane pane = all(dialog("Set list info"), JEditorPane.class).get(0);
		for (String typed : answers) {
			// Waits until userTurn is true before each answer, so no answer is typed before the
			// console asks for it.
			until(() -> field(window, "userTurn"));
			edt(() -> {
				// Appends the answer with a newline, then dispatches an Enter key release on the
				// pane.
				pane.setText(pane.getText() + typed + "\n");
				pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			});
		}
		return pane;
	}

	/** True when the first arm turns within a fifth of a second. */
	private static boolean moving() throws Exception {
		Thread.sleep(100);
		double theta = sg().getLines().get(0).getTheta();
		Thread.sleep(200);
		return sg().getLines().get(0).getTheta() != theta;
	}

	private static BufferedImage screenshot(AbstractButton button) throws Exception {
		return ImageIO.read(saved(button, ".png"));
	}

	/** Clicks and returns the one file that the click wrote under spirographs/. */
	private static File saved(AbstractButton button, String suffix) throws Exception {
		// Compares the spirographs directory before and after the click; the name must be digits
		// plus the suffix, such as 123.png, and the dot in the suffix is escaped for the regex.
		Set<File> before = files();
		edt(button::doClick);
		Set<File> written = files();
		written.removeAll(before);
		assertEquals(1, written.size());
		File file = written.iterator().next();
		assertTrue(file.getName().matches("\\d+\\" + suffix));
		return file;
	}

	private static Set<File> files() {
		File[] files = new File("spirographs").listFiles();
		// A missing directory gives an empty set, so the first save still counts as one new file.
		return files == null ? new HashSet<>() : new HashSet<>(Arrays.asList(files));
	}

	private static int count(BufferedImage img, IntPredicate pixel) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (pixel.test(img.getRGB(x, y)))
					n++;
		return n;
	}

	private static void drag(JSlider slider, int value) throws Exception {
		edt(() -> {
			slider.setValue(value);
			slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** A left click selects the row first, as the list does for a user. */
	private static void click(int row, int button) throws Exception {
		// Events are aimed 2 pixels inside the row's cell.
		Point p = list.indexToLocation(row);
		boolean right = button == MouseEvent.BUTTON3;
		if (!right)
			edt(() -> list.setSelectedIndex(row));
		// A right click is sent as a press with the BUTTON3 mask and a left click as a click
		// event; both are queued with later because they open a modal dialog.
		later(() -> list.dispatchEvent(new MouseEvent(list, right ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_CLICKED, 0,
				right ? InputEvent.BUTTON3_DOWN_MASK : 0, p.x + 2, p.y + 2, 1, false, button)));
	}

	/**
	 * Waits for the dialog, fills its text fields in order, presses the button and returns what the
	 * dialog showed, its labels and texts joined by "|".
	 */
	private static String answer(String title, String choice, String... typed) throws Exception {
		JDialog dialog = dialog(title);
		StringBuilder shown = new StringBuilder();
		// Labels with text and text components are read in depth-first order before typing, so the
		// result holds the values the dialog first showed.
		for (JComponent c : all(dialog, JComponent.class))
			if ((c instanceof JLabel && ((JLabel) c).getText() != null) || c instanceof JTextComponent)
				shown.append('|').append(c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText());
		List<JTextField> fields = all(dialog, JTextField.class);
		edt(() -> {
			for (int i = 0; i < typed.length; i++)
				fields.get(i).setText(typed[i]);
			// The fields are filled and the choice is pressed in the same event-thread task.
			button(dialog, choice).doClick();
		});
		until(() -> !dialog.isShowing());
		return shown.toString();
	}

	private static JDialog dialog(String title) throws Exception {
		return until(() -> (JDialog) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())).findFirst().orElse(null));
	}

	private static JLabel label(String text) {
		return all(frame, JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().get();
	}

	private static AbstractButton item(String menu, String item) {
		// Menu items are children of the popup menu, so the search looks there rather than in the
		// menu itself.
		return button(((JMenu) button(frame, menu)).getPopupMenu(), item);
	}

	private static AbstractButton button(Container c, String text) {
		// get() throws NoSuchElementException when no button has this text, which fails the test.
		return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	private static void click(String text) throws Exception {
		edt(button(frame, text)::doClick);
	}

	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Recurses through every child container, so nested panels, split panes and menu bars are
		// all searched.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** For clicks that open a modal dialog, which would block invokeAndWait. */
	private static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Polls for up to ten seconds until the check gives something other than null or false. */
	private static <T> T until(Callable<T> check) throws Exception {
		// Checks every 50 ms and returns the first accepted value, so until also serves as a
		// finder.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T value = check.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
		}
		// AssertionError is what lines catches in order to report the difference instead.
		throw new AssertionError("timed out");
	}
}

/*
 * A singleton Swing utility window draws an RGB color wheel whose three source points sit on the
 * rim at slider-set angles, and lets the user pick a color by clicking or dragging on it. A daemon
 * thread started from addNotify loops forever. Each pass it reads the sliders, rebuilds the wheel
 * pixel by pixel, draws markers for the sources and the selected point into an off-screen buffer,
 * and paints the previous pass's buffer onto the wheel panel. The selected point is shared between
 * the event thread's mouse listeners and the render thread under its own lock. Apply raises a flag
 * that the next pass turns into the color returned by getAppliedSelectedColor.
 */
package altavio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;

public class ColorPickerFrame extends JFrame implements Runnable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Created on the first getColorPickerFrame call and returned unchanged on every later call.
	 */
	private static ColorPickerFrame colorPickerFrame;
	/**
	 * Set inside getColorPickerFrame to half the screen size, and read later by addNotify to size
	 * the buffer.
	 */
	private static int img_w, img_h;
	
	private JPanel wheelPanel = new JPanel();
	private JSplitPane splitPane = new JSplitPane();
	private JPanel selectedColorPanel = new JPanel();
	private JSlider red_src = new JSlider(), blue_src = new JSlider(), green_src = new JSlider();
	
	/**
	 * Frame-sized buffer redrawn each pass; it reaches the screen on the following pass, when it
	 * is copied onto wheelPanel.
	 */
	private BufferedImage img;
	private Graphics2D g2;
	
	/**
	 * Starting slider angles in degrees; each pass overwrites them with the slider values.
	 */
	private int redTheta = 120;
	private int greenTheta = 270;
	private int blueTheta = 0;
	
	
	private Thread thread;
	/**
	 * Square image holding only the wheel, rebuilt each pass; getColor samples it, so marker dots
	 * never affect the picked color.
	 */
	private BufferedImage wheel_img;

	/**
	 * Position in wheelPanel coordinates, and also the lock shared by the mouse listeners and the
	 * render loop.
	 */
	private Point selectedPoint = new Point(100,100);
	
	/**
	 * Raised on the event thread by Apply and cleared by the render thread once the swatch is
	 * captured.
	 */
	private volatile boolean sampleColor;
	
	/**
	 * Stays white until the first Apply has been sampled.
	 */
	private volatile Color appliedSelectedColor = Color.WHITE;
	
	/**
	 * Create the frame.
	 */
	private ColorPickerFrame() {
		getContentPane().add(splitPane, BorderLayout.CENTER);
		splitPane.setLeftComponent(wheelPanel);
		
		wheelPanel.setLayout(new GridLayout(1, 0, 0, 0));
		wheelPanel.setBackground(Color.WHITE);
		
		JPanel uiPanel = new JPanel();
		splitPane.setRightComponent(uiPanel);
		
		GridBagLayout gbl_uiPanel = new GridBagLayout();
		gbl_uiPanel.columnWidths = new int[2];
		// Sixteen rows: rows 0 to 14 hold components, and only row 11, the swatch panel that also
		// fills both ways, takes extra height.
		gbl_uiPanel.rowHeights = new int[16];
		gbl_uiPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_uiPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		uiPanel.setLayout(gbl_uiPanel);
		
		Component verticalStrut_2 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_2 = new GridBagConstraints();
		gbc_verticalStrut_2.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_2.gridx = 0;
		gbc_verticalStrut_2.gridy = 0;
		uiPanel.add(verticalStrut_2, gbc_verticalStrut_2);
		
		JLabel lblRedSource = new JLabel("Red Source");
		GridBagConstraints gbc_lblRedSource = new GridBagConstraints();
		gbc_lblRedSource.insets = new Insets(0, 0, 5, 0);
		gbc_lblRedSource.gridx = 0;
		gbc_lblRedSource.gridy = 1;
		uiPanel.add(lblRedSource, gbc_lblRedSource);
		
		// The minimum stays at the JSlider default of 0, so each source angle ranges from 0 to 360
		// degrees.
		red_src.setMaximum(360);
		red_src.setValue(redTheta);
		GridBagConstraints gbc_red_src = new GridBagConstraints();
		gbc_red_src.insets = new Insets(0, 0, 5, 0);
		gbc_red_src.gridx = 0;
		gbc_red_src.gridy = 2;
		uiPanel.add(red_src, gbc_red_src);
		
		Component verticalStrut = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut = new GridBagConstraints();
		gbc_verticalStrut.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut.gridx = 0;
		gbc_verticalStrut.gridy = 3;
		uiPanel.add(verticalStrut, gbc_verticalStrut);
		
		JLabel lblGreenSource = new JLabel("Green Source");
		GridBagConstraints gbc_lblGreenSource = new GridBagConstraints();
		gbc_lblGreenSource.insets = new Insets(0, 0, 5, 0);
		gbc_lblGreenSource.gridx = 0;
		gbc_lblGreenSource.gridy = 4;
		uiPanel.add(lblGreenSource, gbc_lblGreenSource);
		
		green_src.setMaximum(360);
		green_src.setValue(greenTheta);
		GridBagConstraints gbc_green_src = new GridBagConstraints();
		gbc_green_src.insets = new Insets(0, 0, 5, 0);
		gbc_green_src.gridx = 0;
		gbc_green_src.gridy = 5;
		uiPanel.add(green_src, gbc_green_src);
		
		Component verticalStrut_1 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_1 = new GridBagConstraints();
		gbc_verticalStrut_1.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_1.gridx = 0;
		gbc_verticalStrut_1.gridy = 6;
		uiPanel.add(verticalStrut_1, gbc_verticalStrut_1);
		
		JLabel lblBlueSource = new JLabel("Blue Source");
		GridBagConstraints gbc_lblBlueSource = new GridBagConstraints();
		gbc_lblBlueSource.insets = new Insets(0, 0, 5, 0);
		gbc_lblBlueSource.gridx = 0;
		gbc_lblBlueSource.gridy = 7;
		uiPanel.add(lblBlueSource, gbc_lblBlueSource);
		
		blue_src.setMaximum(360);
		blue_src.setValue(blueTheta);
		GridBagConstraints gbc_blue_src = new GridBagConstraints();
		gbc_blue_src.insets = new Insets(0, 0, 5, 0);
		gbc_blue_src.gridx = 0;
		gbc_blue_src.gridy = 8;
		uiPanel.add(blue_src, gbc_blue_src);
		
		Component verticalStrut_3 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_3 = new GridBagConstraints();
		gbc_verticalStrut_3.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_3.gridx = 0;
		gbc_verticalStrut_3.gridy = 9;
		uiPanel.add(verticalStrut_3, gbc_verticalStrut_3);
		
		JLabel lblSelectedColor = new JLabel("Selected Color");
		GridBagConstraints gbc_lblSelectedColor = new GridBagConstraints();
		gbc_lblSelectedColor.insets = new Insets(0, 0, 5, 0);
		gbc_lblSelectedColor.gridx = 0;
		gbc_lblSelectedColor.gridy = 10;
		uiPanel.add(lblSelectedColor, gbc_lblSelectedColor);
		
		selectedColorPanel.setBackground(Color.YELLOW);
		GridBagConstraints gbc_selectedColorPanel = new GridBagConstraints();
		gbc_selectedColorPanel.insets = new Insets(0, 0, 5, 0);
		gbc_selectedColorPanel.fill = GridBagConstraints.BOTH;
		gbc_selectedColorPanel.gridx = 0;
		gbc_selectedColorPanel.gridy = 11;
		uiPanel.add(selectedColorPanel, gbc_selectedColorPanel);
		
		Component verticalStrut_4 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_4 = new GridBagConstraints();
		gbc_verticalStrut_4.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_4.gridx = 0;
		gbc_verticalStrut_4.gridy = 12;
		uiPanel.add(verticalStrut_4, gbc_verticalStrut_4);
		
		JButton btnApply = new JButton("Apply");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The swatch is not read here; the render thread copies it on its next pass, under
				// the point lock.
				sampleColor = true;
				setVisible(false);
			}
		});
		GridBagConstraints gbc_btnApply = new GridBagConstraints();
		gbc_btnApply.insets = new Insets(0, 0, 5, 0);
		gbc_btnApply.gridx = 0;
		gbc_btnApply.gridy = 13;
		uiPanel.add(btnApply, gbc_btnApply);
		
		Component verticalStrut_5 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_5 = new GridBagConstraints();
		gbc_verticalStrut_5.gridx = 0;
		gbc_verticalStrut_5.gridy = 14;
		uiPanel.add(verticalStrut_5, gbc_verticalStrut_5);
		
		
	}
	
	/**
	 * Builds and configures the window only on the first call; nothing here is synchronized, so
	 * the first call is assumed to come from a single thread.
	 */
	public static ColorPickerFrame getColorPickerFrame() {
		if (colorPickerFrame == null) {
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();

			colorPickerFrame = new ColorPickerFrame();
			colorPickerFrame.setResizable(false);
			colorPickerFrame.setTitle("Color Picker Wheel");
			colorPickerFrame.setType(Window.Type.UTILITY);
			// The assignments inside the call also store the size for addNotify; for example, a
			// 1920x1080 screen gives 960x540.
			colorPickerFrame.setSize(img_w = (int) (size.width * .5), img_h = (int) (size.height * .5));
			colorPickerFrame.setLocationRelativeTo(null);
		}
		return colorPickerFrame;
	}
	
	public void addNotify() {
		super.addNotify();
		// The buffer and its Graphics are recreated whenever a native peer is made.
		img = new BufferedImage(img_w, img_h, BufferedImage.TYPE_INT_RGB);
		g2 = img.createGraphics();
		
		// Places the divider at three quarters of the width; for example, 960 gives 720, leaving
		// the wheel the left part.
		splitPane.setDividerLocation((int)(img_w - img_w/4f));
		
		// The render loop starts the first time the frame gets its native peer, and as a daemon it
		// never keeps the program running.
		if (thread == null) {
			thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
		
	}
	
	@Override
	public void run() {
		// Registered from the render thread before the loop starts; both release and drag move the
		// selected point.
		wheelPanel.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) { 
				synchronized (selectedPoint) { selectedPoint.setLocation(e.getPoint()); }
				
			}
			public void mousePressed(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseClicked(MouseEvent e) {}
		});
		
		wheelPanel.addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {}
			public void mouseDragged(MouseEvent e) { 
				synchronized (selectedPoint) { selectedPoint.setLocation(e.getPoint()); }
			}
		});
		
		while (true) {
			try {
				// The wheel diameter is the smaller panel side.
				int diameter = wheelPanel.getWidth() < wheelPanel.getHeight() ? wheelPanel.getWidth() : wheelPanel.getHeight();
				
				// The sliders are polled each pass instead of through change listeners.
				redTheta = red_src.getValue();
				greenTheta = green_src.getValue();
				blueTheta = blue_src.getValue();
				
				// Before layout the panel can have no graphics or a zero size, and a zero diameter
				// makes the BufferedImage constructor throw; the catch at the loop's end prints
				// the error and the next pass retries.
				Graphics wheel_gfx = wheelPanel.getGraphics();
				wheel_gfx.drawImage(img, 0, 0, null);
				wheel_gfx.dispose();
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, wheelPanel.getWidth(), wheelPanel.getHeight());
				// A new image each pass lets the wheel follow the panel's current size.
				wheel_img = new BufferedImage(diameter, diameter, BufferedImage.TYPE_INT_RGB);
				
				int centerX = wheel_img.getWidth() / 2;
				int centerY = wheel_img.getHeight() / 2;
				// Holds the squared radius, so it can be compared with squared distances without a
				// square root; for example, diameter 400 gives 40000.
				int radius = (wheel_img.getWidth() / 2) * (wheel_img.getWidth() / 2);
				
				// Subtracting places angle 0 at the left edge and angle 90 at the top. With
				// diameter 400, red at 120 gives redX 200 + 100 = 300 and redY 200 - 173 = 27.
				int redX = centerX - (int) (Math.cos(Math.toRadians(redTheta)) * (diameter / 2));
				int redY = centerY - (int) (Math.sin(Math.toRadians(redTheta)) * (diameter / 2));
				// The squared diameter is the largest squared distance from a rim source to any
				// point inside the circle. The channel therefore falls from 255 at the source
				// toward 0 at the far side, and the int cast keeps it at 0 or more. For example, a
				// distance of 200 on a 400 wheel gives 40000/160000 = 0.25, so 255 - 64 = 191.
				int redRad = wheel_img.getWidth() * wheel_img.getWidth();
				
				int greenX = centerX - (int) (Math.cos(Math.toRadians(greenTheta)) * (diameter / 2));
				int greenY = centerY - (int) (Math.sin(Math.toRadians(greenTheta)) * (diameter / 2));
				int greenRad = wheel_img.getWidth() * wheel_img.getWidth();
				
				int blueX = centerX - (int) (Math.cos(Math.toRadians(blueTheta)) * (diameter / 2));
				int blueY = centerY - (int) (Math.sin(Math.toRadians(blueTheta)) * (diameter / 2));
				int blueRad = wheel_img.getWidth() * wheel_img.getWidth();

				for (int i = 0; i < wheel_img.getWidth(); i++) {
					for (int j = 0; j < wheel_img.getHeight(); j++) {
						
						int a = i - centerX;
						int b = j - centerY;
						int distance = a*a + b*b;
						
						if (distance < radius) {
							int rdx = i - redX;
							int rdy = j - redY;
							int redDist = rdx*rdx + rdy*rdy;
							int redVal = (int) (0xff - (redDist / (float) redRad) * 0x100);
							
							int gdx = i - greenX;
							int gdy = j - greenY;
							int greenDist = gdx*gdx + gdy*gdy;
							int greenVal = (int) (0xff - (greenDist / (float) greenRad) * 0x100);
							
							int bdx = i - blueX;
							int bdy = j - blueY;
							int blueDist = bdx*bdx + bdy*bdy;
							int blueVal = (int) (0xff - (blueDist / (float) blueRad) * 0x100);
							
							Color c = new Color(redVal, greenVal, blueVal);
							// Keeps hue and saturation but forces brightness to full, so the wheel
							// shows no darkened mixes.
							float[] hsbVals = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
							
							Color highlight = Color.getHSBColor(hsbVals[0], hsbVals[1], 1);
							
							wheel_img.setRGB(i, j, highlight.getRGB());
						} else
							wheel_img.setRGB(i, j, Color.WHITE.getRGB());
					}
				}
				
				// Each marker is a 14-pixel black disc under a 12-pixel colored disc. Both are
				// centered one pixel up and left of the point, which leaves a one-pixel black
				// ring.
				int size = 14;
				int space = 2;
				int off = size / 2;

				// Drawn at the origin so wheel_img, img and panel coordinates coincide, which
				// getColor relies on.
				g2.drawImage(wheel_img, 0, 0, null);
				
				g2.setColor(Color.BLACK);
				g2.fillOval(redX - space / 2 - off, redY  - space / 2 - off , size, size);
				g2.setColor(Color.RED);
				g2.fillOval(redX - off, redY - off, size - space, size - space);
				
				g2.setColor(Color.BLACK);
				g2.fillOval(greenX - space / 2 - off, greenY  - space / 2 - off, size, size);
				g2.setColor(Color.GREEN);
				g2.fillOval(greenX - off, greenY - off, size - space, size - space);
				
				g2.setColor(Color.BLACK);
				g2.fillOval(blueX - space / 2 - off, blueY  - space / 2 - off, size, size);
				g2.setColor(Color.BLUE);
				g2.fillOval(blueX - off, blueY - off, size - space, size - space);
				
				// The mouse listeners move the point under the same lock, so x and y belong together.
				synchronized (selectedPoint) {
					Color swatch = new Color(getColor());
					g2.setColor(Color.BLACK);
					g2.fillOval(selectedPoint.x - space / 2 - off, selectedPoint.y  - space / 2 - off, size, size);
					g2.setColor(swatch);
					g2.fillOval(selectedPoint.x - off, selectedPoint.y - off, size - space, size - space);
					
					// Swing components are changed only on the event thread, so the swatch update
					// is posted there.
					EventQueue.invokeLater(() -> selectedColorPanel.setBackground(swatch));
					
					// Reading and clearing the flag in one place means each Apply captures exactly
					// one swatch.
					if (sampleColor) {
						appliedSelectedColor = swatch;
						sampleColor = false;
					}
				}

			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Returns the RGB of the wheel pixel under the selected point; callers hold the point lock.
	 */
	private int getColor() {
		try {
			// selectedPoint is in panel coordinates, which match wheel_img because it is drawn at
			// 0,0. A point outside the circle reads white.
			return wheel_img.getRGB(selectedPoint.x, selectedPoint.y);
		} catch (Exception e) { e.printStackTrace(); }
		// Reached when the point lies outside wheel_img, for example after a click right of the
		// square, and getRGB throws.
		return 0x5f5f5f;
	}
	
	/**
	 * Safe to call from any thread because the field is volatile; it returns the last color
	 * captured after Apply.
	 */
	public Color getAppliedSelectedColor() {
		return appliedSelectedColor;
	}

}

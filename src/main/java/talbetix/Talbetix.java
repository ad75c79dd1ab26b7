package talbetix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import altavio.ColorPickerFrame;

/**
 * Arms are chained in list order. line_img holds the arms redrawn every frame, spiro_img keeps the
 * growing trace, and master_img combines the two.
 */
public class Talbetix {
	private BufferedImage line_img;
	private BufferedImage spiro_img;
	private BufferedImage master_img;
	
	private Graphics2D line_gfx;
	private Graphics2D spiro_gfx;
	private Graphics2D master_gfx;
	
	private List<Line> lines = new ArrayList<Line>();
	private List<Point> lastOuterPoints = new ArrayList<Point>();
	
	private int panel_w, panel_h;
	
	/**
	 * 
	 * @param w - width to render at constrained by width of host panel
	 * @param h - height to render at constrained by height of host panel
	 */
	public Talbetix(int w, int h) { 
		panel_w = w;
		panel_h = h;
	}
	
	/**
	 * 
	 * @param parsableLines - array of substrings previously read from a configuration file that can be parsed for line data
	 */
	public void populate(String[] parsableLines) {
		for (int i = 0; i < parsableLines.length; i++) {
			String[] data = parsableLines[i].split(":");
			double len = Double.parseDouble(data[0]);
			double speed = Double.parseDouble(data[1]);
			// Each entry is "length:speed". The first arm is anchored at the panel centre, and
			// each later arm shares the previous arm's end Point so it follows it. An empty array
			// adds no arms.
			lines.add(new Line(i==0 ? new Point(panel_w/2, panel_h/2) : lines.get(i-1).getEnd(), len, speed, 270/*up*/));
		}
	}
	
	public String[] populatePerson() {
		lines.add(new Line(new Point(panel_w/2, panel_h/2), 100, 5, 270));
		lines.add(new Line(lines.get(0).getEnd(), 50, -15, 270));
		lines.add(new Line(lines.get(1).getEnd(), 50, 30, 270));
		
		String[] answer = new String[3];
		
		// Returns the arms in the same "length:speed" form that populate reads, for example
		// "100.0:5.0".
		for (int i = 0; i < answer.length; i++)
			answer[i] = lines.get(i).getLength() + ":" + lines.get(i).getSpeed();
		
		return answer;
	}
	
	public String[] populateAmersand() {
		lines.add(new Line(new Point(panel_w/2,panel_h/2),100, 1.65, 0));
		lines.add(new Line(lines.get(0).getEnd(),50, -2.65, 0));
		lines.add(new Line(lines.get(1).getEnd(), 50, 2.65, 0));
		
		String[] answer = new String[3];
		
		for (int i = 0; i < answer.length; i++)
			answer[i] = lines.get(i).getLength() + ":" + lines.get(i).getSpeed();
		
		return answer;
	}
	
	/**
	 * Needs reset() first to create the graphics, and needs at least one arm.
	 */
	public void draw(Graphics panel_gfx, float lod) {
//		CLEAR LINE GENERATION
		line_gfx.setColor(new Color(0,0,0,0));
		// Only the arm layer is wiped here. The trace layer is never cleared, so the curve builds
		// up.
		line_gfx.fillRect(0, 0, panel_w, panel_h);
		line_gfx.clearRect(0, 0, panel_w, panel_h);
		
//		DRAW LINES
		for (Line line : lines)
			line.draw(line_gfx, lod);
		
//		DRAW TALBETIX AFTER ANY TRACED LINES
		
//		numOfPoints is the number of points to connect until the first one is dropped
		Point outerPoint = lines.get(lines.size()-1).getEnd();
		// This is a copy because the arm's end Point changes on the next frame.
		lastOuterPoints.add(new Point(outerPoint.x, outerPoint.y));
		
		int numOfPoints = 2;
		if (lastOuterPoints.size() > numOfPoints)
			lastOuterPoints.remove(0); // keep the list numOfPoints long, dropping the oldest point when a new one is added
										
		// Once two points exist, a segment from the previous outer point to the current one is
		// drawn. The colour is read every frame, so Apply takes effect partway through a curve.
		if (lastOuterPoints.size() > numOfPoints - 1) {
			Point p1 = lastOuterPoints.get(0);
			Point p2 = lastOuterPoints.get(1);
			
			for (int i = 0; i < numOfPoints; i++) {
				Color apply = ColorPickerFrame.getColorPickerFrame().getAppliedSelectedColor();
				spiro_gfx.setColor(apply);
				spiro_gfx.drawLine(p1.x, p1.y, p2.x, p2.y);
			}
		}
		
//		MERGE LINE AND SPIRO IMGS
		master_gfx.drawImage(line_img, 0, 0, null);
		// The trace is drawn over the arms.
		master_gfx.drawImage(spiro_img, 0, 0, null);
		
		panel_gfx.drawImage(master_img, 0, 0, null);
	}
	
	public void reset() {
		try {
			this.line_img = new BufferedImage(panel_w, panel_h, BufferedImage.TYPE_INT_ARGB);
			this.spiro_img = new BufferedImage(panel_w, panel_h, BufferedImage.TYPE_INT_ARGB);
			this.master_img = new BufferedImage(panel_w, panel_h, BufferedImage.TYPE_INT_ARGB);
			
			this.line_gfx = line_img.createGraphics();
			this.spiro_gfx = spiro_img.createGraphics();
			this.master_gfx = master_img.createGraphics();
			
			line_gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				    RenderingHints.VALUE_ANTIALIAS_ON);
			
			spiro_gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				    RenderingHints.VALUE_ANTIALIAS_ON);
			
			master_gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				    RenderingHints.VALUE_ANTIALIAS_ON);
			
			// The arms are cleared too, so populate must run again after reset.
			this.lines.clear();
			this.lastOuterPoints.clear();
		} catch (Exception e) { System.out.println("Caught Exception"); e.printStackTrace(); }
	}
	
	public void screenshot() {
		// Only the trace layer is saved. The file is named by nanoTime in a folder relative to the
		// working directory.
		File f = new File("spirographs/" + System.nanoTime() + ".png");
		File dir = f.getParentFile();
		if (!dir.exists())
			dir.mkdirs();
		try {
			ImageIO.write(spiro_img, "png", f);
			System.out.println("wrote img to: " + f.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public List<Line> getLines() { return this.lines; }
}

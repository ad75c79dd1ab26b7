package talbetix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/**
 * One talbetix arm. The end Point is changed in place, so an arm built with another arm's end as
 * its start moves with that arm.
 */
public class Line {
	private Point start, end = new Point(-1,-1);
	private double length;
	private double speed;
	private double theta;
	
	public Line(Point start, double length, double speed, double theta) {
		this.start = start;
		this.length = length;
		// Theta is in degrees and y grows downward, so 270 points up: start (400,300) with length
		// 100 gives end (400,200).
		this.end.x = start.x + (int) (Math.cos(Math.toRadians(theta)) * length);
		this.end.y = start.y + (int) (Math.sin(Math.toRadians(theta)) * length);
		this.speed = speed;
		this.theta = theta;
	}
	
	public void draw(Graphics g, float lod) {

//		End moves along circle defined by start. End is always {l} away from Start, so this is like polar coordinates, where speed == angular velocity, theta == theta, and l ==length to the inner point. Calculate inner point using this and draw a line between it and the center.
		
		this.theta += speed / lod;
		// Theta has just advanced by speed / lod degrees. For example, speed 5 and lod 2 give 2.5
		// degrees per call.
		this.end.x = start.x + (int) (Math.cos(Math.toRadians(theta)) * length);
		this.end.y = start.y + (int) (Math.sin(Math.toRadians(theta)) * length);
		
		g.setColor(Color.GREEN);
		g.drawLine(start.x, start.y, end.x, end.y);
	}
	
	public Point getStart() { return start; }
	public Point getEnd() { return end; }
	public double getTheta() { return theta; }
	public double getSpeed() { return speed; }
	public double getLength() { return length; }
}

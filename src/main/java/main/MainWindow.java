/*
 * A Swing window that animates a Talbetix figure on its left pane and holds playback, detail,
 * speed and line-editing controls on its right. A background thread paces frames by fps and
 * creates the Talbetix once the panel has a real size. Each frame it clears the panel on reset,
 * refills the Talbetix from parseableLines when it has no lines, and draws while playing. The UI
 * handlers rewrite parseableLines as "length:speed" strings, then reset and repopulate the
 * Talbetix while holding its lock, and call updateList to rebuild the visible list. Menus pause
 * drawing while they are open and resume it when they close.
 */
package main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import talbetix.Talbetix;

import altavio.ColorPickerFrame;

public class MainWindow {

	/**
	 * Built in initialize; main makes it visible only after the constructor has started the draw
	 * thread.
	 */
	private JFrame frame;

	/**
	 * Left pane of the split; the draw thread paints it directly through getGraphics, outside
	 * Swing's paint cycle.
	 */
	private JPanel drawPanel;
	/**
	 * Null until the draw thread first sees the panel with a nonzero size; its monitor guards
	 * every reset, populate and draw.
	 */
	private Talbetix sg;

	/**
	 * Row i of the list shows parseableLines[i], so the click handlers use a list index directly
	 * as an array index.
	 */
	private DefaultListModel<String> listmod;
	private JList<String> list;
	
	/**
	 * Sets the system look and feel before building the window so every component is created with
	 * it.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					MainWindow window = new MainWindow();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// timestep (fps)
	private static int fps = 60;
	/**
	 * Milliseconds per frame by integer division, 1000/60 = 16; the draw loop recomputes it from
	 * fps so slider changes take effect.
	 */
	private static int timestep = 1000/fps;
	// initial divider scale
	private float dividerLocScale = 4.4f;

	// play and pause
	private boolean isPlay;
	/**
	 * Starts true so the first drawn frame clears the panel and resets the talbetix.
	 */
	private boolean isReset = true;

	// draw flags, pass into objects
	// lod data
	private float lod;

	// parsable data array
	private String[] parseableLines = new String[]{"100:5","50:100"};

	/* console input flags */
	private boolean userTurn = false;
	/**
	 * Console state for the Set Talbetix dialog; 0 means the line count has not been entered yet.
	 */
	private int numOflines = 0;
	/**
	 * Counts prompts shown: 1..n ask for lengths, n+1..2n ask for speeds.
	 */
	private int iteration = 0;
	private double[] lengths = null;
	private double[] speeds = null;
	/**
	 * Set by the event thread once the Set Talbetix dialog closes, which ends the console loop.
	 */
	private boolean kill;

	/**
	 * The list model and list are created before initialize because initialize puts the list in a
	 * scroll pane and calls updateList.
	 */
	public MainWindow() {
		// UI layer for application

		this.drawPanel = new JPanel();

		this.listmod = new DefaultListModel<String>();
		this.list = new JList<String>(listmod);

		initialize();

		// Frame layer for drawing
		Thread drawThread = new Thread("draw_panel_thread"){
			// Spins without sleeping and draws a frame only after more than timestep milliseconds
			// have passed.
			public void run(){
				long t0 = System.nanoTime();
				while(true){
					long t1 = System.nanoTime();
					// Nanoseconds / 1,000,000 gives whole milliseconds; at 60 fps the timestep is
					// 16, so a frame runs once 17 ms have elapsed.
					if(((t1-t0)/1000000) > timestep){
						// Float division here, so 500 fps gives 2 ms and 1000 fps gives 1 ms.
						timestep = (int) (1000.0f/fps);
						// getGraphics is null and the size is zero until the panel is shown and
						// laid out. The Talbetix is then created at the panel's real size.
						// One context a frame, disposed once the frame is drawn.
						Graphics gfx = drawPanel.getGraphics();
						if(gfx!=null&&drawPanel.getWidth()>0&&drawPanel.getHeight()>0) {
							if(sg == null) {
								// if object is not initialized, create a new one
								sg = new Talbetix(drawPanel.getWidth(), drawPanel.getHeight());
								// Matches the panel's own background to the black fill, so Swing
								// repaints don't flash another colour.
								drawPanel.setBackground(Color.BLACK);
							}
							// Other threads reset and repopulate under the same lock, so this refill
							// and the drawing never see them halfway.
							synchronized (sg) {
								// manage reset inside graphic component
								if(isReset){
									// fill panel with black
									gfx.setColor(Color.BLACK);
									gfx.fillRect(0, 0, drawPanel.getWidth(), drawPanel.getHeight());

									// reset the sprigraph
									sg.reset();

									// Cleared after the reset so one Reset press clears the panel
									// exactly once.
									isReset = false;
								}

								// populate if lines are empty
								if(sg.getLines().isEmpty()){
									// Refills from parseableLines whenever the talbetix has no
									// lines. Entries use the "length:speed" form.
									sg.populate(parseableLines);
								}

								// draw only while playing and the color picker is hidden
								if(isPlay&&!ColorPickerFrame.getColorPickerFrame().isVisible()){
									// lod is passed on each frame, so a slider change affects the
									// next frame drawn.
									sg.draw(gfx,lod);
								}
							}
						}
						// Released on every pass that obtained a context, including passes skipped
						// for a zero size.
						if(gfx!=null)
							gfx.dispose();
						// Taken after drawing, so the gap between frames is timestep plus the time
						// the draw itself took.
						t0 = System.nanoTime();
					}
				}
			}
		};
		drawThread.start();
	}

	/**
	 * Builds the frame, the split pane and every control and menu; called once, from the
	 * constructor.
	 */
	private void initialize() {
		frame = new JFrame("The Talbetix Grapher!");
		// Window is 85% of the screen in each dimension, centred.
		frame.setSize(new Dimension((int)(Toolkit.getDefaultToolkit().getScreenSize().width*.85),(int)(Toolkit.getDefaultToolkit().getScreenSize().height*.85)));
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		frame.getContentPane().setLayout(gridBagLayout);

		JSplitPane splitPane = new JSplitPane();
		GridBagConstraints gbc_splitPane = new GridBagConstraints();
		gbc_splitPane.fill = GridBagConstraints.BOTH;
		gbc_splitPane.gridx = 0;
		gbc_splitPane.gridy = 0;
		frame.getContentPane().add(splitPane, gbc_splitPane);
		// The right pane gets width/4.4; for a 1632 px wide frame the divider sits at 1632 - 370 =
		// 1262.
		splitPane.setDividerLocation(frame.getWidth()-((int)(frame.getWidth()/dividerLocScale)));


		splitPane.setLeftComponent(drawPanel);

		JPanel uiPanel = new JPanel();
		splitPane.setRightComponent(uiPanel);
		GridBagLayout gbl_uiPanel = new GridBagLayout();
		gbl_uiPanel.columnWidths = new int[]{0, 0};
		// Row 16 holds the list's scroll pane at 150 px; row 20 carries weight 1 and takes all
		// spare height.
		gbl_uiPanel.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 0, 0, 0, 0, 0};
		gbl_uiPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_uiPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		uiPanel.setLayout(gbl_uiPanel);

		JLabel lblTimestep_1 = new JLabel("timestep:");
		lblTimestep_1.setText("Target TimeStep: "+fps+" fps");
		GridBagConstraints gbc_lblTimestep_1 = new GridBagConstraints();
		gbc_lblTimestep_1.insets = new Insets(0, 0, 5, 0);
		gbc_lblTimestep_1.gridx = 0;
		gbc_lblTimestep_1.gridy = 13;
		uiPanel.add(lblTimestep_1, gbc_lblTimestep_1);

		// Only mouse drags update fps; the range and starting value are set further down.
		JSlider fpsSlider = new JSlider();
		fpsSlider.setMinimum(1);
		fpsSlider.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// scale up to 1000 fps
				fps = (int) getFPS((double)fpsSlider.getValue()/fpsSlider.getMaximum());
				lblTimestep_1.setText("TimeStep: "+fps+" fps" );
			}		
		});

		Component verticalStrut_2 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_2 = new GridBagConstraints();
		gbc_verticalStrut_2.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_2.gridx = 0;
		gbc_verticalStrut_2.gridy = 0;
		uiPanel.add(verticalStrut_2, gbc_verticalStrut_2);

		// Playback flags are read by the draw thread on its next frame.
		JButton btnPlay = new JButton("Begin");
		btnPlay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				isPlay = true;
			}
		});
		GridBagConstraints gbc_btnPlay = new GridBagConstraints();
		gbc_btnPlay.insets = new Insets(0, 0, 5, 0);
		gbc_btnPlay.gridx = 0;
		gbc_btnPlay.gridy = 1;
		uiPanel.add(btnPlay, gbc_btnPlay);

		JButton btnPause = new JButton("Pause");
		btnPause.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				isPlay = false;
			}
		});
		GridBagConstraints gbc_btnPause = new GridBagConstraints();
		gbc_btnPause.insets = new Insets(0, 0, 5, 0);
		gbc_btnPause.gridx = 0;
		gbc_btnPause.gridy = 2;
		uiPanel.add(btnPause, gbc_btnPause);

		JButton btnReset = new JButton("Reset");
		btnReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The clear and the Talbetix reset happen on the draw thread at its next frame.
				isReset = true;
			}
		});
		GridBagConstraints gbc_btnReset = new GridBagConstraints();
		gbc_btnReset.insets = new Insets(0, 0, 5, 0);
		gbc_btnReset.gridx = 0;
		gbc_btnReset.gridy = 3;
		uiPanel.add(btnReset, gbc_btnReset);

		Component verticalStrut_1 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_1 = new GridBagConstraints();
		gbc_verticalStrut_1.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_1.gridx = 0;
		gbc_verticalStrut_1.gridy = 4;
		uiPanel.add(verticalStrut_1, gbc_verticalStrut_1);

		JLabel lblLevelOfDetail = new JLabel("Level of Detail");
		GridBagConstraints gbc_lblLevelOfDetail = new GridBagConstraints();
		gbc_lblLevelOfDetail.insets = new Insets(0, 0, 5, 0);
		gbc_lblLevelOfDetail.gridx = 0;
		gbc_lblLevelOfDetail.gridy = 5;
		uiPanel.add(lblLevelOfDetail, gbc_lblLevelOfDetail);

		JLabel lblStatus = new JLabel("normal");
		GridBagConstraints gbc_lblStatus = new GridBagConstraints();
		gbc_lblStatus.insets = new Insets(0, 0, 5, 0);
		gbc_lblStatus.gridx = 0;
		gbc_lblStatus.gridy = 7;
		uiPanel.add(lblStatus, gbc_lblStatus);

		JSlider slider = new JSlider();
		slider.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				// Value/1000 times 25: 300 gives 7.5, shown as "good". Exact values 1, 3, 10 and
				// 20 match no branch, so the label keeps its previous text.
				lod = (float) getLODScale(((float)slider.getValue()/slider.getMaximum()));
				if(lod>0&&lod<1){
					lblStatus.setText("Low");
				}
				if(lod>1&&lod<3){
					lblStatus.setText("normal");
				}
				if(lod>3&&lod<10){
					lblStatus.setText("good");
				}
				if(lod>10&&lod<20){
					lblStatus.setText("great");
				}
				if(lod>20){
					lblStatus.setText("best");
				}
			}
		});
		slider.setMaximum(1000);
		slider.setMinimum(1);
		slider.setValue(300);
		// Sets lod from the starting slider value of 300, which is 7.5, before any drag.
		lod = (float) getLODScale(((float)slider.getValue()/slider.getMaximum()));
		GridBagConstraints gbc_slider = new GridBagConstraints();
		gbc_slider.insets = new Insets(0, 0, 5, 0);
		gbc_slider.gridx = 0;
		gbc_slider.gridy = 6;
		uiPanel.add(slider, gbc_slider);

		Component verticalStrut_3 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_3 = new GridBagConstraints();
		gbc_verticalStrut_3.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_3.gridx = 0;
		gbc_verticalStrut_3.gridy = 8;
		uiPanel.add(verticalStrut_3, gbc_verticalStrut_3);

		JButton btnScreenshot = new JButton("Screenshot");
		btnScreenshot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sg.screenshot();
			}
		});

		GridBagConstraints gbc_btnScreenshot = new GridBagConstraints();
		gbc_btnScreenshot.insets = new Insets(0, 0, 5, 0);
		gbc_btnScreenshot.gridx = 0;
		gbc_btnScreenshot.gridy = 9;
		uiPanel.add(btnScreenshot, gbc_btnScreenshot);

		Component verticalStrut = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut = new GridBagConstraints();
		gbc_verticalStrut.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut.gridx = 0;
		gbc_verticalStrut.gridy = 10;
		uiPanel.add(verticalStrut, gbc_verticalStrut);

		JLabel lblTimestep = new JLabel("Timestep");
		GridBagConstraints gbc_lblTimestep = new GridBagConstraints();
		gbc_lblTimestep.insets = new Insets(0, 0, 5, 0);
		gbc_lblTimestep.gridx = 0;
		gbc_lblTimestep.gridy = 11;
		uiPanel.add(lblTimestep, gbc_lblTimestep);
		// Setting 500 only moves the knob; fps stays 60 until the slider is dragged.
		fpsSlider.setMaximum(1000);
		fpsSlider.setValue(500);

		GridBagConstraints gbc_fpsSlider = new GridBagConstraints();
		gbc_fpsSlider.insets = new Insets(0, 0, 5, 0);
		gbc_fpsSlider.gridx = 0;
		gbc_fpsSlider.gridy = 12;
		uiPanel.add(fpsSlider, gbc_fpsSlider);

		Component verticalStrut_4 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_4 = new GridBagConstraints();
		gbc_verticalStrut_4.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_4.gridx = 0;
		gbc_verticalStrut_4.gridy = 14;
		uiPanel.add(verticalStrut_4, gbc_verticalStrut_4);

		JLabel lblGraphDetails = new JLabel("Graph Details (Click to Edit)");
		GridBagConstraints gbc_lblGraphDetails = new GridBagConstraints();
		gbc_lblGraphDetails.insets = new Insets(0, 0, 5, 0);
		gbc_lblGraphDetails.gridx = 0;
		gbc_lblGraphDetails.gridy = 15;
		uiPanel.add(lblGraphDetails, gbc_lblGraphDetails);

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 16;
		uiPanel.add(scrollPane, gbc_scrollPane);

		// left click edits a line, right click removes it
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A left click edits whatever row the click left selected; nothing happens with no
				// selection.
				if (e.getButton() == MouseEvent.BUTTON1) {
					if(list.getSelectedIndex()!=-1){
						setNewElementInList();
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent e){
				if(SwingUtilities.isRightMouseButton(e)){
					// locationToIndex returns the nearest row, so a click below the last row still
					// targets that row; it is -1 only for an empty list.
					int row = list.locationToIndex(e.getPoint());
					System.out.println(row);
					// At least one line must remain; the warning also appears when no row was
					// found.
					if(row!=-1&&listmod.size()>1){
						removeElementFromParsableArray(row);
					} else {
						JOptionPane.showMessageDialog(null, "You may not have less than one leg.", "Warning", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});

		scrollPane.setViewportView(list);

		JButton btnAddNewLeg = new JButton("Append New Line");
		btnAddNewLeg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addNewElementToParsableArray();
			}
		});
		GridBagConstraints gbc_btnAddNewLeg = new GridBagConstraints();
		gbc_btnAddNewLeg.insets = new Insets(0, 0, 5, 0);
		gbc_btnAddNewLeg.gridx = 0;
		gbc_btnAddNewLeg.gridy = 17;
		uiPanel.add(btnAddNewLeg, gbc_btnAddNewLeg);

		Component verticalStrut_5 = Box.createVerticalStrut(20);
		GridBagConstraints gbc_verticalStrut_5 = new GridBagConstraints();
		gbc_verticalStrut_5.insets = new Insets(0, 0, 5, 0);
		gbc_verticalStrut_5.gridx = 0;
		gbc_verticalStrut_5.gridy = 18;
		uiPanel.add(verticalStrut_5, gbc_verticalStrut_5);

		JButton btnSetTalbetix = new JButton("Set Talbetix");
		// Opens a modal dialog whose editor pane acts as a console. A background thread writes
		// prompts, and the Enter key hands each turn back to it.
		btnSetTalbetix.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				JPanel panel = new JPanel();
				panel.setPreferredSize(new Dimension(250, 500));
				panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

				JScrollPane scrollPane = new JScrollPane();
				panel.add(scrollPane);

				JEditorPane editorPane = new JEditorPane();

				editorPane.addKeyListener(new KeyListener(){

					@Override
					public void keyTyped(KeyEvent e) {

					}

					@Override
					public void keyPressed(KeyEvent e) {

					}

					@Override
					public void keyReleased(KeyEvent e) {
						// Enter counts only during the user's turn. The first answer becomes the
						// line count, taken from the text after the first colon.
						if(e.getKeyCode()==KeyEvent.VK_ENTER&&userTurn){
							if(numOflines==0){
								// After "Enter number of Lines:" and typing 3, the split gives "3"
								// plus a newline, which trim removes, so numOflines is 3.
								numOflines = Integer.parseInt(editorPane.getText().split(":")[1].trim());
							}
							userTurn = false;
						}
					}

				});

				scrollPane.setViewportView(editorPane);

				Thread t = new Thread("console_joption_pane"){
					@Override
					public void run(){
						println("Don't Space!");
						iteration = 0;
						userTurn = false;
						numOflines = 0;
						kill = false;
						// Polls every 30 ms; a prompt is printed only when userTurn is false,
						// meaning Enter was just pressed.
						while(!kill){
							// Keeps the caret at the end so typed answers follow the latest
							// prompt.
							editorPane.setCaretPosition(editorPane.getText().length());
							if(!userTurn){
								if(numOflines==0){
									print("Enter number of Lines:");
								} else if(iteration<numOflines){
									iteration++;
									print("Enter Length for line "+(iteration)+":");
								} else if(iteration<numOflines*2){
									iteration++;
									print("Enter Speed for line "+(iteration%numOflines==0?numOflines:iteration%numOflines)+":");
								} else {
									editorPane.setEditable(false);
									println("Done");
									String[] data = editorPane.getText().split("\n");
									int li = 0;
									int si = 0;
									lengths = new double[numOflines];
									speeds = new double[numOflines];
									try {
										for(String entry:data){
											String[] split = entry.split(":");
											if(split.length>1){
												if(split[0].contains("Length")){
													lengths[li++] = Double.parseDouble(split[1].trim());
												} else if(split[0].contains("Speed")){
													speeds[si++] = Double.parseDouble(split[1].trim());

												}
											}
										}
									} catch (NumberFormatException e) {
										// A non-number leaves the lines as they were.
										println("Not applied: "+e.getMessage());
										// Leaves the loop without touching parseableLines or the
										// Talbetix; the dialog stays open until the user closes
										// it.
										break;
									}
									// Rebuilt from the parsed doubles, so an input of 5 and 100
									// becomes "5.0:100.0".
									parseableLines = new String[numOflines];
									for(int i = 0;i<numOflines;i++){
										parseableLines[i] = lengths[i]+":"+speeds[i];
										System.out.print(parseableLines[i]+(i!=numOflines-1?", ":""));
									} 
									// Reset and repopulate under the lock so the draw thread never
									// draws a half-built set of lines.
									synchronized (sg) {
										if(!sg.getLines().isEmpty()){
											sg.reset();
										}
										sg.populate(parseableLines);
									}
									// The list model belongs to the event thread.
									SwingUtilities.invokeLater(MainWindow.this::updateList);
									break;
								}
								// Each prompt waits for Enter before the next one is printed.
								userTurn = true;
							}
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Both helpers append by replacing the whole text of the editor.
					void print(String s) {
						editorPane.setText(editorPane.getText()+s);
					}
					void println(String s) {
						editorPane.setText(editorPane.getText()+s+"\n");
					}
				};

				t.start();

				// Cleared before the dialog opens; the console thread allocates new arrays once
				// every answer is in.
				lengths = null;
				speeds = null;
				// Blocks until the dialog closes and ignores the result, so OK and Cancel both
				// just stop the console; anything already applied stays.
				JOptionPane.showConfirmDialog(null, panel,"Set list info", JOptionPane.OK_CANCEL_OPTION);
				try {
					// tell the console thread to stop and wait for it
					kill = true;
					// The console thread checks kill at most 30 ms later, so the join waits about
					// one sleep.
					t.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});
		GridBagConstraints gbc_btnSetTalbetix = new GridBagConstraints();
		gbc_btnSetTalbetix.insets = new Insets(0, 0, 5, 0);
		gbc_btnSetTalbetix.gridx = 0;
		gbc_btnSetTalbetix.gridy = 19;
		uiPanel.add(btnSetTalbetix, gbc_btnSetTalbetix);
		// Fills the list from the two default lines.
		updateList();

		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);

		JMenu mnLoad = new JMenu("Load");
		// Any of these menus stops drawing while open, and closing it sets isPlay to true even if
		// playback had been paused.
		mnLoad.addMenuListener(new MenuListener(){

			@Override
			public void menuCanceled(MenuEvent arg0) {
			}

			@Override
			public void menuDeselected(MenuEvent arg0) {
				isPlay = true;
			}

			@Override
			public void menuSelected(MenuEvent arg0) {
				isPlay = false;
			}

		});

		JMenu mnFile = new JMenu("File");
		mnFile.addMenuListener(new MenuListener(){

			@Override
			public void menuCanceled(MenuEvent arg0) {
			}

			@Override
			public void menuDeselected(MenuEvent arg0) {
				isPlay = true;
			}

			@Override
			public void menuSelected(MenuEvent arg0) {
				isPlay = false;
			}

		});
		// File is added before Load, so it appears first in the bar.
		menuBar.add(mnFile);

		JMenuItem mntmScreenshot = new JMenuItem("Screenshot");
		mntmScreenshot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sg.screenshot();
			}
		});
		mnFile.add(mntmScreenshot);

		JMenuItem mntmSaveGraphDetails = new JMenuItem("Save Graph Details");
		mntmSaveGraphDetails.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Named by nanoTime inside a "spirographs" folder relative to the working
				// directory; the folder is created first if it is missing.
				File f = new File("spirographs/"+System.nanoTime()+".txt");
				File setup = new File("spirographs");
				if(!setup.exists())
					setup.mkdirs();
				FileWriter writer;
				try {
					writer = new FileWriter(f);
					// One header line, then one "length:speed" entry per line.
					writer.write("length to speed table"+System.lineSeparator());
					for(String entry:parseableLines){
						writer.write(entry+System.lineSeparator());
					}
					writer.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		mnFile.add(mntmSaveGraphDetails);

		menuBar.add(mnLoad);

		JMenuItem mntmAmersand = new JMenuItem("Amersand");
		mntmAmersand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The preset's populate call returns its lines, which become parseableLines so the
				// list and any later refill match what is drawn.
				synchronized (sg) {
					sg.reset();
					parseableLines = sg.populateAmersand();
				}
				// Loading a preset also starts playback.
				isPlay = true;
				updateList();
			}
		});
		mnLoad.add(mntmAmersand);

		JMenuItem mntmPerson = new JMenuItem("Person");
		mntmPerson.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				synchronized (sg) {
					sg.reset();
					parseableLines = sg.populatePerson();
				}
				isPlay = true;
				updateList();
			}
		});
		mnLoad.add(mntmPerson);

		JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);
		mnHelp.addMenuListener(new MenuListener(){

			@Override
			public void menuCanceled(MenuEvent arg0) {
			}

			@Override
			public void menuDeselected(MenuEvent arg0) {
				isPlay = true;
			}

			@Override
			public void menuSelected(MenuEvent arg0) {
				isPlay = false;
			}

		});

		JMenuItem mntmHowToUse = new JMenuItem("How to Use");
		mntmHowToUse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JTextArea timestepInfo = new JTextArea();
				timestepInfo.setAutoscrolls(true);
				timestepInfo.setEditable(false);
				timestepInfo.setText(
						"The Timestep is used to increase"+System.lineSeparator()+
								"the amount of  computations every second."+System.lineSeparator()+
								"You will not lose quality if"+System.lineSeparator()+
								"the target timestep is set really high."+System.lineSeparator()+
								"The target time stamp won't make any"+System.lineSeparator()+
								"noticeable difference after ~230 fps");
				JTextArea levelOfDetail = new JTextArea();
				levelOfDetail.setAutoscrolls(true);
				levelOfDetail.setEditable(false);
				levelOfDetail.setText(
						"The level of Detail is used to scale"+System.lineSeparator()+
								"the speed of each line."+System.lineSeparator()+
								"The lower the speed the higher level of detail."+System.lineSeparator()+
								"Just make sure the speeds are"+System.lineSeparator()+
								"relative to each other.");
				JComponent[] components = new JComponent[]{
						new JLabel("Timestep"),
						timestepInfo,
						new JLabel("Level of Detail"),
						levelOfDetail,
				};
				JOptionPane.showMessageDialog(null, components, "Help", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		mnHelp.add(mntmHowToUse);

		JMenuItem mntmCredits = new JMenuItem("Credits");
		mntmCredits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComponent[] components = new JComponent[]{
						new JLabel("Author: Jordan Sample"),
						new JLabel("Made with <3 & Java"),
						new JLabel("Website: spiro-maker.example")
				};
				JOptionPane.showMessageDialog(null, components, "Credits", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		mnHelp.add(mntmCredits);

		JMenu mnColorEffects = new JMenu("Color Effects");
		menuBar.add(mnColorEffects);

		mnColorEffects.addMenuListener(new MenuListener(){

			@Override
			public void menuCanceled(MenuEvent arg0) {
			}

			@Override
			public void menuDeselected(MenuEvent arg0) {
				isPlay = true;
			}

			@Override
			public void menuSelected(MenuEvent arg0) {
				isPlay = false;
			}

		});

		JMenuItem mntmSelectColor = new JMenuItem("Select Color");
		mntmSelectColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// While the picker is visible, the draw thread skips drawing.
				ColorPickerFrame.getColorPickerFrame().requestFocus();
				ColorPickerFrame.getColorPickerFrame().setVisible(true);
			}
		});
		mnColorEffects.add(mntmSelectColor);
	}

	/**
	 * Maps a slider fraction from 0 to 1 onto 0 to 1000 fps.
	 */
	public double getFPS(double value){
		return (1000*(value));
	}

	/**
	 * Maps a slider fraction onto a detail level from 0 to 25.
	 */
	public double getLODScale(double value) {
		// 0-25
		return (25*value);
	}

	/**
	 * Pre-fills the dialog from the selected entry. The dialog's answer is ignored, so Cancel
	 * still applies whatever the fields hold. A blank or non-numeric field throws
	 * NumberFormatException, which is caught and leaves everything unchanged.
	 */
	public void setNewElementInList(){
		try {
			JTextField lengthField = new JTextField();
			lengthField.setText(parseableLines[list.getSelectedIndex()].split(":")[0]);
			JTextField speedField = new JTextField();
			speedField.setText(parseableLines[list.getSelectedIndex()].split(":")[1]);
			JComponent[] components = {
					new JLabel("Enter a new length"),
					lengthField,
					new JLabel("Enter a new Speed"),
					speedField
			};
			JOptionPane.showConfirmDialog(null, components, "Swap value at ["+list.getSelectedIndex()+"]", JOptionPane.OK_CANCEL_OPTION);
			double newLength = Double.parseDouble(lengthField.getText().trim());
			double newSpeed = Double.parseDouble(speedField.getText().trim());
			// Stored back as doubles, then the Talbetix is rebuilt from the whole array under its
			// lock.
			parseableLines[list.getSelectedIndex()] = newLength+":"+newSpeed;
			synchronized (sg) {
				sg.reset();
				sg.populate(parseableLines);
			}
			updateList();
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (NumberFormatException e){
			e.printStackTrace();
		}
	}

	/**
	 * Any answer other than No, including closing the dialog, removes the entry.
	 */
	public void removeElementFromParsableArray(int removeIndex){
		int code = JOptionPane.showConfirmDialog(null, "Would you like to remove element ["+removeIndex+"]?", "Remove Element?", JOptionPane.YES_NO_OPTION);
		if(code==JOptionPane.NO_OPTION){
			System.out.println("NOPE");
			return;
		} else {
			// Marks the removed slot with an empty string, then compacts the array. For
			// ["a","b","c"] with index 1 this gives ["a","","c"], then ["a","c"]. An entry that is
			// already empty would be dropped as well.
			String[] copy = new String[parseableLines.length];
			for(int i = 0;i<copy.length;i++){
				copy[i] = parseableLines[i];
				if(removeIndex==i){
					copy[i] = "";
				}
			}
			parseableLines = new String[copy.length-1];
			int off = 0;
			for(int i = 0;i<copy.length;i++){
				if(copy[i].isEmpty()){
					off = 1;
				} else {
					parseableLines[i-off] = copy[i];
				}
			}
			synchronized (sg) {
				sg.reset();
				sg.populate(parseableLines);
			}
			updateList();
		}
	}

	/**
	 * Grows the array by one slot, which stays null until the dialog's values parse. Any
	 * exception, such as a blank field, restores the old array and leaves the Talbetix alone.
	 */
	public void addNewElementToParsableArray(){
		String[] copy = new String[parseableLines.length];
		for(int i = 0;i<copy.length;i++){
			copy[i] = parseableLines[i];
		}
		parseableLines = new String[copy.length+1];
		for(int i = 0;i<copy.length;i++){
			parseableLines[i] = copy[i];
		}
		try {
			JTextField lengthField = new JTextField();
			JTextField speedField = new JTextField();
			JComponent[] components = {
					new JLabel("Enter a new length"),
					lengthField,
					new JLabel("Enter a new Speed"),
					speedField
			};
			// The title shows the list size plus one.
			JOptionPane.showConfirmDialog(null, components, "Append value at ["+(list.getModel().getSize()+1)+"]", JOptionPane.OK_CANCEL_OPTION);
			double newLength = Double.parseDouble(lengthField.getText().trim());
			double newSpeed = Double.parseDouble(speedField.getText().trim());
			parseableLines[parseableLines.length-1] = newLength+":"+newSpeed;
		} catch (Exception e){
			parseableLines = copy;
			e.printStackTrace();
			return;
		}
		synchronized (sg) {
			sg.reset();
			sg.populate(parseableLines);
		}
		updateList();
	}

	public void updateList(){
		listmod.clear();
		for(int i = 0;i<parseableLines.length;i++){
			String[] data = parseableLines[i].split(":");
			double length = Double.parseDouble(data[0]);
			double rotSpeed = Double.parseDouble(data[1]);
			listmod.addElement(String.format("line %d: %spx, rotation speed: %s", (i+1), length,rotSpeed));
		}
	}
}

/*
 * Draws the player's info bar across the bottom quarter of the canvas: the background, clock,
 * stream badges, cover, status text and icon, EPG info panel, progress bar and title. Either a
 * file path (setPath) or a channel entry (setEntry) is current, and setting one clears the other.
 * Visibility comes from showFor, which stores hideTimeout and lastShowTime; isShowing and
 * updateAlpha read them each frame to fade the whole bar in and out over 250 ms. Within draw, the
 * clock and the badges each store their drawn width in a field that the next badge and the
 * next-programme label read in the same frame, so the drawing order matters. The EPG panel slides
 * in and out under toggleEpgAnimation and hideEpg.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.StreamUtils;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchState;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.marquee.BadgeView;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.MarqueeText;
import com.valsano.perfectplayer.marquee.Painter;
import com.valsano.perfectplayer.marquee.ProgressLabel;
import com.valsano.perfectplayer.marquee.SeekBarView;
import com.valsano.perfectplayer.marquee.overlay.TextItem;
import com.valsano.perfectplayer.player.PlayerController;
import com.valsano.perfectplayer.util.Utils;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class OsdOverlay
{
	// [0%..100%] static members
	private static float epgWidth;
	/**
	 * These are static, so every constructor call sets them again and the most recently built
	 * overlay decides the panel geometry for all instances.
	 */
	private static float epgLeft;
	private static float epgTop;
	private static float epgHeight;

	private String playingText = null;
	private String pausedText = null;
	private String stoppedText = null;
	private String nextText = null;
	private Bitmap playIcon = null;
	private Bitmap defaultQualityIcon = null;
	private Bitmap quality1200Icon = null;
	private Bitmap quality900Icon = null;
	private Bitmap quality650Icon = null;
	private Bitmap quality480Icon = null;
	private Bitmap audioIcon = null;
	private Bitmap subtitleIcon = null;

	private String statusText = null;
	private String lastStatusText = null;
	/**
	 * -1 means hidden, 0 means shown with no time limit, and a positive value is the number of ms
	 * to stay shown after lastShowTime.
	 */
	private int hideTimeout = -1;
	private long lastShowTime = 0l;
	/**
	 * Start of the 250 ms fade-in; 0 means the bar appears at full alpha with no fade-in.
	 */
	private long showStartTime = 0l;
	private EpgProgramme lastEntry = null;
	private String lastTitle = null;
	private String lastOsdText = null;

	private AnimatedIcon statusIcon = null;
	private BadgeView badgeOne = null;
	private BadgeView badgeTwo = null;
	private BadgeView badgeThree = null;
	private BadgeView badgeFour = null;
	private MarqueeText titleLabel = null;
	private MarqueeText programmeLabel = null;
	private MarqueeText statusLabel = null;
	private MarqueeText nextLabel = null;
	private ProgressLabel progressBar = null;
	private MarqueeText clockLabel = null;
	private MarqueeText nextHintLabel = null;
	/**
	 * Cover cell on the left of the bar; for files it can later receive a player snapshot, and for
	 * channels it gets the logo and name.
	 */
	private HighlightView coverView = null;
	private SeekBarView seekBar = null;
	private RectF barRect = new RectF();

	private Channel currentItem = null;
	private String currentPath = null;
	private SimpleDateFormat shortTimeFormat = null;
	private SimpleDateFormat clockFormat = null;

	private float clockWidth = 0;
	/**
	 * Per-frame widths of the clock and the badges in pixels; a badge that is not drawn leaves 0,
	 * so the following badges close the gap.
	 */
	private float badgeOneWidth = 0;
	private float badgeTwoWidth = 0;
	private float badgeThreeWidth = 0;
	private float badgeFourWidth = 0;

	/**
	 * Last known buffered percentage; negative player readings do not overwrite it.
	 */
	private int progressIndex = 0;
	/**
	 * Seek preview position as a fraction of the duration in the range 0..1; -1 means no seek is
	 * in progress.
	 */
	private float seekFraction = -1;

	private String startTimeText = null;
	private String endTimeText = null;
	private PlayerController player = null;
	private int osdMode = 0;

	/**
	 * When set, the time after which drawCover grabs a single snapshot from the player; 0 means
	 * none is pending.
	 */
	private long coverStartTime = 0;
	private float alpha = 1;
	private Paint paint = new Paint();

	/**
	 * -1 means the EPG panel is off, 0 means it is sliding in or shown, and 250 means it is
	 * sliding out.
	 */
	private int epgState = -1;
	private long epgStartTime = 0;
	private BaseList epgView = null;

	public OsdOverlay(PlayerController player)
	{
		this.player = player;

		// The panel width grows by 1.5% of the screen per layout mode step: mode 0 gives .40 and
		// mode 2 gives .43.
		epgWidth = (40f + 1.5f * OsdView.layoutMode) / 100f;
		// For LTR the panel rests with its left edge at epgLeft, so its right edge touches the
		// screen edge: 1 - .40 = .60 at mode 0.
		epgLeft = 1f - epgWidth;
		// At mode 0 the height is .25 and the top is .725 - .25 = .475, so the panel's bottom edge
		// always sits at .725, just above the bar that starts at .75.
		epgHeight = (25f + 1.5f * OsdView.layoutMode) / 100f;
		epgTop = .725f - epgHeight;
		// Theme icon ids
		playIcon = ThemeResources.getIcon(1001);
		quality1200Icon = ThemeResources.getIcon(1002);
		quality900Icon = ThemeResources.getIcon(1003);
		quality650Icon = ThemeResources.getIcon(1004);
		defaultQualityIcon = ThemeResources.getIcon(1005);
		quality480Icon = ThemeResources.getIcon(1006);
		audioIcon = ThemeResources.getIcon(1007);
		subtitleIcon = ThemeResources.getIcon(1008);

		playingText = MainActivity.appContext.getString(R.string.osd_infobar_playing);
		stoppedText = MainActivity.appContext.getString(R.string.osd_infobar_stopped);
		pausedText = MainActivity.appContext.getString(R.string.osd_infobar_paused);
		nextText = MainActivity.appContext.getString(R.string.osd_infobar_next);

		if (OsdView.isTimeFormat24h) {
			shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
			clockFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
		} else {
			// For 12-hour clocks the AM/PM markers are replaced with lowercase "am" and "pm",
			// which both formats then use.
			DateFormatSymbols locale = new DateFormatSymbols(Locale.getDefault());

			locale.setAmPmStrings(new String[]{"am", "pm"});
			shortTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
			shortTimeFormat.setDateFormatSymbols(locale);
			clockFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
			clockFormat.setDateFormatSymbols(locale);
		}
		coverView = new HighlightView(.05f, .775f, .20f, .20f);
	}

	private void drawCover(Canvas canvas)
	{
		// The snapshot is taken only for files that were set without an icon, and only once at
		// least 3000 ms have passed since setPath.
		if ((coverStartTime != 0) && (currentPath != null) &&
			(System.currentTimeMillis() > coverStartTime + 3000)) {
			float size[] = coverView.cellSize(canvas.getHeight());
			int sz = Math.round(size[0]);

			try {
				Bitmap bmp = player.getSnapshot();

				if (bmp != null) {
					int miPicWidth = bmp.getWidth();
					int miPicHeight = bmp.getHeight();

					// Fits the snapshot into a square of side sz while keeping its aspect ratio: a
					// 1920x1080 frame with sz 200 becomes 200x112.
					if (miPicWidth > miPicHeight) {
						miPicHeight = (miPicHeight * sz) / miPicWidth;
						miPicWidth = sz;
					} else {
						miPicWidth = (miPicWidth * sz) / miPicHeight;
						miPicHeight = sz;
					}

					Bitmap scaled = Bitmap.createScaledBitmap(bmp, miPicWidth, miPicHeight, true);

					coverView.setIcon(scaled);
				}
			} catch(Exception e) {
				Log.e("OSDInfoBar", "Exception", e);
			}
			// Cleared whether or not the snapshot worked, so the grab is tried only once per file.
			coverStartTime = 0;
		}
		if (OsdView.isRtlLayout)
		{
			// In RTL the cover moves to the right edge; the .20 size is a fraction of the height,
			// turned into a width fraction by height/width, so at 1920x1080 it starts at .95 -
			// .1125 = .8375.
			coverView.setBounds(.95f - ((.20f * canvas.getHeight()) / canvas.getWidth()), .775f, .20f, .20f);
		}
		coverView.setAlpha(alpha);
		coverView.draw(canvas);
	}

	private void drawTitle(Canvas canvas)
	{
		if (currentPath != null) {
			float coverOffset = 0;

			// The label is rebuilt only when the file name changes, which keeps its scroll
			// position from frame to frame.
			if ((titleLabel == null) || (lastOsdText == null) || (lastOsdText.equals(currentPath) == false)) {
				titleLabel = new MarqueeText(currentPath, ThemeResources.CHANNEL_COLOR);
				titleLabel.setScrolling(true, 4000, 3000);
				if (OsdView.isRtlLayout) {titleLabel.setGravity(2);}
				lastOsdText = currentPath;
			}
			if (coverView != null) {
				coverOffset = coverView.cellSizeFor(canvas)[0];
			}
			if (OsdView.isRtlLayout) {
				// RTL narrows the label by the cover's width fraction, while LTR shifts its left
				// edge right by the cover's pixel width and pulls its right edge in by the same
				// amount.
				titleLabel.setBounds(.05f, .83f, .88f - ((.20f * canvas.getHeight()) / canvas.getWidth()), .055f);
			} else {
				titleLabel.setBounds(.07f, .83f, .88f, .055f);
				titleLabel.setOffsets(coverOffset, 0, -coverOffset, 0);	
			}
			titleLabel.setAlpha(alpha);
			titleLabel.draw(canvas);
		}
	}

	/**
	 * Used only in channel mode: it draws the current programme title, the "next" hint and next
	 * title, and, when epgState is 0 or above, the sliding category and description panel.
	 */
	private void drawEpg(Canvas canvas)
	{
		if ((currentPath == null) && (currentItem != null)) {
			// 0 means there is no programme, 1 means the same programme as last frame, and 2 means
			// the programme has changed.
			int state = refreshEntryState();

			if (state != 0) {
				if (currentItem.currentProgramme.title != null) {
					// The programme, next-hint and next labels are rebuilt together, only when the
					// programme title changes. This keeps their marquee state across frames.
					if ((programmeLabel == null) ||
								(currentItem.currentProgramme.title.equals(lastTitle) == false)) {
						lastTitle = currentItem.currentProgramme.title;
						programmeLabel = new MarqueeText(currentItem.currentProgramme.title, ThemeResources.TITLE_COLOR);
						programmeLabel.setScrolling(true, 4000, 3000);
						if (OsdView.isRtlLayout) {programmeLabel.setGravity(2);}
						nextHintLabel = new MarqueeText(nextText + ": ", ThemeResources.NEXT_HINT_COLOR);
						if (OsdView.isRtlLayout) {nextHintLabel.setGravity(2);}
						if (currentItem.nextProgramme != null) {
							nextLabel = new MarqueeText(currentItem.nextProgramme.title,
															ThemeResources.NEXT_TITLE_COLOR);
							nextLabel.setScrolling(true, 4000, 3000);
							if (OsdView.isRtlLayout) {nextLabel.setGravity(2);}
						} else {
							nextLabel = null;
						}
					}

					float coverWidth = 0;
					float nextHintWidth;

					if (coverView != null) {
						coverWidth = coverView.cellSizeFor(canvas)[0];
					}
					if (OsdView.isRtlLayout) {
						programmeLabel.setBounds(.05f, .830f, .88f - ((.20f * canvas.getHeight()) / canvas.getWidth()), .055f);
					} else {
						programmeLabel.setBounds(.07f, .83f, .88f, .055f);
						programmeLabel.setOffsets(coverWidth, 0, -coverWidth, 0);	
					}
					programmeLabel.setAlpha(alpha);
					programmeLabel.draw(canvas);
					if (OsdView.isRtlLayout) {
						nextHintLabel.setBounds(.83f - ((.20f * canvas.getHeight()) / canvas.getWidth()), .925f, .10f, .04f);
					} else {
						nextHintLabel.setBounds(.07f, .925f, .10f, .04f);
						nextHintLabel.setOffsets(coverWidth, 0, 0, 0);
					}
					nextHintLabel.setAlpha(alpha);
					// The hint label's drawn width decides where the next-programme title starts.
					nextHintWidth = nextHintLabel.draw(canvas);
					if (nextLabel != null) {
						if (OsdView.isRtlLayout) {
							nextLabel.setBounds(.1f, .925f, .83f, .04f);
							// The next title is squeezed between the hint and the clock plus
							// badges, using widths that draw measured earlier in this frame.
							nextLabel.setOffsets(clockWidth + badgeOneWidth + badgeTwoWidth + badgeThreeWidth + badgeFourWidth, 0,
									-(coverWidth + nextHintWidth + clockWidth + badgeOneWidth + badgeTwoWidth + badgeThreeWidth + badgeFourWidth), 0);
						} else {
							nextLabel.setBounds(.07f, .925f, .83f, .04f);
							nextLabel.setOffsets(coverWidth + nextHintWidth, 0,
								-(coverWidth + clockWidth + nextHintWidth + badgeOneWidth + badgeTwoWidth + badgeThreeWidth + badgeFourWidth), 0);
						}
						nextLabel.setAlpha(alpha);
						nextLabel.draw(canvas);
					}
				}
				if ((epgState >= 0) && ((currentItem.currentProgramme.category != null) ||
												(currentItem.currentProgramme.description != null))) {
					float offset = 0;
					float progress = 0;
					float base = epgTop;
					float size = epgWidth;
					float height = epgHeight;
					boolean hidden = false;

					// State 2 means a different programme, so the panel text is stale and is
					// rebuilt below.
					if (state == 2 && epgView != null) { // Invalidate info on metadata change
						epgView.release();
						epgView = null;
					}
					if (epgView == null) {
						epgView = new BaseList(null, 0, 0, 0, 0, ThemeResources.LIST_BACKGROUND, 0, 0);
						epgView.setItemHeight(height);

						TextItem prgmItem = new TextItem();

						prgmItem.gravity = 0;
						prgmItem.textColor = ThemeResources.MENU_TEXT_COLOR;
						// Splits the space left after the item's own bounds entries and a .02
						// margin into six line heights.
						prgmItem.lineHeight = (height - (prgmItem.getBounds()[0] + prgmItem.getBounds()[2] + .02f)) / 6f;

						String text = null;

						if (OsdView.isRtlLayout) {
							if (currentItem.currentProgramme.category != null) {
								// In RTL the label is wrapped in the Unicode right-to-left
								// embedding and pop-directional-formatting marks, so that it reads
								// right to left before the value.
								text = "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) +
									": }\u202c" + currentItem.currentProgramme.category;
							}
							if (currentItem.currentProgramme.description != null) {
								// When both fields are present, the description goes on a new line
								// under the category.
								text = (text == null ? "" : text + "\n") + "\u202b{" +
									MainActivity.appContext.getString(R.string.osd_epg_info_window_description) +
											": }\u202c" + currentItem.currentProgramme.description;
							}
						} else {
							if (currentItem.currentProgramme.category != null) {
								text = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) +
									":} " + currentItem.currentProgramme.category;
							}
							if (currentItem.currentProgramme.description != null) {
								text = (text == null ? "" : text + "\n") + "{" +
									MainActivity.appContext.getString(R.string.osd_epg_info_window_description) +
											":} " + currentItem.currentProgramme.description;
							}
						}
						prgmItem.text = text;

						ArrayList<ListItem> items = new ArrayList<>(1);

						items.add(prgmItem);
						epgView.setItems(items);
						epgView.setSelectedIndex(0);
					}
					// While the whole bar is fully visible the panel follows its own 250 ms timer;
					// during a bar fade it follows alpha instead, so the panel slides with the
					// fade.
					if (alpha == 1) {
						progress = (System.currentTimeMillis() - epgStartTime) / 250f;
						if (progress < 0) {
							progress = 0;
						} else if (progress > 1) {
							progress = 1;
						}

						if (epgState == 0) { // Showing...
							if (OsdView.isRtlLayout) {
								// RTL slides from -epgWidth, fully off the left edge, to 0.
								offset = -epgWidth * (1 - progress);
							} else {
								// LTR slides in from x = 1, off screen, to epgLeft. At 50%
								// progress with epgLeft .60, that is 1 - .40 * .5 = .80.
								offset = 1 - ((1 - epgLeft) * progress);
							}
						} else if (progress >= 1) {
							// A finished hide animation releases the panel through hideEpg rather
							// than leaving it off screen.
							hidden = true;
						} else { // Hiding...
							if (OsdView.isRtlLayout) {
								offset = -epgWidth * progress;
							} else {
								// Mirrors the slide-in: at progress .5 with epgLeft .60, the
								// offset is 1 - .5 * .40 = .80.
								offset = 1 - ((1 - progress) * (1 - epgLeft));
							}
						}
					} else {
						if (OsdView.isRtlLayout) {
							// With alpha .5 the RTL panel sits half off the left edge, at
							// -epgWidth * .5.
							offset = -epgWidth * (1 - alpha);
						} else {
							offset = 1 - (1 - epgLeft) * alpha;
						}
					}
					if (hidden == false) {
						epgView.setBounds(offset, base, size, height);
						epgView.draw(canvas);
					} else {
						hideEpg();
					}
				}
			}
		}
	}

	private void drawClock(Canvas canvas)
	{
		// The clock text is formatted every frame; only the label object is kept and created once.
		GregorianCalendar today = (GregorianCalendar)GregorianCalendar.getInstance();
		String time = clockFormat.format(today.getTime());

		if (clockLabel == null) {
			clockLabel = new MarqueeText(time, ThemeResources.CLOCK_COLOR);
			if (OsdView.isRtlLayout) {
				clockLabel.setGravity(0);
				clockLabel.setBounds(.05f, .925f, .12f, .04f);
			} else {
				clockLabel.setGravity(2);
				clockLabel.setBounds(.83f, .925f, .12f, .04f);
			}
		}
		clockLabel.setText(time, ThemeResources.CLOCK_COLOR);
		clockLabel.setAlpha(alpha);
		// The measured width is stored for the badges and the next-programme label laid out after
		// it.
		clockWidth = clockLabel.draw(canvas);
	}

	private void drawStatus(Canvas canvas)
	{
		if (statusText != null) {
			float coverOffset = 0;

			// For files the status text follows the player state (stopped, paused or playing); for
			// channels it stays as the channel name set in setEntry.
			if (currentPath != null) {
				if (player.isActive() == false) {
					if (stoppedText.equals(statusText) == false) {
						statusText = stoppedText;
					}
				} else if (player.isPaused()) {
					if (pausedText.equals(statusText) == false) {
						statusText = pausedText;
					}
				} else if (playingText.equals(statusText) == false) {
					statusText = playingText;
				}
			}
			// A new label is made only when the text changes, so the existing one keeps its state.
			if (statusText.equals(lastStatusText) == false) {
				lastStatusText = statusText;
				statusLabel = new MarqueeText(statusText, ThemeResources.STATUS_COLOR, true);
				if (OsdView.isRtlLayout) {statusLabel.setGravity(2);}
			}
			if (coverView != null) {
				coverOffset = coverView.cellSizeFor(canvas)[0];
			}
			if (OsdView.isRtlLayout) {
				// RTL places the status at x .4 with width .53 less the cover's width fraction, so
				// it ends before the cover on the right.
				statusLabel.setBounds(.39999998f, .790f, .53000003f - ((.20f * canvas.getHeight()) / canvas.getWidth()), .04f);
			} else {
				statusLabel.setBounds(.07f, .79f, .53000003f, .04f);
				statusLabel.setOffsets(coverOffset, 0, -coverOffset, 0);	
			}
			statusLabel.setAlpha(alpha);
			statusLabel.draw(canvas);
		}
	}

	private void drawStatusIcon(Canvas canvas)
	{
		if (statusIcon == null) {
			if (OsdView.isRtlLayout) {
				statusIcon = new AnimatedIcon(.05f, .790f, .05f, .04f, false);
				statusIcon.setGravity(0);
			} else {
				statusIcon = new AnimatedIcon(.90f, .790f, .05f, .04f, false);
			}
			// show is called only once, when the icon is created. After that showMode updates it.
			statusIcon.show(osdMode, hideTimeout);
		}
		statusIcon.setAlpha(alpha);
		statusIcon.draw(canvas);
	}

	private void drawPlayBadge(Canvas canvas)
	{
		// Reset every frame so a badge that is not drawn takes up no space in the row.
		badgeOneWidth = 0;
		// The play badge appears only while the player reports hardware decoding.
		if (player.isHardwareDecoding()) {
			RectF bounds;

			if (badgeOne == null) {
				if (OsdView.isRtlLayout) {
					badgeOne = new BadgeView(.05f, .925f, .08f, .04f, true);
					badgeOne.setGravity(0);
				} else {
					badgeOne = new BadgeView(.87f, .925f, .08f, .04f, true);
					badgeOne.setGravity(2);
				}
				badgeOne.setAnimated(false);
				badgeOne.setBitmap(playIcon);
			}
			badgeOne.setAlpha(alpha);
			badgeOne.layout(canvas);
			bounds = badgeOne.getBounds();
			if (OsdView.isRtlLayout) {
				bounds.set(bounds.left + (clockWidth + (.015f * canvas.getHeight())),
					bounds.top, bounds.right + (clockWidth + (.015f * canvas.getHeight())), bounds.bottom);
			} else {
				// Moves the badge left of the clock plus a gap of 1.5% of the canvas height, which
				// is 16.2 px at 1080; RTL moves it right by the same amount.
				bounds.set(bounds.left - (clockWidth + (.015f * canvas.getHeight())),
					bounds.top, bounds.right - (clockWidth + (.015f * canvas.getHeight())), bounds.bottom);
			}
			badgeOneWidth = bounds.width();
			badgeOne.draw(canvas, null, bounds);
		}
	}

	private void drawQualityBadge(Canvas canvas)
	{
		badgeTwoWidth = 0;
		int videoHeight = player.getVideoHeight();
		if (videoHeight != 0)  {
			RectF bounds;

			if (badgeTwo == null) {
				if (OsdView.isRtlLayout) {
					badgeTwo = new BadgeView(.05f, .925f, .08f, .04f, true);
					badgeTwo.setGravity(0);
				} else {
					badgeTwo = new BadgeView(.87f, .925f, .08f, .04f, true);
					badgeTwo.setGravity(2);
				}
				badgeTwo.setAnimated(false);
			}
			// Picks an icon by video height, falling back to the default icon when the theme has
			// no specific one: 1080 picks the 900 icon and 720 picks the 650 icon.
			if (videoHeight >= 1200) badgeTwo.setBitmap(quality1200Icon != null ? quality1200Icon : defaultQualityIcon);
			else if (videoHeight >= 900) badgeTwo.setBitmap(quality900Icon != null ? quality900Icon : defaultQualityIcon);
			else if (videoHeight >= 650) badgeTwo.setBitmap(quality650Icon != null ? quality650Icon : defaultQualityIcon);
			else badgeTwo.setBitmap(quality480Icon);
			badgeTwo.setAlpha(alpha);
			badgeTwo.layout(canvas);
			bounds = badgeTwo.getBounds();
			if (OsdView.isRtlLayout) {
				bounds.set(bounds.left + (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth),
					bounds.top, bounds.right + (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth), bounds.bottom);
			} else {
				// Placed after the clock, the gap and the play badge; if the play badge was not
				// drawn its width is 0.
				bounds.set(bounds.left - (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth),
					bounds.top, bounds.right - (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth), bounds.bottom);
			}
			badgeTwoWidth = bounds.width();
			badgeTwo.draw(canvas, null, bounds);
		}
	}
	
	private void drawAudioBadge(Canvas canvas)
	{
		badgeThreeWidth = 0;
		ArrayList<String> mAudioTracks = player.getAudioTracks();
		// The audio badge is shown only when there are at least two tracks to choose from.
		if ((mAudioTracks != null) && (mAudioTracks.size() >= 2)) {
			RectF bounds;

			if (badgeThree == null) {
				if (OsdView.isRtlLayout) {
					badgeThree = new BadgeView(.05f, .925f, .08f, .04f, true);
					badgeThree.setGravity(0);
				} else {
					badgeThree = new BadgeView(.87f, .925f, .08f, .04f, true);
					badgeThree.setGravity(2);
				}
				badgeThree.setAnimated(false);
				badgeThree.setBitmap(audioIcon);
			}
			badgeThree.setAlpha(alpha);
			badgeThree.layout(canvas);
			bounds = badgeThree.getBounds();
			if (OsdView.isRtlLayout) {
				bounds.set(bounds.left + (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth + badgeTwoWidth),
					bounds.top, bounds.right + (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth + badgeTwoWidth), bounds.bottom);
			} else {
				bounds.set(bounds.left - (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth + badgeTwoWidth),
					bounds.top, bounds.right - (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth + badgeTwoWidth), bounds.bottom);
			}
			badgeThreeWidth = bounds.width();
			badgeThree.draw(canvas, null, bounds);
		}
	}

	private void drawSubtitleBadge(Canvas canvas)
	{
		badgeFourWidth = 0;
		ArrayList<String> subtitleLanguages = player.getSubtitleLanguages();
		// A single subtitle language is enough to show this badge.
		if ((subtitleLanguages != null) && (subtitleLanguages.size() >= 1)) {
			RectF bounds;

			if (badgeFour == null) {
				if (OsdView.isRtlLayout) {
					badgeFour = new BadgeView(.05f, .925f, .08f, .04f, true);
					badgeFour.setGravity(0);
				} else {
					badgeFour = new BadgeView(.87f, .925f, .08f, .04f, true);
					badgeFour.setGravity(2);
				}
				badgeFour.setAnimated(false);
				badgeFour.setBitmap(subtitleIcon);
			}
			badgeFour.setAlpha(alpha);
			badgeFour.layout(canvas);
			bounds = badgeFour.getBounds();
			if (OsdView.isRtlLayout) {
				bounds.set(bounds.left + (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth + badgeTwoWidth + badgeThreeWidth),
					bounds.top, bounds.right + (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth + badgeTwoWidth + badgeThreeWidth), bounds.bottom);
			} else {
				// The last badge in the row sits after the clock, the gap and all three earlier
				// badges.
				bounds.set(bounds.left - (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth + badgeTwoWidth + badgeThreeWidth),
					bounds.top, bounds.right - (clockWidth + (.015f * canvas.getHeight()) + badgeOneWidth + badgeTwoWidth + badgeThreeWidth), bounds.bottom);
			}
			badgeFourWidth = bounds.width();
			badgeFour.draw(canvas, null, bounds);
		}
	}

	private void updateAlpha()
	{
		// Fade-in runs over 250 ms from showStartTime; for example, 100 ms in gives an alpha of
		// .4.
		alpha = 1;
		long now = System.currentTimeMillis();
		if (showStartTime != 0) {
			alpha = (now - showStartTime) / 250f;
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 1) {
				alpha = 1;
			}
		} else {
			alpha = 1;
		}
		// Fade-out is checked only after the fade-in is done and only for a finite timeout; with
		// hideTimeout 4000 and 3900 ms elapsed, alpha is (4000 - 3900) / 250 = .4.
		if ((alpha == 1) && (hideTimeout > 0) && (lastShowTime != 0)) {
			if ((now - lastShowTime) > (hideTimeout - 250)) {
				alpha = -(float)(now - lastShowTime - hideTimeout) / 250f;
				if (alpha < 0) {
					alpha = 0;
				} else if (alpha > 1) {
					alpha = 1;
				}
			}
		}
	}

	/**
	 * Updates the channel's position, then reports whether its current programme is missing (0),
	 * unchanged (1) or new (2).
	 */
	private int refreshEntryState()
	{
		int state = 0;

		if (currentItem != null) {
			// While timeshifted playback is running, the programme is looked up at the archive
			// start plus the player time, so the shown programme follows playback.
			if ((currentItem.archiveStart != 0) && player.isActive()) {
				currentItem.setPosition(currentItem.archiveStart + player.getTimeMs());
			} else {
				currentItem.resetPosition();
			}
		}
		if ((currentItem != null) && (currentItem.currentProgramme != null)) {
			// State 2 is returned only once per change, to whichever caller comes first, because
			// lastEntry is then updated.
			if (currentItem.currentProgramme.equals(lastEntry) == false) {
				// A time of 0 gives an empty text instead of a formatted time.
				startTimeText = currentItem.startTime == 0 ? "" : shortTimeFormat.format(currentItem.startTime);
				endTimeText = currentItem.endTime == 0 ? "" : shortTimeFormat.format(currentItem.endTime);
				lastEntry = currentItem.currentProgramme;
				state = 2;
			} else {
				state = 1;
			}
		} else {
			startTimeText = null;
			endTimeText = null;
			lastEntry = null;
		}
		return state;
	}

	private void updateTimeLabels()
	{
		// Formats the duration and position as HH:MM:SS; for example, 3725000 ms gives 3725 s,
		// which is 1 h, 2 min and 5 s, or "01:02:05".
		long duration = player.getDuration();

		if (duration < 0) {
			duration = 0;
		}
		duration /= 1000;
		long h = duration / 3600;
		duration = duration - (h * 3600);
		long m = duration / 60;
		duration = duration - (m * 60);

		String mEndTime = String.format(Locale.US, "%02d:%02d:%02d", h, m, duration);

		if (progressBar != null) {
			progressBar.setEndText(mEndTime);
		}

		long time = player.getTimeMs() / 1000;

		if (time < 0) {
			time = 0;
		}
		h = time / 3600;
		time = time - (h * 3600);
		m = time / 60;
		time = time - (m * 60);

		String mStartTime = String.format(Locale.US, "%02d:%02d:%02d", h, m, time);

		if (progressBar != null) {
			progressBar.setStartText(mStartTime);
		}
	}

	public float getAlpha()
	{
		return alpha;
	}

	public void seekBy(float amount)
	{
		// Applies only to files; for example, at 30 s of 120 s the first call starts from .25, and
		// seekBy(.1) moves it to .35, held to the range 0..1.
		if (currentPath != null) {
			if (seekFraction < 0) {
				long duration = player.getDuration();
				// If the duration is unknown, no seek preview starts and seekFraction stays at -1.
				if (duration <= 0) {
					return;
				}
				seekFraction = (float)player.getTimeMs() / (float)duration;
			}
			seekFraction += amount;
			if (seekFraction > 1) {
				seekFraction = 1;
			} else if (seekFraction < 0) {
				seekFraction = 0;
			}
		}
	}

	/**
	 * ms follows the hideTimeout convention: -1 hides, 0 shows without a limit, and a positive
	 * value shows for that many ms from now.
	 */
	public void showFor(int ms)
	{
		long now = System.currentTimeMillis();

		// The fade-in starts only when the bar was hidden, so calling this again while it is
		// showing just extends the time left.
		if (isShowing() == false) {
			showStartTime = now;
		} else if (ms == -1) {
			showStartTime = 0;
		}
		lastShowTime = now;
		hideTimeout = ms;
	}

	public void showMode(int mode, int flags)
	{
		// Mode 0 and mode 2 show for 4000 ms, mode 0 with flag 1 hides, modes 1 and 4 show without
		// a limit, mode 3 shows for 8000 ms, and any other mode hides.
		int timeout = 4000;

		osdMode = mode;
		switch (mode) {
		case 0:
			if ((flags & 1) != 0) {
				timeout = -1;
			}
			break;
		case 1:
			timeout = 0;
			break;
		case 2:
			break;
		case 3:
			timeout = 8000;
			break;
		case 4:
			timeout = 0;
			break;
		default:
			timeout = -1;
		}
		// Flag 2 changes the mode and icon without changing visibility.
		if ((flags & 2) == 0) {
			showFor(timeout);
		}
		if (statusIcon != null) {
			// The status icon stays up for as long as the overlay is set to show at all.
			statusIcon.show(mode, timeout != -1 ? 0 : -1);
		}
	}

	public void draw(Canvas canvas)
	{
		// A hidden bar also drops the EPG panel, so it starts from scratch the next time it is
		// shown.
		if (isShowing() == false) {
			if (epgView != null) {
				hideEpg();
			}
			return;
		}
		this.paint.setAntiAlias(true);

		updateAlpha();
		this.paint.setStyle(Paint.Style.FILL);
		Painter.applyColor(ThemeResources.OVERLAY_BACKGROUND, alpha, this.paint);
		float x = 0.0f * canvas.getWidth();
		float y = 0.75f * canvas.getHeight();
		float x2 = x + 1.0f * canvas.getWidth();
		float y2 = y + 0.25f * canvas.getHeight();

		barRect.set(x, y, x2, y2);
		canvas.drawRect(barRect, paint);
		if (seekBar != null) {
			seekBar.draw(canvas, alpha);
		}
		// A touch that went down inside the bar is marked as an active gesture.
		if (barRect.contains(TouchState.getDownX(), TouchState.getDownY())) {
			TouchState.setGestureActive(true);
		}
		// The clock is drawn first and the badges next, because each badge reads the widths stored
		// before it, and drawEpg reads all of them.
		drawClock(canvas);

		drawPlayBadge(canvas);
		drawQualityBadge(canvas);
		drawAudioBadge(canvas);
		drawSubtitleBadge(canvas);

		drawCover(canvas);
		drawStatus(canvas);
		drawStatusIcon(canvas);
		drawEpg(canvas);

		if (OsdView.isRtlLayout) {
			drawProgress(canvas, .05f, .885f, .88f - ((.20f * canvas.getHeight()) / canvas.getWidth()), .04f, false, alpha);
		} else {
			// LTR starts the progress bar after the cover: at 1920x1080, x is .07 + .1125 = .1825
			// and the width is .95 - .1825 = .7675.
			float x2p = .07f + ((.20f * canvas.getHeight()) / canvas.getWidth());
			drawProgress(canvas, x2p, .885f, .95f - x2p, .04f, false, alpha);
		}
		drawTitle(canvas);
	}

	/**
	 * The alpha parameter hides the field, so callers set the bar's own opacity.
	 */
	public void drawProgress(Canvas canvas, float x, float y, float w, float h, boolean skipTimes, float alpha)
	{
		// Draws only when a file or channel is current, and for files only while the player is
		// active.
		if (((currentPath != null) || (currentItem != null)) && ((currentPath == null) || player.isActive())) {
			if (progressBar == null) {
				progressBar = new ProgressLabel();
			}
			progressBar.setBounds(x, y, w, h);

			boolean playerMode;

			// playerMode means the bar shows the player's position; it is off for a channel with
			// programme times, and whenever the player is inactive or has no positive duration.
			if (((currentPath == null) && ((skipTimes == false) || (refreshEntryState() != 0)) && (startTimeText != null)) ||
					!player.isActive() || (player.getDuration() <= 0)) {
				playerMode = false;
			} else {
				playerMode = true;
			}
			if ((currentPath != null) || (playerMode != false)) {
				// A file without a usable duration, such as when playerMode is false, draws no bar
				// at all.
				if (playerMode == false) {
					return;
				}
				if (seekFraction >= 0) {
					// A seek preview is shown on a 0..1000 scale: a fraction of .35 draws at 350.
					progressBar.setTimes(0, 1000, Math.round(seekFraction * 1000));
				} else {
					updateTimeLabels();
					progressBar.setTimes(0, player.getDuration(), player.getTimeMs());
				}
			} else {
				progressBar.setStartText(startTimeText);
				progressBar.setEndText(endTimeText);
				// Channel mode shows the programme span; the position is the archive time while
				// timeshifting, and -1 otherwise.
				progressBar.setTimes(
								currentItem.startTime == 0 ? 0 : currentItem.startTime,
								currentItem.endTime == 0 ? 0 : currentItem.endTime,
								(currentItem.archiveStart != 0) && player.isActive() ?
											currentItem.archiveStart + player.getTimeMs() : -1);
			}
			int newIndex = player.getBufferedPercentage();
			if (newIndex >= 0) {
				progressIndex = newIndex;
			}
			progressBar.setBufferedPercent(playerMode ? progressIndex : 0);
			progressBar.setFlags((currentItem != null) && (currentItem.archiveStart != 0) ?
																ThemeResources.PROGRESS_FLAG : 0);
			progressBar.setAlpha(alpha);
			float pos = progressBar.draw(canvas);

			// A positive return means a position was picked on the bar. For a file it is passed to
			// seekPercent. For a timeshifted channel whose stream matches, it jumps into the
			// programme.
			if (pos > 0) {
				if (playerMode) {
					player.seekPercent(pos, true);
				} else if ((currentItem != null) && (currentItem.archiveStart != 0) &&
							(currentItem.startTime != 0) && (currentItem.endTime > currentItem.startTime) &&
							player.isActive() && (player.getSourceType() == 1) &&
							(currentItem.isSameAs(player.getCurrentChannel()) != false) && player.replay()) {
					// Offset of the picked position within the programme
					int offsetMs = Math.round(pos * (currentItem.endTime - currentItem.startTime) / 100.f);
					// If the timestamp cannot be applied, it is cleared and the entry is still
					// queued.
					if (!StreamUtils.applyUtcTimestamp(currentItem, 0, currentItem.startTime + offsetMs)) {
						StreamUtils.clearUtcTimestamp(currentItem);
					}
					player.queue(currentItem);
				}
			}
		}
	}

	public void setEntry(Channel item)
	{
		// Switching entries resets the buffer reading, any seek preview and the EPG panel.
		currentItem = item;
		progressIndex = 0;
		seekFraction = -1;
		hideEpg();
		if (currentItem == null) {
			return;
		}
		// setPath with null only resets its own state and returns, so clearing the path here does
		// not call back into setEntry.
		setPath(null, null);
		statusText = currentItem.name;
		String mLogosDir = Utils.getLogosDir();
		if ((currentItem.logo != null) && (mLogosDir != null) && (mLogosDir.length() > 0)) {
			// The logo file is looked up in the logos directory, and the channel name is passed as
			// the cover label.
			coverView.setLabels(mLogosDir + File.separator + currentItem.logo, statusText);
		} else {
			coverView.setLabels(null, statusText);
		}
		coverStartTime = 0;
	}

	public void setPath(String path, Bitmap icon)
	{
		currentPath = path;
		progressIndex = 0;
		seekFraction = -1;
		hideEpg();
		if (currentPath == null) {
			return;
		}
		// Clearing the entry with null returns early, so the two setters do not recurse.
		setEntry(null);
		// Keeps only the part after the last '/' or '\', so "/sdcard/movies/a.mkv" becomes
		// "a.mkv"; a path that ends in a separator is kept whole.
		int lastIndex = Math.max(currentPath.lastIndexOf('/'), currentPath.lastIndexOf('\\'));
		if ((lastIndex != -1) && (lastIndex < currentPath.length() - 1)) {
			currentPath = currentPath.substring(lastIndex + 1);
		}
		statusText = playingText;
		// Without an icon, a snapshot is scheduled for drawCover to take 3000 ms from now.
		coverStartTime = icon == null ? System.currentTimeMillis() : 0;
		coverView.setLabel(null);
		if (icon != null) {
			coverView.setIcon(icon);
		}
	}

	public void setPlaylist(ArrayList<Channel> playList)
	{
		// Timeshifted entries are left alone; otherwise the current entry is swapped for the first
		// matching object in the new playlist.
		if ((currentItem == null) || (currentItem.archiveStart != 0) || (playList == null)) {
			return;
		}
		for (int idx = 0; idx < playList.size(); idx++) {
			if (currentItem.isSameAs(playList.get(idx))) {
				setEntry(playList.get(idx));
				return;
			}
		}
	}

	public void setIndex(int index)
	{
		progressIndex = index;
	}

	public boolean isShowing()
	{
		long t = System.currentTimeMillis();

		// For example, with hideTimeout 4000 the bar counts as showing until 4000 ms after
		// lastShowTime.
		return (hideTimeout != -1) && ((hideTimeout == 0) || (t - lastShowTime < hideTimeout));
	}

	public int getTimeout()
	{
		return hideTimeout;
	}

	public void toggleShow()
	{
		if (isShowing()) {
			// A timeout of 250 ms puts the bar straight into its fade-out window, so it fades away
			// over about 250 ms; a hidden bar is shown without a limit.
			showFor(250);
		} else {
			showFor(0);
		}
	}

	public void toggleEpgAnimation()
	{
		if (isShowing() == false) {
			hideEpg();
		} else {
			// Switching between 0 (show) and 250 (hide) restarts the 250 ms timer, so reversing
			// partway through replays the whole opposite slide.
			if (epgState != 0) {
				epgState = 0;
			} else {
				epgState = 250;
			}
			epgStartTime = System.currentTimeMillis();
		}
	}

	public void hideEpg()
	{
		if (epgView != null) {
			epgView.release();
			epgView = null;
		}
		epgState = -1;
		epgStartTime = 0;
	}

	public void resetSeek()
	{
		seekFraction = -1;
	}

	public float getSeekFraction()
	{
		return seekFraction;
	}

	public int getMode()
	{
		return osdMode;
	}

	public void initSeekBar()
	{
		if (seekBar != null)
			return;
		// Created only once, and it covers the same bottom quarter as the bar background.
		seekBar = new SeekBarView(0.0f, .75f, 1.0f, .25f);
	}
}

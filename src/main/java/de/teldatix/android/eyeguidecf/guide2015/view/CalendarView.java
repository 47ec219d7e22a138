package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.DisplayUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * View showing calendar entries in colored columns below tab headers, next to a time line,
 * with scrolling via drag and zooming via pinch.
 */
public final class CalendarView extends View {

	/** Geometry index, colors and text of a single calendar entry or tab header. */
	private final class CalendarEntry {
		/** Lecture represented by this entry, or null for tab headers. */
		Lecture entry = null;
		/** Text lines shown inside calendar entry. */
		final ArrayList<String> lines;
		/** Label of the entry, used as tab label for headers. */
		final String label;

		/** Index of entry inside its draw points array. */
		final int index;
		/** Fill color of entry. */
		final int fillColor;
		/** Color used to draw the text of this entry. */
		final int textColor;
		/** Color of the outline of this entry.
		 * A value of {@link Color#TRANSPARENT} prevents drawing the outline.
		 */
		int highlightColor;

		/** Creates CalendarEntry with the given parameter values.
		 * @param label Text shown inside entry.
		 * @param index	Index inside its draw points array.
		 * @param fillColor Color used to fill entry.
		 * @param textColor
		 * 		Color used to draw the text of entry.
		 * 	A value of {@link Color#TRANSPARENT} draws black text on a translucent fill.
		 * @param width	Maximum width of entry in pixels.
		 * @param height Maximum height of entry in pixels.
		 */
		@SuppressWarnings("SameParameterValue")
		public CalendarEntry(final String label, final int index, final int fillColor, final int textColor, final float width, final float height) {
			// Entries start without an outline. Only the Lecture constructor sets one, and
			// cachePaints creates no outline paint for a transparent color.
			highlightColor = Color.TRANSPARENT;
			this.index = index;

			final int r = Color.red(fillColor);
			final int g = Color.green(fillColor);
			final int b = Color.blue(fillColor);
			// A transparent text color selects the translucent style. The fill keeps its RGB but
			// gets alpha 128, so opaque red 0xFFFF0000 becomes 0x80FF0000, and the text is drawn
			// black.
			this.fillColor = (textColor == Color.TRANSPARENT) ? Color.argb(128, r, g, b) : fillColor;
			this.textColor = textColor != Color.TRANSPARENT ? textColor : Color.BLACK;

			darkenColor(fillColor, 50);
			// Text is wrapped inside a columnGap margin on every side, so a 150dp wide entry
			// leaves 142dp for text. textPaint must already have its final size here, because
			// wrapText measures with it.
			lines = wrapText(label, width - 2 * columnGap, height - 2 * columnGap);

			this.label = label;
		}

		/** Creates CalendarEntry from the given Lecture with the given parameter values.
		 * @param entry Source Lecture to create CalendarEntry from.
		 * @param index	Index inside its draw points array.
		 * @param fillColor Color used to fill entry.
		 * @param textColor
		 *      Color used to draw the text of entry.
		 *      A value of {@link Color#TRANSPARENT} draws black text on a translucent fill.
		 * @param width	Maximum width of entry in pixels.
		 * @param height Maximum height of entry in pixels.
		 */
		public CalendarEntry(final Lecture entry, final int index, final int fillColor, final int textColor, final float width, final float height) {
			// A lecture entry shows the lecture title as its label and wrapped text.
			this(entry.getTitle(), index, fillColor,
					textColor, width, height);

			// entries with sync state 4 or 8 get a green outline
			final int state = SyncManager.getInstance().getItemState(entry);
			// Either flag value 4 or 8 in the sync item state is enough for the green outline.
			if ((state & 4) != 0 || (state & 8) != 0) {
				highlightColor = Color.GREEN;
			}

			// The lecture is set only after delegating, so getLecture stays null for tab headers
			// built with the label constructor.
			this.entry = entry;
		}

		/** Wraps the given text into as many lines as needed while considering the given parameter values.
		 * @param text Text to be wrapped.
		 * @param width	Maximum width in pixels.
		 * @param height Maximum height in pixels.
		 * @return ArrayList containing wrapped text lines.
		 */
		@SuppressWarnings("SameParameterValue")
		private ArrayList<String> wrapText(final String text, final float width, final float height) {
			// Each call handles only the first physical line. The text after its line break is
			// wrapped by the recursive call with the remaining height.
			String str = text;
			final ArrayList<String> lines = new ArrayList<>();
			final Paint.FontMetrics fm = textPaint.getFontMetrics();
			final float lineHeight = -fm.ascent + fm.descent;

			// A trailing carriage return before the line break is dropped, so CRLF text wraps like
			// LF text. Empty text yields a single empty line.
			int splitIndex = text.indexOf("\n");
			if (splitIndex >= 0)
				str = text.substring(0, splitIndex);
			if (str.length() > 0 && str.charAt(str.length() - 1) == '\r')
				str = str.substring(0, str.length() - 1);

			// The width includes an ellipsis only once one is appended below.
			float textWidth = textPaint.measureText(str);
			// index at which the remaining text starts
			int restIndex = 1;
			// whether the character at restIndex is a separator to be skipped
			boolean skipSeparator = false;

			// no room for a second line, so this line ends with an ellipsis
			final boolean fail = height < 2 * lineHeight + fm.descent;
			boolean truncated = false;
			// With no room for another line but more text after the break, the line gets an
			// ellipsis even if it already fits.
			if (fail && splitIndex >= 0) {
				str = str + "\u2026";
				textWidth = textPaint.measureText(str);
				truncated = true;
			}

			boolean splitAtSeparator = true;
			// Shortens str until it fits the width. Each round cuts at the last space, or drops
			// one character when there is no space or fail is set. With fail, the ellipsis is
			// added again after every cut, so the measured width includes it.
			while (true) {
				// The line fits. The rest of the text starts at splitIndex: the line break, the
				// space or character cut at, or -1 when the whole remaining text fits on this
				// line.
				if (!(textWidth > width)) {
					restIndex = splitIndex;
					skipSeparator = splitAtSeparator;
					break;
				}

				// try to split at space char
				splitIndex = fail ? -1 : str.lastIndexOf(" ");
				splitAtSeparator = true;

				if (splitIndex < 0) {
					// no space found, just cut off the last character (before the ellipsis)
					splitIndex = str.length() - 1 - (truncated ? 1 : 0);
					// A single character that is still too wide ends the loop as it is. restIndex
					// then stays 1, so wrapping continues after that character unless fail is set.
					if (splitIndex <= 0) {
						break;
					}
					splitAtSeparator = false;
				}

				str = str.substring(0, splitIndex);
				if (fail) {
					// append ellipsis
					str = str + "\u2026";
					truncated = true;
				}

				textWidth = textPaint.measureText(str);
			}

			// add line to array
			lines.add(str);
			// Recursion stops on the last line that fits (fail) or when nothing is left. Each
			// level subtracts one truncated line height plus leading. For example, ascent -15 and
			// descent 4 give 19px per line.
			if (restIndex >= 0 && !fail) {
				float remainingHeight = height - ((int) (lineHeight) + fm.leading);
				// A space or line break split on is skipped, so the next line does not start with
				// it. A mid-word cut keeps every character.
				lines.addAll(wrapText(text.substring(restIndex + (skipSeparator ? 1 : 0)), width, remainingHeight));
			}

			return lines;
		}

		/** Returns fill color of entry
		 * @return Fill color of entry.
		 */
		public int getFillColor() {
			return fillColor;
		}

		/** Returns index of entry.
		 * @return Index of entry.
		 */
		public int getIndex() {
			return index;
		}

		/** Returns the associated Lecture this CalendarEntry represents.
		 * @return Lecture this CalendarEntry represents.
		 */
		public Lecture getLecture() {
			return entry;
		}

		/** Returns label of entry (tab labels).
		 * @return Label of entry.
		 */
		public String getLabel() {
			return label;
		}

		/** Returns text lines inside this CalendarEntry.
		 * @return ArrayList containing text lines inside this CalendarEntry.
		 */
		public ArrayList<String> getLines() {
			return lines;
		}

		/** Returns the outline color of this entry.
		 * @return Outline color of this entry, {@link Color#TRANSPARENT} if none.
		 */
		public int getHighlightColor() {
			return highlightColor;
		}
	}

	/** Metrics of the current device. */
	private static final DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics();

	/** Color of grid lines. */
	private final int gridColor = Color.argb(255, 191, 191, 191);

	/** Second, lighter color for grid lines. */
	private final int lightGridColor = Color.argb(255, 223, 223, 223);

	/** Unscaled font size (16sp) in pixels. */
	private static final float textSize = 16f * displayMetrics.scaledDensity;

	/** Used to cache fill and outline paints. */
	private HashMap<String, Paint> paintCache;

	/** Top margin of the hour grid, also used as spacing around the all-day row. */
	private static final float timeLineWidth = 20f * displayMetrics.scaledDensity;

	/** Default width of border by which entries are separated. */
	private static final float columnGap = 4f * displayMetrics.scaledDensity;
	/** Default width of calendar column. */
	private static final float columnWidth = 150f * displayMetrics.scaledDensity;
	/** Height of one hour. */
	private static final float hourHeight = 150f * displayMetrics.scaledDensity;
	/** Height of calendar representing one minute.  */
	private static final float minuteHeight = hourHeight / 60f;

	/** Height allocated for all-day events.  */
	private static final float allDayHeight = 1.5f * hourHeight;
	/** Vertical offset of the first hour label. */
	private static final float headerOffset = timeLineWidth + 15f * minuteHeight;

	/** Width of grid lines and outlines. */
	private static final float strokeWidth = displayMetrics.scaledDensity * 0.5f * 2f;

	/** Minimum allowed zoom value.
	 * The default is set to 0.1f, but will be changed according to visible area/content view size ratio.
	 */
	private static float fitScale = 0.1f;

	/** Unscaled corner radius of entries in pixels. */
	private static final float baseCornerRadius = 8f * displayMetrics.scaledDensity;
	/** Corner radius of entries in pixels. This value is updated based on current scale of entries view.*/
	private float cornerRadius;

	/** Minimum width of the time line column. */
	private static final float minLabelWidth = 50f * displayMetrics.scaledDensity;

	/** Data source interface used to fetch calendar related data from client code. */
	public interface CalendarDataSource {
		/** Returns number of different entry types.
		 * @return Number of different entry types.
		 */
		int getCount();

		/** Returns title for entry type corresponding to the given value.
		 * @param type Entry type index.
		 * @return The full description of entry type.
		 */
		String getTabLabel(int type);

		/** Returns list containing all entries matching the given type value from this data source.
		 * @param type Entry type index.
		 * @return List containing all entries with the given type index.
		 */
		List<Lecture> getEntries(int type);

		/** Returns the color of entries with the given type and whether they are drawn
		 * with a translucent fill and black text.
		 * @param type Entry type index.
		 * @return Color and translucency flag of entries with the given type.
		 */
		androidx.core.util.Pair<Integer, Boolean> getEntryData(int type);
	}

	/** Interface to be implemented by client code wanting to be notified about click events on entries.  */
	public interface CalendarEntryClickListener {
		/** This method gets called whenever an entry has been clicked.
		 * @param entry Entry which has been clicked.
		 */
		@SuppressWarnings("UnusedParameters")
		void onEntryClicked(Lecture entry);

		/** This method gets called whenever a tab header has been clicked.
		 * @param label Label of the tab which has been clicked.
		 */
		void onTabClicked(String label);
	}

	/** Loads calendar data from a {@link CalendarDataSource} and computes all draw positions.
	 */
	private class CalendarLoadTask {
		private CalendarDataSource source;
		private Bundle bundle;

		private final int width;
		private final int height;

		/** Context used to format hour labels.*/
		private Context context;

		public CalendarLoadTask(final CalendarDataSource source, final Bundle bundle) {
			this.source = source;
			this.bundle = bundle;

			// The view size is captured when the task is created. Before layout, getWidth and
			// getHeight return 0.
			this.width = getWidth();
			this.height = getHeight();
			this.context = getContext();
		}

		/** Applies the loaded data: restores the saved view state or scrolls to the current time.
		 * @param result Unused.
		 */
		protected void onPostExecute(final Void result) {
			// A restored state takes precedence. Otherwise the initial position depends on where
			// the current time lies.
			if (!restoreState(bundle)) {
				final float nowY = timeToY(new Date());
				// nowY is an unscaled content position. The freshly built matrices are still
				// identity here, so it compares directly with the view height.
				if (nowY > height) {
					// center current time vertically
					final float shift = -nowY + height * 0.5f;
					timeLineMatrix.translate(0f, shift);
					timeLineMatrix.mapPoints(timePoints, timeBase);
					entriesMatrix.translate(0f, shift);
					entriesMatrix.mapPoints(entryPoints, entryBase);
				} else {
					// Otherwise the entries are shifted right by the time line width. translate
					// then clamps the offset through clampTranslation.
					entriesMatrix.translate(timeLineMatrix.getContentWidth(), 0f);
					entriesMatrix.mapPoints(entryPoints, entryBase);
				}
			}
			// Clearing loadTask lets onDraw paint the content again.
			loadTask = null;
			invalidate();
		}

		/** Returns the width of the time line column, at least {@link #minLabelWidth}.
		 * @return Width of the time line column.
		 */
		float computeLabelWidth() {
			// This also sets the shared calendar's minute to 0. The hour label loop relies on
			// that, because it only sets HOUR_OF_DAY.
			final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
			final float minWidth = minLabelWidth;
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			final float textWidth = textPaint.measureText(timeFormat.format(calendar.getTime()));
			// Labels wider than the minimum get 10px padding, so 70px of text gives 80px. Narrower
			// ones use minLabelWidth.
			return textWidth >= minWidth ? 10f + textWidth : minWidth;
		}

		/** Loads all entries from the data source and computes the draw points of entries, tabs and hour labels.
		 * @param params Unused.
		 * @return Always null.
		 */
		protected Void doInBackground(final Object... params) {
			// Everything derived from an earlier data set is dropped, including the selection and
			// the cached paints.
			selectedEntry = null;
			paintCache.clear();
			entryMap = new HashMap<>();
			entryHeaders = new ArrayList<>();

			final ArrayList<Float> entryDrawPoints = new ArrayList<>(); // entries and grid lines
			final ArrayList<Float> tabsDrawPoints = new ArrayList<>(); // horizontal tabs scale

			// The text size is set before any CalendarEntry is built, because wrapText measures
			// with textPaint. Flooring gives a whole-pixel size at scale 1.
			textPaint.setTextSize((float) Math.floor(textSize));
			highlightTextPaint.setTextSize(textPaint.getTextSize());

			// Hours return to 8..20 and are then extended by splitIntoColumns.
			resetHours();
			float xRun = columnGap;

			final HashMap<Integer, ArrayList<ArrayList<Lecture>>> lectures = new HashMap<>(); // entry columns by type
			// All types are split before any position is computed. splitIntoColumns may extend the
			// hour list, and topOf and timeToY depend on its first hour and on whether an all-day
			// row exists.
			for (int type = 0; type < source.getCount(); ++type) {
				lectures.put(type, splitIntoColumns(source.getEntries(type)));
			}

			// Create tab list.
			for (int type = 0; type < source.getCount(); ++type) {
				final ArrayList<ArrayList<Lecture>> sortedLectures = lectures.get(type);

				// add header
				final androidx.core.util.Pair<Integer, Boolean> res = source.getEntryData(type);
				// res.first is the type color and res.second the translucency flag.
				final int fillColor = res.first;
				final boolean translucent = res.second;

				final String label = source.getTabLabel(type);
				// 0 is Color.TRANSPARENT, which selects a translucent fill with black text. -1 is
				// Color.WHITE text on an opaque fill.
				final CalendarEntry header = new CalendarEntry(
						label,
						tabsDrawPoints.size(),
						fillColor,
						translucent ? 0 : -1,
						sortedLectures.size() * columnWidth + (sortedLectures.size() - 1) * columnGap,
						15 * minuteHeight);
				entryHeaders.add(header);
				cachePaints(header);

				// A type with n columns spans n column widths plus the n-1 gaps between them, so 3
				// columns give 3*150dp + 2*4dp = 458dp. Six floats per tab follow, and the header
				// index points at the first of them.
				final float headerWidth = sortedLectures.size() * columnWidth + (sortedLectures.size() - 1) * columnGap;
				// tab rectangle points (left, top, right, bottom), text position points (x, y)
				tabsDrawPoints.add(xRun);
				tabsDrawPoints.add(0f);
				tabsDrawPoints.add(headerWidth + xRun);
				tabsDrawPoints.add(15f * minuteHeight);
				tabsDrawPoints.add(xRun);
				tabsDrawPoints.add(columnGap);

				for (int column = 0; column < sortedLectures.size(); ++column) {
					final ArrayList<Lecture> lectureColumn = sortedLectures.get(column);
					for (int i = 0; i < lectureColumn.size(); ++i) {
						final Lecture lecture = lectureColumn.get(i);

						// setup and create entry
						final float top = topOf(lecture);
						final float left = xRun;
						final float bottom = top + heightOf(lecture);
						final float right = left + columnWidth;

						final float textTop = top + columnGap;
						final float textLeft = left + columnGap;

						int lectureFillColor = lecture.getColor();
						final int textColor;
						if (lectureFillColor == -1) {
							// no own color: lectures with flag 2 are gray, others use the type color
							lectureFillColor = lecture.hasFlag(2)
									? Color.LTGRAY
									: fillColor;
							textColor = Color.TRANSPARENT;
						} else {
							textColor = Color.WHITE;
						}
						// The index is the offset of the first of the six floats added below.
						// entryMap is keyed by the same offset.
						final CalendarEntry entry = new CalendarEntry(
								lecture,
								entryDrawPoints.size(),
								lectureFillColor,
								textColor,
								right - left,
								bottom - top);
						entryMap.put(entry.getIndex(), entry);
						cachePaints(entry);

						// add positions to drawPoints list
						entryDrawPoints.add(left);
						entryDrawPoints.add(top);
						entryDrawPoints.add(right);
						entryDrawPoints.add(bottom);
						entryDrawPoints.add(textLeft);
						entryDrawPoints.add(textTop);
					}
					// Each column advances by its width plus one gap.
					xRun += columnWidth + columnGap;
				}
				// Each type adds one more gap, which separates neighbouring tab groups.
				xRun += columnGap;
			}
			// The content width includes one empty column width after the last type.
			xRun+=columnWidth;
			// The content height counts one hourHeight per hour row.
			float yRun = hours.size() * hourHeight;

			// fitScale is the smallest zoom that still shows the whole content. A 1080px wide view
			// with 2160px of content gives 0.5, unless the height ratio is smaller. The field is
			// static, so the last load sets it for every CalendarView.
			fitScale = Math.min((float)width / xRun, (float)height / yRun);

			// this.headerDrawPoints must be equal drawPoints for scaling
			tabBase = new float[tabsDrawPoints.size()];
			for (int i = 0; i < tabsDrawPoints.size(); ++i)
				tabBase[i] = tabsDrawPoints.get(i);
			tabPoints = Arrays.copyOf(tabBase, tabBase.length);
			tabsMatrix = new ViewportMatrix(xRun, 15 * minuteHeight);

			// Grid lines follow all entries in the same array, so one mapPoints call transforms
			// both. drawGridLines starts reading at this offset.
			gridStartIndex = entryDrawPoints.size();

			// add hour lines
			float odd = timeLineWidth;
			// Each hour gets a full line (4 floats spanning the content width) and, except for the
			// last hour, a half line. The all-day row uses halves of allDayHeight and is followed
			// by an extra timeLineWidth gap. This matches timeToY: the first hour line then sits
			// at timeLineWidth + allDayHeight + timeLineWidth.
			for (int hour = 0; hour < hours.size(); ++hour) {
				// full hour line
				entryDrawPoints.add(0f);
				entryDrawPoints.add(odd);
				entryDrawPoints.add(xRun);
				entryDrawPoints.add(odd);
				odd += hours.get(hour) == -1 ? (allDayHeight * 0.5) : (hourHeight * 0.5);

				if (hour != hours.size() - 1) {
					// half hour line
					entryDrawPoints.add(0f);
					entryDrawPoints.add(odd);
					entryDrawPoints.add(xRun);
					entryDrawPoints.add(odd);
					odd += hours.get(hour) == -1 ? (allDayHeight * 0.5) : (hourHeight * 0.5);
				}

				if (hours.get(hour) == -1) odd += timeLineWidth;
			}

			// this.entryDrawPoints must be equal tempList for scaling
			entryBase = new float[entryDrawPoints.size()];
			for (int i = 0; i < entryDrawPoints.size(); ++i)
				entryBase[i] = entryDrawPoints.get(i);
			entryPoints = Arrays.copyOf(entryBase, entryBase.length);

			entriesMatrix = new ViewportMatrix(xRun, yRun);

			// The list is reused for hour label positions, two floats (x, y) per label. xRun holds
			// a vertical offset from here on.
			entryDrawPoints.clear();

			// create times list
			xRun = headerOffset;

			hourLabels = new ArrayList<>();
			final DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);

			final float labelWidth = computeLabelWidth();
			for (int i = 0; i < hours.size(); ++i) {
				final int hour = hours.get(i);
				if (hour == -1) {
					hourLabels.add("\u221E");
				}
				else {
					// Hour 24 is formatted as midnight. The minute is already 0 from
					// computeLabelWidth.
					calendar.set(Calendar.HOUR_OF_DAY, hour == 24 ? 0 : hour);
					hourLabels.add(dateFormat.format(calendar.getTime()));
				}
				// Each label is centered horizontally within labelWidth.
				entryDrawPoints.add((labelWidth - textPaint.measureText(hourLabels.get(hourLabels.size() - 1))) * 0.5f);
				if (hour == -1) {
					// The label y is half the text size below the running offset, so 16px text
					// sits 8px lower. The all-day label sits in the middle of its row, and the
					// next label moves down by the row and its trailing gap.
					entryDrawPoints.add(0.5f * textPaint.getTextSize() + xRun + allDayHeight * 0.5f);
					xRun += allDayHeight + timeLineWidth;
				}
				else {
					entryDrawPoints.add(0.5f * textPaint.getTextSize() + xRun);
					xRun += hourHeight;
				}
			}

			// this.timesDrawPoints must be equal to drawPoints for scaling
			timeBase = new float[entryDrawPoints.size()];
			for (int i = 0; i < entryDrawPoints.size(); ++i)
				timeBase[i] = entryDrawPoints.get(i);
			timePoints = Arrays.copyOf(timeBase, timeBase.length);

			timeLineMatrix = new ViewportMatrix(labelWidth, yRun);

			return null;
		}

		/** Returns the height of the given Lecture.
		 * @param lecture Lecture to compute the height for.
		 * @return Height of the given Lecture.
		 */
		private float heightOf(final Lecture lecture) {
			// All-day entries fill their row minus a timeLineWidth margin above and below. topOf
			// places them at 2*timeLineWidth, one margin below the row start.
			if (lecture.isAllDay())
				return allDayHeight - 2 * timeLineWidth;

			// Durations under 15 minutes are drawn as 15 minutes. At 2.5dp per minute, a 10 minute
			// lecture gets 37.5dp instead of 25dp.
			final long minutes = (lecture.getEndDate().getTime() - lecture.getBeginDate().getTime()) / 1000 / 60;
			return Math.max(15, minutes) * minuteHeight;
		}

		/** Returns the top position of the given Lecture.
		 * @param lecture Lecture to compute the top position for.
		 * @return Top position of the given Lecture.
		 */
		private float topOf(final Lecture lecture) {
			if (lecture.isAllDay())
				return 2 * timeLineWidth;
			return timeToY(lecture.getBeginDate());
		}

		/** Resets the hour list to the default hours 8 to 20.  */
		void resetHours() {
			hours = new ArrayList<>();
			for (int hour = 8; hour <= 20; ++hour)
				hours.add(hour);
		}

		/** Returns ArrayList of ArrayList all containing the same type of Lecture after comparing them,
		 * where each inner ArrayList contains one separate column of entries to be drawn.
		 * The hour list is extended to fit all given lectures.
		 * @param lectures List of Lecture to be separated into different columns.
		 * @return ArrayList of columns of Lecture surrounded by an ArrayList of all columns.
		 */
		private ArrayList<ArrayList<Lecture>> splitIntoColumns(final List<Lecture> lectures) {
			// All lectures start in one column, and conflicting ones move one column to the right.
			// Columns are processed in turn, so the column list grows while it is iterated.
			final ArrayList<ArrayList<Lecture>> columns = new ArrayList<>();
			final ArrayList<Lecture> col = new ArrayList<>(lectures);
			columns.add(col);

			// columns.size() must be checked inside loops because its value can change
			for (int columnIndex = 0; columnIndex < columns.size(); ++columnIndex) {
				final ArrayList<Lecture> column = columns.get(columnIndex);
				if (column.size() == 1) {
					// run simple check once to adjust day times
					ensureHoursFor(column.get(0));
				}
				else if (column.size() > 1) {
					// Sorting happens here, so lectures moved into a column are ordered when that
					// column is reached.
					Collections.sort(column, entryComparator);

					for (int entryIndex = 1; entryIndex < column.size(); ++entryIndex) {
						final Lecture lecture = column.get(entryIndex);
						final Lecture previousEntry = column.get(entryIndex - 1);
						ensureHoursFor(lecture);
						ensureHoursFor(previousEntry);

						// This is a conflict when the previous entry is all-day or this one starts
						// before the previous display end. All-day entries sort last, so each
						// column keeps at most one all-day entry. For example, 10:00–10:05 counts
						// as ending 10:15, so a lecture at 10:10 moves right.
						if (previousEntry.isAllDay() || lecture.getBeginDate().getTime() < minDisplayEnd(previousEntry)) {
							// advance current entry by one column
							if (columnIndex == columns.size() - 1) {
								// add next column if we advance the last so far available column
								columns.add(new ArrayList<Lecture>());
							}
							column.remove(entryIndex);
							columns.get(columnIndex + 1).add(lecture);

							// correct conflict checks after entry has been removed
							--entryIndex;
						}
					}
				}
			}

			return columns;
		}

		/** Caches outline and fill paints needed by the given entry.
		 * @param entry Entry to cache paints for.
		 */
		private void cachePaints(final CalendarEntry entry) {
			// A transparent outline gets no paint, so drawEntry finds none and skips the outline.
			final String outline = outlineKey(entry.getHighlightColor());
			if (entry.getHighlightColor() != 0 && !paintCache.containsKey(outline)) {
				final Paint paint = new Paint();
				paint.setStrokeWidth(strokeWidth);
				paint.setColor(entry.getHighlightColor());
				paint.setStyle(Paint.Style.STROKE);
				paintCache.put(outline, paint);
			}
			final String fill = fillKey(entry.getFillColor());
			// Entries with the same fill color share one Paint instance.
			if (!paintCache.containsKey(fill)) {
				final Paint paint = new Paint();
				paint.setColor(entry.getFillColor());
				paint.setStyle(Paint.Style.FILL);
				paintCache.put(fill, paint);
			}
		}
	}

	/** Index in {@link #entryPoints} at which the grid line points start. */
	private int gridStartIndex = 0;

	/** Paint used to fill the background. */
	private Paint backgroundPaint;
	/** Paints used to draw the grid lines, alternating per line. */
	private Paint gridPaint, lightGridPaint;
	/** Paint used to fill the all-day row. */
	private Paint weekendPaint;
	/** Decorative paint object used to highlight the current time. */
	private Paint nowPaint;
	/** Paint object used to draw text in default color. */
	private Paint textPaint;
	/** Paint object used to draw text in highlight color. */
	private Paint highlightTextPaint;

	/** Mapping from entry position in {@link #entryBase} to its CalendarEntry. */
	private HashMap<Integer, CalendarEntry> entryMap;
	/** Tab header entries. */
	private ArrayList<CalendarEntry> entryHeaders;
	/** Unscaled positions of entries and grid lines. */
	private float[] entryBase;
	/** Transformed positions of entries and grid lines to be drawn. */
	private float[] entryPoints;

	/** Initial positions of scaled tabs. */
	private float[] tabBase;
	/** Adaptable positions of tabs to be drawn. */
	private float[] tabPoints;

	/** Initial drawing positions of time labels. */
	private float[] timeBase;
	/** Adaptable drawing positions of time labels. */
	private float[] timePoints;
	/** Time labels as strings */
	private ArrayList<String> hourLabels;

	/** Temporary object used to speed up frequent matrix related operations. */
	private final float[] matrixValues = new float[9];
	/** Current active listener connected to this View or null if none. */
	CalendarEntryClickListener listener;

	/** Transformation of the tab headers, scrolled horizontally. */
	private ViewportMatrix tabsMatrix;
	/** Transformation of the entries, scrolled in both directions. */
	private ViewportMatrix entriesMatrix;
	/** Transformation of the time line, scrolled vertically. */
	private ViewportMatrix timeLineMatrix;

	/** Lecture beneath latest touch down or null if none. */
	private Lecture selectedEntry;
	/** Tab label beneath latest touch down or null if none. */
	private String selectedLabel;

	/** Calendar object used to manipulate and get formatted text. */
	private Calendar calendar;

	/** Represents the x and y coordinates at which the latest scale gesture started. */
	private PointF pinchCenter = new PointF();

	/** Represents distance in pixels between two fingers while executing a pinch. */
	private float pinchStartDistance = 1f;

	/** Hours shown in the time line; {@code -1} stands for the all-day row.  */
	private ArrayList<Integer> hours;

	/** Pending load task, or null once loading has finished. */
	private CalendarLoadTask loadTask;

	/** Scale factor describing the current scale ratio. */
	private float currentScale = 1f;

	/** Orders all-day lectures last and all others by start time. */
	private final Comparator<Lecture> entryComparator =
			new Comparator<Lecture>() {
		@Override
		public int compare(Lecture lect1, Lecture lect2) {
			if (lect1.isAllDay()) {
				if (!lect2.isAllDay())
					return 1;
				return 0;
			} else if (lect2.isAllDay()) {
				if (lect1.isAllDay())
					return 0;
				return -1;
			}
			return lect1.getBeginDate().compareTo(lect2.getBeginDate());
		}
	};

	/** Current touch gesture: no interaction, a drag or a pinch. */
	private int touchMode = NONE;
	/** Default value of {@link #touchMode} representing that no finger is currently touching the screen. */
	private static final int NONE = 0;
	/** Value of {@link #touchMode} representing that one finger drags the view.  */
	private static final int DRAG = 1;
	/** Value of {@link #touchMode} representing that two fingers pinch the view.  */
	private static final int PINCH = 2;

	/** Used for point translation while drag gesture is active. */
	private PointF touchDown = new PointF();

	/** Creates a new CalendarView with the given Context not yet assigned any CalendarDataSource. */
	public CalendarView(final Context context) {
		this(context, null);
	}

	/** Creates a new CalendarView with the given Context not yet assigned any CalendarDataSource. */
    public CalendarView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
	}

    /** Creates a new CalendarView with the given Context not yet assigned any CalendarDataSource. */
	public CalendarView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		initPaints();
	}

	/** Returns whether current hours start with a special {@code -1} value used for an all day row.
	 * @return Whether current hours start with a special {@code -1} value used for an all day row.
	 */
	private boolean hasAllDayRow() {
		// hours is never empty: it always starts with 8..20 and is only extended.
		return hours.get(0) == -1;
	}

	/** Used to initialize all needed paint objects. */
	private void initPaints() {
		calendar = Calendar.getInstance();

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Paint.Style.FILL);

		weekendPaint = new Paint();
		weekendPaint.setColor(Color.LTGRAY);
		weekendPaint.setStyle(Paint.Style.FILL);

		gridPaint = new Paint();
		gridPaint.setStrokeWidth(strokeWidth);
		gridPaint.setColor(gridColor);
		gridPaint.setStyle(Paint.Style.STROKE);

		lightGridPaint = new Paint();
		lightGridPaint.setStrokeWidth(strokeWidth);
		lightGridPaint.setColor(lightGridColor);
		lightGridPaint.setStyle(Paint.Style.STROKE);

		nowPaint = new Paint();
		nowPaint.setStrokeWidth(2f);
		nowPaint.setColor(Color.RED);
		nowPaint.setStyle(Paint.Style.STROKE);

		// This copies textPaint, so it shares the text size and bold typeface. Only the color
		// differs.
		highlightTextPaint = new Paint(this.textPaint);
		highlightTextPaint.setColor(Color.RED);

		gridStartIndex = 0;
		paintCache = new HashMap<>();
		initHours();

		cornerRadius = baseCornerRadius;

		listener = null;
	}

	/** Initializes the list of hours with the default hours 8 to 20. */
	void initHours() {
		hours = new ArrayList<>();

		for (int i = 8; i <= 20; ++i) {
			hours.add(i);
		}
	}

	/** Used to initialize this View by forwarding the given
	 * CalendarDataSource to the internal rendering process.
	 * @param source Data source used to extract data from.
	 * @param bundle Saved view state to restore, or null.
	 */
	public void setData(final CalendarDataSource source, final Bundle bundle) {
		// Loading runs synchronously on the caller's thread. loadTask is non-null only while it
		// runs.
		loadTask = new CalendarLoadTask(source, bundle);
		loadTask.onPostExecute(loadTask.doInBackground(source, bundle));
	}

	/** Stores the current view state into the given Bundle.
	 * @param outState Bundle to store view states into.
	 */
	public void saveState(final Bundle outState) {
		// Nothing is saved before data has been loaded.
		if (entriesMatrix != null && tabsMatrix != null && timeLineMatrix != null) {
			outState.putString("CalendarViewEntriesMatrixBundle", entriesMatrix.serialize());
			outState.putString("CalendarViewTabsMatrixBundle", tabsMatrix.serialize());
			outState.putString("CalendarViewTimeLineMatrixBundle", timeLineMatrix.serialize());
			outState.putFloat("scale", currentScale);
		}
	}

	/** Restores this view's state according to the given Bundle,
	 * @param savedInstanceState Bundle to retrieve view states from.
	 * @return Whether views have been successfully restored from the given Bundle.
	 */
	private boolean restoreState(final Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return false;

		// A missing or malformed matrix aborts the restore, and the default position is used
		// instead. Matrices restored before the failure keep their restored values.
		if (!entriesMatrix.restore(savedInstanceState.getString("CalendarViewEntriesMatrixBundle")))
			return false;
		if (!tabsMatrix.restore(savedInstanceState.getString("CalendarViewTabsMatrixBundle")))
			return false;
		if (!timeLineMatrix.restore(savedInstanceState.getString("CalendarViewTimeLineMatrixBundle")))
			return false;

		// update base drawPoints array
		tabsMatrix.mapPoints(tabPoints, tabBase);
		entriesMatrix.mapPoints(entryPoints, entryBase);
		cornerRadius = entriesMatrix.mapRadius(baseCornerRadius);
		// The text size follows the entry zoom, rounded to whole pixels.
		textPaint.setTextSize(Math.round(textSize * entriesMatrix.getScale()));
		highlightTextPaint.setTextSize(textPaint.getTextSize());

		// update base drawPoints array
		timeLineMatrix.mapPoints(timePoints, timeBase);
		currentScale = savedInstanceState.getFloat("scale");

		if (currentScale < fitScale)
			zoomBy(fitScale); // zoom back in if the saved scale is below the allowed minimum

		return true;
	}

	/** Returns the given color with each color channel reduced by the given amount.
	 * @param color Color to be darkened.
	 * @param amount Amount to subtract from each color channel.
	 * @return Darkened color.
	 */
	int darkenColor(final int color, final int amount) {
		// Alpha is kept. For example, (200, 100, 30) darkened by 50 gives (150, 50, 0).
		final int alpha = Color.alpha(color);
		final int r = Color.red(color);
		final int g = Color.green(color);
		final int b = Color.blue(color);
		return Color.argb(alpha, subtractClamped(r, amount), subtractClamped(g, amount), subtractClamped(b, amount));
	}

	/** Subtracts from first number the second number, but no less than 0.
	 * @param value First number.
	 * @param minus Second number.
	 * @return Subtracted first number.
	 */
	int subtractClamped(final int value, final int minus) {
		// Negative results clamp to 0, so 30 - 50 gives 0.
		final int result = value - minus;
		return result < 0 ? 0 : result;
	}

	/** Drawing method called whenever this view is to be rendered.
	 * @param canvas Canvas to be used for this instances drawing.
	 */
	@Override
    public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// set and draw background color
		canvas.drawPaint(backgroundPaint);

		// Before data is loaded, only the background is drawn.
		if (entryBase != null && entryBase.length > 0) {
			// wait until the load task has finished
			if (loadTask != null) return;

			// Order matters here. The tab and time line backgrounds paint over entries scrolled
			// beneath them, and the now line is drawn on top of everything.
			drawEntries(canvas);
			drawEntryHeaders(canvas);
			drawTimeLineColumn(canvas);
			drawNowLine(canvas);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/** Called by {@link #onDraw(Canvas)} to render all static entry headers.
	 * @param canvas Canvas to draw entry headers onto.
	 */
	private void drawEntryHeaders(final Canvas canvas) {
		canvas.save();
		// The first background also covers the corner above the time line column.
		canvas.drawRect(new RectF(0, 0, getWidth(), tabsMatrix.scaledHeight()), backgroundPaint);
		// This uses the same 10px horizontal offset as drawEntries, so tabs stay aligned with
		// their columns.
		canvas.translate(timeLineMatrix.scaledWidth() + 10, 0);
		canvas.drawRect(new RectF(0, 0, getWidth(), tabsMatrix.scaledHeight()), backgroundPaint);

		canvas.drawLine(0, tabsMatrix.scaledHeight(), getWidth(), tabsMatrix.scaledHeight(), gridPaint);
		if (entryHeaders != null && !entryHeaders.isEmpty()) {
			for (final CalendarEntry calendarEntry : entryHeaders)
				drawEntry(canvas, calendarEntry, tabPoints, true);
		}
		canvas.restore();
	}

	/** Called by {@link #onDraw(Canvas)} to render time line column.
	 * @param canvas Canvas to draw time line column onto.
	 */
	private void drawTimeLineColumn(final Canvas canvas) {
		canvas.drawRect(new RectF(0, 0, timeLineMatrix.scaledWidth(), getHeight()), backgroundPaint);
		canvas.save();
		// This uses the same 10px vertical offset as drawEntries, so labels stay aligned with the
		// hour lines.
		canvas.translate(0, 10);
		canvas.drawRect(new RectF(0, 0, timeLineMatrix.scaledWidth(), getHeight()), backgroundPaint);
		canvas.drawLine(timeLineMatrix.scaledWidth(), 0, timeLineMatrix.scaledWidth(), getHeight(), gridPaint);

		drawHourLabels(canvas);
		canvas.restore();
	}

	/** Called by {@link #onDraw(Canvas)} to render all entries.
	 * @param canvas Canvas to draw entries onto.
	 */
	private void drawEntries(final Canvas canvas) {
		canvas.save();
		// Entries are drawn right of the time line and below the tabs, each with a 10px margin.
		// The point arrays stay in their own coordinates.
		canvas.translate(timeLineMatrix.scaledWidth() + 10, tabsMatrix.scaledHeight() + 10);

		if (entryMap != null && !entryMap.isEmpty()) {
			drawGridLines(canvas);

			for (final CalendarEntry calendarEntry : entryMap.values())
				drawEntry(canvas, calendarEntry, entryPoints, false);
		}
		canvas.restore();
	}

	/** Returns key used to access fill paint cache for entries corresponding to the given fill color.
	 * @param color Color to return cache key for.
	 * @return Key used to access fill paint cache for entries corresponding to the given fill color.
	 */
	private String fillKey(final int color) {
		// The prefix keeps fill and outline paints of the same color apart in the shared cache.
		return "fill" + Integer.toString(color);
	}

	/** Returns key used to access outline paint cache for entries corresponding
	 * to the given outline color.
	 * @param outlineColor Color to return cache key for.
	 * @return Key used to access outline paint cache for entries corresponding
	 * to the given outline color.
	 */
	private String outlineKey(final int outlineColor) {
		// This matches the key used in cachePaints, so a transparent outline finds no paint.
		return "outline" + Integer.toString(outlineColor);
	}

	/** Called by {@link #onDraw(Canvas)} to render red line marking the current time.
	 * @param canvas Canvas to draw red highlight line onto.
	 */
	private void drawNowLine(final Canvas canvas) {
		canvas.save();
		// Content x = 0 is mapped through entriesMatrix, so the line follows scrolling and zoom.
		// It runs from there to the right edge of the view.
		canvas.translate(0, tabsMatrix.scaledHeight() + 10);
		// position of the current time
		final float pt[] = new float[] {0, timeToY(new Date())};
		entriesMatrix.mapPoints(pt, pt);
		canvas.drawLine(pt[0], pt[1], getWidth(), pt[1], nowPaint);
		canvas.restore();
	}

	/** Returns the Y offset describing the given Date within the current vertical room.
	 * @param date Date to returns the Y offset of.
	 * @return Y offset describing the given Date within the current vertical room.
	 */
	private float timeToY(final Date date) {
		// Only hour and minute count. With first hour 8 and no all-day row, 9:30 gives
		// timeLineWidth + 90 * 2.5dp = 20dp + 225dp. Times before the first hour land higher and
		// may be negative.
		float y = timeLineWidth;
		if (hasAllDayRow())
			y += allDayHeight + timeLineWidth;

		// This overwrites the time held by the shared calendar.
		calendar.setTime(date);
		return y + ((calendar.get(Calendar.HOUR_OF_DAY) - getMinHour()) * 60 + calendar.get(Calendar.MINUTE)) * minuteHeight;
	}

	/** Called by {@link #onDraw(Canvas)} to render given CalendarEntry onto the given Canvas using given points.
	 * @param canvas Canvas to draw CalendarEntry onto.
	 * @param entry CalendarEntry to be drawn.
	 * @param points Points array containing vector and alignment information for the given CalendarEntry.
	 * @param drawingTabs Whether the text is centered, as done for tab headers.
	 */
	private void drawEntry(final Canvas canvas, final CalendarEntry entry, final float[] points, final boolean drawingTabs) {
		// index points at the first of six floats: left, top, right, bottom, text x and text y.
		int index = entry.getIndex();

		// fill entry
		Paint paint = paintCache.get(fillKey(entry.getFillColor()));
		// The Paint is shared by all entries of this color, so the full alpha for the selected
		// entry is undone right after drawing.
		int oldAlpha = 255;
		if (selectedEntry != null && selectedEntry.equals(entry.getLecture())) {
			// draw the selected entry opaque
			oldAlpha = paint.getAlpha();
			paint.setAlpha(255);
		}
		canvas.drawRoundRect(new RectF(points[index], points[index + 1], points[index + 2], points[index + 3]), cornerRadius, cornerRadius, paint);
		if (selectedEntry != null && selectedEntry.equals(entry.getLecture())) {
			paint.setAlpha(oldAlpha);
		}

		// draw outline
		final RectF targetRect = new RectF(points[index], points[index + 1], points[index + 2], points[index + 3]);
		paint = paintCache.get(outlineKey(entry.getHighlightColor()));
		if (paint != null) {
			canvas.drawRoundRect(targetRect, cornerRadius, cornerRadius, paint);
		}

		// draw label
		final Paint.FontMetrics fm = textPaint.getFontMetrics();
		final float ascent = -fm.ascent;
		final float lineGap = fm.descent + fm.leading;
		// Each baseline is one ascent below the line top. The next top is one descent plus leading
		// below that baseline.
		float lineTop = points[index + 5];
		final ArrayList<String> lines = entry.getLines();

		// textPaint color is set per entry, while highlightTextPaint keeps its red.
		textPaint.setColor(entry.textColor);
		// lines after the venue line are highlighted until an empty line
		boolean doHighlight = false;
		for (final String str : lines) {
			final float baseline = lineTop + ascent;
			if (!drawingTabs) {
				canvas.drawText(str,
						points[index + 4],
						baseline,
						doHighlight ? highlightTextPaint : textPaint);
			} else {
				final float textWidth = textPaint.measureText(str);
				canvas.drawText(str,
						points[index + 4] + (targetRect.width() * 0.5f - textWidth * 0.5f),
						baseline,
						doHighlight ? highlightTextPaint : textPaint);
			}
			// An empty line is still drawn highlighted and ends the highlighting.
			if (doHighlight && str.isEmpty())
				doHighlight = false;
			lineTop = baseline + lineGap;
			final Lecture lecture = entry.getLecture();
			// The check runs after drawing, so the venue line itself uses the normal paint and
			// highlighting starts with the next line.
			if (lecture != null && lecture.isWarned()
					&& str.contains(EyeGuideCFApp.getInstance().getString(com.heidelberg.paintexpo.R.string.talk_venue_text))) {
				doHighlight = true;
			}
		}
	}

	/** Returns minimum end time for lectures. Actual time depends on the entry.
	 * @param lecture Lecture to get minimum end time from.
	 * @return Minimum end time for lecture.
	 */
	private long minDisplayEnd(final Lecture lecture) {
		// end time should not go beyond the start day
		long endTime = clampToDay(lecture.getEndDate(), lecture.getBeginDate()).getTime();

		// entries should at least have a duration of 15 minutes
		long minEndTime = 900000 + lecture.getBeginDate().getTime();
		// 900000 ms is 15 minutes. An end of 10:05 after a 10:00 start yields 10:15, and an end on
		// a later day counts as 23:59 of the start day.
		if ((endTime - lecture.getBeginDate().getTime()) / 1000 / 60 < 15) {
			endTime = minEndTime;
		}

		return endTime;
	}

	/** Clamps the given end time to the same day as given start time, if needed.
	 * @param endTime End time to be clamped; is only clamped if it's day is not equal to
	 * the day of the given startTime.
	 * @param startTime Start time defining the day.
	 * @return End time within the day of the start time.
	 */
	private Date clampToDay(final Date endTime, final Date startTime) {
		// Both dates are read through the shared calendar, which is left holding the returned
		// time.
		calendar.setTime(startTime);
		final int startYear = calendar.get(Calendar.YEAR);
		final int startMonth = calendar.get(Calendar.MONTH);
		final int startDay = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.setTime(endTime);

		final int endYear = calendar.get(Calendar.YEAR);
		final int endMonth = calendar.get(Calendar.MONTH);
		final int endDay = calendar.get(Calendar.DAY_OF_MONTH);

		// keep end time if it is on the same day
		if (startYear == endYear && startMonth == endMonth && startDay == endDay)
			return endTime;

		// otherwise end at 23:59 of the start day
		calendar.set(startYear, startMonth, startDay, 23, 59);
		// Seconds and milliseconds are not set here and keep the values read from endTime.
		return calendar.getTime();
	}

	/** Extends the hour list so that the given Lecture fits into it.
	 * @param lecture Lecture whose time span must be shown.
	 */
	private void ensureHoursFor(final Lecture lecture) {
		// The hour list only grows and never shrinks.
		if (lecture.isAllDay()) {
			addHoursBefore(-1);
		} else {
			calendar.setTime(lecture.getBeginDate());
			final int startHour = calendar.get(Calendar.HOUR_OF_DAY);
			if (startHour < getMinHour()) {
				addHoursBefore(startHour);
			}
			// The end is clamped to the start day, so a lecture past midnight extends the list to
			// 23 at most.
			calendar.setTime(clampToDay(lecture.getEndDate(), lecture.getBeginDate()));
			final int endHour = calendar.get(Calendar.HOUR_OF_DAY);
			// An end past the full hour extends one hour further. With last hour 20, an end of
			// 21:30 adds 21 and 22, while 21:00 adds only 21.
			if (endHour > getMaxHour() && !lecture.isAllDay()) {
				addHoursAfter(calendar.get(Calendar.MINUTE) > 0 ? endHour + 1 : endHour);
			}
		}
	}

	/** Adds the given hour and all hours up to the current first hour to the start of the hour list.
	 * A value of {@code -1} adds the all-day row.
	 * @param newHour Hour to be added.
	 */
	private void addHoursBefore(final int newHour) {
		// The all-day marker -1 is inserted once, at the front.
		if (newHour == -1) {
			if (!hasAllDayRow()) {
				hours.add(0, -1);
			}
		} else {
			final int minHour = getMinHour();
			if (minHour > newHour) {
				// New hours go after the all-day row in ascending order. With first hour 8,
				// newHour 6 inserts 6 and 7 before 8.
				final int startIndex = hasAllDayRow() ? 1 : 0;
				for (int hour = newHour; hour < minHour; ++hour) {
					hours.add(startIndex + hour - newHour, hour);
				}
			}
		}
	}

	/** Adds all hours after the current last hour up to the given hour to the hour list.
	 * @param newHour Last hour to be added.
	 */
	private void addHoursAfter(final int newHour) {
		int maxHour = getMaxHour();
		if (maxHour < newHour) {
			// This appends consecutive hours. With last hour 20, newHour 22 adds 21 and 22.
			while (++maxHour <= newHour) {
				hours.add(maxHour);
			}
		}
	}

	/** Find out which Lecture is located at the given coordinates, then return the Lecture.
	 * @param xCoord The x coordinate to search for Lecture.
	 * @param yCoord The y coordinate to search for Lecture.
	 * @return Lecture located at the given coordinates or null.
	 */
	private Lecture entryAt(final float xCoord, final float yCoord) {
		if (entryBase != null && entryBase.length > 0) {
			// Touch coordinates are shifted by the time line width and the tab height plus the 10px
			// margin of drawEntries. entryPoints are already transformed, so no inverse mapping is
			// needed.
			final float x = xCoord - timeLineMatrix.scaledWidth() - 10;
			final float y = yCoord - tabsMatrix.scaledHeight() - 10;
			for (CalendarEntry calendarEntry : entryMap.values()) {
				final int i = calendarEntry.getIndex();
				if (x >= entryPoints[i] && y >= entryPoints[i + 1] && x <= entryPoints[i + 2] && y <= entryPoints[i + 3]) {
					return calendarEntry.getLecture();
				}
			}
		}
		return null;
	}

	/** Find out which tab is located at the given coordinates, then return its label.
	 * @param xCoord The x coordinate to search for a tab.
	 * @param yCoord The y coordinate to search for a tab.
	 * @return Label of the tab located at the given coordinates or null.
	 */
	private String tabLabelAt(final float xCoord, final float yCoord) {
		if (tabBase != null && tabBase.length > 0) {
			// Tabs sit at the top of the view, so only x is shifted, by the same amount as in
			// drawEntryHeaders.
			final float x = xCoord - timeLineMatrix.scaledWidth() - 10;
			final float y = yCoord;
			for (CalendarEntry calendarEntry : entryHeaders) {
				final int i = calendarEntry.getIndex();
				if (x >= tabPoints[i] && y >= tabPoints[i + 1] && x <= tabPoints[i + 2] && y <= tabPoints[i + 3]) {
					return calendarEntry.getLabel();
				}
			}
		}
		return null;
	}

	/** Called by {@link #onDraw(Canvas)} to render the horizontal grid lines
	 * and the background of the all-day row.
	 * @param canvas Canvas to draw grid lines onto.
	 */
	private void drawGridLines(final Canvas canvas) {
		boolean useDarkLine = true;
		// Lines are four floats each. With an all-day row, its first line becomes a filled
		// rectangle of the scaled all-day height, and the extra step skips its half line. Dark and
		// light lines alternate, so hour lines are dark and half-hour lines light.
		for (int i = gridStartIndex; i < entryPoints.length; i += 4) {
			if (hasAllDayRow() && i == gridStartIndex) {
				canvas.drawRect(entryPoints[i], entryPoints[i + 1], entryPoints[i + 2], entryPoints[i + 1] + entriesMatrix.mapRadius(allDayHeight), weekendPaint);
				i += 4;
			} else {
				canvas.drawLine(entryPoints[i], entryPoints[i + 1], entryPoints[i + 2], entryPoints[i + 3], useDarkLine ? gridPaint : lightGridPaint);
				useDarkLine = !useDarkLine;
			}
		}
	}

	/** Returns minimum hour.
	 * @return Minimum hour.
	 */
	private int getMinHour() {
		final int startIndex = hasAllDayRow() ? 1 : 0;
		return hours.get(startIndex);
	}

	/** Returns maximum hour.
	 * @return Maximum hour.
	 */
	private int getMaxHour() {
		return hours.get(hours.size() - 1);
	}

	/** Called by {@link #onDraw(Canvas)} to render hour labels.
	 * @param canvas Canvas to draw hour labels onto.
	 */
	private void drawHourLabels(final Canvas canvas) {
		// This gives the all-day row the same gray background in the time line column.
		if (hasAllDayRow()) {
			final float[] rect = new float[] {0, headerOffset,
											  minLabelWidth - gridPaint.getStrokeWidth(), headerOffset + allDayHeight};
			timeLineMatrix.mapPoints(rect, rect);
			canvas.drawRect(rect[0], rect[1], rect[2], rect[3], weekendPaint);
		}

		// The labels are black: textPaint still holds the text colour of the last entry drawn.
		textPaint.setColor(Color.BLACK);
		int j = 0;
		try {
			// Labels and points correspond one to one, at two floats per label. On a mismatch both
			// sizes are logged and the exception is rethrown.
			for (int i = 0; i < timePoints.length; i += 2, j++)
				canvas.drawText(hourLabels.get(j), timePoints[i], timePoints[i + 1], textPaint);
		} catch (final Exception e) {
			AppLogger.info("timeLineDrawPoints.length: " + timePoints.length + " hourText..size(): " + hourLabels.size());
			throw e;
		}
	}

	/** Handles dragging, pinch zooming and clicks on entries and tabs. */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
		// Touches are ignored until data has been loaded.
		if (entriesMatrix == null)
			return false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// The commits below make this gesture's offsets apply to the state at touch-down.
			case MotionEvent.ACTION_DOWN: {
				// apply current state changes
				entriesMatrix.commit();
				tabsMatrix.commit();
				timeLineMatrix.commit();

				// remember start point of the drag
				touchDown.set(event.getX(), event.getY());
				selectedEntry = entryAt(event.getX(), event.getY());
				// lectures with flag 2 can not be selected
				if (selectedEntry != null && selectedEntry.hasFlag(2))
					selectedEntry = null;
				selectedLabel = tabLabelAt(event.getX(), event.getY());

				touchMode = DRAG;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Deltas are measured from touch-down, not from the previous event. translate
				// starts from the committed base each time, so the offsets do not accumulate.
				if (touchMode == DRAG) {
					// scroll left right up down
					final float deltaX = event.getX() - touchDown.x;
					final float deltaY = event.getY() - touchDown.y;

					// Moving 10px or more in either direction turns the touch into a drag, so no
					// entry or tab click is reported on release.
					if (Math.abs(deltaX) >= 10 || Math.abs(deltaY) >= 10) {
						selectedEntry = null;
						selectedLabel = null;
					}

					entriesMatrix.translate(deltaX, deltaY);
					entriesMatrix.mapPoints(entryPoints, entryBase);

					// tabs only scroll horizontally
					tabsMatrix.translate(deltaX, 0f);
					tabsMatrix.mapPoints(tabPoints, tabBase);

					// time line only scrolls vertically
					timeLineMatrix.translate(0f, deltaY);
					timeLineMatrix.mapPoints(timePoints, timeBase);

					invalidate();

					return true;
				}
				if (touchMode == PINCH) {
					float newDist = pinchDistance(event);
					// The scale is the current finger distance relative to the distance at pointer
					// down. For example, 300px against 200px zooms by 1.5 from the committed
					// state.
					if (newDist > 10f) {
						final float scale = newDist / pinchStartDistance;
						zoomBy(scale);
					}
				}
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				pinchStartDistance = pinchDistance(event);
				// A pinch starts only when the fingers are more than 10px apart, so the divisor
				// above stays above 10. Otherwise touchMode stays DRAG.
				if (pinchStartDistance > 10f) {
					// apply current state changes
					entriesMatrix.commit();
					tabsMatrix.commit();
					timeLineMatrix.commit();
					midpoint(pinchCenter, event);
					touchMode = PINCH;
					selectedEntry = null;
					selectedLabel = null;
				}
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP: {
				// Lifting any finger ends the gesture. After a pinch selectedEntry is null, so no
				// entry click follows.
				touchMode = NONE;

				final CalendarEntryClickListener entryClickListener = listener;
				if (entryClickListener != null) {
					final Lecture entry = selectedEntry;
					if (entry != null) {
						// An entry click takes precedence over a tab click.
						entryClickListener.onEntryClicked(selectedEntry);
					} else {
						final String label = selectedLabel;
						if (label != null) {
							entryClickListener.onTabClicked(selectedLabel);
						}
					}
				}
				selectedEntry = null;
				selectedLabel = null;
				break;
			}
		}
		invalidate();
		return true;
	}

	/** Helper method used to compute distance between given points. */
	private float distance(final float x1, final float y1, final float x2, final float y2) {
		final float x = x1 - x2;
		final float y = y1 - y2;
		return (float) Math.sqrt(x * x + y * y);
	}

	private float pinchDistance(final MotionEvent event) {
		return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}

	private void midpoint(final PointF point, final MotionEvent event) {
		final float x = (event.getX(0) + event.getX(1)) / 2;
		final float y = (event.getY(0) + event.getY(1)) / 2;
		point.set(x, y);
	}

	/** Assigns the given listener to be notified about any EntryClickEvents.
	 * @param entryClickListener Listener to be notified about any EntryClickEvents.
	 */
	public void setOnTalkEntryClickedListener(final CalendarEntryClickListener entryClickListener) {
		this.listener = entryClickListener;
	}

	/** Ignores the given listener; clicks are reported via {@link CalendarEntryClickListener}.
	 * @param l Ignored listener.
	 */
	@Override
    public void setOnClickListener(final OnClickListener l) {
		/* NOOP */
	}

	/**
	 * All three parts zoom by the same factor around the same center, so tabs, entries and time
	 * line stay aligned.
	 */
	private void zoomBy(final float scale) {
		final float x = pinchCenter.x;
		final float y = pinchCenter.y;
		float newX = x;
		float newY = y;

		// in the left half, shift the center by the width of the time line
		if (x < getWidth() / 2) {
			newX = x - timeLineMatrix.getContentWidth();
		}

		// in the upper half, shift the center by the height of the tabs
		if (y < getHeight() / 2) {
			newY = y - tabsMatrix.getContentHeight();
		}

		final PointF center = new PointF(newX, newY);

		tabsMatrix.zoom(scale, center);
		tabsMatrix.mapPoints(tabPoints, tabBase);

		entriesMatrix.zoom(scale, center);
		entriesMatrix.mapPoints(entryPoints, entryBase);
		cornerRadius = entriesMatrix.mapRadius(baseCornerRadius);

		timeLineMatrix.zoom(scale, center);
		timeLineMatrix.mapPoints(timePoints, timeBase);

		// The text size follows the entry zoom. Wrapped lines are computed once at load and are
		// not rewrapped.
		textPaint.setTextSize(textSize * entriesMatrix.getScale());
		highlightTextPaint.setTextSize(textPaint.getTextSize());
	}

	/** Transformation of one part of the view, used to scroll and zoom its geometry. */
	private final class ViewportMatrix {

		/** Matrix at the start of the current gesture, used as a baseline for
		 * view changes such as movement around or zooms.
		 */
		private Matrix baseMatrix = new Matrix();

		/** Current matrix applied to the geometry. */
		private Matrix matrix = new Matrix();

		/** Width of the untransformed content. */
		private float width;
		/** Height of the untransformed content. */
		private float height;

		/** Creates an identity transformation for content of the given size. */
		public ViewportMatrix(final float dataSetWidth, final float dataSetHeight) {
			width = dataSetWidth;
			height = dataSetHeight;
		}

		/** Returns string containing current matrix values, separated by commas. */
		public String serialize() {
			// The nine values follow the order of Matrix.getValues. Identity gives
			// 1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0.
			final float[] values = new float[9];
			matrix.getValues(values);
			final StringBuilder out = new StringBuilder();
			for (int i = 0; i < 9; ++i) {
				out.append(values[i]);
				if (i != 8)
					out.append(",");
			}
			return out.toString();
		}

		/** Tries to interpret and accept the given serialized matrix values.
		 * @param str String to be interpreted as serialized matrix values.
		 * @return Whether given string could successfully be applied as matrix values.
		 */
		public boolean restore(final String str) {
			// Null or empty input, fewer than nine values, or any unparsable value returns false
			// and leaves the matrix unchanged. Values beyond the ninth are ignored.
			if (TextUtils.isEmpty(str))
				return false;

			final String[] values = str.split(",");
			if (values == null || values.length < 9)
				return false;

			final float[] fvalues  = new float[9];
			for (int i = 0; i < 9; ++i) {
				try {
					fvalues[i] = Float.parseFloat(values[i]);
				}
				catch (Exception ignored) {
					return false;
				}
			}
			matrix.setValues(fvalues);
			// The result is committed so the next gesture starts from the restored state. It is
			// then clamped to the current view size.
			commit();

			clampTranslation();
			return true;
		}

		/** Returns scaling factor reflecting current user zoom level. */
		public float getScale() {
			// The scale is read as the mapped length of a unit radius.
			return matrix.mapRadius(1f);
		}

		/** Applies the given zoom factor around the given center to the base matrix,
		 * limited to the range between {@link #fitScale} and 2. */
		public void zoom(final float scaleFactor, final PointF center) {
			// Zoom always starts from the base matrix, so repeated move events with a growing
			// factor do not compound.
			matrix.set(baseMatrix);
			final float currentScale = matrix.mapRadius(1f);
			matrix.postScale(scaleFactor, scaleFactor, center.x, center.y);
			// correct scale factor
			final float newScale = matrix.mapRadius(1f);
			// The result is limited to fitScale..2 by recomputing the factor from the base scale.
			// Base 0.5 with limit 2 gives factor 4.
			if (newScale < fitScale) {
				matrix.set(baseMatrix);
				matrix.postScale(fitScale / currentScale, fitScale / currentScale, center.x, center.y);
			} else if (newScale > 2f) {
				matrix.set(baseMatrix);
				matrix.postScale(2f / currentScale, 2f / currentScale, center.x, center.y);
			}

			// correct translation
			matrix.getValues(matrixValues);
			final float newTransX = matrixValues[Matrix.MTRANS_X];
			final float newTransY = matrixValues[Matrix.MTRANS_Y];
			final float diffX = scaleCorrection(CalendarView.this.getWidth(), scaledWidth(), newTransX);
			final float diffY = scaleCorrection(CalendarView.this.getHeight(), scaledHeight(), newTransY);

			matrix.postTranslate(diffX, diffY);
			CalendarView.this.currentScale = matrix.mapRadius(1f);
		}

		/** Returns the translation correction keeping the zoomed content within the view in one direction. */
		private float scaleCorrection(float viewSize, float contentSize, float translation) {
			// Example: content 2000px, view 1000px, translation -1500 returns 500, so the content
			// end meets the view end.
			if (translation > 0 || viewSize > contentSize) {
				// content moved away from its start or fits into the view
				return -translation;
			} else if (contentSize >= viewSize && translation < 0) {
				// content moved beyond its end
				if ((contentSize - viewSize) < Math.abs(translation)) {
					return (Math.abs(translation)) - (contentSize - viewSize);
				}
			}
			return 0f;
		}

		/** Sets up matrix and updates the internal base matrix through applying
		 * the given shift values.
		 * @param xShift Value to shift user view horizontally.
		 * @param yShift Value to shift user view vertically.
		 */
		public void translate(final float xShift, final float yShift) {
			// The shift is applied to the committed base, not the current matrix.
			matrix.set(baseMatrix);
			matrix.postTranslate(xShift, yShift);

			clampTranslation();
		}

		/** Clamps the translation to make sure we don't scroll too far. */
		private void clampTranslation() {
			// The content rectangle is mapped with the translation removed, giving its scaled
			// extent. clampOffset picks the allowed translation, and the difference is applied.
			matrix.getValues(matrixValues);
			final float x = matrixValues[Matrix.MTRANS_X];
			final float y = matrixValues[Matrix.MTRANS_Y];
			final RectF rect = new RectF(0, 0, width, height);
			final Matrix trans = new Matrix(matrix);
			trans.postTranslate(-x,  -y);
			trans.mapRect(rect);

			// correct translation
			final float diffX = clampOffset(x, rect.left, rect.right, CalendarView.this.getWidth());
			final float diffY = clampOffset(y, rect.top, rect.bottom, CalendarView.this.getHeight());

			matrix.postTranslate(diffX - x, diffY - y);
		}

		/** Returns the allowed translation in one direction for content spanning the given offsets. */
		private float clampOffset(float translation, float firstOffset, float secondOffset, float viewSize) {
			// high is the larger one of both offsets
			float high = firstOffset;
			float low = secondOffset;
			if (!(firstOffset > secondOffset)) {
				high = secondOffset;
				low = firstOffset;
			}

			// Content no larger than the view is pinned to its start.
			if (high - low <= viewSize) {
				// content fits into the view
				return 0f - low;
			}

			// Example: scaled content 0..2000 in a 1000px view. Translation -1500 would leave the
			// end at 500, so -1000 is returned. Translation 50 would leave a gap at the start, so
			// 0 is returned.
			if (high + translation < viewSize)
				return viewSize - high;

			// content has moved too far
			if (low + translation > 0)
				return -low;

			return translation;
		}

		/** Overwrites the given destination array with transformed points from the given source array. */
		public void mapPoints(float[] dst, float[] src) {
			matrix.mapPoints(dst, src);
		}

		/** Updates base matrix with current matrix. */
		public void commit() {
			// This is called at gesture start, so translate and zoom work relative to this state.
			baseMatrix.set(matrix);
		}

		/** Returns width of the untransformed content. */
		public float getContentWidth() {
			return width;
		}

		/** Returns height of the untransformed content. */
		public float getContentHeight() {
			return height;
		}

		/** Returns the given size multiplied by current scale value. */
		public float mapRadius(float size) {
			return matrix.mapRadius(size);
		}

		/** Returns content height multiplied by current scale value.  */
		public float scaledHeight() {
			return matrix.mapRadius(height);
		}

		/** Returns content width multiplied by current scale value.  */
		public float scaledWidth() {
			return matrix.mapRadius(width);
		}
	}
}

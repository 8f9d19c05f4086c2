package io.avocado.android.calendaradapter.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter for a month calendar: one row (a calendar_page) for each month from the month of
 * the start date to the month of the end date. A row shows the month's title, the days of the week
 * and a grid of day cells, Sunday first. Days with an event are marked in the event colour, today
 * has its own background, and days before the start date or after the end date are shaded. Tapping
 * a day of the month passes that day, at midnight, to the OnDateSelectedListener.
 */
public class CalendarAdapter extends BaseAdapter {

	static final int DAYS_IN_WEEK = 7;
	static final int MAX_WEEKS_IN_MONTH = 6;

	public interface OnDateSelectedListener {
		void onDateSelected(Date date);
	}

	public static class Builder {
		private final Context context;
		private Typeface titleTypeface;
		private Typeface daysOfWeekTypeface;
		private Typeface calendarCellTypeface;
		private Date startDate;
		private Date endDate;
		private int eventColor;
		private OnDateSelectedListener onDateSelectedListener;

		public Builder(Context context) {
			this.context = context;
			this.eventColor = context.getResources().getColor(R.color.default_event_color);
		}

		public Builder titleTypeface(Typeface typeface) {
			titleTypeface = typeface;
			return this;
		}

		public Builder daysOfWeekTypeface(Typeface typeface) {
			daysOfWeekTypeface = typeface;
			return this;
		}

		public Builder calendarCellTypeface(Typeface typeface) {
			calendarCellTypeface = typeface;
			return this;
		}

		public Builder startDate(Date date) {
			startDate = date;
			return this;
		}

		public Builder endDate(Date date) {
			endDate = date;
			return this;
		}

		public Builder eventColor(int color) {
			eventColor = color;
			return this;
		}

		public Builder onDateSelectedListener(OnDateSelectedListener listener) {
			onDateSelectedListener = listener;
			return this;
		}

		/**
		 * Without a start date the calendar starts today; without an end date it shows one month.
		 */
		public CalendarAdapter create() {
			Date start = startDate != null ? startDate : new Date();
			Date end = endDate != null ? endDate : start;
			return new CalendarAdapter(this, start, end);
		}
	}

	private final Context context;
	private final LayoutInflater inflater;
	private final Typeface titleTypeface;
	private final Typeface daysOfWeekTypeface;
	private final Typeface calendarCellTypeface;
	private final int eventColor;
	private final OnDateSelectedListener onDateSelectedListener;

	/** Midnight of the first and of the last day in range. */
	private final Calendar firstDay;
	private final Calendar lastDay;
	/** First day of the first month shown. */
	private final Calendar firstMonth;
	private final int monthCount;

	/** Days that have at least one event, as dayKey values. */
	private final Set<Integer> eventDays = new HashSet<Integer>();

	private final SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy");

	private CalendarAdapter(Builder builder, Date startDate, Date endDate) {
		context = builder.context;
		inflater = LayoutInflater.from(context);
		titleTypeface = builder.titleTypeface;
		daysOfWeekTypeface = builder.daysOfWeekTypeface;
		calendarCellTypeface = builder.calendarCellTypeface;
		eventColor = builder.eventColor;
		onDateSelectedListener = builder.onDateSelectedListener;

		firstDay = startOfDay(startDate);
		lastDay = startOfDay(endDate.before(startDate) ? startDate : endDate);

		firstMonth = (Calendar) firstDay.clone();
		firstMonth.set(Calendar.DAY_OF_MONTH, 1);
		monthCount = (lastDay.get(Calendar.YEAR) - firstDay.get(Calendar.YEAR)) * 12
				+ lastDay.get(Calendar.MONTH) - firstDay.get(Calendar.MONTH) + 1;
	}

	/**
	 * Replaces the events marked on the calendar. Every day an event covers is marked, from its
	 * start day up to the last day that begins before it ends.
	 */
	public void setCalendarEvents(List<? extends CalendarEvent> events) {
		eventDays.clear();
		if (events == null) {
			return;
		}

		for (CalendarEvent event : events) {
			Date start = event.getStartDate();
			Date end = event.getEndDate();
			if (start == null) {
				continue;
			}

			Calendar day = startOfDay(start);
			do {
				eventDays.add(dayKey(day));
				day.add(Calendar.DAY_OF_MONTH, 1);
			} while (end != null && day.getTime().before(end) && !day.after(lastDay));
		}
	}

	@Override
	public int getCount() {
		return monthCount;
	}

	/**
	 * Returns the first day of the month shown at this position.
	 */
	@Override
	public Object getItem(int position) {
		return monthAt(position).getTime();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View page = convertView;
		if (page == null) {
			page = createPage(parent);
		}

		Calendar month = monthAt(position);

		TextView title = (TextView) page.findViewById(R.id.month_title);
		title.setText(titleFormat.format(month.getTime()));

		LinearLayout grid = (LinearLayout) page.findViewById(R.id.month_grid);
		Calendar today = startOfDay(new Date());
		int daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		int leadingBlanks = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int weeks = (leadingBlanks + daysInMonth + DAYS_IN_WEEK - 1) / DAYS_IN_WEEK;

		Calendar day = (Calendar) month.clone();
		for (int week = 0; week < MAX_WEEKS_IN_MONTH; week++) {
			LinearLayout row = (LinearLayout) grid.getChildAt(week);
			row.setVisibility(week < weeks ? View.VISIBLE : View.GONE);

			for (int weekday = 0; weekday < DAYS_IN_WEEK; weekday++) {
				TextView cell = (TextView) row.getChildAt(weekday);
				int dayOfMonth = week * DAYS_IN_WEEK + weekday - leadingBlanks + 1;
				if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
					bindEmptyCell(cell);
				} else {
					day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					bindDayCell(cell, day, today);
				}
			}
		}

		return page;
	}

	private View createPage(ViewGroup parent) {
		View page = inflater.inflate(R.layout.calendar_page, parent, false);
		Resources res = context.getResources();

		TextView title = (TextView) page.findViewById(R.id.month_title);
		title.setTypeface(titleTypeface);

		// Short weekday names of the current locale, Sunday first
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		int[] dayViewIds = {R.id.sun_text_view, R.id.mon_text_view, R.id.tues_text_view, R.id.wed_text_view,
				R.id.thurs_text_view, R.id.fri_text_view, R.id.sat_text_view};
		for (int i = 0; i < dayViewIds.length; i++) {
			TextView dayView = (TextView) page.findViewById(dayViewIds[i]);
			dayView.setText(weekdays[Calendar.SUNDAY + i]);
			dayView.setTypeface(daysOfWeekTypeface);
		}

		LinearLayout grid = (LinearLayout) page.findViewById(R.id.month_grid);
		float cellTextSize = res.getDimension(R.dimen.cell_text_size);
		int cellHeight = (int) (cellTextSize * 3);
		for (int week = 0; week < MAX_WEEKS_IN_MONTH; week++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			for (int weekday = 0; weekday < DAYS_IN_WEEK; weekday++) {
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSize);
				cell.setTypeface(calendarCellTypeface);
				cell.setOnClickListener(cellClickListener);
				row.addView(cell, new LinearLayout.LayoutParams(0, cellHeight, 1));
			}
			grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		return page;
	}

	private void bindEmptyCell(TextView cell) {
		cell.setText("");
		cell.setTag(null);
		cell.setClickable(false);
		cell.setBackgroundDrawable(null);
		cell.setCompoundDrawables(null, null, null, null);
	}

	private void bindDayCell(TextView cell, Calendar day, Calendar today) {
		Resources res = context.getResources();

		cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
		cell.setTag(day.getTime());
		cell.setClickable(true);

		int background;
		if (day.getTimeInMillis() == today.getTimeInMillis()) {
			background = res.getColor(R.color.default_today_background_color);
		} else if (day.before(firstDay) || day.after(lastDay)) {
			background = res.getColor(R.color.past_future_cell_background_color);
		} else {
			background = res.getColor(R.color.white);
		}
		GradientDrawable cellDrawable = new GradientDrawable();
		cellDrawable.setColor(background);
		cellDrawable.setStroke(1, res.getColor(R.color.default_cell_border_color));
		cell.setBackgroundDrawable(cellDrawable);

		boolean hasEvents = eventDays.contains(dayKey(day));
		cell.setTextColor(hasEvents ? eventColor : res.getColor(R.color.default_text_color));

		// A dot under the day number marks a day with events
		GradientDrawable marker = new GradientDrawable();
		marker.setShape(GradientDrawable.OVAL);
		marker.setColor(hasEvents ? eventColor : background);
		int markerSize = (int) (res.getDimension(R.dimen.plus_stroke_thickness) * 3);
		marker.setBounds(0, 0, markerSize, markerSize);
		cell.setCompoundDrawables(null, null, null, marker);
	}

	private final View.OnClickListener cellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object date = view.getTag();
			if (date instanceof Date && onDateSelectedListener != null) {
				onDateSelectedListener.onDateSelected((Date) date);
			}
		}
	};

	private Calendar monthAt(int position) {
		Calendar month = (Calendar) firstMonth.clone();
		month.add(Calendar.MONTH, position);
		return month;
	}

	private static Calendar startOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private static int dayKey(Calendar day) {
		return day.get(Calendar.YEAR) * 10000 + day.get(Calendar.MONTH) * 100 + day.get(Calendar.DAY_OF_MONTH);
	}
}

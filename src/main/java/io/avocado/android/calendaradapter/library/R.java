package io.avocado.android.calendaradapter.library;

/**
 * Auto-generated resources indices
 */
public final class R {

  public static final class color {
    public static final int white=2131296318;
  public static final int default_cell_border_color=2131296275;
  public static final int default_event_color=2131296276;
  public static final int default_text_color=2131296277;
  public static final int default_today_background_color=2131296278;
  public static final int past_future_cell_background_color=2131296298;
  }

 public static final class drawable {
    public static final int ic_launcher=2130837729;
  }

 public static final class dimen {
    public static final int cell_text_size=2131427344;
  public static final int day_of_week_text_size=2131427345;
  public static final int plus_stroke_thickness=2131427365;
  public static final int title_text_size=2131427372;
  }

 public static final class id {
    public static final int days_of_week=2131361899;
  public static final int fri_text_view=2131361905;
  public static final int mon_text_view=2131361901;
  public static final int month_grid=2131361907;
  public static final int month_title=2131361898;
  public static final int sat_text_view=2131361906;
  public static final int sun_text_view=2131361900;
  public static final int thurs_text_view=2131361904;
  public static final int tues_text_view=2131361902;
  public static final int wed_text_view=2131361903;
  }

 public static final class layout {
    public static final int calendar_page=2130903065;
  }

 public static final class string {
    public static final int app_name=2131558437;
  }
}

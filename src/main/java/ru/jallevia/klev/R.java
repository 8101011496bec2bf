package ru.jallevia.klev;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int ic_launcher_bg = 2131034207;
    public static int ic_launcher_fg = 2131034208;
    public static int splash_bg = 2131034879;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 2131165328;
    public static int ic_stat_notify = 2131165337;
  }

  public static final class id {
    private id() {
    }

    public static int webview = 2131231171;
    public static int load_error = 2131230934;
    public static int btn_error_retry = 2131230808;
    public static int progress = 2131231041;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_KalendarRybakova = 2131755559;
  }

  public static final class xml {
    private xml() {
    }

    public static int file_paths = 2131886080;
  }
}

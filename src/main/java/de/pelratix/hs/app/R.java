package de.pelratix.hs.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int accent        = 0x7f030000;
    public static int background    = 0x7f030003;
    public static int primary       = 0x7f030008;
    public static int primary_dark  = 0x7f030009;
    public static int surface       = 0x7f03000a;
    public static int text_primary  = 0x7f03000b;
    public static int text_secondary= 0x7f03000c;
  }

  public static final class drawable {
    private drawable() {}
    public static int logo_icon           = 0x7f050012;
    public static int logo_hell           = 0x7f050011;
    public static int logo_dunkel         = 0x7f050010;
    public static int ic_launcher_background = 0x7f050009;
    public static int ic_launcher_foreground = 0x7f05000a;
    public static int ic_notification     = 0x7f05000f;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher       = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}
    public static int app_name          = 0x7f0a0003;
    public static int retry             = 0x7f0a008b;
    public static int beschreibung_label= 0x7f0a0009;
    public static int server_url        = 0x7f0a008f;
    public static int password          = 0x7f0a0087;
    public static int username          = 0x7f0a00a7;
    public static int status_update_success = 0x7f0a009d;
    public static int status_label      = 0x7f0a009c;
    public static int ticket_label      = 0x7f0a00a2;
    public static int auftraggeber_label= 0x7f0a0005;
    public static int monteur_label     = 0x7f0a0081;
    public static int kunde_label       = 0x7f0a0035;
    public static int termin_label      = 0x7f0a00a1;
    public static int no_auftraege      = 0x7f0a0084;
    public static int filter_mine       = 0x7f0a0025;
    public static int filter_all        = 0x7f0a0024;
    public static int login_button      = 0x7f0a0036;
    public static int login_subtitle    = 0x7f0a0037;
    public static int login_title       = 0x7f0a0038;
    public static int auftraege_title   = 0x7f0a0004;
    public static int settings_title    = 0x7f0a0094;
    public static int logout_button     = 0x7f0a0039;
  }

  public static final class style {
    private style() {}
    public static int Theme_HsSoftware  = 0x7f0b0009;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths        = 0x7f0d0000;
  }
}

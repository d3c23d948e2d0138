package com.renvoria.chess;

public final class R {
  private R() {}
  public static final class mipmap {
    private mipmap() {}

    public static int app_icon = 0x7f0a0000;
    public static int app_icon_round = 0x7f0a0001;
    public static int ic_launcher_background = 0x7f0a0002;
    public static int ic_launcher_foreground = 0x7f0a0003;
  }
  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c000d;
  }
}

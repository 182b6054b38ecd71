package com.jalrador.sdk2.camera;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int pi2_camera_button_disabled = 2131231320;

    public static int pi2_camera_button_enabled = 2131231321;

    public static int pi2_camera_button_icon = 2131231322;

    public static int pi2_camera_button_light = 2131231323;

    public static int pi2_camera_close_icon = 2131231324;

    public static int pi2_camera_icon_back = 2131231325;

    public static int pi2_camera_light_off = 2131231326;

    public static int pi2_camera_light_on = 2131231327;
  }

  public static final class id {
    private id() {}

    public static int container = 2131362041;

    public static int preview_view = 2131362574;
  }

  public static final class layout {
    private layout() {}

    public static int pi2_camera_preview = 2131558560;
  }
}

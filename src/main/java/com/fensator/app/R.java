package com.fensator.app;

public final class R {
  private R() {}

  public static final class color {
    public static final int black=0x7f050021;
    public static final int colorGray=0x7f05002f;
    public static final int colorPrimary=0x7f050030;
    public static final int colorWhite=0x7f050031;
    public static final int input_selector=0x7f05006d;
    public static final int purple_200=0x7f05024a;
    public static final int purple_500=0x7f05024b;
    public static final int purple_700=0x7f05024c;
    public static final int teal_200=0x7f05025a;
    public static final int teal_700=0x7f05025b;
    public static final int white=0x7f050261;

    private color() {}
  }
  public static final class drawable {
    public static final int bg_button=0x7f070057;
    public static final int fensator_logo=0x7f070058;
    public static final int fensator_splash=0x7f070059;
    public static final int ic_call=0x7f07007c;
    public static final int ic_lock=0x7f07007f;
    public static final int ic_notification=0x7f070087;
    public static final int ic_notification_new=0x7f070088;
    public static final int ic_refresh=0x7f070089;

    private drawable() {}
  }
  public static final class id {
    public static final int btnLogin=0x7f080064;
    public static final int btnOK=0x7f080065;
    public static final int ivReload=0x7f0800e7;
    public static final int llRelaod=0x7f0800f5;
    public static final int progressBar=0x7f080154;
    public static final int simpleSwipeRefreshLayout=0x7f08017e;
    public static final int tietMobileNo=0x7f0801c1;
    public static final int tietPassword=0x7f0801c2;
    public static final int tvCreateAccount=0x7f0801d3;
    public static final int tvForgot=0x7f0801d4;
    public static final int tvMessage=0x7f0801d5;
    public static final int webView=0x7f0801e3;

    private id() {}
  }
  public static final class layout {
    public static final int activity_common=0x7f0b001c;
    public static final int activity_login=0x7f0b001d;
    public static final int activity_main=0x7f0b001e;
    public static final int activity_splash=0x7f0b001f;
    public static final int alert_message_dialog=0x7f0b0020;

    private layout() {}
  }
  public static final class mipmap {
    public static final int notification=0x7f0d0000;

    private mipmap() {}
  }
  public static final class string {
    public static final int app_name=0x7f0f001c;
    public static final int com_crashlytics_android_build_id=0x7f0f0025;
    public static final int create_account=0x7f0f0038;
    public static final int default_web_client_id=0x7f0f0039;
    public static final int forgot_credentials=0x7f0f003f;
    public static final int gcm_defaultSenderId=0x7f0f0040;
    public static final int google_api_key=0x7f0f0041;
    public static final int google_app_id=0x7f0f0042;
    public static final int google_crash_reporting_api_key=0x7f0f0043;
    public static final int google_storage_bucket=0x7f0f0044;
    public static final int let_s_get_you_logged_in=0x7f0f0048;
    public static final int login=0x7f0f0049;
    public static final int mobile_no=0x7f0f0077;
    public static final int network_problem=0x7f0f009c;
    public static final int notificationChannel=0x7f0f009d;
    public static final int notificationChannelName=0x7f0f009e;
    public static final int ok=0x7f0f009f;
    public static final int password=0x7f0f00a0;
    public static final int project_id=0x7f0f00a6;
    public static final int signin=0x7f0f00a8;

    private string() {}
  }
  public static final class style {
    public static final int Dialog=0x7f100114;
    public static final int Theme_Fensator=0x7f1001ef;

    private style() {}
  }
}

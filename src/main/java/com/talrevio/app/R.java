package com.talrevio.app;

public final class R {
   private R() {}
   public static final class color {
      private color() {}
      public static int ic_launcher_background = 2131034183;
   }
   public static final class drawable {
      private drawable() {}
      public static int android12splash = 2131165270;
      public static int background = 2131165271;
      public static int bg_incoming_call_accept = 2131165272;
      public static int bg_incoming_call_avatar = 2131165273;
      public static int bg_incoming_call_card = 2131165274;
      public static int bg_incoming_call_decline = 2131165275;
      public static int ic_call_notification = 2131165313;
      public static int ic_launcher = 2131165314;
      public static int ic_launcher_foreground = 2131165315;
      public static int ic_notification_answer = 2131165317;
      public static int ic_notification_decline = 2131165318;
      public static int launch_background = 2131165320;
   }
   public static final class id {
      private id() {}
      public static int notification_call_accept = 2131230864;
      public static int notification_call_accept_container = 2131230865;
      public static int notification_call_accept_icon = 2131230866;
      public static int notification_call_app = 2131230867;
      public static int notification_call_avatar = 2131230868;
      public static int notification_call_card = 2131230869;
      public static int notification_call_decline = 2131230870;
      public static int notification_call_decline_container = 2131230871;
      public static int notification_call_decline_icon = 2131230872;
      public static int notification_call_name = 2131230873;
      public static int notification_call_status = 2131230874;
   }
   public static final class layout {
      private layout() {}
      public static int notification_incoming_call = 2131427365;
   }
   public static final class mipmap {
      private mipmap() {}
      public static int ic_launcher = 2131492864;
   }
   public static final class raw {
      private raw() {}
      public static int incoming_call_ringtone = 2131558402;
   }
   public static final class string {
      private string() {}
      public static int default_web_client_id = 2131623992;
      public static int gcm_defaultSenderId = 2131624007;
      public static int google_api_key = 2131624008;
      public static int google_app_id = 2131624009;
      public static int google_crash_reporting_api_key = 2131624010;
      public static int google_storage_bucket = 2131624011;
      public static int project_id = 2131624023;
   }
   public static final class style {
      private style() {}
      public static int LaunchTheme = 2131689638;
      public static int NormalTheme = 2131689639;
   }
}

package net.jalsavo.bookjambooknameidbooknameidnameid;

public final class R {
    public static final class drawable {
        public static final int backicon=0x7f020070;
        public static final int btn_s_backtostart_normal=0x7f020079;
        public static final int btn_s_backtostart_touched=0x7f02007a;
        public static final int btn_s_callmenu_normal=0x7f02007b;
        public static final int btn_s_callmenu_touched=0x7f02007c;
        public static final int btn_s_exitbook_normal=0x7f02007f;
        public static final int btn_s_exitbook_touched=0x7f020080;
        public static final int btn_s_resume_normal=0x7f020081;
        public static final int btn_s_resume_touched=0x7f020082;
        public static final int icon=0x7f020088;
        public static final int notify_panel_notification_icon_bg=0x7f02008e;
        public static final int pauseicon=0x7f02008f;
        public static final int playicon=0x7f020090;
    }
    public static final class id {
        public static final int appIcon=0x7f080065;
        public static final int appNameText=0x7f080042;
        public static final int circleProgress=0x7f080043;
        public static final int description=0x7f08006b;
        public static final int downloadInfo=0x7f080044;
        public static final int fullScreenBtn=0x7f080063;
        public static final int imageView1=0x7f080041;
        public static final int notificationLayout=0x7f080064;
        public static final int playBtn=0x7f080060;
        public static final int progressBar1=0x7f080045;
        public static final int progress_bar=0x7f08006a;
        public static final int progress_bar_frame=0x7f080069;
        public static final int progress_text=0x7f080066;
        public static final int retryBtn=0x7f080046;
        public static final int seekBar=0x7f080062;
        public static final int system_bg_view=0x7f08006d;
        public static final int system_exit_book=0x7f08006e;
        public static final int system_home_book=0x7f08006f;
        public static final int system_menu=0x7f08006c;
        public static final int system_resume_book=0x7f080070;
        public static final int time_remaining=0x7f080068;
        public static final int timeTextView=0x7f080061;
        public static final int title=0x7f080067;
    }
    public static final class layout {
        public static final int expansion_download=0x7f03001a;
        public static final int loading_progressbar=0x7f030024;
        public static final int media_controller=0x7f030025;
        public static final int status_bar_ongoing_event_progress_bar=0x7f030028;
        public static final int system_menu=0x7f030029;
    }
    public static final class string {
        public static final int app_name=0x7f090024;
        public static final int base64_publickey=0x7f09002a;
        public static final int exit_btn_name=0x7f090025;
        public static final int expansion_download_infomation=0x7f090027;
        public static final int expansion_version_code=0x7f09002b;
        public static final int kilobytes_per_second=0x7f090021;
        public static final int notification_download_complete=0x7f09000d;
        public static final int notification_download_failed=0x7f09000e;
        public static final int path_name=0x7f090028;
        public static final int refresh_btn_name=0x7f090026;
        public static final int resource_type=0x7f090029;
        public static final int state_completed=0x7f090014;
        public static final int state_connecting=0x7f090012;
        public static final int state_downloading=0x7f090013;
        public static final int state_failed=0x7f090020;
        public static final int state_failed_cancelled=0x7f09001f;
        public static final int state_failed_fetching_url=0x7f09001d;
        public static final int state_failed_sdcard_full=0x7f09001e;
        public static final int state_failed_unlicensed=0x7f09001c;
        public static final int state_fetching_url=0x7f090011;
        public static final int state_idle=0x7f090010;
        public static final int state_paused_by_request=0x7f090017;
        public static final int state_paused_network_setup_failure=0x7f090016;
        public static final int state_paused_network_unavailable=0x7f090015;
        public static final int state_paused_roaming=0x7f09001a;
        public static final int state_paused_sdcard_unavailable=0x7f09001b;
        public static final int state_paused_wifi_disabled=0x7f090019;
        public static final int state_paused_wifi_unavailable=0x7f090018;
        public static final int state_unknown=0x7f09000f;
        public static final int time_remaining=0x7f090022;
        public static final int time_remaining_notification=0x7f090023;
    }
    public static final class style {
        public static final int ButtonBackground=0x7f0a005c;
        public static final int NotificationText=0x7f0a0059;
        public static final int NotificationTextSecondary=0x7f0a005d;
        public static final int NotificationTextShadow=0x7f0a005a;
        public static final int NotificationTitle=0x7f0a005b;
    }
}

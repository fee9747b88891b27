package tw.com.lansarix.vdartsgame;

public final class R {

	public static final class drawable {
		public static final int app_banner = 0x7f020000;
		public static final int app_icon = 0x7f020001;
		public static final int notify_panel_notification_icon_bg = 0x7f020002;
	}

	public static final class id {
		public static final int appIcon = 0x7f060011;
		public static final int approveCellular = 0x7f06000a;
		public static final int buttonRow = 0x7f06000d;
		public static final int cancelButton = 0x7f060009;
		public static final int description = 0x7f060017;
		public static final int downloaderDashboard = 0x7f060002;
		public static final int notificationLayout = 0x7f060010;
		public static final int pauseButton = 0x7f060008;
		public static final int progressAsFraction = 0x7f060003;
		public static final int progressAsPercentage = 0x7f060004;
		public static final int progressAverageSpeed = 0x7f060006;
		public static final int progressBar = 0x7f060005;
		public static final int progressTimeRemaining = 0x7f060007;
		public static final int progress_bar = 0x7f060016;
		public static final int progress_bar_frame = 0x7f060015;
		public static final int progress_text = 0x7f060012;
		public static final int resumeOverCellular = 0x7f06000e;
		public static final int splashImage = 0x7f060000;
		public static final int statusText = 0x7f060001;
		public static final int textPausedParagraph1 = 0x7f06000b;
		public static final int textPausedParagraph2 = 0x7f06000c;
		public static final int time_remaining = 0x7f060014;
		public static final int title = 0x7f060013;
		public static final int wifiSettingsButton = 0x7f06000f;
	}

	public static final class layout {
		public static final int main = 0x7f030000;
		public static final int status_bar_ongoing_event_progress_bar = 0x7f030001;
	}

	public static final class string {
		public static final int app_name = 2130968610;
		public static final int kilobytes_per_second = 2130968607;
		public static final int notification_download_complete = 2130968587;
		public static final int notification_download_failed = 2130968588;
		public static final int state_completed = 2130968594;
		public static final int state_connecting = 2130968592;
		public static final int state_downloading = 2130968593;
		public static final int state_failed = 2130968606;
		public static final int state_failed_cancelled = 2130968605;
		public static final int state_failed_fetching_url = 2130968603;
		public static final int state_failed_sdcard_full = 2130968604;
		public static final int state_failed_unlicensed = 2130968602;
		public static final int state_fetching_url = 2130968591;
		public static final int state_idle = 2130968590;
		public static final int state_paused_by_request = 2130968597;
		public static final int state_paused_network_setup_failure = 2130968596;
		public static final int state_paused_network_unavailable = 2130968595;
		public static final int state_paused_roaming = 2130968600;
		public static final int state_paused_sdcard_unavailable = 2130968601;
		public static final int state_paused_wifi_disabled = 2130968599;
		public static final int state_paused_wifi_unavailable = 2130968598;
		public static final int state_unknown = 2130968589;
		public static final int text_button_cancel = 2130968585;
		public static final int text_button_cancel_verify = 2130968586;
		public static final int text_button_pause = 2130968583;
		public static final int text_button_resume = 2130968584;
		public static final int text_button_resume_cellular = 2130968578;
		public static final int text_button_wifi_settings = 2130968579;
		public static final int text_paused_cellular = 2130968576;
		public static final int text_paused_cellular_2 = 2130968577;
		public static final int text_validation_complete = 2130968581;
		public static final int text_validation_failed = 2130968582;
		public static final int text_verifying_download = 2130968580;
		public static final int time_remaining = 2130968608;
		public static final int time_remaining_notification = 2130968609;
	}

	public static final class style {
		public static final int ButtonBackground = 0x7f040003;
		public static final int NotificationText = 2131034112;
		public static final int NotificationTextSecondary = 0x7f040004;
		public static final int NotificationTextShadow = 0x7f040001;
		public static final int NotificationTitle = 0x7f040002;
		public static final int UnityThemeSelector = 2131034117;
	}

	public static final class attr {
	}
}

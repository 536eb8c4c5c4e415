package de.teltedex.caldavmail;

public final class R {
    private R() {}

    public static final class bool {
        public static int morga_dav_contacts_device_bridge_enabled = 2130968579;
        public static int morga_dav_device_bridge_enabled = 2130968580;

        private bool() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034127;

        private color() {}
    }

    public static final class drawable {
        public static int ic_morga_notification = 2131165211;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;

        private mipmap() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131558436;
        public static int google_api_key = 2131558437;
        public static int google_app_id = 2131558438;
        public static int google_crash_reporting_api_key = 2131558439;
        public static int google_storage_bucket = 2131558440;
        public static int morga_contacts_account_label = 2131558514;
        public static int morga_contacts_account_type = 2131558515;
        public static int morga_dav_calendar_account_label = 2131558516;
        public static int morga_dav_calendar_account_type = 2131558517;
        public static int morga_dav_contacts_account_label = 2131558518;
        public static int morga_dav_contacts_account_type = 2131558519;
        public static int project_id = 2131558523;

        private string() {}
    }

    public static final class style {
        public static int Theme_CalDavMail = 2131623945;
        public static int Theme_CalDavMail_Reminder = 2131623946;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int morga_calendar_widget = 2131755009;
        public static int morga_contacts_account = 2131755010;
        public static int morga_contacts_structure = 2131755011;
        public static int morga_contacts_sync = 2131755012;
        public static int morga_contacts_widget = 2131755013;
        public static int morga_dav_calendar_account = 2131755014;
        public static int morga_dav_contacts_account = 2131755015;
        public static int morga_notes_widget = 2131755016;
        public static int morga_unread_mail_widget = 2131755017;

        private xml() {}
    }
}

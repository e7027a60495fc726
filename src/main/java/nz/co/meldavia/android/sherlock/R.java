package nz.co.meldavia.android.sherlock;

public final class R {
    public static final class attr {
        public static final int actionBarSize = nz.co.meldavia.android.R.attr.actionBarSize;
    }

    public static final class string {
        public static final int JSAActivity_configure_proxy = nz.co.meldavia.android.R.string.JSAActivity_configure_proxy;
        public static final int JSAActivity_email_application_info_bundle = nz.co.meldavia.android.R.string.JSAActivity_email_application_info_bundle;
        public static final int JSAActivity_email_database = nz.co.meldavia.android.R.string.JSAActivity_email_database;
        public static final int JSAActivity_email_preferences = nz.co.meldavia.android.R.string.JSAActivity_email_preferences;
        public static final int JSAActivity_print_database_table = nz.co.meldavia.android.R.string.JSAActivity_print_database_table;
        public static final int JSAPrintDatabaseTableDialog_application_database_not_found = nz.co.meldavia.android.R.string.JSAPrintDatabaseTableDialog_application_database_not_found;
    }
}

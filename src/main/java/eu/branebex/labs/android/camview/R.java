package eu.branebex.labs.android.camview;

public final class R
{

    private R()
    {
        // not used
    }

    // drawable ------------------------------
    public static final class drawable
    {

        private drawable()
        {
            // not used
        }

        public static final int camview_scanner_frame = 2131165288;
    }

    // id ------------------------------
    public static final class id
    {

        private id()
        {
            // not used
        }

        public static final int cameraHud = 2131296366;
        public static final int camview_camera = 2131296370;
        public static final int camview_core_msg_livedataprocess_ok = 2131296371;
        public static final int camview_core_msg_livedataprocess_quit = 2131296372;
        public static final int camview_core_msg_livedataprocess_request = 2131296373;
    }

    // layout ------------------------------
    public static final class layout
    {

        private layout()
        {
            // not used
        }

        public static final int camview_view_scanner = 2131492909;
    }

    // raw ------------------------------
    public static final class raw
    {

        private raw()
        {
            // not used
        }

        public static final int camview_beep = 2131689472;
    }

    // string ------------------------------
    public static final class string
    {

        private string()
        {
            // not used
        }

        public static final int camview_string_camerainfragment_error = 2131755041;
    }
}

package com.amazon.horizon.android.sensorsourcing.service;

/** Resource class for the Sensor Sourcing Stack Resources. */
public final class R {
	/** Style resource ids. */
	public static final class style {
		/** Application theme. */
		public static final int AppTheme = 2131034113;

		public static final int AppBaseTheme = 2131034112;
	}

	public static final class string {
		/** Application Name. */
		public static final int app_name = 2130968576;

		/** Public Key Id. */
		public static final int public_key_id = 2130968577;

		/** Public Key URL. */
		public static final int public_key_url = 2130968578;
	}

	public static final class array {
		public static final int roboguice_modules = 2130903040;
	}

	public static final class attr {}

	public static final class drawable {
		public static final int ic_launcher = 2130837504;

		public static final int icon = 2130837505;
	}
}

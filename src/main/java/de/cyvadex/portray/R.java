package de.cyvadex.portray;

public final class R {
	public static final class drawable {
		public static final int ic_pocket = 0x7f010000;
		public static final int icon_app_droid = 0x7f010001;
	}
	
	public static final class string {
		public static final int app_name = 0x7f020000;
	}
}

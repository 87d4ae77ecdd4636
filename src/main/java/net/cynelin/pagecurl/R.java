package net.cynelin.pagecurl;

public final class R {
	public static final class drawable {
		public static final int progress_horizontal_holo_dark;
		public static final int progressbar_indeterminate_holo1;
		public static final int progressbar_indeterminate_holo2;
		public static final int progressbar_indeterminate_holo3;
		public static final int progressbar_indeterminate_holo4;
		public static final int progressbar_indeterminate_holo5;
		public static final int progressbar_indeterminate_holo6;
		public static final int progressbar_indeterminate_holo7;
		public static final int progressbar_indeterminate_holo8;
		public static final int progress_bg_holo_dark;
		public static final int progress_indeterminate_horizontal_holo;
		public static final int progress_primary_holo_dark;
		public static final int progress_secondary_holo_dark;

		static {
			progress_horizontal_holo_dark = 2130837710;
			progressbar_indeterminate_holo1 = 2130837715;
			progressbar_indeterminate_holo2 = 2130837716;
			progressbar_indeterminate_holo3 = 2130837717;
			progressbar_indeterminate_holo4 = 2130837718;
			progressbar_indeterminate_holo5 = 2130837719;
			progressbar_indeterminate_holo6 = 2130837720;
			progressbar_indeterminate_holo7 = 2130837721;
			progressbar_indeterminate_holo8 = 2130837722;
			progress_bg_holo_dark = 2130837708;
			progress_indeterminate_horizontal_holo = 2130837711;
			progress_primary_holo_dark = 2130837712;
			progress_secondary_holo_dark = 2130837713;
		}
	}

    public static final class layout {
        public static final int curl_fragment;
        
        static {
            curl_fragment = 2130903051;
        }
    }
    
    public static final class id {
        public static final int curl_view;
		public static final int overlay_container;
		public static final int progress_bar;
		public static final int touch_view;
        
        static {
            curl_view = 2131361866;
            overlay_container = 2131361867;
            progress_bar = 2131361869;
            touch_view = 2131361868;
        }
    }
	public static final class color{
		public static final int viewer_clear_color;
		static {
			viewer_clear_color = 2131230759;
		}
	}
}

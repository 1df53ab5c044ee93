package unnamed;

public final class AppAttrs {
    /**
     * styleable属性数组及其下标
     */
    public static final class Styleable {
		/**
		 * Each array lists attribute resource IDs. Each matching name_attr constant is that
		 * attribute's position in the array, used as the TypedArray index after
		 * obtainStyledAttributes.
		 */
		public static final int[] AvatarWithShadow = new int[] {
			0x7f010003
		};
		public static final int AvatarWithShadow_picture = 0;
        
        
        /**
         * Reordering an array without renumbering its index constants makes TypedArray reads
         * return another attribute's value.
         */
        public static final int[] GridView = { 0x7f010004, 0x7f010005 };
		public static final int GridView_stretchable = 0;
		public static final int GridView_penetrateTouch = 1;
        
        
        /**
         * The IDs must match the attributes in the generated resources, or the styled values are
         * not found.
         */
        public static final int[] SlidingDrawer = {
			0x7f010000, 0x7f010001, 0x7f010002
		};
		public static final int SlidingDrawer_direction = 0;
		public static final int SlidingDrawer_handle = 1;
		public static final int SlidingDrawer_content = 2;
		
		// Emojicon Styleable 
		public static final int[] ytx_Emojicon = { 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009 };
		public static final int ytx_Emojicon_emojiconSize = 0;
		public static final int ytx_Emojicon_emojiconTextStart = 1;
		public static final int ytx_Emojicon_emojiconTextLength = 2;
		public static final int ytx_Emojicon_emojiconUseSystemDefault = 3;
		
		public static final int[] ytx_AppPanel = { 0x7f01000a, 0x7f01000b };
		public static final int ytx_AppPanel_dot_count = 0;
		public static final int ytx_AppPanel_dot_selected = 1;
		
		public static final int[] GifImageView = {
			0x7f01000c
		};
		
		public static final int GifImageView_auto_play = 0;
		
		public static final int[] MxConfFrameLayout = { 0x7f01000d };
		public static final int MxConfFrameLayout_WidthHeightScaleType = 0;
		
		public static final int[] GifView = { 0x7f01000e, 0x7f01000f };
		public static final int GifView_gif_src = 0;
		public static final int GifView_gif_background_color = 1;
		
		/**
		 * Five entries, so the valid indices are 0 to 4.
		 */
		public static final int[] ControlPanelDrawable = { 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014 };
		public static final int ControlPanelDrawable_topPressed = 0;
		public static final int ControlPanelDrawable_bottomPressed = 1;
		public static final int ControlPanelDrawable_leftPressed = 2;
		public static final int ControlPanelDrawable_rightPressed = 3;
		public static final int ControlPanelDrawable_centerPressed = 4;
		
		
		public static final int[] SlidingTab = { 0x7f010016 };
		public static final int SlidingTab_orientation = 0;
		
		
		
		/**
		 * A single-entry array; its only valid index is 0.
		 */
		public static final int[] Numpad = { 0x7f010015 };
		public static final int Numpad_play_dtmf = 0;
    }
}

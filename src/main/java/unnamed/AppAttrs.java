/*
 * Holds attribute-id arrays for custom view styles, each followed by int constants giving the
 * position of every attribute within its array. Code that reads styled values looks each one up by
 * the matching constant, so each index must equal its attribute's position; reordering an array
 * without renumbering its constants would read the wrong attribute.
 */
package unnamed;

import cn.com.dormetra.R;

public final class AppAttrs {
    /**
     * styleable属性数组及其下标
     */
    public static final class Styleable {
		/**
		 * One-entry array, so its only valid index is 0.
		 */
		public static final int[] AvatarWithShadow = new int[] {
			R.attr.picture
		};
		public static final int AvatarWithShadow_picture = 0;
        
        
        /**
         * stretchable sits at position 0 and penetrateTouch at 1, matching the two constants
         * below.
         */
        public static final int[] GridView = { R.attr.stretchable, R.attr.penetrateTouch };
		public static final int GridView_stretchable = 0;
		public static final int GridView_penetrateTouch = 1;
        
        
        /**
         * The order direction, handle, content gives indexes 0, 1 and 2.
         */
        public static final int[] SlidingDrawer = {
			R.attr.direction, R.attr.handle, R.attr.content
		};
		public static final int SlidingDrawer_direction = 0;
		public static final int SlidingDrawer_handle = 1;
		public static final int SlidingDrawer_content = 2;
		
		// Emojicon Styleable 
		public static final int[] ytx_Emojicon = { R.attr.emojiconSize, R.attr.emojiconTextStart, R.attr.emojiconTextLength, R.attr.emojiconUseSystemDefault };
		/**
		 * These four indexes follow the array above in order: size 0, text start 1, text length 2,
		 * system-default flag 3.
		 */
		public static final int ytx_Emojicon_emojiconSize = 0;
		public static final int ytx_Emojicon_emojiconTextStart = 1;
		public static final int ytx_Emojicon_emojiconTextLength = 2;
		public static final int ytx_Emojicon_emojiconUseSystemDefault = 3;
		
		public static final int[] ytx_AppPanel = { R.attr.dot_count, R.attr.dot_selected };
		public static final int ytx_AppPanel_dot_count = 0;
		public static final int ytx_AppPanel_dot_selected = 1;
		
		public static final int[] GifImageView = {
			R.attr.auto_play
		};
		
		public static final int GifImageView_auto_play = 0;
		
		public static final int[] MxConfFrameLayout = { R.attr.WidthHeightScaleType };
		public static final int MxConfFrameLayout_WidthHeightScaleType = 0;
		
		public static final int[] GifView = { R.attr.gif_src, R.attr.gif_background_color };
		public static final int GifView_gif_src = 0;
		public static final int GifView_gif_background_color = 1;
		
		/**
		 * Five pressed-state attributes with indexes 0 to 4 in the order top, bottom, left, right,
		 * center.
		 */
		public static final int[] ControlPanelDrawable = { R.attr.topPressed, R.attr.bottomPressed, R.attr.leftPressed, R.attr.rightPressed, R.attr.centerPressed };
		public static final int ControlPanelDrawable_topPressed = 0;
		public static final int ControlPanelDrawable_bottomPressed = 1;
		public static final int ControlPanelDrawable_leftPressed = 2;
		public static final int ControlPanelDrawable_rightPressed = 3;
		public static final int ControlPanelDrawable_centerPressed = 4;
		
		
		public static final int[] SlidingTab = { R.attr.orientation };
		public static final int SlidingTab_orientation = 0;
		
		
		
		public static final int[] Numpad = { R.attr.play_dtmf };
		public static final int Numpad_play_dtmf = 0;
    }
}

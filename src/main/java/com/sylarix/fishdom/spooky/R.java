package com.sylarix.fishdom.spooky;

public final class R
{
	public static final class drawable
	{
		public static final int intro_border_bottom=0x7f020003;
		public static final int intro_border_left=0x7f020004;
		public static final int intro_border_right=0x7f020005;
		public static final int intro_border_top=0x7f020006;
		public static final int intro_widescreen_left=0x7f020007;
		public static final int intro_widescreen_right=0x7f020008;
		public static final int splash=0x7f02000a;
	}
	public static final class id
	{
		public static final int game_surface_view=0x7f090001;
		public static final int game_text_field=0x7f090000;
		public static final int view_intro=0x7f090002;
		public static final int view_intro_border_bottom=0x7f090004;
		public static final int view_intro_border_left=0x7f090005;
		public static final int view_intro_border_right=0x7f090006;
		public static final int view_intro_border_top=0x7f090003;
		public static final int view_intro_widescreen_left=0x7f090007;
		public static final int view_intro_widescreen_right=0x7f090008;
		public static final int view_mpg=0x7f090009;
	}

	public static final class layout
	{
		public static final int activity_game=0x7f030000;
		public static final int activity_intro=0x7f030001;
		public static final int activity_mpg=0x7f030002;
	}

	public static final class raw
	{
		public static final int intro=0x7f060000;
	}

	public static final class string
	{
		public static final int app_name=0x7f070000;
		public static final int letter_free_levels_subject=0x7f070026;
		public static final int letter_free_levels_text=0x7f070027;
		public static final int letter_sylarix_news_subject=0x7f070022;
		public static final int letter_sylarix_news_text=0x7f070023;
		public static final int letter_tell_friend_subject=0x7f070024;
		public static final int letter_tell_friend_text=0x7f070025;
		public static final int rate_this_game_button_later=0x7f07002b;
		public static final int rate_this_game_button_now=0x7f070029;
		public static final int rate_this_game_button_skip=0x7f07002a;
		public static final int rate_this_game_text=0x7f070028;
		public static final int text_no_email_client=0x7f070021;
		public static final int title_chooser_email_client=0x7f070020;
		public static final int url_facebook=0x7f07002c;
		public static final int url_marketing_xml=0x7f07001f;
		public static final int url_twitter=0x7f07002d;
	}
}

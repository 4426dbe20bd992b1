package androidx.core;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130903079;

    public static final int font = 2130903166;

    public static final int fontProviderAuthority = 2130903168;

    public static final int fontProviderCerts = 2130903169;

    public static final int fontProviderFetchStrategy = 2130903170;

    public static final int fontProviderFetchTimeout = 2130903171;

    public static final int fontProviderPackage = 2130903172;

    public static final int fontProviderQuery = 2130903173;

    public static final int fontStyle = 2130903174;

    public static final int fontVariationSettings = 2130903175;

    public static final int fontProviderSystemFontFamily = 2130903177;

    public static final int fontWeight = 2130903176;

    public static final int ttcIndex = 2130903319;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131034196;

    public static final int notification_icon_bg_color = 2131034197;

    public static final int ripple_material_light = 2131034208;

    public static final int secondary_text_default_material_light = 2131034210;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131099723;

    public static final int compat_button_inset_vertical_material = 2131099724;

    public static final int compat_button_padding_horizontal_material = 2131099725;

    public static final int compat_button_padding_vertical_material = 2131099726;

    public static final int compat_control_corner_material = 2131099727;

    public static final int compat_notification_large_icon_max_height = 2131099728;

    public static final int compat_notification_large_icon_max_width = 2131099729;

    public static final int notification_action_icon_size = 2131099739;

    public static final int notification_action_text_size = 2131099740;

    public static final int notification_big_circle_margin = 2131099741;

    public static final int notification_content_margin_start = 2131099742;

    public static final int notification_large_icon_height = 2131099743;

    public static final int notification_large_icon_width = 2131099744;

    public static final int notification_main_column_padding_top = 2131099745;

    public static final int notification_media_narrow_margin = 2131099746;

    public static final int notification_right_icon_size = 2131099747;

    public static final int notification_right_side_padding_top = 2131099748;

    public static final int notification_small_icon_background_padding = 2131099749;

    public static final int notification_small_icon_size_as_large = 2131099750;

    public static final int notification_subtext_size = 2131099751;

    public static final int notification_top_pad = 2131099752;

    public static final int notification_top_pad_large_text = 2131099753;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131165381;

    public static final int notification_bg = 2131165382;

    public static final int notification_bg_low = 2131165383;

    public static final int notification_bg_low_normal = 2131165384;

    public static final int notification_bg_low_pressed = 2131165385;

    public static final int notification_bg_normal = 2131165386;

    public static final int notification_bg_normal_pressed = 2131165387;

    public static final int notification_icon_background = 2131165388;

    public static final int notification_template_icon_bg = 2131165389;

    public static final int notification_template_icon_low_bg = 2131165390;

    public static final int notification_tile_bg = 2131165391;

    public static final int notify_panel_notification_icon_bg = 2131165392;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131230734;

    public static final int action_divider = 2131230736;

    public static final int action_image = 2131230737;

    public static final int action_text = 2131230743;

    public static final int actions = 2131230744;

    public static final int async = 2131230755;

    public static final int blocking = 2131230758;

    public static final int chronometer = 2131230776;

    public static final int forever = 2131230861;

    public static final int icon = 2131230892;

    public static final int icon_group = 2131230893;

    public static final int info = 2131230903;

    public static final int italic = 2131230904;

    public static final int line1 = 2131230910;

    public static final int line3 = 2131230911;

    public static final int normal = 2131231011;

    public static final int notification_background = 2131231012;

    public static final int notification_main_column = 2131231013;

    public static final int notification_main_column_container = 2131231014;

    public static final int right_icon = 2131231031;

    public static final int right_side = 2131231032;

    public static final int tag_transition_group = 2131231069;

    public static final int tag_unhandled_key_event_manager = 2131231070;

    public static final int tag_unhandled_key_listeners = 2131231071;

    public static final int text = 2131231086;

    public static final int text2 = 2131231087;

    public static final int time = 2131231090;

    public static final int title = 2131231093;

    private id() {}

    public static final int accessibility_action_clickable_span = 2131231094;

    public static final int accessibility_custom_action_0 = 2131231095;

    public static final int accessibility_custom_action_1 = 2131231096;

    public static final int accessibility_custom_action_10 = 2131231097;

    public static final int accessibility_custom_action_11 = 2131231098;

    public static final int accessibility_custom_action_12 = 2131231099;

    public static final int accessibility_custom_action_13 = 2131231100;

    public static final int accessibility_custom_action_14 = 2131231101;

    public static final int accessibility_custom_action_15 = 2131231102;

    public static final int accessibility_custom_action_16 = 2131231103;

    public static final int accessibility_custom_action_17 = 2131231104;

    public static final int accessibility_custom_action_18 = 2131231105;

    public static final int accessibility_custom_action_19 = 2131231106;

    public static final int accessibility_custom_action_2 = 2131231107;

    public static final int accessibility_custom_action_20 = 2131231108;

    public static final int accessibility_custom_action_21 = 2131231109;

    public static final int accessibility_custom_action_22 = 2131231110;

    public static final int accessibility_custom_action_23 = 2131231111;

    public static final int accessibility_custom_action_24 = 2131231112;

    public static final int accessibility_custom_action_25 = 2131231113;

    public static final int accessibility_custom_action_26 = 2131231114;

    public static final int accessibility_custom_action_27 = 2131231115;

    public static final int accessibility_custom_action_28 = 2131231116;

    public static final int accessibility_custom_action_29 = 2131231117;

    public static final int accessibility_custom_action_3 = 2131231118;

    public static final int accessibility_custom_action_30 = 2131231119;

    public static final int accessibility_custom_action_31 = 2131231120;

    public static final int accessibility_custom_action_4 = 2131231121;

    public static final int accessibility_custom_action_5 = 2131231122;

    public static final int accessibility_custom_action_6 = 2131231123;

    public static final int accessibility_custom_action_7 = 2131231124;

    public static final int accessibility_custom_action_8 = 2131231125;

    public static final int accessibility_custom_action_9 = 2131231126;

    public static final int tag_accessibility_actions = 2131231127;

    public static final int tag_accessibility_clickable_spans = 2131231128;

    public static final int tag_accessibility_heading = 2131231129;

    public static final int tag_accessibility_pane_title = 2131231130;

    public static final int tag_on_apply_window_listener = 2131231131;

    public static final int tag_on_receive_content_listener = 2131231132;

    public static final int tag_on_receive_content_mime_types = 2131231133;

    public static final int tag_screen_reader_focusable = 2131231134;

    public static final int tag_state_description = 2131231135;

    public static final int tag_window_insets_animation_callback = 2131231136;
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131296261;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131361854;

    public static final int notification_action_tombstone = 2131361855;

    public static final int notification_template_custom_big = 2131361862;

    public static final int notification_template_icon_group = 2131361863;

    public static final int notification_template_part_chronometer = 2131361867;

    public static final int notification_template_part_time = 2131361868;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131558491;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131624176;

    public static final int TextAppearance_Compat_Notification_Info = 2131624177;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131624179;

    public static final int TextAppearance_Compat_Notification_Time = 2131624182;

    public static final int TextAppearance_Compat_Notification_Title = 2131624184;

    public static final int Widget_Compat_NotificationActionContainer = 2131624289;

    public static final int Widget_Compat_NotificationActionText = 2131624290;

    private style() {}
  }

  public static final class styleable {
    public static final int ColorStateListItem_alpha = 2;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int[] ColorStateListItem = {
      16843173, 16843551, 2130903079
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130903166, 2130903174,
      2130903175, 2130903176, 2130903319
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int FontFamily_fontProviderSystemFontFamily = 6;

    public static final int[] FontFamily = {
      2130903168, 2130903169, 2130903170, 2130903171, 2130903172, 2130903173, 2130903177
    };

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int[] GradientColorItem = {
      16843173, 16844052
    };

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int[] GradientColor = {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
      16844048, 16844049, 16844050, 16844051
    };

    private styleable() {}
  }
}

/*
 * Holds integer identifiers for layout resources as static final int fields. Some are initialized
 * in their declarations and the rest are blank finals set by the static initializer at the end. As
 * in DrawableIds, inline values are compile-time constants copied into the classes that read them,
 * while static-block values are read from this class at run time. Values rise with declaration
 * order and never repeat.
 */
package app.resource;

@SuppressWarnings("ALL")
public final class LayoutIds {
    public static final int abc_action_bar_title_item;
    /**
     * Inline values such as 2131492865 can serve as switch case labels. The blank finals around
     * it, like abc_action_bar_title_item, cannot, because they only receive their value when the
     * class initializes.
     */
    public static final int abc_action_bar_up_container = 2131492865;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 2131492868;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = 2131492870;
    public static final int abc_activity_chooser_view_list_item = 2131492871;
    public static final int abc_alert_dialog_button_bar_material = 2131492872;
    public static final int abc_alert_dialog_material = 2131492873;
    public static final int abc_alert_dialog_title_material = 2131492874;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 2131492884;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 2131492890;
    public static final int abc_tooltip;
    /**
     * After abc_tooltip at 2131492891 the values jump to 2131492902, leaving the numbers in
     * between unassigned here.
     */
    public static final int custom_dialog = 2131492902;
    /**
     * The notification layouts leave gaps: 2131492989 through 2131492994 and 2131492997 through
     * 2131492999 are not used by any field.
     */
    public static final int notification_action = 2131492987;
    public static final int notification_action_tombstone = 2131492988;
    public static final int notification_template_custom_big = 2131492995;
    public static final int notification_template_icon_group = 2131492996;
    public static final int notification_template_part_chronometer = 2131493000;
    public static final int notification_template_part_time = 2131493001;
    public static final int select_dialog_item_material = 2131493010;
    public static final int select_dialog_multichoice_material = 2131493011;
    public static final int select_dialog_singlechoice_material = 2131493012;
    /**
     * The only blank final declared after the inline tail. The static block assigns it 2131493015,
     * the largest value in the class.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Assigns each blank final exactly once, in declaration order. A field missing here fails
        // compilation rather than silently holding 0.
        abc_action_bar_title_item =                      2131492864;
        abc_action_menu_item_layout =                    2131492866;
        abc_action_menu_layout =                         2131492867;
        abc_action_mode_close_item_material =            2131492869;
        abc_cascading_menu_item_layout =                 2131492875;
        abc_dialog_title_material =                      2131492876;
        abc_expanded_menu_layout =                       2131492877;
        abc_list_menu_item_checkbox =                    2131492878;
        abc_list_menu_item_icon =                        2131492879;
        abc_list_menu_item_layout =                      2131492880;
        abc_list_menu_item_radio =                       2131492881;
        abc_popup_menu_header_item_layout =              2131492882;
        abc_popup_menu_item_layout =                     2131492883;
        abc_screen_simple =                              2131492885;
        abc_screen_simple_overlay_action_mode =          2131492886;
        abc_screen_toolbar =                             2131492887;
        abc_search_dropdown_item_icons_2line =           2131492888;
        abc_search_view =                                2131492889;
        abc_tooltip =                                    2131492891;
        support_simple_spinner_dropdown_item =           2131493015;
    }
}

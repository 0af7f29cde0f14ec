/*
 * Collects integer resource ids as public static fields of an abstract class with no instance
 * members: first a block of hex literals named resId plus a letter and an optional digit, then
 * drawable ids copied from R.drawable. Reading any field first initializes the class, which runs
 * every initializer in source order. None of the fields is final, so each is a plain static
 * variable that any code can overwrite, and none is a compile-time constant, so none can serve as
 * a switch case label. Many fields hold the same drawable, yet each is a separate variable, so
 * reassigning one leaves its aliases unchanged.
 */
package app.res;

import com.tormelor.edulecture.R;

/**
 * 资源ID常量
 */
public abstract class ResourceIdsPrimary {

	/**
	 * Each capital letter gets three literals: the bare name, suffix 0 and suffix 1. Within each
	 * of these three columns the values rise with the letter, e.g. resIdA 0x7f040041, resIdB
	 * 0x7f040042, resIdC 0x7f040044, so a gap such as 0x7f040043 matches no field in this class.
	 */
	public static int resIdA = 0x7f040041;
	public static int resIdA0 = 0x7f040084;
	public static int resIdA1 = 0x7f0400d3;

	public static int resIdB = 0x7f040042;
	public static int resIdB0 = 0x7f040085;
	public static int resIdB1 = 0x7f0400d4;

	public static int resIdC = 0x7f040044;
	public static int resIdC0 = 0x7f040086;
	public static int resIdC1 = 0x7f0400d5;

	public static int resIdD = 0x7f040045;
	public static int resIdD0 = 0x7f040087;
	public static int resIdD1 = 0x7f0400d6;

	public static int resIdE = 0x7f040046;
	public static int resIdE0 = 0x7f040088;
	public static int resIdE1 = 0x7f0400d7;

	public static int resIdF = 0x7f040047;
	public static int resIdF0 = 0x7f040089;
	public static int resIdF1 = 0x7f0400d8;

	public static int resIdG = 0x7f040048;
	public static int resIdG0 = 0x7f04008a;
	public static int resIdG1 = 0x7f0400d9;

	public static int resIdH = 0x7f040049;
	public static int resIdH0 = 0x7f04008b;
	public static int resIdH1 = 0x7f0400da;

	public static int resIdI = 0x7f04004a;
	public static int resIdI0 = 0x7f04008c;
	public static int resIdI1 = 0x7f0400db;

	public static int resIdJ = 0x7f04004b;
	public static int resIdJ0 = 0x7f04008d;
	public static int resIdJ1 = 0x7f0400dc;

	/**
	 * The base column skips a value here, going from resIdJ 0x7f04004b to resIdK 0x7f04004d and
	 * leaving 0x7f04004c unused; the 1 column likewise leaps from 0x7f0400dc to 0x7f0400e5.
	 */
	public static int resIdK = 0x7f04004d;
	public static int resIdK0 = 0x7f04008e;
	public static int resIdK1 = 0x7f0400e5;

	public static int resIdL = 0x7f04004e;
	public static int resIdL0 = 0x7f04008f;
	public static int resIdL1 = 0x7f0400e8;

	public static int resIdM = 0x7f04004f;
	public static int resIdM0 = 0x7f040090;
	public static int resIdM1 = 0x7f0400e9;

	public static int resIdN = 0x7f040050;
	/**
	 * The 0 column leaps from resIdM0 0x7f040090 to resIdN0 0x7f04009d, so 0x7f040091 through
	 * 0x7f04009c match no field in this class.
	 */
	public static int resIdN0 = 0x7f04009d;
	public static int resIdN1 = 0x7f0400ea;

	public static int resIdO = 0x7f040051;
	public static int resIdO0 = 0x7f04009e;
	public static int resIdO1 = 0x7f0400eb;

	public static int resIdP = 0x7f040052;
	public static int resIdP0 = 0x7f04009f;
	public static int resIdP1 = 0x7f0400ec;

	public static int resIdQ = 0x7f040055;
	public static int resIdQ0 = 0x7f0400a0;
	public static int resIdQ1 = 0x7f0400ed;

	public static int resIdR = 0x7f040056;
	public static int resIdR0 = 0x7f0400a1;
	/**
	 * The capitals' 1 column has its widest gaps here and below: resIdQ1 0x7f0400ed to resIdR1
	 * 0x7f0400f6, and resIdS1 0x7f0400fa to resIdT1 0x7f040107.
	 */
	public static int resIdR1 = 0x7f0400f6;

	public static int resIdS = 0x7f040057;
	public static int resIdS0 = 0x7f0400a2;
	public static int resIdS1 = 0x7f0400fa;

	public static int resIdT = 0x7f04005a;
	public static int resIdT0 = 0x7f0400a3;
	public static int resIdT1 = 0x7f040107;

	public static int resIdU = 0x7f04005b;
	public static int resIdU0 = 0x7f0400a6;
	public static int resIdU1 = 0x7f040108;

	public static int resIdV = 0x7f04005d;
	public static int resIdV0 = 0x7f0400ab;
	public static int resIdV1 = 0x7f04010b;

	public static int resIdW = 0x7f04005e;
	public static int resIdW0 = 0x7f0400ac;
	public static int resIdW1 = 0x7f04010e;

	public static int resIdX = 0x7f04005f;
	public static int resIdX0 = 0x7f0400ad;
	public static int resIdX1 = 0x7f04010f;

	public static int resIdY = 0x7f040060;
	public static int resIdY0 = 0x7f0400ae;
	public static int resIdY1 = 0x7f040110;

	public static int resIdZ = 0x7f040061;
	public static int resIdZ0 = 0x7f0400af;
	/**
	 * resIdZ1 is the highest capital value; the lowercase 2 column starts at 0x7f040117, leaving
	 * 0x7f040113 through 0x7f040116 unused.
	 */
	public static int resIdZ1 = 0x7f040112;
	
	/**
	 * Lowercase letters follow the same pattern, and the lowercase and capital columns interleave
	 * without overlap: resIda to resIdz run 0x7f040006 to 0x7f040040, resIdA to resIdZ 0x7f040041
	 * to 0x7f040061, the lowercase 0 column 0x7f040062 to 0x7f040083, the capital 0 column
	 * 0x7f040084 to 0x7f0400af, the lowercase 1 column 0x7f0400b0 to 0x7f0400d2, the capital 1
	 * column 0x7f0400d3 to 0x7f040112, and the 2 column 0x7f040117 to 0x7f04011a. Since each band
	 * sits above the last and rises within itself, all values are distinct, so mapping a value
	 * back to one field is unambiguous.
	 */
	public static int resIda = 0x7f040006;
	public static int resIda0 = 0x7f040062;
	public static int resIda1 = 0x7f0400b0;
	/**
	 * Only a, b and c carry a 2 variant, at 0x7f040117, 0x7f040119 and 0x7f04011a; resIdd through
	 * resIdz stop at suffix 1.
	 */
	public static int resIda2 = 0x7f040117;
	public static int resIdb = 0x7f040007;
	public static int resIdb0 = 0x7f040063;
	public static int resIdb1 = 0x7f0400b1;
	public static int resIdb2 = 0x7f040119;
	public static int resIdc = 0x7f040008;
	public static int resIdc0 = 0x7f040064;
	public static int resIdc1 = 0x7f0400b2;
	public static int resIdc2 = 0x7f04011a;
	public static int resIdd = 0x7f040009;
	public static int resIdd0 = 0x7f040065;
	public static int resIdd1 = 0x7f0400b3;
	public static int resIde = 0x7f04000a;
	public static int resIde0 = 0x7f040068;
	public static int resIde1 = 0x7f0400b4;
	public static int resIdf = 0x7f04000b;
	public static int resIdf0 = 0x7f040069;
	public static int resIdf1 = 0x7f0400b6;
	public static int resIdg = 0x7f04000c;
	public static int resIdg0 = 0x7f04006a;
	public static int resIdg1 = 0x7f0400b8;
	/**
	 * The base column jumps from resIdg 0x7f04000c to resIdh 0x7f040022, so 0x7f04000d through
	 * 0x7f040021 match no field in this class.
	 */
	public static int resIdh = 0x7f040022;
	public static int resIdh0 = 0x7f04006b;
	public static int resIdh1 = 0x7f0400b9;
	public static int resIdi = 0x7f040023;
	public static int resIdi0 = 0x7f04006c;
	public static int resIdi1 = 0x7f0400ba;
	public static int resIdj = 0x7f040024;
	public static int resIdj0 = 0x7f04006d;
	public static int resIdj1 = 0x7f0400bb;
	public static int resIdk = 0x7f04002a;
	public static int resIdk0 = 0x7f04006e;
	public static int resIdk1 = 0x7f0400bc;
	public static int resIdl = 0x7f04002b;
	public static int resIdl0 = 0x7f04006f;
	public static int resIdl1 = 0x7f0400bd;
	public static int resIdm = 0x7f04002d;
	public static int resIdm0 = 0x7f040070;
	public static int resIdm1 = 0x7f0400be;
	public static int resIdn = 0x7f04002e;
	public static int resIdn0 = 0x7f040071;
	public static int resIdn1 = 0x7f0400bf;
	public static int resIdo = 0x7f04002f;
	public static int resIdo0 = 0x7f040072;
	public static int resIdo1 = 0x7f0400c0;
	public static int resIdp = 0x7f040030;
	public static int resIdp0 = 0x7f040073;
	public static int resIdp1 = 0x7f0400c1;
	public static int resIdq = 0x7f040031;
	public static int resIdq0 = 0x7f040074;
	public static int resIdq1 = 0x7f0400c2;
	public static int resIdr = 0x7f040034;
	public static int resIdr0 = 0x7f040075;
	public static int resIdr1 = 0x7f0400c3;
	public static int resIds = 0x7f040035;
	public static int resIds0 = 0x7f040076;
	public static int resIds1 = 0x7f0400c4;
	public static int resIdt = 0x7f040036;
	public static int resIdt0 = 0x7f040077;
	public static int resIdt1 = 0x7f0400c5;
	public static int resIdu = 0x7f040039;
	public static int resIdu0 = 0x7f04007e;
	public static int resIdu1 = 0x7f0400c8;
	public static int resIdv = 0x7f04003a;
	public static int resIdv0 = 0x7f04007f;
	public static int resIdv1 = 0x7f0400cb;
	public static int resIdw = 0x7f04003b;
	public static int resIdw0 = 0x7f040080;
	public static int resIdw1 = 0x7f0400cf;
	public static int resIdx = 0x7f04003e;
	public static int resIdx0 = 0x7f040081;
	public static int resIdx1 = 0x7f0400d0;
	public static int resIdy = 0x7f04003f;
	public static int resIdy0 = 0x7f040082;
	public static int resIdy1 = 0x7f0400d1;
	public static int resIdz = 0x7f040040;
	public static int resIdz0 = 0x7f040083;
	public static int resIdz1 = 0x7f0400d2;

	/**
	 * Named drawables the screens read, from the generated R. styleFirst and previewFirst start
	 * runs of 13 consecutive ids (style_01..style_13, preview_01..preview_13), and the landscape
	 * styles are the last four, from firstLandscapeTemplate on.
	 */
	public static int actionItemFrame = R.drawable.action_item_frame;
	/**
	 * Each of the two orientation pairs, backgroundLandscape/backgroundPortrait and
	 * boardBackgroundLandscape/boardBackgroundPortrait, names a separate drawable per orientation;
	 * nothing here chooses between them.
	 */
	public static int backgroundLandscape = R.drawable.start_background_landscape;
	public static int backgroundPortrait = R.drawable.start_background_portrait;
	/**
	 * Several tool_ drawables sit in fields whose names differ from the drawable: backIcon is
	 * tool_audio, englishIcon tool_style, eraserIcon tool_delete_page, handIcon tool_origin,
	 * koreanIcon tool_pdf, magnifierIcon tool_photo and pageArrowIcon tool_add_page. The drawable
	 * on the right is what a reader of the field gets.
	 */
	public static int backIcon = R.drawable.tool_audio;
	public static int bk_colortable = R.drawable.color_table;
	/**
	 * bk_pensettingbar and toolBoxBackground both hold pen_toolbar_background.
	 */
	public static int bk_pensettingbar = R.drawable.pen_toolbar_background;
	public static int boardBackgroundLandscape = R.drawable.board_background_landscape;
	public static int boardBackgroundPortrait = R.drawable.board_background_portrait;
	public static int brightnessSeekBarBackground = R.drawable.brightness_track;
	public static int browseIcon = R.drawable.icon_browse;
	/**
	 * button_cancel is held by seven fields: btn_delete_cancel, cancelButton, cancelButtonNormal,
	 * cancelNormal, common_button_cancel_normal, folderCancelNormal and templateCancelNormal. Six
	 * of them have a pressed partner holding button_cancel_pressed; cancelButton has none.
	 */
	public static int btn_delete_cancel = R.drawable.button_cancel;
	public static int btn_delete_cancel_down = R.drawable.button_cancel_pressed;
	/**
	 * button_ok is held by eight fields: btn_delete_ok, common_button_ok_normal,
	 * confirmButtonNormal, folderOkNormal, okButton, okButtonNormal, okNormal and
	 * templateOkNormal. Seven have a pressed partner holding button_ok_pressed; okButton has none.
	 */
	public static int btn_delete_ok = R.drawable.button_ok;
	public static int btn_delete_ok_down = R.drawable.button_ok_pressed;
	public static int btn_os7_presentation_indicator_h = R.drawable.page_dot_current;
	public static int btn_os7_presentation_indicator_n = R.drawable.page_dot;
	/**
	 * Each recorder button has a normal field and a _down field holding the matching _pressed
	 * drawable; audio and video use separate drawables.
	 */
	public static int btn_rec_audio = R.drawable.button_rec_audio;
	public static int btn_rec_audio_down = R.drawable.button_rec_audio_pressed;
	public static int btn_rec_video = R.drawable.button_rec_video;
	public static int btn_rec_video_down = R.drawable.button_rec_video_pressed;
	/**
	 * button_blank is held by eight fields, buttonNormal, connectPenNormal,
	 * login_sign_up_background_normal, newFolderNormal, newNoteNormal, sendPlayNormal,
	 * settingsButtonNormal and settingsNormal, and each has a partner holding
	 * button_blank_pressed.
	 */
	public static int buttonNormal = R.drawable.button_blank;
	public static int buttonPressed = R.drawable.button_blank_pressed;
	public static int cancelButton = R.drawable.button_cancel;
	public static int cancelButtonNormal = R.drawable.button_cancel;
	public static int cancelButtonPressed = R.drawable.button_cancel_pressed;
	public static int cancelNormal = R.drawable.button_cancel;
	public static int cancelPressed = R.drawable.button_cancel_pressed;
	public static int centerIcon = R.drawable.icon_center;
	/**
	 * check_on is held by checkboxChecked, checkedIcon, checkOn, login_button_checkbox_pushed and
	 * toggleChecked, and check_off by five matching fields, so for the login checkbox the pushed
	 * image is the checked image.
	 */
	public static int checkboxChecked = R.drawable.check_on;
	public static int checkboxUnchecked = R.drawable.check_off;
	public static int checkedIcon = R.drawable.check_on;
	public static int checkOff = R.drawable.check_off;
	public static int checkOn = R.drawable.check_on;
	/**
	 * dialog_background backs eleven fields, including page_delete, rec_choice_bg and
	 * fileNameBackground alongside the fields named for dialogs.
	 */
	public static int choiceDialogBackground = R.drawable.dialog_background;
	public static int circleBackground = R.drawable.circle_background;
	public static int clearIcon = R.drawable.icon_clear;
	public static int clearNormal = R.drawable.button_clear;
	public static int clearPressed = R.drawable.button_clear_pressed;
	public static int colorItemSelected = R.drawable.color_selected;
	/**
	 * colorPaletteBackground, hsbPaletteBackground and penMenuBackground all hold
	 * pen_panel_background.
	 */
	public static int colorPaletteBackground = R.drawable.pen_panel_background;
	public static int common_button_cancel_normal = R.drawable.button_cancel;
	public static int common_button_cancel_pushed = R.drawable.button_cancel_pressed;
	public static int common_button_ok_normal = R.drawable.button_ok;
	public static int common_button_ok_pushed = R.drawable.button_ok_pressed;
	public static int common_dialog_background = R.drawable.dialog_background;
	public static int confirmButtonNormal = R.drawable.button_ok;
	public static int confirmButtonPressed = R.drawable.button_ok_pressed;
	public static int confirmDialogBackground = R.drawable.dialog_background;
	public static int connectPenNormal = R.drawable.button_blank;
	public static int connectPenPressed = R.drawable.button_blank_pressed;
	/**
	 * cutButton and cutNormal both hold button_cut, and cutButtonPressed and cutPressed both hold
	 * button_cut_pressed, while cutFrame and cutIcon come from the range_cut drawables.
	 */
	public static int cutButton = R.drawable.button_cut;
	public static int cutButtonPressed = R.drawable.button_cut_pressed;
	public static int cutFrame = R.drawable.range_cut_frame;
	public static int cutIcon = R.drawable.range_cut_icon;
	public static int cutNormal = R.drawable.button_cut;
	public static int cutPressed = R.drawable.button_cut_pressed;
	public static int deleteIcon = R.drawable.icon_delete;
	public static int dialogBackground = R.drawable.dialog_background;
	/**
	 * slider_thumb is shared by dragbar_thumb and the pen opacity and size thumbs, while
	 * seekBarThumb alone holds hsb_thumb.
	 */
	public static int dragbar_thumb = R.drawable.slider_thumb;
	public static int dragPanelBackground = R.drawable.drag_panel_background;
	public static int dragPanelHandle = R.drawable.drag_panel_handle;
	public static int drawerBackground = R.drawable.drawer_background;
	/**
	 * editTextBackground, folderNameFieldBackground, inputBackground and login_id_input_background
	 * all hold input_background.
	 */
	public static int editTextBackground = R.drawable.input_background;
	public static int englishIcon = R.drawable.tool_style;
	public static int eraserIcon = R.drawable.tool_delete_page;
	public static int fileNameBackground = R.drawable.dialog_background;
	/**
	 * As the tenth of style_01 to style_13, style_10 leaves nine styles before the four landscape
	 * ones; with consecutive ids this value equals styleFirst + 9.
	 */
	public static int firstLandscapeTemplate = R.drawable.style_10;
	public static int folderCancelNormal = R.drawable.button_cancel;
	public static int folderCancelPressed = R.drawable.button_cancel_pressed;
	public static int folderDialogBackground = R.drawable.dialog_background;
	/**
	 * folderEmpty and folderFull duplicate iconFolderEmpty and iconFolderFull.
	 */
	public static int folderEmpty = R.drawable.icon_folder_empty;
	public static int folderFull = R.drawable.icon_folder_full;
	public static int folderNameFieldBackground = R.drawable.input_background;
	public static int folderOkNormal = R.drawable.button_ok;
	public static int folderOkPressed = R.drawable.button_ok_pressed;
	/**
	 * The three panel drawables each have two fields: panel_top in panelTop and toolbarBackground,
	 * panel_body in panelBody and gridBackground, and panel_bottom in panelBottom and
	 * footerBackground.
	 */
	public static int footerBackground = R.drawable.panel_bottom;
	public static int gridBackground = R.drawable.panel_body;
	public static int handIcon = R.drawable.tool_origin;
	/**
	 * The handle fields are not symmetric: handleLeft holds range_progress_track, while handleMid
	 * and handleRight both hold range_progress, the same drawable as progressFill.
	 */
	public static int handleLeft = R.drawable.range_progress_track;
	public static int handleMid = R.drawable.range_progress;
	public static int handleRight = R.drawable.range_progress;
	public static int headerIcon = R.drawable.icon_import;
	public static int hsbPaletteBackground = R.drawable.pen_panel_background;
	/**
	 * The hue, saturation and brightness tracks each have their own drawable; the only thumb
	 * drawable named after them is hsb_thumb, held by seekBarThumb.
	 */
	public static int hueSeekBarBackground = R.drawable.hue_track;
	// The pen toolbar's second and third buttons select the brush and the highlighter (types 1 and 3).
	public static int ic_eraser_normal = R.drawable.pen_icon_highlighter;
	/**
	 * ic_marker_normal holds pen_icon_brush and ic_pencil_normal pen_icon_pen; together with
	 * ic_eraser_normal holding pen_icon_highlighter, none of these three ic_ fields holds an
	 * eraser or marker drawable, so go by the drawable rather than the field name.
	 */
	public static int ic_marker_normal = R.drawable.pen_icon_brush;
	public static int ic_pencil_normal = R.drawable.pen_icon_pen;
	public static int iconConvertNote = R.drawable.icon_convert_note;
	public static int iconConvertNotebook = R.drawable.icon_convert_notebook;
	public static int iconDelete = R.drawable.icon_delete;
	/**
	 * iconEraser is the only field here that holds an eraser drawable.
	 */
	public static int iconEraser = R.drawable.menu_eraser;
	public static int iconFolderEmpty = R.drawable.icon_folder_empty;
	public static int iconFolderFull = R.drawable.icon_folder_full;
	/**
	 * pen_icon_highlighter is held by iconHighlighter, penBlockFourthIcon and ic_eraser_normal.
	 */
	public static int iconHighlighter = R.drawable.pen_icon_highlighter;
	public static int iconMove = R.drawable.icon_move;
	public static int iconNext = R.drawable.menu_next;
	public static int iconNote = R.drawable.icon_note;
	public static int iconNotebook = R.drawable.icon_notebook;
	public static int iconPen = R.drawable.menu_pen;
	public static int iconPrev = R.drawable.menu_prev;
	public static int iconRec = R.drawable.menu_record;
	public static int iconRename = R.drawable.icon_rename;
	public static int iconStop = R.drawable.menu_stop;
	public static int indicator = R.drawable.range_indicator;
	public static int inputBackground = R.drawable.input_background;
	public static int koreanIcon = R.drawable.tool_pdf;
	public static int login_button_checkbox_normal = R.drawable.check_off;
	public static int login_button_checkbox_pushed = R.drawable.check_on;
	public static int login_id_input_background = R.drawable.input_background;
	public static int login_sign_up_background_normal = R.drawable.button_blank;
	public static int login_sign_up_background_pushed = R.drawable.button_blank_pressed;
	/**
	 * menu_play is held by m_play, playNormal and pausedIcon, and menu_play_selected by m_play2,
	 * playPressed and pausedIconSelected; playingIcon and playingNormal hold menu_pause. So the
	 * paused state is drawn with the play image and the playing state with the pause image.
	 */
	public static int m_play = R.drawable.menu_play;
	public static int m_play2 = R.drawable.menu_play_selected;
	public static int magnifierBackground = R.drawable.magnifier_background;
	public static int magnifierBorder = R.drawable.magnifier_border;
	public static int magnifierIcon = R.drawable.tool_photo;
	public static int magnifierPressedBackground = R.drawable.magnifier_background_pressed;
	public static int messageDialogBackground = R.drawable.dialog_background;
	public static int moreNormal = R.drawable.button_more;
	public static int morePressed = R.drawable.button_more_pressed;
	public static int newFolderNormal = R.drawable.button_blank;
	public static int newFolderPressed = R.drawable.button_blank_pressed;
	public static int newMark = R.drawable.icon_new;
	public static int newNoteNormal = R.drawable.button_blank;
	public static int newNotePressed = R.drawable.button_blank_pressed;
	public static int notebookIcon = R.drawable.icon_notebook;
	public static int noteIcon = R.drawable.icon_note;
	public static int noticeBadge = R.drawable.icon_notice_badge;
	public static int notificationIcon = R.drawable.icon_notification;
	public static int okButton = R.drawable.button_ok;
	public static int okButtonNormal = R.drawable.button_ok;
	public static int okButtonPressed = R.drawable.button_ok_pressed;
	public static int okNormal = R.drawable.button_ok;
	public static int okPressed = R.drawable.button_ok_pressed;
	public static int page_delete = R.drawable.dialog_background;
	public static int pageArrowIcon = R.drawable.tool_add_page;
	public static int panelBody = R.drawable.panel_body;
	public static int panelBottom = R.drawable.panel_bottom;
	public static int panelTop = R.drawable.panel_top;
	public static int pasteNormal = R.drawable.button_paste;
	public static int pastePressed = R.drawable.button_paste_pressed;
	public static int pausedIcon = R.drawable.menu_play;
	public static int pausedIconSelected = R.drawable.menu_play_selected;
	/**
	 * The four pen blocks go pen, brush, marker, highlighter, and all of them share the single
	 * pen_selected background rather than one per block.
	 */
	public static int penBlockFirstIcon = R.drawable.pen_icon_pen;
	public static int penBlockFourthIcon = R.drawable.pen_icon_highlighter;
	public static int penBlockSecondIcon = R.drawable.pen_icon_brush;
	public static int penBlockSelectedBackground = R.drawable.pen_selected;
	public static int penBlockThirdIcon = R.drawable.pen_icon_marker;
	public static int penMenuBackground = R.drawable.pen_panel_background;
	public static int penOpacitySeekBarThumb = R.drawable.slider_thumb;
	public static int penOpacitySeekBarTrack = R.drawable.slider_track;
	public static int penSizeSeekBarThumb = R.drawable.slider_thumb;
	public static int penSizeSeekBarTrack = R.drawable.slider_track;
	public static int playingIcon = R.drawable.menu_pause;
	public static int playingIconSelected = R.drawable.menu_pause_selected;
	public static int playingNormal = R.drawable.menu_pause;
	public static int playingPressed = R.drawable.menu_pause_selected;
	public static int playNormal = R.drawable.menu_play;
	public static int playPressed = R.drawable.menu_play_selected;
	/**
	 * With consecutive ids, preview_01 to preview_13 span previewFirst to previewFirst + 12; an
	 * index i from 0 to 12 gives previewFirst + i, and 13 or more runs past the run.
	 */
	public static int previewFirst = R.drawable.preview_01;
	public static int progressFill = R.drawable.range_progress;
	/**
	 * radio_on and radio_off each back two fields, radio_on/radioChecked and
	 * radio_off/radioUnchecked.
	 */
	public static int radio_off = R.drawable.radio_off;
	public static int radio_on = R.drawable.radio_on;
	public static int radioChecked = R.drawable.radio_on;
	public static int radioUnchecked = R.drawable.radio_off;
	public static int rangeBar = R.drawable.range_bar;
	public static int rec_choice_bg = R.drawable.dialog_background;
	/**
	 * recordNormal shares menu_record with iconRec, and recordPressed alone holds
	 * menu_record_selected.
	 */
	public static int recordNormal = R.drawable.menu_record;
	public static int recordPressed = R.drawable.menu_record_selected;
	public static int recordSettingsBackground = R.drawable.dialog_background;
	public static int saturationSeekBarBackground = R.drawable.saturation_track;
	public static int seekBarThumb = R.drawable.hsb_thumb;
	/**
	 * The checked and unchecked states have separate normal images but share
	 * button_select_all_pressed, so a pressed select-all button looks the same in either state.
	 */
	public static int selectAllChecked = R.drawable.button_select_all_checked;
	public static int selectAllCheckedPressed = R.drawable.button_select_all_pressed;
	public static int selectAllUnchecked = R.drawable.button_select_all;
	public static int selectAllUncheckedPressed = R.drawable.button_select_all_pressed;
	public static int selectionFrame = R.drawable.selection_frame;
	public static int sendPlayNormal = R.drawable.button_blank;
	public static int sendPlayPressed = R.drawable.button_blank_pressed;
	public static int settingsButtonNormal = R.drawable.button_blank;
	public static int settingsButtonPressed = R.drawable.button_blank_pressed;
	public static int settingsNormal = R.drawable.button_blank;
	public static int settingsPressed = R.drawable.button_blank_pressed;
	/**
	 * Style i, from 1 to 13, is styleFirst + i - 1 when the ids are consecutive, e.g. style_13 is
	 * styleFirst + 12.
	 */
	public static int styleFirst = R.drawable.style_01;
	public static int swatchPalette = R.drawable.swatch_palette;
	public static int swatchSelector = R.drawable.swatch_selector;
	/**
	 * tabbar_selected_bk_of_color holds slider_track, the same drawable as the pen opacity and
	 * size tracks.
	 */
	public static int tabbar_selected_bk_of_color = R.drawable.slider_track;
	public static int templateCancelNormal = R.drawable.button_cancel;
	public static int templateCancelPressed = R.drawable.button_cancel_pressed;
	public static int templateDialogBackground = R.drawable.dialog_background;
	public static int templateOkNormal = R.drawable.button_ok;
	public static int templateOkPressed = R.drawable.button_ok_pressed;
	/**
	 * thumb, thumbGrip, topBar and trimFrame belong to the range_ drawables, as do indicator,
	 * rangeBar, progressFill and the handle fields.
	 */
	public static int thumb = R.drawable.range_thumb;
	public static int thumbGrip = R.drawable.range_grip;
	public static int toggleChecked = R.drawable.check_on;
	public static int toggleUnchecked = R.drawable.check_off;
	public static int toolbarBackground = R.drawable.panel_top;
	public static int toolBoxBackground = R.drawable.pen_toolbar_background;
	public static int toolItemHighlight = R.drawable.tool_highlight;
	public static int topBar = R.drawable.range_top_bar;
	public static int trimFrame = R.drawable.range_frame;
	public static int uncheckedIcon = R.drawable.check_off;
	/**
	 * The grid and list view-mode buttons each have one drawable and no pressed variant.
	 */
	public static int viewModeGrid = R.drawable.button_view_grid;
	public static int viewModeList = R.drawable.button_view_list;
	/**
	 * waveBackground is the last initializer, so it is set after every other field in this class.
	 */
	public static int waveBackground = R.drawable.wave_background;
}

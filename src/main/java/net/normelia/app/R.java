package net.normelia.app;

public final class R {
  private R() {}
  public static final class layout {
    private layout() {}
    public static int activity_compose = 2131427356;
    public static int activity_list = 2131427357;
    public static int activity_login = 2131427358;
    public static int activity_main = 2131427359;
    public static int activity_search = 2131427360;
    public static int activity_thread = 2131427361;
    public static int activity_web = 2131427362;
    public static int frag_forum = 2131427364;
    public static int frag_home = 2131427365;
    public static int frag_mine = 2131427366;
    public static int frag_tools = 2131427367;
    public static int frag_web = 2131427368;
    public static int item_forum = 2131427371;
    public static int item_home_banner = 2131427372;
    public static int item_thread = 2131427373;
    public static int tab_item = 2131427384;
  }
  public static final class id {
    private id() {}
    public static int author = 2131230782;
    public static int avatar = 2131230783;
    public static int badge = 2131230784;
    public static int body = 2131230787;
    public static int bottomBar = 2131230789;
    public static int btnAction = 2131230790;
    public static int btnBack = 2131230791;
    public static int btnLogin = 2131230792;
    public static int btnRefresh = 2131230793;
    public static int btnRegister = 2131230794;
    public static int btnReply = 2131230795;
    public static int btnSearch = 2131230796;
    public static int btnShare = 2131230797;
    public static int btnWeb = 2131230798;
    public static int btn_back = 2131230799;
    public static int btn_send = 2131230800;
    public static int commentBox = 2131230807;
    public static int commentTitle = 2131230808;
    public static int container = 2131230809;
    public static int dots = 2131230818;
    public static int empty = 2131230821;
    public static int errbox = 2131230823;
    public static int errmsg = 2131230824;
    public static int errtitle = 2131230825;
    public static int etKw = 2131230826;
    public static int etPass = 2131230827;
    public static int etUser = 2131230828;
    public static int et_body = 2131230829;
    public static int et_title = 2131230830;
    public static int forumTag = 2131230834;
    public static int header = 2131230837;
    public static int loading = 2131230852;
    public static int mainCard = 2131230853;
    public static int meta = 2131230855;
    public static int mineRoot = 2131230857;
    public static int name = 2131230859;
    public static int pager = 2131230868;
    public static int progress = 2131230870;
    public static int recycler = 2131230874;
    public static int replyInput = 2131230875;
    public static int scroll = 2131230880;
    public static int searchBar = 2131230884;
    public static int searchHint = 2131230885;
    public static int stats = 2131230907;
    public static int sub = 2131230908;
    public static int subject = 2131230909;
    public static int suggestList = 2131230912;
    public static int summary = 2131230913;
    public static int tab1 = 2131230914;
    public static int tab2 = 2131230915;
    public static int tab3 = 2131230916;
    public static int tab4 = 2131230917;
    public static int tab5 = 2131230918;
    public static int tabIcon = 2131230919;
    public static int tabText = 2131230921;
    public static int tabbar = 2131230922;
    public static int tag = 2131230923;
    public static int time = 2131230941;
    public static int title = 2131230942;
    public static int titleBar = 2131230943;
    public static int toolsRoot = 2131230946;
    public static int web = 2131230958;
  }
  public static final class drawable {
    private drawable() {}
    public static int bg_banner = 2131165263;
    public static int bg_chip = 2131165264;
    public static int bg_chip_on = 2131165265;
    public static int bg_dot = 2131165266;
    public static int bg_dot_off = 2131165267;
    public static int bg_gray_pill = 2131165268;
    public static int bg_progress = 2131165269;
    public static int bg_red_round = 2131165270;
    public static int bg_tag_red = 2131165271;
    public static int bg_white_round = 2131165272;
    public static int bg_white_top = 2131165273;
    public static int ic_arrow = 2131165282;
    public static int ic_back = 2131165283;
    public static int ic_forum = 2131165290;
    public static int ic_home = 2131165291;
    public static int ic_mine = 2131165292;
    public static int ic_publish = 2131165293;
    public static int ic_reply = 2131165294;
    public static int ic_search = 2131165295;
    public static int ic_share = 2131165296;
    public static int ic_star = 2131165297;
    public static int ic_tools = 2131165298;
    public static int ic_update = 2131165299;
  }
  public static final class color {
    private color() {}
    public static int bg = 2131034145;
    public static int dark = 2131034156;
    public static int gray = 2131034165;
    public static int line = 2131034168;
    public static int red = 2131034191;
    public static int red_dark = 2131034192;
    public static int white = 2131034207;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131623964;
    public static int slogan = 2131623973;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131689477;
    public static int AppTheme_WhiteStatus = 2131689478;
  }
  public static final class xml {
    private xml() {}
    public static int file_paths = 2131820544;
    public static int network_security_config = 2131820545;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_fg = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }
  public static final class raw {
    private raw() {}
    public static int isrg_root_x1 = 2131558400;
    public static int isrg_root_yr = 2131558401;
  }
}

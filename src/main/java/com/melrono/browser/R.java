package com.melrono.browser;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int more_actions=0x7f010000;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin=0x7f020000;

        public static final int activity_vertical_margin=0x7f020001;
    }

    public static final class drawable {
        private drawable() {}

        public static final int bof=0x7f030000;

        public static final int box=0x7f030001;

        public static final int custom_btn=0x7f030002;
    }

    public static final class id {
        private id() {}

        public static final int BtnDeleteCookies=0x7f040000;

        public static final int ButtonBlocked=0x7f040001;

        public static final int ButtonCancel=0x7f040002;

        public static final int ButtonCopy=0x7f040003;

        public static final int ButtonDownload=0x7f040004;

        public static final int ButtonGo=0x7f040005;

        public static final int ButtonHistory=0x7f040006;

        public static final int ButtonOk=0x7f040007;

        public static final int ButtonOpenNew=0x7f040008;

        public static final int ButtonOpenWith=0x7f040009;

        public static final int ButtonRessources=0x7f04000a;

        public static final int ButtonSave=0x7f04000b;

        public static final int ButtonSource=0x7f04000c;

        public static final int CheckJSBlocking=0x7f04000d;

        public static final int ChkCache=0x7f04000e;

        public static final int ChkCookies=0x7f04000f;

        public static final int ChkCookiesDenied=0x7f040010;

        public static final int ChkDRestrict=0x7f040011;

        public static final int ChkData=0x7f040012;

        public static final int ChkTTS=0x7f040013;

        public static final int ChkZoom=0x7f040014;

        public static final int EditTextName=0x7f040015;

        public static final int EditTextUrl=0x7f040016;

        public static final int NameTitle=0x7f040017;

        public static final int TextViewTitle=0x7f040018;

        public static final int TextViewUrl=0x7f040019;

        public static final int action_bf=0x7f04001a;

        public static final int action_fullscreen=0x7f04001b;

        public static final int action_home=0x7f04001c;

        public static final int action_info=0x7f04001d;

        public static final int action_load=0x7f04001e;

        public static final int action_more=0x7f04001f;

        public static final int action_newtab=0x7f040020;

        public static final int action_onlytext=0x7f040021;

        public static final int action_refresh=0x7f040022;

        public static final int action_shortcut=0x7f040023;

        public static final int bar1=0x7f040024;

        public static final int barCookies=0x7f040025;

        public static final int barDomain=0x7f040026;

        public static final int barTools=0x7f040027;

        public static final int btnClose=0x7f040028;

        public static final int btnFindDown=0x7f040029;

        public static final int btnFindUp=0x7f04002a;

        public static final int buttons=0x7f04002b;

        public static final int checkblock=0x7f04002c;

        public static final int etSearch=0x7f04002d;

        public static final int icon=0x7f04002e;

        public static final int layoutdlg=0x7f04002f;

        public static final int lblCookies=0x7f040030;

        public static final int lblCookiesNum=0x7f040031;

        public static final int lblRessources=0x7f040032;

        public static final int lblRestriction=0x7f040033;

        public static final int loadingBar=0x7f040034;

        public static final int main_layout=0x7f040035;

        public static final int message=0x7f040036;

        public static final int searchBox=0x7f040037;

        public static final int textView1=0x7f040038;

        public static final int title=0x7f040039;

        public static final int webview=0x7f04003a;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main=0x7f050000;

        public static final int dlg_confirm=0x7f050001;

        public static final int dlg_link=0x7f050002;

        public static final int dlg_name=0x7f050003;

        public static final int dlg_privacy=0x7f050004;

        public static final int dlg_settings=0x7f050005;

        public static final int dlg_url=0x7f050006;
    }

    public static final class menu {
        private menu() {}

        public static final int main=0x7f060000;
    }

    public static final class string {
        private string() {}

        public static final int OK=0x7f070000;

        public static final int action_backforward=0x7f070001;

        public static final int action_fullscreen=0x7f070002;

        public static final int action_home=0x7f070003;

        public static final int action_info=0x7f070004;

        public static final int action_load=0x7f070005;

        public static final int action_more=0x7f070006;

        public static final int action_newtab=0x7f070007;

        public static final int action_onlytext=0x7f070008;

        public static final int action_refresh=0x7f070009;

        public static final int action_save=0x7f07000a;

        public static final int action_settings=0x7f07000b;

        public static final int action_shortcut=0x7f07000c;

        public static final int addblacklist=0x7f07000d;

        public static final int app_name=0x7f07000e;

        public static final int back=0x7f07000f;

        public static final int backforward=0x7f070010;

        public static final int backforwardbtn=0x7f070011;

        public static final int blacklist=0x7f070012;

        public static final int block=0x7f070013;

        public static final int blocked=0x7f070014;

        public static final int cache=0x7f070015;

        public static final int cancel=0x7f070016;

        public static final int cookies=0x7f070017;

        public static final int cookies_denied=0x7f070018;

        public static final int cookies_num=0x7f070019;

        public static final int copyurl=0x7f07001a;

        public static final int delblacklist=0x7f07001b;

        public static final int delete=0x7f07001c;

        public static final int domainrestriction=0x7f07001d;

        public static final int download=0x7f07001e;

        public static final int empty_backforward=0x7f07001f;

        public static final int enabletts=0x7f070020;

        public static final int go=0x7f070021;

        public static final int jsblocking=0x7f070022;

        public static final int loading=0x7f070023;

        public static final int name=0x7f070024;

        public static final int no=0x7f070025;

        public static final int notsaved=0x7f070026;

        public static final int ok=0x7f070027;

        public static final int open_newtab=0x7f070028;

        public static final int open_with=0x7f070029;

        public static final int other_data=0x7f07002a;

        public static final int privacy=0x7f07002b;

        public static final int ressources=0x7f07002c;

        public static final int restictionmode=0x7f07002d;

        public static final int save=0x7f07002e;

        public static final int saved=0x7f07002f;

        public static final int search=0x7f070030;

        public static final int settings=0x7f070031;

        public static final int source=0x7f070032;

        public static final int unblock=0x7f070033;

        public static final int url=0x7f070034;

        public static final int used=0x7f070035;

        public static final int yes=0x7f070036;

        public static final int zoom=0x7f070037;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme=0x7f080000;

        public static final int AppTheme=0x7f080001;

        public static final int CustomButton=0x7f080002;
    }
}

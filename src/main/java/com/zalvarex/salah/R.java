package com.zalvarex.salah;

public final class R {
    private R(){}
    public static final class drawable { public static int ic_stat = 2130837506, ic_bg = 2130837504, ic_fg = 2130837505; private drawable(){} }
    public static final class mipmap { public static int ic_launcher = 2130903040; private mipmap(){} }
    public static final class string {
        public static int app_name = 2131034112;
        private string(){}
    }
    public static final class color { public static int navy = 2130771968; private color(){} }
    public static final class style { public static int AppTheme = 2131099648; private style(){} }
    public static final class raw{ public static int azan_fajr_a = 2130968577, qm_ayah = 2130968590, azan = 2130968576, nature1 = 2130968581, nature2 = 2130968582, nature3 = 2130968583, nature4 = 2130968584, pre_asr = 2130968585, pre_dhuhr = 2130968586, pre_fajr = 2130968587, pre_isha = 2130968588, pre_maghrib = 2130968589, dua_after = 2130968580, azan_m2 = 2130968578, dk_100 = 2130968579; private raw(){} }
}

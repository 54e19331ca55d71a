package com.zalvarex.salah;

// توجيه مؤذّن الصلاة لمقطعه الصوتي — منطق خالص بلا أندرويد:
//  • الفجر دائماً لـ DEFAULT_FAJR؛
//  • غيره للمؤذّن المختار إن كانت مجموعته other أو all، وإلا DEFAULT.
final class MuezzinRouting {
  static final String DEFAULT = "azan";
  static final String DEFAULT_FAJR = "azan_fajr_a";
  private MuezzinRouting() {}

  // مجموعة المؤذّن من Scheduler.MUEZZINS (المفتاح في [0]، المجموعة في [2])
  static String scopeOf(String key) {
    // An unknown key gives a null scope, which pick routes to DEFAULT.
    for (String[] m : Scheduler.MUEZZINS) if (m[0].equals(key)) return m[2];
    return null;
  }

  /**
   * Example: fajr always gives azan_fajr_a. A null or empty muezzin becomes "azan", which still needs
   * scope other or all, or it also falls back to DEFAULT.
   */
  static String pick(String prayer, String muezzin, String dress) {
    if ("fajr".equals(prayer)) return DEFAULT_FAJR; // الفجر دائماً للمؤذّن الافتراضي
    String key = (muezzin == null || muezzin.isEmpty()) ? DEFAULT : muezzin;
    String scope = scopeOf(key);
    boolean inScope = "other".equals(scope) || "all".equals(scope);
    return inScope ? key : DEFAULT; // خارج المجموعتين → DEFAULT
  }
}

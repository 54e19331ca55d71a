package com.zalvarex.salah;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// تحليل صفحة /owner — منطق خالص بلا أندرويد.
// الشكل: h3 أقسام، p ملاحظة، div صفوف، p رقم الإجمالي بحجم 34.
public class OwnerParse {
  public boolean loginForm;      // الصفحة نموذج دخول لا صفحة الإحصائية
  public String total = "";      // الإجمالي
  public String safety = "";     // سطر حد الأمان أو التحذير
  public List<Section> sections = new ArrayList<>();

  public static class Section {
    public String title, note;
    public List<String> rows = new ArrayList<>();
  }

  // HTML → نص عادي: حذف الوسوم، وفك الكيانات المسمّاة والرقمية (&#NNN;).
  static String txt(String h) {
    String s = h.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"");
    // Only decimal references are decoded, before "&amp;", so "&amp;#65;" stays "&#65;" while
    // "&#65;" becomes "A".
    Matcher nm = Pattern.compile("&#(\\d+);").matcher(s);
    StringBuffer sb = new StringBuffer();
    while (nm.find()) nm.appendReplacement(sb, Matcher.quoteReplacement(
        new String(Character.toChars(Integer.parseInt(nm.group(1))))));
    nm.appendTail(sb);
    return sb.toString().replace("&amp;", "&").trim();
  }

  public static OwnerParse parse(String html) {
    OwnerParse p = new OwnerParse();
    // Any "type=password" in the page marks it a login form, and nothing else is parsed.
    if (html.contains("type=password")) { p.loginForm = true; return p; }
    // The total must be digits only, directly inside the p that follows font-size:34px.
    Matcher m = Pattern.compile("font-size:34px[^>]*>(\\d+)</p>").matcher(html);
    if (m.find()) p.total = m.group(1);
    m = Pattern.compile("<p>(حد الأمان[^<]*)</p>|<p style=\"color:#b00\">([^<]*)</p>").matcher(html);
    if (m.find()) p.safety = txt(m.group(1) != null ? m.group(1) : m.group(2));
    // parts[0] is the text before the first heading and is skipped.
    String[] parts = html.split("<h3>");
    for (int i = 1; i < parts.length; i++) {
      Section s = new Section();
      String block = parts[i];
      int e = block.indexOf("</h3>");
      s.title = txt(block.substring(0, e));
      String after = block.substring(e + 5);
      // A note counts only if its p comes right after the heading, with whitespace allowed.
      Matcher mp = Pattern.compile("^\\s*<p>([^<]*)</p>").matcher(after);
      if (mp.find()) s.note = txt(mp.group(1));
      // The lazy "." does not match newlines, so a row's div must sit on one line. Rows run up to
      // the next h3.
      Matcher md = Pattern.compile("<div[^>]*>(.*?)</div>").matcher(after);
      while (md.find()) s.rows.add(txt(md.group(1)));
      p.sections.add(s);
    }
    return p;
  }
}

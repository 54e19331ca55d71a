/*
 * Serves files from the app's cache "share" folder to other apps through content URIs, read-only.
 * openFile and query both resolve the URI with file(), which maps the last path segment to a file
 * directly inside that folder. openFile returns a read-only descriptor, and query returns one row
 * with the file's name and size. Insert, update and delete are accepted but change nothing.
 */
package com.zalvarex.salah;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// يقدّم للتطبيق الذي اختاره المستخدم عند المشاركة ملفاً من cache/share باسمه
// (content://com.zalvarex.salah.share/RisalatNour.apk)، للقراءة فقط.
public class ShareProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  // الملف المسمّى بآخر جزء من الرابط، ولا شيء خارج مجلد share
  File file(Uri u) throws FileNotFoundException {
    File dir = new File(getContext().getCacheDir(), "share");
    String n = u.getLastPathSegment();
    try {
      File f = new File(dir, n);
      // Canonical paths compare the real parent with the real folder, so a segment such as "../x",
      // or a link leading elsewhere, fails. A folder, or a file not yet written, fails too.
      if (f.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()) && f.isFile()) return f;
    } catch (Exception ignored) {}
    // A null segment, or any error thrown by the checks, also ends here, so callers only ever see
    // FileNotFoundException.
    throw new FileNotFoundException(String.valueOf(n));
  }

  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is served; "rw", "w" and even "rt" are refused.
    if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
    return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }

  @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
    File f;
    try { f = file(u); } catch (FileNotFoundException e) { return null; }
    // A null projection gets both openable columns, and any unknown column comes back null.
    if (cols == null) cols = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[cols.length];
    for (int i = 0; i < cols.length; i++)
      row[i] = OpenableColumns.DISPLAY_NAME.equals(cols[i]) ? f.getName()
             : OpenableColumns.SIZE.equals(cols[i]) ? (Object) f.length() : null;
    MatrixCursor c = new MatrixCursor(cols, 1);
    c.addRow(row);
    return c;
  }

  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
}

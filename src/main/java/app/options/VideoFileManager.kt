/*
 * Wraps one Android Context with video-library helpers. It checks and requests storage
 * permissions, reads MediaStore into FilesModel video rows and FolderModel folder groups, renames
 * and deletes files and then starts a media rescan, and formats sizes, dates and durations for
 * display. getVideoList and getFolderList share eight per-instance sort flags, so the order they
 * return depends on earlier calls on the same object. Renames pass through scanFile, whose
 * listener hands each indexed URI and path to MediaIndex.state, and then through
 * broadcastMediaScan. The nested comparator classes are the orders those two list methods apply.
 */
package app.options

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.orm.SugarRecord
import com.zenlavex.offline.R
import com.zenlavex.offline.model.FilesModel
import com.zenlavex.offline.model.FolderModel
import io.reactivex.functions.Consumer
import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import androidx.documentfile.provider.DocumentFile
import base.FilePathParts
import com.google.gson.Gson
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * The class is open, so subclasses can replace renameDocument, deleteVideo, getFolderList and
 * formatDateMillis. mContext is used for permission checks, toasts, the content resolver, scans
 * and broadcasts, while dpToPixels, isRamSufficient and showVideoProperties use the Context passed
 * to them instead.
 */
open class VideoFileManager(private val mContext: Context) {

    /**
     * Each flag belongs to one sort key. When it is false, the next request for that key sorts
     * descending and sets the flag. When it is true, the next request sorts ascending and clears
     * it. The state lives on this instance, so the alternation only carries over when callers keep
     * reusing the same VideoFileManager.
     */
    private var sortNameToggled = false
    private var sortLengthToggled = false
    private var sortSizeToggled = false
    private var sortResolutionToggled = false
    private var sortDateFolderToggled = false
    private var sortSizeFolderToggled = false
    private var sortNameFolderToggled = false
    private var sortDateToggled = false
    /**
     * getFolderList logs under this tag; renameDocument declares a local logTag that hides it.
     */
    private val logTag = "COMMON"

    /**
     * requestEach emits one result per requested permission, so the toast can appear up to twice
     * when both are granted. A denial does nothing, and stream errors go to ErrorPrinter. The
     * returned Disposable is not kept.
     */
    @SuppressLint("CheckResult")
    fun requestStoragePermission(activity: Activity) {
        RxPermissions(activity).requestEach(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
            .subscribe({ permission ->
                if (permission.granted) {
                    Toast.makeText(mContext, "PERMISSION GRANTED", Toast.LENGTH_SHORT)
                        .show()
                }
            }, ErrorPrinter)
    }

    /**
     * On Android 11 and above, the answer is all-files access as reported by
     * Environment.isExternalStorageManager. Below that, it is whether WRITE_EXTERNAL_STORAGE is
     * granted. READ_EXTERNAL_STORAGE is not checked on either path.
     */
    fun hasStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager()
        else {
            //below android 11=======>
            val result = ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            return result == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Error consumer for the permission stream. Without an onError consumer, RxJava 2 would route
     * the error to its global handler as OnErrorNotImplementedException. This one only prints the
     * stack trace.
     */
    private object ErrorPrinter : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }


    /**
     * The scale is densityDpi divided by the 160 dpi baseline. For example, 10 dp on a 480 dpi
     * screen gives 10 * 3 = 30 px. The result is a float and is not rounded.
     */
    fun dpToPixels(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    // Renames a media file through the documents provider and rescans it
    @SuppressLint("NewApi")
    open fun renameDocument(
        path: String,
        mediaUri: Uri,
        outPutName: String,
        pickedDir: DocumentFile
    ) {
        // The old name is rebuilt from the extension, and the new name is outPutName plus that
        // same extension. If the extension is mp4 and outPutName is trip, the document is renamed
        // to trip.mp4 in the same directory. pickedDir is not read.
        val filePathParts = FilePathParts(path, '/', '.')
        Log.e("VURI", "VURI --- Extension -> ${filePathParts.extension()}")
        val ext = filePathParts.extension()
        val parent = "${filePathParts.directory()}/"
        val fileName = "${filePathParts.fileName()}.$ext"
        val fPath = "${outPutName}.$ext"

        val logTag = "copyFile"
        Log.e(logTag, "$logTag --- showRenameDialog: Extension $path")
        Log.e(logTag, "$logTag --- showRenameDialog: Extension $parent")
        Log.e(logTag, "$logTag --- showRenameDialog: Filename $fileName")
        Log.e(logTag, "$logTag --- showRenameDialog: Path $fPath")

        // getDocumentUri needs Android 10, which is why NewApi is suppressed. A null result throws
        // at the !! before any rename happens. fPath is a bare name; the provider keeps the parent
        // directory and changes only the display name.
        val documentUri = MediaStore.getDocumentUri(mContext, mediaUri)
        DocumentsContract.renameDocument(mContext.contentResolver, documentUri!!, fPath)
        // The extension is recorded with a leading dot, and this happens before the scan, so it is
        // in place by the time the scan listener runs.
        MediaIndex.state.recordExtension(".$ext")

        // Rescanning the new path lets MediaScanListener record its URI and path. The broadcast
        // then gets the new file on KitKat and later, and the old file on older builds.
        scanFile(File("$parent$fPath"))
        broadcastMediaScan(File("$parent$fPath"), File("$parent$fileName"))
    }

    /**
     * Formats the current time with a 12-hour clock and an AM/PM marker, using the default locale
     * and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    fun currentDateString(): String {
        val s = SimpleDateFormat("dd MMM yyyy, hh:mm a")
        return s.format(Date())
    }

    /**
     * x is read as seconds since the epoch, as MediaStore stores DATE_MODIFIED, and is multiplied
     * by 1000 for Date. Text that is not a whole number throws NumberFormatException.
     */
    @SuppressLint("SimpleDateFormat")
    fun formatDate(x: String): String {
        val s = SimpleDateFormat("dd MMM yyyy")
        return s.format(Date(x.toLong() * 1000))
    }

    /**
     * Deletes through the documents provider and returns its result. A SecurityException, such as
     * a missing grant for a file the app does not own, becomes false. Other exceptions, and a null
     * document URI at the !!, propagate to the caller.
     */
    @SuppressLint("NewApi")
    fun deleteDocument(mediaUri: Uri, filename: String): Boolean {
        val documentUri = MediaStore.getDocumentUri(mContext, mediaUri)
        return try {
            DocumentsContract.deleteDocument(mContext.contentResolver, documentUri!!)
        } catch (se: SecurityException) {
            se.printStackTrace()
            false
        }
    }

    /**
     * Deletes by filesystem path only and returns 1 for a successful delete, 0 otherwise. The path
     * is rescanned either way so the media index can catch up with the file's current state.
     */
    open fun deleteVideo(videoId: String, videoUri: Uri, storagePath: String): Int {
        var isFileDeleted = 0
        val file = File(storagePath)
        if (file.delete()) {
            isFileDeleted = 1
        }
        scanFile(File(storagePath))
        return isFileDeleted
    }

    /**
     * Called by MediaScannerConnection once the scan of one path ends. The file is held only so
     * the log can name what was asked for.
     */
    private class MediaScanListener(private val file: File) : MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(pPath: String, pUri: Uri?) {
            Log.e("RENAME", "RENAME --- Scanned $pPath")
            Log.e("RENAME", "RENAME --- uri=$pUri  --- File = $file")

            // The scanner gives a null URI when the path is not indexed, such as a deleted file;
            // nothing is recorded then, so the rescan of a renamed file's old path leaves the new
            // one in place.
            if (pUri != null) {
                Log.e("RENAME", "RENAME --- In URI not null --- uri=$pUri")
                // The URI is recorded first and the path second, each through MediaIndex.state.
                MediaIndex.state.recordUri(pUri)
                MediaIndex.state.recordPath(pPath)
            }
            Log.e("refreshGallery", "refreshGallery: ===>  URIII${MediaIndex.state.currentUri()}")
            Log.e("refreshGallery", "refreshGallery: ====> PATHHH${MediaIndex.state.currentPath()}")
        }
    }

    /**
     * Scans a single path. Passing null MIME types lets the scanner infer the type from the file
     * extension. The call returns at once, and MediaScanListener runs later, so callers must not
     * expect MediaIndex.state to be updated when this returns.
     */
    private fun scanFile(file: File) {
        MediaScannerConnection.scanFile(
            mContext,
            arrayOf(file.toString()),
            null,
            MediaScanListener(file)
        )
    }

    private fun broadcastMediaScan(scanFile: File, intentFile: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri: Uri = Uri.fromFile(scanFile)
            mediaScanIntent.data = contentUri
            mContext.sendBroadcast(mediaScanIntent)
        } else {
            val intent = Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://$intentFile"))
            mContext.sendBroadcast(intent)
        }
    }

    /**
     * Compares the two strings as doubles but returns the original text. For example, "1920" and
     * "1080" give "1920". On a tie, numeric2 is returned. Non-numeric input throws
     * NumberFormatException.
     */
    private fun maxNumeric(numeric1 : String, numeric2 : String) : String {
        return if(numeric1.toDouble() > numeric2.toDouble()) numeric1 else numeric2
    }

    /**
     * Takes a byte count as text and divides by 1024 until the value is below 1024 or it reaches
     * GB. The result is floored to at most two decimals. For example, "1572864" gives 1536 KB,
     * which is not below 1024, then 1.5, so "1.5 MB". There is no unit above GB, so 2 TiB shows as
     * "2048 GB". The decimal separator follows the default locale.
     */
    private fun formatSize(sizeBytes: String): String {
        val df = DecimalFormat("#.##")
        df.roundingMode = RoundingMode.FLOOR

        var mSize = sizeBytes
        val return_string: String
        mSize = (mSize.toDouble() / 1024).toString() //size(in KB) of the file

        if (mSize.toDouble() < 1024) {
            mSize = df.format(mSize.toDouble()) + " KB"
            return_string = mSize
        } else {
            mSize = (mSize.toDouble() / 1024).toString() //size(in MB) of the file
            if (mSize.toDouble() < 1024) {
                mSize = df.format(mSize.toDouble()) + " MB"
                return_string = mSize
            } else {
                mSize = (mSize.toDouble() / 1024).toString()
                mSize = df.format(mSize.toDouble()) + " GB"
                return_string = mSize
            }
        }
        return return_string
    }

    /**
     * x is a duration in milliseconds parsed as an Int, so anything past Int.MAX_VALUE (about 24.8
     * days) throws NumberFormatException. Minutes and seconds are the remainders after whole hours
     * and whole minutes. For example, 3725000 gives 1 h, 2 min, 5 s, so "01:02:05", while 125000
     * gives "02:05". Hours are not wrapped at 24.
     */
    fun formatDuration(x: String): String {
        val vidDuration = x.toInt()
        val hours = TimeUnit.MILLISECONDS.toHours(vidDuration.toLong())
        val minutes = TimeUnit.MILLISECONDS.toMinutes(vidDuration.toLong()) - TimeUnit.HOURS.toMinutes(
            TimeUnit.MILLISECONDS.toHours(vidDuration.toLong()))
        val seconds = TimeUnit.MILLISECONDS.toSeconds(vidDuration.toLong()) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes(vidDuration.toLong()))
        val temp = if (hours >= 1) {
            // java.lang.String.format uses the default locale, so the digits follow that locale's
            // numbering.
            java.lang.String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            java.lang.String.format("%02d:%02d", minutes, seconds)
        }
        return temp
    }

    // Stack blur; returns null for a radius below 1
    fun fastBlur(sentBitmap: Bitmap, radius2: Int): Bitmap? {
        // Works on a mutable copy, so sentBitmap itself is never changed.
        val bitmap = sentBitmap.copy(sentBitmap.config, true)
        if (radius2 < 1) {
            return null
        }
        val w = bitmap.width
        val h = bitmap.height
        // ARGB pixels in row-major order; pixel (x, y) is at index y * w + x. The r, g and b
        // arrays below use the same layout to hold the result of the horizontal pass.
        val pix = IntArray(w * h)
        Log.e("pix", w.toString() + " " + h + " " + pix.size)
        bitmap.getPixels(pix, 0, w, 0, 0, w, h)
        val wm = w - 1
        val hm = h - 1
        val wh = w * h
        // The window covers the centre pixel plus radius2 pixels on each side. For example, radius
        // 3 gives a 7-pixel window.
        val div = radius2 + radius2 + 1
        val r = IntArray(wh)
        val g = IntArray(wh)
        val b = IntArray(wh)
        var rsum: Int
        var gsum: Int
        var bsum: Int
        var x: Int
        var y: Int
        var i: Int
        var p: Int
        var yp: Int
        var yi: Int
        var yw: Int
        // Caches, per column in the horizontal pass and per row in the vertical pass, the clamped
        // position of the pixel that enters the window. It is filled on the first row or column
        // and reused for the rest.
        val vmin = IntArray(Math.max(w, h))
        // Weights rise from 1 at the window edges to radius2 + 1 at the centre, and they sum to
        // (radius2 + 1)^2. For radius 3, the weights 1,2,3,4,3,2,1 sum to 16. dv is a lookup table
        // that divides a weighted channel sum by that total. Its 256 * divsum entries cover the
        // largest possible sum, 255 * divsum.
        var divsum = div + 1 shr 1
        divsum *= divsum
        val dv = IntArray(256 * divsum)
        i = 0
        while (i < 256 * divsum) {
            dv[i] = i / divsum
            i++
        }
        yi = 0
        yw = yi
        // A circular buffer of div RGB triples holding the pixels currently in the window. The
        // slot of the pixel leaving the window is reused for the pixel entering it.
        val stack = Array(div) { IntArray(3) }
        var stackpointer: Int
        var stackstart: Int
        var sir: IntArray
        var rbs: Int
        val r1 = radius2 + 1
        // The out sums hold the channel totals of the trailing half of the window, including the
        // centre. The in sums hold the leading half. Each step subtracts the out sums and adds the
        // in sums, which moves every weight by one place, so each pixel costs constant work
        // whatever the radius.
        var routsum: Int
        var goutsum: Int
        var boutsum: Int
        var rinsum: Int
        var ginsum: Int
        var binsum: Int

        // Horizontal pass: blurs each row from pix into r, g and b.
        y = 0
        while (y < h) {
            gsum = 0
            bsum = gsum
            rsum = bsum
            boutsum = rsum
            goutsum = boutsum
            routsum = goutsum
            binsum = routsum
            ginsum = binsum
            rinsum = ginsum
            // Fills the window for a new row. Indices are clamped to 0..wm, so edge pixels repeat.
            // With radius 2 at x = 0, indices -2..2 read columns 0, 0, 0, 1, 2.
            i = -radius2
            while (i <= radius2) {
                val pt = pix[yi + Math.min(wm, Math.max(i, 0))]
                sir = stack[i + radius2]
                // Splits the pixel into its red, green and blue bytes. Alpha is not carried
                // through the blur.
                sir[0] = pt and 0xff0000 shr 16
                sir[1] = pt and 0x00ff00 shr 8
                sir[2] = pt and 0x0000ff
                rbs = r1 - Math.abs(i)
                rsum += sir[0] * rbs
                gsum += sir[1] * rbs
                bsum += sir[2] * rbs
                // Offsets right of centre go to the in sums. The centre and everything left of it
                // go to the out sums.
                if (i > 0) {
                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]
                } else {
                    routsum += sir[0]
                    goutsum += sir[1]
                    boutsum += sir[2]
                }
                i++
            }
            stackpointer = radius2
            x = 0
            while (x < w) {
                // Writes the average for the current centre, then slides the window one pixel
                // right.
                r[yi] = dv[rsum]
                g[yi] = dv[gsum]
                b[yi] = dv[bsum]
                rsum -= routsum
                gsum -= goutsum
                bsum -= boutsum
                // Adding div keeps the index non-negative before the modulo, so this finds the
                // oldest slot, the pixel leaving on the left.
                stackstart = stackpointer - radius2 + div
                sir = stack[stackstart % div]
                routsum -= sir[0]
                goutsum -= sir[1]
                boutsum -= sir[2]
                if (y == 0) {
                    // The entering column depends only on x, because every row has the same width,
                    // so it is computed on row 0 only. It is capped at wm.
                    vmin[x] = Math.min(x + radius2 + 1, wm)
                }
                p = pix[yw + vmin[x]]
                sir[0] = p and 0x00ff0000 shr 16
                sir[1] = p and 0x0000ff00 shr 8
                sir[2] = p and 0x000000ff
                rinsum += sir[0]
                ginsum += sir[1]
                binsum += sir[2]
                rsum += rinsum
                gsum += ginsum
                bsum += binsum
                // The centre advances. The pixel that becomes the new centre moves from the in
                // sums to the out sums.
                stackpointer = (stackpointer + 1) % div
                sir = stack[stackpointer % div]
                routsum += sir[0]
                goutsum += sir[1]
                boutsum += sir[2]
                rinsum -= sir[0]
                ginsum -= sir[1]
                binsum -= sir[2]
                yi++
                x++
            }
            yw += w
            y++
        }
        // Vertical pass: blurs each column of r, g and b and writes the result back into pix.
        x = 0
        while (x < w) {
            gsum = 0
            bsum = gsum
            rsum = bsum
            boutsum = rsum
            goutsum = boutsum
            routsum = goutsum
            binsum = routsum
            ginsum = binsum
            rinsum = ginsum
            // yp starts radius2 rows above the top. max(0, yp) clamps reads at the top, and yp
            // stops advancing once i reaches hm. Together these keep the rows read while filling
            // the window inside 0..hm, repeating the first and last rows.
            yp = -radius2 * w
            i = -radius2
            while (i <= radius2) {
                yi = Math.max(0, yp) + x
                sir = stack[i + radius2]
                sir[0] = r[yi]
                sir[1] = g[yi]
                sir[2] = b[yi]
                rbs = r1 - Math.abs(i)
                rsum += r[yi] * rbs
                gsum += g[yi] * rbs
                bsum += b[yi] * rbs
                if (i > 0) {
                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]
                } else {
                    routsum += sir[0]
                    goutsum += sir[1]
                    boutsum += sir[2]
                }
                if (i < hm) {
                    yp += w
                }
                i++
            }
            yi = x
            stackpointer = radius2
            y = 0
            while (y < h) {
                // -0x1000000 is the 0xFF000000 mask, so each pixel keeps its original alpha and
                // receives the blurred RGB.
                pix[yi] = (-0x1000000 and pix[yi]) or (dv[rsum] shl 16) or (dv[gsum]
                    shl 8) or (dv[bsum])
                rsum -= routsum
                gsum -= goutsum
                bsum -= boutsum
                stackstart = stackpointer - radius2 + div
                sir = stack[stackstart % div]
                routsum -= sir[0]
                goutsum -= sir[1]
                boutsum -= sir[2]
                if (x == 0) {
                    // Stores a row offset (row times w) rather than a row number, clamped to the
                    // last row. It depends only on y, so it is computed during column 0 only.
                    vmin[y] = Math.min(y + r1, hm) * w
                }
                p = x + vmin[y]
                sir[0] = r[p]
                sir[1] = g[p]
                sir[2] = b[p]
                rinsum += sir[0]
                ginsum += sir[1]
                binsum += sir[2]
                rsum += rinsum
                gsum += ginsum
                bsum += binsum
                stackpointer = (stackpointer + 1) % div
                sir = stack[stackpointer]
                routsum += sir[0]
                goutsum += sir[1]
                boutsum += sir[2]
                rinsum -= sir[0]
                ginsum -= sir[1]
                binsum -= sir[2]
                yi += w
                y++
            }
            x++
        }
        Log.e("pix", w.toString() + " " + h + " " + pix.size)
        // The blurred pixels go into the copy made at the start, and that copy is what is
        // returned.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h)
        return bitmap
    }

    /**
     * millis is read as milliseconds since the epoch and formatted in the default time zone and
     * locale.
     */
    @SuppressLint("SimpleDateFormat")
    open fun formatDateMillis(millis: Long): String {
        val s = SimpleDateFormat("dd MMM yyyy")
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        return s.format(c.time)
    }


    /**
     * Clears every sort flag, so the next sort request for any key in either list method comes
     * back descending.
     */
    fun resetSortFlags() {
        sortNameToggled = false
        sortLengthToggled = false
        sortSizeToggled = false
        sortResolutionToggled = false
        sortDateToggled = false
        sortNameFolderToggled = false
        sortDateFolderToggled = false
        sortSizeFolderToggled = false
    }

    /**
     * When rootFolder is true, only videos whose BUCKET_ID matches bucketId are returned.
     * Otherwise every external video is. The provider returns rows newest first by DATE_MODIFIED,
     * and that order is kept unless sortOrder names one of the five sort keys handled below.
     */
    fun getVideoList(
        sortOrder: String,
        rootFolder: Boolean,
        bucketId: String

    ): List<FilesModel> {
        Log.e("GETFILES", "GETFILES --- Fun call")
        val videoList: ArrayList<FilesModel> = ArrayList()
        var duration = ""

        // From Android 10, VOLUME_EXTERNAL covers all external volumes. Earlier releases use
        // EXTERNAL_CONTENT_URI.
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA
        )
        var selection: String? = null
        var selectionArgs: Array<String?>? = null
        if (rootFolder) {
            // LIKE with no wildcard characters in bucketId matches the same text. SQLite compares
            // ASCII letters case-insensitively here.
            selection = MediaStore.Video.Media.BUCKET_ID + " like?"
            selectionArgs = arrayOf(bucketId)
        }


        val mContentResolver: ContentResolver = mContext.contentResolver
        val query: Cursor? =
            mContentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC"
            )
        // A null cursor leaves the list empty. The sort branch below still runs, and it still
        // flips the requested key's flag.
        if (query != null) {
            // use closes the cursor even when building a row throws.
            query.use { cursor ->
                val columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val columnIndexSize = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val columnIndexDate =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
                val columnIndexDisplayName =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val columnIndexTitle = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                val columnIndexWidth = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
                val columnIndexHeight = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
                val columnIndexDuration =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val columnIndexBucketName =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                val columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                while (cursor.moveToNext()) {
                    val id: Long = cursor.getLong(columnIndexId)
                    val size: String? = cursor.getString(columnIndexSize)
                    val date: String? = cursor.getString(columnIndexDate)
                    val displayName: String? = cursor.getString(columnIndexDisplayName)
                    val title: String? = cursor.getString(columnIndexTitle)
                    val length: String? = cursor.getString(columnIndexDuration)
                    val bucketName: String? = cursor.getString(columnIndexBucketName)
                    val width: String? = cursor.getString(columnIndexWidth)
                    val height: String? = cursor.getString(columnIndexHeight)
                    val storagePath: String? = cursor.getString(columnIndexData)
                    // The item URI is always built on EXTERNAL_CONTENT_URI with the row id,
                    // whichever volume URI was queried.
                    val videoUri: Uri =
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)

                    val filesModel = FilesModel()

                    // The simple* fields and totalResolution hold raw values for the comparators.
                    // size, date and duration hold display text.
                    if (size != null) filesModel.simpleSize = size.toDouble()
                    if (date != null) filesModel.simpleDate = date
                    // Adds width and height, treating a missing side as 0. For example, 1920x1080
                    // gives 3000. The resolution sorts compare this sum.
                    filesModel.totalResolution =
                        (if (width != null) width.toInt() else 0) + (if (height != null) height.toInt() else 0)

                    if (length != null) filesModel.simpleDuration = length.toInt()

                    filesModel.id = id.toString()
                    // A row with null SIZE or DATE_MODIFIED throws here, and that ends the whole
                    // call.
                    filesModel.size = formatSize(size!!)
                    filesModel.date = formatDate(date!!)
                    filesModel.displayName = displayName
                    filesModel.title = title
                    // A null DURATION throws at the !!, and any parse failure throws too; both
                    // leave the duration as empty text.
                    try {
                        duration = formatDuration(length!!)
                        filesModel.duration = duration
                    } catch (e: Exception) {
                        filesModel.duration = ""
                    }

                    filesModel.bucketName = bucketName
                    filesModel.width = width
                    filesModel.height = height
                    if (width != null && height != null) {
                        // Keeps the larger side as text. Both 1920x1080 and 1080x1920 give "1920".
                        filesModel.resolution = maxNumeric(width,height)
                    }
                    filesModel.videoUri = videoUri.toString()
                    filesModel.storagePath = storagePath

                    videoList.add(filesModel)

                }
            }
        } else Log.e("TAG", "Cursor is null!")
        // The first request for a key sorts descending and later requests alternate. For example,
        // sortName twice gives Z to A, then A to Z. Only the requested key's flag flips, so
        // switching to another key and back resumes where that key left off. The sorted copy
        // replaces the contents of the same list.
        if (sortOrder.equals("sortName")) {
            if (!sortNameToggled) {
                sortNameToggled = true
                val sortedList = videoList.sortedWith(VideoNameDescComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            } else {
                sortNameToggled = false
                val sortedList = videoList.sortedWith(VideoNameComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            }
        } else if (sortOrder == "sortSize") {
            if (!sortSizeToggled) {
                sortSizeToggled = true
                val sortedList = videoList.sortedWith(VideoSizeDescComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            } else {
                sortSizeToggled = false
                val sortedList = videoList.sortedWith(VideoSizeComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            }
        } else if (sortOrder == "sortDate") {
            if (!sortDateToggled) {
                sortDateToggled = true
                val sortedList = videoList.sortedWith(VideoDateDescComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            } else {
                sortDateToggled = false
                val sortedList = videoList.sortedWith(VideoDateComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            }
        } else if (sortOrder == "sortLength") {
            if (!sortLengthToggled) {
                sortLengthToggled = true
                val sortedList = videoList.sortedWith(VideoDurationDescComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            } else {
                sortLengthToggled = false
                val sortedList = videoList.sortedWith(VideoDurationComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            }
        } else if (sortOrder == "sortResolution") {
            if (!sortResolutionToggled) {
                sortResolutionToggled = true
                val sortedList = videoList.sortedWith(VideoResolutionDescComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            } else {
                sortResolutionToggled = false
                val sortedList = videoList.sortedWith(VideoResolutionComparator())
                videoList.clear()
                videoList.addAll(sortedList)
            }
        }
        return videoList
    }

    /**
     * Groups every external video into one FolderModel per bucket display name. Folders appear in
     * the order their first video arrives. Rows come newest first, so that order follows each
     * folder's newest video. videoPath collects the video ids, length carries the running byte
     * total as text, and size is that total formatted.
     */
    open fun getFolderList(sortOrder: String): ArrayList<FolderModel> {
        val folderList: ArrayList<FolderModel> = ArrayList()

        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_MODIFIED,
        )

        val mContentResolver: ContentResolver = mContext.contentResolver
        val query: Cursor? =
            mContentResolver.query(
                uri,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC"
            )
        if (query == null) {
            Log.e("TAG", "Cursor is null!")
        } else {
            query.use { cursor ->
                val columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val columnIndexName =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                val columnIndexBucketDir =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID)
                val columnIndexSize = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val columnIndexDate =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)

                while (cursor.moveToNext()) {
                    val id: Long = cursor.getLong(columnIndexId)
                    val bucketName: String? = cursor.getString(columnIndexName)
                    val bucketId: String? = cursor.getString(columnIndexBucketDir)
                    val size: String? = cursor.getString(columnIndexSize)
                    val date: String? = cursor.getString(columnIndexDate)

                    // The match is on display name, not bucket id, so two buckets with the same
                    // name share one entry. Kotlin's equals on a nullable receiver also treats two
                    // null names as equal, so those rows share an entry as well.
                    val dupIndex = folderList.indexOfFirst { folderModel : FolderModel ->
                        folderModel.bucketName.equals(bucketName)
                    }

                    //if a match is found; update existing folder model
                    if(dupIndex >= 0 ) {
                        // Builds a new list from the old ids plus this one and replaces videoPath
                        // with it, rather than adding to the existing list.
                        val videoPathList : ArrayList<String> = arrayListOf()
                        videoPathList.addAll(folderList[dupIndex].videoPath!!)
                        videoPathList.add(id.toString())
                        folderList[dupIndex].videoPath = videoPathList
                        // Adds the new size to the total as doubles, so the text gains a decimal.
                        // For example, "1000" plus "2000" gives "3000.0". formatSize then parses
                        // that text again. A null length or size throws at the !!.
                        folderList[dupIndex].length = "${folderList[dupIndex].length!!.toDouble() + size!!.toDouble()}"
                        folderList[dupIndex].size = formatSize(folderList[dupIndex].length!!)
                        continue
                    }

                    val videoPathList: ArrayList<String> = arrayListOf()
                    videoPathList.add(id.toString())

                    val folders = FolderModel()
                    folders.bucketId = bucketId
                    folders.bucketName = bucketName
                    // date is set only when the folder is created, so it holds the DATE_MODIFIED
                    // seconds of the folder's newest video.
                    if (date != null) folders.date = date.toInt()
                    folders.videoPath = videoPathList
                    // A null SIZE on the first video of a folder throws here. length keeps the raw
                    // byte text so later rows can add to it.
                    folders.size = formatSize(size!!)
                    folders.length = size
                    folderList.add(folders)


                }


            }
        }

        // Serializes the whole folder list to JSON just to log it, so the cost grows with library
        // size.
        Log.e(logTag, "getFolderList: ${Gson().toJson(folderList)}" )

        // Same toggling rule as in getVideoList, using the three folder flags.
        if (sortOrder.equals("sortNameFolder")) {
            if (!sortNameFolderToggled) {
                sortNameFolderToggled = true
                val sortedList = folderList.sortedWith(FolderNameDescComparator())
                folderList.clear()
                folderList.addAll(sortedList)
            } else {
                sortNameFolderToggled = false
                val sortedList = folderList.sortedWith(FolderNameComparator())
                folderList.clear()
                folderList.addAll(sortedList)
            }
        } else if (sortOrder == "sortSizeFolder") {
            if (!sortSizeFolderToggled) {
                sortSizeFolderToggled = true
                val sortedList = folderList.sortedWith(FolderSizeDescComparator())
                folderList.clear()
                folderList.addAll(sortedList)
            } else {
                sortSizeFolderToggled = false
                val sortedList = folderList.sortedWith(FolderSizeComparator())
                folderList.clear()
                folderList.addAll(sortedList)
            }
        } else if (sortOrder == "sortDateFolder") {
            if (!sortDateFolderToggled) {
                sortDateFolderToggled = true
                val sortedList = folderList.sortedWith(FolderDateDescComparator())
                folderList.clear()
                folderList.addAll(sortedList)
            } else {
                sortDateFolderToggled = false
                val sortedList = folderList.sortedWith(FolderDateComparator())
                folderList.clear()
                folderList.addAll(sortedList)
            }
        }
        return folderList
    }

    /**
     * Ascending by displayName, lowercased in the default locale. compareValues puts null names
     * first. All comparators here take Any and cast, so a list of any other type throws
     * ClassCastException.
     */
    class VideoNameComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).displayName?.lowercase(Locale.getDefault())
            val s2 = (v2 as FilesModel).displayName?.lowercase(Locale.getDefault())
            return compareValues(s1, s2)
        }
    }

    /**
     * Ascending by the simpleDate values that getVideoList copies from DATE_MODIFIED.
     */
    class VideoDateComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).simpleDate
            val s2 = (v2 as FilesModel).simpleDate
            return compareValues(s1, s2)
        }
    }

    /**
     * Ascending by the simpleDuration milliseconds.
     */
    class VideoDurationComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).simpleDuration
            val s2 = (v2 as FilesModel).simpleDuration
            return compareValues(s1, s2)
        }
    }

    /**
     * Ascending by the simpleSize byte count.
     */
    class VideoSizeComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).simpleSize
            val s2 = (v2 as FilesModel).simpleSize
            return compareValues(s1, s2)
        }
    }

    /**
     * Ascending by width plus height.
     */
    class VideoResolutionComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).totalResolution
            val s2 = (v2 as FilesModel).totalResolution
            return compareValues(s1, s2)
        }
    }

    /**
     * Same key as VideoNameComparator with the arguments swapped, so the order is reversed and
     * null names come last.
     */
    class VideoNameDescComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).displayName?.lowercase(Locale.getDefault())
            val s2 = (v2 as FilesModel).displayName?.lowercase(Locale.getDefault())
            return compareValues(s2, s1)
        }
    }

    /**
     * Reverse of VideoDateComparator, newest first.
     */
    class VideoDateDescComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).simpleDate
            val s2 = (v2 as FilesModel).simpleDate
            return compareValues(s2, s1)
        }
    }

    /**
     * Reverse of VideoDurationComparator, longest first.
     */
    class VideoDurationDescComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).simpleDuration
            val s2 = (v2 as FilesModel).simpleDuration
            return compareValues(s2, s1)
        }
    }

    /**
     * Reverse of VideoSizeComparator, largest first.
     */
    class VideoSizeDescComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).simpleSize
            val s2 = (v2 as FilesModel).simpleSize
            return compareValues(s2, s1)
        }
    }

    /**
     * Reverse of VideoResolutionComparator, largest width plus height first.
     */
    class VideoResolutionDescComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FilesModel).totalResolution
            val s2 = (v2 as FilesModel).totalResolution
            return compareValues(s2, s1)
        }
    }

    /**
     * Ascending by bucketName, lowercased in the default locale, with null names first.
     */
    class FolderNameComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FolderModel).bucketName?.lowercase(Locale.getDefault())
            val s2 = (v2 as FolderModel).bucketName?.lowercase(Locale.getDefault())
            return compareValues(s1, s2)
        }
    }

    /**
     * Ascending by the folder date in seconds.
     */
    class FolderDateComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FolderModel).date
            val s2 = (v2 as FolderModel).date
            return compareValues(s1, s2)
        }
    }

    /**
     * Compares the byte totals kept in length, not the formatted size text, so "9 KB" comes
     * before "10 MB".
     */
    class FolderSizeComparator : Comparator<Any> {
        /**
         * A null length sorts first. Text that does not parse as a number throws
         * NumberFormatException.
         */
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FolderModel).length?.toDouble()
            val s2 = (v2 as FolderModel).length?.toDouble()
            return compareValues(s1, s2)
        }
    }

    /**
     * Reverse of FolderNameComparator.
     */
    class FolderNameDescComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FolderModel).bucketName?.lowercase(Locale.getDefault())
            val s2 = (v2 as FolderModel).bucketName?.lowercase(Locale.getDefault())
            return compareValues(s2, s1)
        }
    }

    /**
     * Reverse of FolderDateComparator, most recently modified folder first.
     */
    class FolderDateDescComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FolderModel).date
            val s2 = (v2 as FolderModel).date
            return compareValues(s2, s1)
        }
    }

    /**
     * Reverse of FolderSizeComparator, largest byte total first.
     */
    class FolderSizeDescComparator : Comparator<Any> {
        override fun compare(v1: Any, v2: Any): Int {
            val s1 = (v1 as FolderModel).length?.toDouble()
            val s2 = (v2 as FolderModel).length?.toDouble()
            return compareValues(s2,s1)
        }
    }

    /**
     * Returns false only on Android 10 or later when the device reports itself as low-RAM. Below
     * Android 10, the answer is always true.
     */
    fun isRamSufficient(context: Context): Boolean {
        val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        return !actManager.isLowRamDevice || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }

  

    //// CHANGE FILE NAME
    fun renameVideoFile(newFileName : String, displayName : String, path : String) : Boolean {
        // Renames on the filesystem with File.renameTo inside the directory taken from path. The
        // source is named by displayName, not by the file name inside path. If path is in Movies,
        // displayName is a.mp4, newFileName is b and the extension is mp4, then Movies/a.mp4
        // becomes Movies/b.mp4. The method returns what renameTo returns, and false skips every
        // scan.
        val filePathParts = FilePathParts(path, '/', '.')
        Log.e("myHomePage", "showRenameDialog: Extension ${filePathParts.extension()}")
        Log.e("myHomePage", "showRenameDialog: Filename ${filePathParts.fileName()}")
        Log.e("myHomePage", "showRenameDialog: Path ${filePathParts.directory()}")
        val ext = filePathParts.extension()

        val parent = "${filePathParts.directory()}/"
        val fileName = displayName
        val fPath = "${newFileName}.${ext}"

        val from = File(parent, fileName)
        val to = File(parent, fPath)
        val renamed = from.renameTo(to)
        Log.e("SPARK", "renameFileNew: $renamed")
        // The extension is recorded with a leading dot before the outcome is checked, so it is
        // recorded even when the rename fails.
        MediaIndex.state.recordExtension(".$ext")

        if (renamed) {
            Log.e("ExternalStorage", "RENAME --- uri=${0}  --- File = $to")
            // The new path is scanned first, so its URI and path are recorded. The old path is
            // scanned afterwards, when the listener gets no URI for it.
            scanFile(to)
            val fromFile = File(from, "")
            val isDeleted = fromFile.delete()
            if (isDeleted) {
                Log.e("fileRenamed", "File deleted...")
            } else Log.e("fileRenamed", "File deleted...")

            Log.e("ExternalStorage", "RENAME --- uri=${1}  --- File = $fromFile")
            scanFile(fromFile)

            // Broadcasts the new file on KitKat and later, and the old file on older builds.
            broadcastMediaScan(to, from)
        } else {
            Log.e("fileRenamed", "File not renamed...")
        }

        return renamed
    }

    // TAKE SCREENSHOT
    fun captureScreen(activity: Activity): Bitmap {
        // Copies the decor view's drawing cache, cropped from the top-left corner to the display's
        // width and height. Bitmap.createBitmap throws IllegalArgumentException if that size is
        // larger than the cached bitmap. The cache is destroyed only after the copy has been made.
        val v = activity.window.decorView
        v.isDrawingCacheEnabled = true
        v.buildDrawingCache()
        val bmp = v.drawingCache

        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)

        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val height = size.y

        val tempBitmap =
            Bitmap.createBitmap(bmp, 0, 0, size.x, height)
        v.destroyDrawingCache()
        return tempBitmap
    }


    //VIDEO VIEW PLAY : VIDEO INFORMATION
    @SuppressLint("SetTextI18n")
    fun showVideoProperties(context : Context , item: FilesModel, position: Int) {
        // Fills a bottom sheet from the item's fields and shows it. Every findViewById result is
        // forced with !!, so the layout must contain each of these ids.
        val propertyDialog = BottomSheetDialog(context, R.style.CommentDialogTheme)
        propertyDialog.setContentView(R.layout.dialog_video_properties)
        val tvFileNameHead = propertyDialog.findViewById<TextView>(R.id.tvFileNameHead)!!
        val tvFileName = propertyDialog.findViewById<TextView>(R.id.tvFileName)!!
        val fileLocation = propertyDialog.findViewById<TextView>(R.id.fileLocation)!!
        val fileSize = propertyDialog.findViewById<TextView>(R.id.fileSize)!!
        val fileDate = propertyDialog.findViewById<TextView>(R.id.fileDate)!!
        val mediaFormat = propertyDialog.findViewById<TextView>(R.id.mediaFormat)!!
        val mediaResolution = propertyDialog.findViewById<TextView>(R.id.mediaResolution)!!
        val mediaLength = propertyDialog.findViewById<TextView>(R.id.mediaLength)!!
        val playbackFinished = propertyDialog.findViewById<TextView>(R.id.playbackFinished)!!
        val playbackTime = propertyDialog.findViewById<TextView>(R.id.playbackTime)!!
        val playbackPosition = propertyDialog.findViewById<TextView>(R.id.playbackPosition)!!

        tvFileNameHead.text = item.displayName
        tvFileName.text = item.displayName

        // Removes every occurrence of the display name from the storage path to show the
        // directory. For example, Movies/a.mp4 with name a.mp4 shows Movies/.
        fileLocation.text = item.storagePath!!.replace(item.displayName!!, "")
        fileSize.text = item.size
        fileDate.text = item.date

        mediaFormat.text = ""
        mediaResolution.text = "${item.width} x ${item.height}"
        mediaLength.text = item.duration

        // Loads every SugarRecord FilesModel stored with iswatched equal to "true" and matches
        // them by display name. When several match, the last one sets the text. With no match, the
        // defaults set just below stay.
        val wheres = arrayOf("true")
        val watchedListArray = SugarRecord.find(FilesModel::class.java, "iswatched = ?", *wheres)
        playbackFinished.text =  "Not Finished"
        playbackPosition.text =  "None"
        playbackTime.text =  "None"
        for (watched in watchedListArray) {
            if(watched.displayName == item.displayName) {
                // videoCurrentPosition goes through formatDuration, so it is read as milliseconds
                // and must fit in an Int.
                playbackPosition.text =  formatDuration(watched.videoCurrentPosition.toString())
                playbackTime.text = watched.playedDate
                if (watched.isFinished) playbackFinished.text =  "Finished"
            }
        }

        propertyDialog.show()
    }


    /**
     * Below Android 6.0, the answer is always true. From 6.0 on, it is Settings.System.canWrite
     * for mContext.
     */
    fun canWriteSettings() : Boolean {
        var canWrite = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(mContext)
        }
        return canWrite
    }

    companion object
}

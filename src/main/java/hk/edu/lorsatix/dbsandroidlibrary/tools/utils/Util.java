package hk.edu.lorsatix.dbsandroidlibrary.tools.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.google.android.gms.wearable.Asset;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import hk.edu.lorsatix.dbsandroidlibrary.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;

public class Util {

    /**
     * The classes whose timetables ship in assets/timetable/timetableN.json, N being the number
     * between the first and last letter. Each file lists its classes in the order that
     * Timetable.getClass picks by the last letter: D, S, G, P below form 10; D, S, P from 10.
     */
    public static final String[] CLASSES = {
            "G7D", "G7S", "G7G", "G7P",
            "G8D", "G8S", "G8G", "G8P",
            "G9D", "G9S", "G9G", "G9P",
            "G10D", "G10S", "G10P",
            "G11D", "G11S", "G11P",
            "G12D", "G12S", "G12P"
    };

    /**
     * Today's school day: 0 for Monday to 4 for Friday. Saturday and Sunday give 0, the coming
     * Monday.
     */
    public static int getSchoolDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (day < Calendar.MONDAY || day > Calendar.FRIDAY) {
            return 0;
        }
        return day - Calendar.MONDAY;
    }

    /**
     * The weekday name of getSchoolDay, e.g. "Monday".
     */
    public static String getSchoolDayName(Context context) {
        int[] names = {R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday};
        return context.getString(names[getSchoolDay()]);
    }

    /**
     * True on screens whose smallest width is 600dp or more.
     */
    public static boolean getTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display size in pixels, x the width and y the height in the current orientation.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isContainInArray(String[] array, String s) {
        return Arrays.asList(array).contains(s);
    }

    /**
     * Opens the mail app with a new message to the address.
     */
    public static void sendEmail(Context context, String address) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /**
     * A dialog naming the number; its call button opens the dialer with it.
     */
    public static AlertDialog getCallDialog(final Context context, final String number) {
        return new AlertDialog.Builder(context)
                .setMessage(number)
                .setPositiveButton(R.string.util_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The versionCode of this app.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Upper-case hex, two digits a byte, e.g. {0x0a, (byte) 0xff} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * A Code 128 barcode of the text, black bars on white, 300dp by 80dp. Null if the text cannot
     * be encoded.
     */
    public static Bitmap getBarcodeBitmapFromString(Context context, String text) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (300 * density), height = (int) (80 * density);
        BitMatrix matrix;
        try {
            matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width, height);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The bitmap scaled to fill width x height (centre cropped) and cut to the largest circle that
     * fits; the corners are transparent.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        return output;
    }

    /**
     * The bitmap as a PNG asset for the wearable data layer.
     */
    public static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Asset.createFromBytes(stream.toByteArray());
    }

}

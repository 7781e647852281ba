/*
 * Decodes images from content URIs at reduced size and offers small bitmap and unit helpers. The
 * main decode makes two passes over two separately opened streams. The first reads only the
 * dimensions, calculateInSampleSize turns them and the requested size into a sample factor, and
 * the second decodes through compressBitmap, which doubles the factor and retries after
 * OutOfMemoryError. Separate helpers convert between dp and px with the display density, build
 * android.resource URIs, grab a view's drawing cache, scale bitmaps and draw a watermark onto a
 * copy of an image.
 */
package com.base.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import com.base.application.BaseApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image工具, 用于处理图片显示和操作.
 */
@SuppressWarnings("JavaDoc")
public class ImageUtil {
    private final static String TAG = "ImageUtil";
    /**
     * Turns on the debug logging in getImageInputStream and calculateInSampleSize.
     */
    private final static boolean DEBUG = true;

    /**
     * 根据图片的宽,高大小缩放图片并转换成Bitmap
     *
     * @param resolver  ContentResolver 的实例
     * @param uri       图片uri
     * @param reqWidth  指定的宽
     * @param reqHeight 指定的高
     * @return 缩放后的Bitmap
     */
    public synchronized static Bitmap decodeSampledBitmapFromInputStream(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. The method
        // is synchronized, so concurrent callers decode one at a time on the class lock.
        options.inJustDecodeBounds = true;
        // The bounds pass consumes this stream, which is why a second stream is opened for the
        // real decode.
        InputStream inputStream = getImageInputStream(resolver, uri);
        if (inputStream != null) {
            try {
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // null is returned when the URI cannot be opened; a failed second open also ends with
            // null.
            return null;
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap decodedBitmap = null;

        inputStream = getImageInputStream(resolver, uri);
        if (inputStream != null) {
            try {
                decodedBitmap = compressBitmap(inputStream, options);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return decodedBitmap;
    }

    /**
     * 获取图片的File数据流
     *
     * @param resolver ContentResolver 的实例
     * @param uri      图片的uri
     * @return File 输入流
     */
    private static InputStream getImageInputStream(ContentResolver resolver, Uri uri) {
        if (DEBUG) {
            LogUtil.debug(TAG, "<File: ImageUtil  Func: getImageInputStream> uri : " + uri);
        }
        InputStream input;
        try {
            // Any exception from opening the URI, not only FileNotFoundException, is logged and
            // turned into a null return.
            input = resolver.openInputStream(uri);
        } catch (Exception e) {
            LogUtil.error(TAG, "<File: ImageUtil  Func: getImageInputStream> FileNotFoundException, input is null.");
            e.printStackTrace();
            return null;
        }
        return input;
    }

    /**
     * 根据系统适配后的屏幕的大小和位图的大小计算缩放倍数
     *
     * @param options   BitmapFactory的option实例
     * @param reqWidth  指定的宽
     * @param reqHeight 指定的高
     * @return 缩放的倍数
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        float wRate = width / (float) reqWidth;
        float hRate = height / (float) reqHeight;
        if (DEBUG) {
            LogUtil.debug(TAG, "<File: ImageUtil  Func: calculateInSampleSize> Bitmap height : " + height + "      Bitmap  width : " + width);
            LogUtil.debug(TAG, "<File: ImageUtil  Func: calculateInSampleSize> Requst height : " + reqHeight + "      Request width : " + reqWidth);
        }
        // -1 marks a dimension as unconstrained, so only the other dimension's ratio is used. When
        // the image is smaller than the request, Math.round can give 0, and BitmapFactory treats
        // any factor below 1 as 1.
        if (reqWidth == -1 && reqHeight > 0) {
            inSampleSize = Math.round(hRate);
        }
        if (reqWidth > 0 && reqHeight == -1) {
            inSampleSize = Math.round(wRate);
        }
        if (reqWidth > 0 && reqHeight > 0) {
            if (height > reqHeight || width > reqWidth) {
                if (DEBUG) {
                    LogUtil.debug(TAG, "<File: ImageUtil  Func: calculateInSampleSize> wRate : " + wRate + "    hRate : " + hRate);
                }
                // Taking the larger ratio makes both sides fit the request, up to rounding. A
                // 4000x3000 image with a 1000x1000 request gives wRate 4.0 and hRate 3.0, so the
                // factor is 4.
                if (wRate > hRate) {
                    inSampleSize = Math.round(wRate);
                } else {
                    inSampleSize = Math.round(hRate);
                }
            }
        }
        if (DEBUG) {
            LogUtil.debug(TAG, "<File: ImageUtil  Func: calculateInSampleSize> inSampleSize : " + inSampleSize);
        }
        return inSampleSize;
    }

    /**
     * 压缩原位图并获取内存占用较低的位图
     *
     * @param is      原位图的输入流
     * @param options 位图option实例
     * @return 缩放压缩后的位图
     */
    private static Bitmap compressBitmap(InputStream is, BitmapFactory.Options options) {
        Bitmap decodedBitmap = null;
        boolean retry = true;
        // At most eight decode attempts are made before giving up with null.
        int count = 8; // retry times
        // Marked at the start so each retry decodes the image again from its first byte.
        is = new BufferedInputStream(is);
        is.mark(Integer.MAX_VALUE);

        while (retry && count > 0) {
            retry = false;
            try {
                decodedBitmap = BitmapFactory.decodeStream(is, null, options);
            } catch (OutOfMemoryError e) {
                LogUtil.error(TAG, "<File: ImageUtil  Func: compressBitmap> OutOfMemoryError.  count : " + count);
                // Doubling the factor roughly quarters the pixel memory each time, e.g. 2 becomes
                // 4 and then 8.
                options.inSampleSize *= 2;
                retry = true;
                if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                    decodedBitmap.recycle();
                    decodedBitmap = null;
                }
                // The code asks for a collection and pauses 100 ms before the stream is rewound
                // for the next attempt.
                System.gc();
                try {
                    Thread.sleep(100); // wait for GC
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                try {
                    // Rewinding to the mark restarts the decode from the first byte; if the reset
                    // fails, the loop stops and null is returned.
                    is.reset();
                } catch (IOException e1) {
                    retry = false;
                }
                count--;
            }
        }
        return decodedBitmap;
    }

    /**
     * 压缩图片
     *
     * @param res   上下文
     * @param resId 资源ID
     * @return 解码后的位图
     */
    public static Bitmap compressBitmap(Context res, int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // The resource is decoded at full resolution with no sampling applied.
        Bitmap decodedBitmap = BitmapFactory.decodeResource(res.getResources(), resId, options);
        return decodedBitmap;
    }

    public static Uri getResourceUri(Context destContext, int id) {
        Uri destUri = null;
        try {
            // A restricted package context of the app itself supplies the resources and package
            // name.
            Context context = destContext.createPackageContext(destContext.getPackageName(), Context.CONTEXT_RESTRICTED);

            Resources res = context.getResources();
            String appPkg = context.getPackageName();

            String drawablePkg = res.getResourcePackageName(id);
            String drawableType = res.getResourceTypeName(id);
            String drawableName = res.getResourceEntryName(id);
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
            builder.encodedAuthority(appPkg);
            builder.appendEncodedPath(drawableType);
            if (appPkg.equals(drawablePkg)) {
                builder.appendEncodedPath(drawableName);
            } else {
                builder.appendEncodedPath(drawablePkg + ":" + drawableName);
            }
            destUri = builder.build();
        } catch (Exception ignored) {
        }
        LogUtil.debug("ImageUtil", "uri : " + destUri);
        return destUri;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     *
     * @param context  App上下文
     * @param dpValue  转换的dp值
     * @return 返回转换为像素的值
     */
    public static int dp2px(Context context, float dpValue) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds positive results to the nearest pixel; 10 dp at
        // density 2.75 gives 27.5 + 0.5, which is 28.
        int pxValue = (int) (dpValue * dm.density + 0.5f);
        return pxValue;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     *
     * @param dpValue  转换的dp值
     * @return 返回转换为像素的值
     */
    public static int dp2px(float dpValue) {
        // Uses the display metrics of the BaseApplication instance, so no Context is needed.
        DisplayMetrics dm = BaseApplication.getInstance().getResources().getDisplayMetrics();
        int pxValue = (int) (dpValue * dm.density + 0.5f);
        return pxValue;
    }

    /**
     * 根据手机的分辨率从 px(像素)的单位 转成为 dp
     *
     * @param context App上下文
     * @param pxValue 转换的像素值
     * @return 返回转换为dp的值
     */
    public static int px2dp(Context context, float pxValue) {
        final float denisty = context.getResources().getDisplayMetrics().density;
        LogUtil.debug(TAG, "<func: px2dp> denisty:" + denisty);
        // The inverse of dp2px with the same rounding: 28 px at density 2.75 gives 10.18 + 0.5,
        // which truncates to 10.
        return (int) (pxValue / denisty + 0.5f);
    }

    public static Bitmap takeScreenShot(View view) {
        // Drawing caching is switched on and left on; the bitmap returned is the one the view
        // keeps as its cache.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    public static Bitmap bitmapZoomByScale(Bitmap originalBitmap, float scaleWidth, float scaleHeight) {
        Bitmap resultBitmap = null;
        if (originalBitmap != null) {
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            Matrix matrix = new Matrix();
            // Output size is the original size times each factor, e.g. 200x100 at 0.5 and 0.5
            // gives 100x50; the true argument enables filtering. A null input comes back as null.
            matrix.setScale(scaleWidth, scaleHeight);
            resultBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true);
        }
        return resultBitmap != null ? resultBitmap : originalBitmap;
    }

    public static Bitmap createWaterMaskRightBottom(Context context, Bitmap originalBitmap, Bitmap waterMarkBitmap, int margTrip, int margBottom) {
        int screenWidth = originalBitmap.getWidth();
        int screenHeight = originalBitmap.getHeight();
        int waterMarkWidth = waterMarkBitmap.getWidth();
        int waterMarkHeight = waterMarkBitmap.getHeight();
        // Margins are given in dp and converted to pixels. On a 1080-wide image with a 200-wide
        // mark and 10 dp at density 3, x is 1080 - 200 - 30, which is 850.
        int x = screenWidth - waterMarkWidth - dp2px(context, margTrip);
        int y = screenHeight - waterMarkHeight - dp2px(context, margBottom);
        return createWaterMaskBitmap(originalBitmap, waterMarkBitmap, x, y);
    }

    /***
     * 功能 ：生成水印图片并返回
     * 参数：源Bitmap、水印Bitmap、左上角的x、y值
     **/
    private static Bitmap createWaterMaskBitmap(Bitmap originalBitmap, Bitmap waterMarkBitmap, int paddingLeft, int paddingTop) {
        if (originalBitmap == null) {
            return null;
        }
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        //下列是返回Bitmap配置参数，一般设置为ARGB_8888
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // A new ARGB_8888 bitmap the size of the original is drawn into, so neither input bitmap
        // is modified.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        // Drawn after the original, so the watermark sits on top with its top-left corner at the
        // given offset.
        canvas.drawBitmap(waterMarkBitmap, paddingLeft, paddingTop, null);
        canvas.save();
        canvas.restore();
        return bitmap;
    }
}

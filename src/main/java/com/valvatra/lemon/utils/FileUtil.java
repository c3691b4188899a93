/*
 * Encodes bitmaps as JPEG and writes bytes to a file in the app's private files directory,
 * returning the file's full path. The Bitmap overloads compress the image and delegate to the
 * byte-array overload, which does the writing. Any failure there yields an empty string rather
 * than an exception.
 */
package com.valvatra.lemon.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件级的工具类
 *
 */
public class FileUtil {

    /*
     * 把bitmap对象保存至应用私有目录的文件中
     */
    public static String saveFile(Context context, String fileName, Bitmap bm) {
        // An empty path selects the default private directory.
        return saveFile(context, "", fileName, bm);
    }

    /*
     * 把bitmap对象转化为字节数组，并保存至应用私有目录的文件中
     * @param filePath	存储路径，为空时使用默认路径
     * @param fileName	文件名
     * @param bm		图片位图
     * @return	  返回全路径
     */
    public static String saveFile(Context context, String filePath, String fileName, Bitmap bm) {
        byte[] buffer = null;
        buffer = bitmapToBytes(bm); //把bitmap对象转化为字节数组
        return saveFile(context, filePath, fileName, buffer);
    }

    /*
     * 把bitmap对象转化为字节数组
     * @param bm	位图
     * return   字节数组
     */
    private static byte[] bitmapToBytes(Bitmap bm) {
        byte[] buffer;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail; JPEG drops any alpha channel.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        buffer = baos.toByteArray();
        return buffer;
    }

    /*
     * 保存字节数组到文件
     * @param filePath	存储路径，只支持为空（默认路径），否则返回空字符串
     * @param fileName	文件名
     * @param fileByte	字节数组
     * @return	全路径，失败时为空字符串
     */
    public static String saveFile(Context context, String filePath, String fileName, byte[] fileByte) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        Date curDate = new Date(System.currentTimeMillis());
        formatter.format(curDate);
        String fulFileName = "";
        FileOutputStream fos = null;

        try {
            String suffix = "";
            File file = null;
            // Only a null or blank filePath sets file; any other value leaves it null, so getPath
            // below throws and the catch returns "".
            if (filePath == null || filePath.trim().length() == 0) { //使用默认路径
                file = new File(context.getFilesDir(), fileName + suffix);
            }
            // 生成全路径
            fulFileName = file.getPath();
            //写入文件
            fos = new FileOutputStream(
                    new File(context.getFilesDir(), fileName + suffix));
            fos.write(fileByte);
        } catch (Exception e) {
            // Any exception, including a failed write, turns the result into an empty string.
            fulFileName = "";
        } finally {
            // Errors while closing are ignored, so a path already set is still returned.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }
        return fulFileName;
    }
}

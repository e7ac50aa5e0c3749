/*
 * Reads and writes strings in the app's SharedPreferences and in private files, through a lazily
 * created singleton. Preference calls use the base application context, while file calls use the
 * context passed in. Errors in the file methods stay inside them: a failed write is dropped and a
 * failed read returns an empty string. The preference getter likewise returns an empty string for
 * a missing key.
 */
package android.bookingcar.ctrip.driver.util;

import android.bookingcar.ctrip.driver.base.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class StorageUtil {

    public static StorageUtil instance;
    private int type;
    /**
     * Both fields are reassigned on every preference call to the file last used, and no call
     * relies on what an earlier call left in them.
     */
    SharedPreferences sharedPreferences = null;
    SharedPreferences.Editor editor = null;

    public static StorageUtil getInstance() {

        if (null == instance) {
            instance = new StorageUtil();
        }
        return instance;
    }

    /**
     * 保存一条sharePreference字符串数据
     *
     * @param fileName     文件名称
     * @param mode         读取模式
     * @param key          关键字
     * @param value        保存的值
     */
    public void setSharePreferenceString(String fileName, int mode, String key, String value) {

        // 获取SharedPreferences对象
        Context ctx = Application.getBaseApplicationContext();
        sharedPreferences = ctx.getSharedPreferences(fileName, mode);

        editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes to disk before returning, unlike apply.
        editor.commit(); // 提交修改
    }

    /**
     * 获取一条sharePreference字符串数据
     *
     * @param fileName     文件名称
     * @param mode         读取模式
     * @param key          关键字
     */
    public String getSharePreferenceString(String fileName, int mode, String key) {

        // 获取SharedPreferences对象
        Context ctx = Application.getBaseApplicationContext();
        sharedPreferences = ctx.getSharedPreferences(fileName, mode);
        editor = sharedPreferences.edit();
        // A key that was never set yields "" rather than null, which callers such as ServiceUtil
        // test with StringUtil.emptyOrNull.
        return sharedPreferences.getString(key, "");
    }

    /**
     * 保存一个文件字符串数据
     *
     * @param context  上下文信息
     * @param fileName 文件名称
     * @param content  字符串内容
     * @param mode     读取模式
     */
    public void setFileString(Context context, String fileName, String content, int mode) {

        // Empty content is not written, so it never truncates an existing file; null or empty
        // names are rejected before openFileOutput is called.
        if (StringUtil.emptyOrNull(fileName) || StringUtil.emptyOrNull(content)) {

            return;
        }

        try {

            // mode follows Context.openFileOutput: MODE_PRIVATE replaces the file and MODE_APPEND
            // adds to its end. getBytes uses the platform default charset, which getFileString
            // also uses to decode.
            FileOutputStream fos = context.openFileOutput(fileName, mode);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception ex) {

        }
    }

    /**
     * 获取一个文件字符串数据
     *
     * @param context  上下文信息
     * @param fileName 文件名称
     */
    public String getFileString(Context context, String fileName) {

        String text = "";

        if (StringUtil.emptyOrNull(fileName)) {

            return text;
        }

        try {

            // A missing file throws FileNotFoundException, which lands in the catch and yields "".
            // The loop copies up to 1024 bytes per read until read returns -1, so a 2500-byte file
            // takes three reads.
            FileInputStream fis = context.openFileInput(fileName);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // 创建一个Buffer字符串
            byte[] buffer = new byte[1024];
            // 每次读取的字符串长度，如果为-1，代表全部读取完毕
            int len = 0;
            // 从输入流读取到Buffer
            while ((len = fis.read(buffer)) != -1) {
                // 用一个输出流往Buffer写入
                outStream.write(buffer, 0, len);
            }
            // Decodes with the platform default charset, matching the bytes setFileString wrote.
            text = new String(outStream.toByteArray());
            outStream.close();
            fis.close();
        } catch (Exception ex) {
            text = "";
        }
        return text;
    }

    /**
     * 删除一个文件
     *
     * @param context  上下文信息
     * @param fileName 文件名称
     */
    public void deleteFile(Context context, String fileName) {

        // Context.deleteFile returns false for an absent file; that result is dropped here, so
        // deleting a missing file is silent.
        context.deleteFile(fileName);
    }
}

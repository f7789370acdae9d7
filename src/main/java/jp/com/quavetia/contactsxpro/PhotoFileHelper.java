/*
 * Helpers for passing photos between this app and other apps through content Uris. Two methods map
 * fixed file names in the app's private files directory to FileProvider Uris. putOutputUri points
 * an intent's output at such a Uri and grants read and write access. copyContentToUri streams the
 * bytes of one Uri into another and reports success as a boolean.
 */
package jp.com.quavetia.contactsxpro;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 写真ファイルの受け渡しに使用するパスのヘルパー
 */
public final class PhotoFileHelper {

    /**
     * 一時保存用画像のUri取得
     * @param context コンテキスト
     * @return Uri
     */
    public static Uri getTempPhotoUri(Context context) {
        // 一時写真の保存先
        String path = context.getFilesDir() + "/img_tmp.jpg";
        // The file need not exist yet. getUriForFile only needs a provider with this authority
        // whose configured paths cover the files directory.
        File file = new File(path);

        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                file);
    }

    /**
     * クロップ後の画像一時保存先
     * @param context コンテキスト
     * @return Uri
     */
    public static Uri getCroppedTempPhotoUri(Context context) {
        String path = context.getFilesDir() + "/img_cropped_tmp.jpg";
        File file = new File(path);

        // Same authority as getTempPhotoUri but a separate file, so a crop result does not
        // overwrite the original temp photo.
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                file);
    }

    /**
     * インテントにOutputを設定
     * @param intent インテント
     * @param uri 出力先Uri
     */
    @SuppressLint("NewApi")
    public static void putOutputUri(Intent intent, Uri uri) {
        // EXTRA_OUTPUT is the target where the receiving activity writes its image.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // API16以上のみ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and later, the grant flags apply to Uris in the intent's ClipData. Putting
            // the output Uri there lets the receiver write to it.
            intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, uri));
        }
    }

    /**
     * コンテントのコピー
     * @param context コンテキスト
     * @param src 取得元
     * @param dst 保存先
     * @return 成功 or 失敗
     */
    public static boolean copyContentToUri(Context context, Uri src, Uri dst) {
        // With a null Uri, no stream is opened and the method reports failure.
        if (src == null || dst == null) {
            return false;
        }

        InputStream input = null;
        FileOutputStream output = null;

        try {
            // 保存先を開いて取得元の内容を書き込む
            AssetFileDescriptor desc = context.getContentResolver().openAssetFileDescriptor(dst, "rw");
            output = desc.createOutputStream();
            input = context.getContentResolver().openInputStream(src);

            byte[] buf = new byte[16384];
            int len;
            // Copies in 16 KiB chunks until read returns -1 at end of stream.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            // The finally block still closes both streams after this return.
            return true;
        } catch (IOException | NullPointerException e) {
            Log.e(AppConstants.logTag, "Failed to write photo: " + src.toString() + " because: " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when the copy threw, after the streams have been closed.
        return false;
    }
}

/*
 * Turns a photo given by content Uri into two WebP files in the app cache and returns them with
 * their SHA-256 hex digests. The main image has a long edge of at most 1600 px, and the card is a
 * 320×180 center crop. save opens the Uri three separate times: for the EXIF orientation, for the
 * bounds, and for the subsampled pixels. It then rotates or mirrors the bitmap, scales and crops
 * it, compresses each image under a byte limit, and writes both files through a
 * temp-file-then-rename step. load rebuilds the same Evidence from the files already on disk, and
 * clear deletes both files and the folder. All three use the same fixed cache subfolder and file
 * names, so each save replaces the previous pair.
 */
package com.tortania.in2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class StoreCaptureImageArtifact {
    /**
     * Byte budgets: the main image aims for 900 KiB but is accepted up to 1 MiB, while the card
     * has one 128 KiB limit that serves as both target and hard cap. load rejects files over these
     * caps.
     */
    static final int MAIN_TARGET_BYTES = 900 * 1024;
    static final int MAIN_MAX_BYTES = 1024 * 1024;
    static final int MAIN_MAX_EDGE = 1600;
    static final int CARD_WIDTH = 320;
    static final int CARD_HEIGHT = 180;
    static final int CARD_MAX_BYTES = 128 * 1024;

    private static final String DIRECTORY = "store-request-image";
    private static final String MAIN_FILE = "carousel-1.webp";
    private static final String CARD_FILE = "carousel-1-card.webp";

    private StoreCaptureImageArtifact() {
    }

    /**
     * An unreadable Uri or an undecodable image throws IllegalArgumentException, and an image that
     * cannot be brought under its limit throws IllegalStateException. The digests are computed
     * from the exact bytes written.
     */
    static Evidence save(Context context, Uri source) throws Exception {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // ExifInterface consumes this stream, so each later step opens the Uri again. A photo
        // without an orientation tag keeps ORIENTATION_NORMAL.
        try (InputStream orientationInput = context.getContentResolver().openInputStream(source)) {
            if (orientationInput == null) {
                throw new IllegalArgumentException("No se pudo leer la fotografía");
            }
            ExifInterface exif = new ExifInterface(orientationInput);
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; a stream
        // that is not an image leaves them below 1, which the check below catches.
        bounds.inJustDecodeBounds = true;
        try (InputStream boundsInput = context.getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(boundsInput, null, bounds);
        }
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            throw new IllegalArgumentException("La cámara devolvió una imagen inválida");
        }

        // Subsample by powers of two until the long edge is at most 3200 px.
        BitmapFactory.Options decode = new BitmapFactory.Options();
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        decode.inSampleSize = 1;
        // Example: a 4000×3000 photo fails at size 1 (4000 > 3200) and stops at size 2 (2000 px).
        // An 8000 px edge stops at size 4, also 2000 px.
        while (longEdge / decode.inSampleSize > 3200) {
            decode.inSampleSize *= 2;
        }

        Bitmap sampled;
        try (InputStream bitmapInput = context.getContentResolver().openInputStream(source)) {
            sampled = BitmapFactory.decodeStream(bitmapInput, null, decode);
        }
        if (sampled == null) {
            throw new IllegalArgumentException("La cámara devolvió una imagen inválida");
        }

        // orient can return sampled itself and fitLongEdge can return its input, and these
        // shared-object cases are why the finally block compares bitmaps before recycling.
        Bitmap oriented = orient(sampled, orientation);
        Bitmap main = null;
        Bitmap card = null;
        try {
            main = fitLongEdge(oriented, MAIN_MAX_EDGE);
            byte[] mainBytes = boundedWebp(main, 85, 45, MAIN_TARGET_BYTES, MAIN_MAX_BYTES);

            // The card is cropped from the oriented bitmap, not from main, so it starts from the
            // full sampled resolution before scaling down to 320×180.
            card = centerCrop(oriented, CARD_WIDTH, CARD_HEIGHT);
            byte[] cardBytes = boundedWebp(card, 80, 50, CARD_MAX_BYTES, CARD_MAX_BYTES);

            // The folder is created on first use; a mkdirs failure only matters when the folder
            // still does not exist.
            File directory = new File(context.getCacheDir(), DIRECTORY);
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("No se pudo preparar el almacenamiento temporal");
            }
            File mainFile = new File(directory, MAIN_FILE);
            File cardFile = new File(directory, CARD_FILE);
            // Main is written before card, each through its own temp file, so a failure on the
            // card leaves the new main file beside the previous card.
            write(mainFile, mainBytes);
            write(cardFile, cardBytes);

            return new Evidence(
                    mainFile,
                    cardFile,
                    sha256(mainBytes),
                    sha256(cardBytes)
            );
        } finally {
            // Each bitmap is recycled only when it is a different object from the one it came
            // from, so a bitmap shared between stages is recycled once; sampled goes last because
            // the others were derived from it.
            if (card != null && card != oriented && card != main) {
                card.recycle();
            }
            if (main != null && main != oriented) {
                main.recycle();
            }
            if (oriented != sampled) {
                oriented.recycle();
            }
            sampled.recycle();
        }
    }

    /**
     * Returns null unless both files exist, are non-empty and fit their byte caps. The digests are
     * recomputed from disk, not stored, so they match whatever bytes the files hold now.
     */
    static Evidence load(Context context) throws Exception {
        File directory = new File(context.getCacheDir(), DIRECTORY);
        File mainFile = new File(directory, MAIN_FILE);
        File cardFile = new File(directory, CARD_FILE);
        if (!mainFile.isFile() || !cardFile.isFile()
                || mainFile.length() < 1
                || cardFile.length() < 1
                || mainFile.length() > MAIN_MAX_BYTES
                || cardFile.length() > CARD_MAX_BYTES) {
            return null;
        }
        return new Evidence(
                mainFile,
                cardFile,
                sha256(mainFile),
                sha256(cardFile)
        );
    }

    /**
     * Deletion results are ignored. The directory delete can only succeed once the folder is
     * empty, which is why the two files are removed first.
     */
    static void clear(Context context) {
        File directory = new File(context.getCacheDir(), DIRECTORY);
        new File(directory, MAIN_FILE).delete();
        new File(directory, CARD_FILE).delete();
        directory.delete();
    }

    /**
     * Maps each EXIF orientation to a matrix: three pure rotations, and the four mirrored cases as
     * a rotation followed by a horizontal mirror (vertical flip is 180° then a mirror). Any other
     * value, including ORIENTATION_NORMAL, returns source itself rather than a copy.
     */
    private static Bitmap orient(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            default:
                return source;
        }
        // Filtering is on to smooth the transformed pixels; a 90° or -90° rotation swaps the width
        // and height of the result.
        return Bitmap.createBitmap(
                source,
                0,
                0,
                source.getWidth(),
                source.getHeight(),
                matrix,
                true
        );
    }

    /**
     * Returns source unchanged when it already fits; otherwise both sides are scaled by one
     * factor. Example: 2000×1500 with maxEdge 1600 gives scale 0.8 and 1600×1200, and Math.max
     * keeps a very thin side at least 1 px.
     */
    private static Bitmap fitLongEdge(Bitmap source, int maxEdge) {
        int longEdge = Math.max(source.getWidth(), source.getHeight());
        if (longEdge <= maxEdge) {
            return source;
        }
        float scale = maxEdge / (float) longEdge;
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Cuts the largest centered region with the target aspect ratio, then scales that region to
     * exactly width×height.
     */
    private static Bitmap centerCrop(Bitmap source, int width, int height) {
        float targetRatio = width / (float) height;
        float sourceRatio = source.getWidth() / (float) source.getHeight();
        int crop;
        int x;
        int y;
        int cropWidth;
        int cropHeight;

        // Example with target 320/180 ≈ 1.778: a 1600×800 source (ratio 2) is wider, so crop width
        // = round(800×1.778) = 1422 and x = (1600−1422)/2 = 89. A 1600×1200 source takes the else
        // branch, giving crop height round(1600/1.778) = 900 and y = 150.
        if (sourceRatio > targetRatio) {
            crop = Math.round(source.getHeight() * targetRatio);
            x = Math.max(0, (source.getWidth() - crop) / 2);
            y = 0;
            cropWidth = crop;
            cropHeight = source.getHeight();
        } else {
            crop = Math.round(source.getWidth() / targetRatio);
            x = 0;
            y = Math.max(0, (source.getHeight() - crop) / 2);
            cropWidth = source.getWidth();
            cropHeight = crop;
        }

        Bitmap cropped = Bitmap.createBitmap(source, x, y, cropWidth, cropHeight);
        Bitmap result = Bitmap.createScaledBitmap(cropped, width, height, true);
        // createScaledBitmap can return its input when the size already matches, so cropped is
        // recycled only when a separate bitmap was made.
        if (result != cropped) {
            cropped.recycle();
        }
        return result;
    }

    // Lowers quality in steps of 5 until the target size is met; fails if the hard limit is exceeded.
    private static byte[] boundedWebp(Bitmap bitmap, int startQuality, int minQuality,
                                      int target, int hardLimit) {
        // WEBP_LOSSY exists only from API 30 (R); older releases use the older WEBP constant.
        Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Bitmap.CompressFormat.WEBP_LOSSY
                : Bitmap.CompressFormat.WEBP;
        byte[] selected = new byte[0];
        // Main tries quality 85, 80, … 45 (nine encodes) and the card tries 80 down to 50 (seven).
        // When none meets target, the last, lowest-quality result is kept and then checked against
        // hardLimit.
        for (int quality = startQuality; quality >= minQuality; quality -= 5) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(format, quality, output);
            selected = output.toByteArray();
            if (selected.length <= target) {
                break;
            }
        }
        // The empty check also covers a loop that never ran because startQuality was below
        // minQuality.
        if (selected.length < 1 || selected.length > hardLimit) {
            throw new IllegalStateException("La fotografía no puede ajustarse al límite de envío");
        }
        return selected;
    }

    // Writes to a temporary file first, then replaces the target with it.
    private static void write(File target, byte[] bytes) throws Exception {
        // The .tmp file sits beside the target, so the rename stays within one folder.
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(bytes);
            // sync flushes the bytes to storage before the rename makes them visible under the
            // final name.
            output.getFD().sync();
        }
        // An existing target is removed first; if that fails, the old file stays and the method
        // throws before renaming.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("No se pudo reemplazar la fotografía anterior");
        }
        if (!temporary.renameTo(target)) {
            throw new IllegalStateException("No se pudo guardar la fotografía procesada");
        }
    }

    /**
     * Both overloads return 64 lowercase hex characters. This one hashes the bytes save is about
     * to write, and the File one streams the stored file in 8 KiB chunks for load.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // & 0xff turns the signed byte into 0–255, so byte -1 prints as ff rather than as a
            // negative number.
            output.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return output.toString();
    }

    /**
     * Immutable result shared by save and load, pairing each file with the SHA-256 hex digest of
     * its contents.
     */
    static final class Evidence {
        final File mainFile;
        final File cardFile;
        final String mainSha256;
        final String cardSha256;

        Evidence(File mainFile, File cardFile, String mainSha256, String cardSha256) {
            this.mainFile = mainFile;
            this.cardFile = cardFile;
            this.mainSha256 = mainSha256;
            this.cardSha256 = cardSha256;
        }
    }
}

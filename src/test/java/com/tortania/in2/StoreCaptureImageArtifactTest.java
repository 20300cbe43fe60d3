/*
 * Robolectric tests with native graphics for StoreCaptureImageArtifact. save turns a camera JPEG
 * into a main WebP and a card WebP, applying EXIF rotation and size caps without enlarging the
 * main image. load reads the files back but returns null when a file is too large, and clear
 * deletes them. Source photos come from the jpeg helper, and sizes are read with bounds.
 */
package com.tortania.in2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The two WebP files made from a camera photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreCaptureImageArtifactTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void exifRotationIsAppliedBeforeSizingAndBothFilesAreRealWebp() throws Exception {
        // A 3200x1600 photo tagged as rotated 90 degrees becomes portrait 1600x3200. A main image
        // of 800x1600 proves the rotation happened before scaling to width 800. The card is
        // 320x180.
        File photo = jpeg(3200, 1600, false);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        StoreCaptureImageArtifact.Evidence evidence = StoreCaptureImageArtifact.save(context, Uri.fromFile(photo));
        assertEquals(800, bounds(evidence.mainFile).outWidth);
        assertEquals(1600, bounds(evidence.mainFile).outHeight);
        assertEquals(320, bounds(evidence.cardFile).outWidth);
        assertEquals(180, bounds(evidence.cardFile).outHeight);
        for (File file : new File[]{evidence.mainFile, evidence.cardFile}) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Checks the WebP container: "RIFF" at byte 0, then a length, then "WEBP" at byte 8.
            assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
            assertEquals("WEBP", new String(bytes, 8, 4, StandardCharsets.US_ASCII));
        }
        // load reads back the same main hash that save produced.
        assertEquals(evidence.mainSha256, StoreCaptureImageArtifact.load(context).mainSha256);
    }

    @Test
    public void aDetailedPhotoIsCompressedUnderTheCapsAndASmallOneIsNotEnlarged() throws Exception {
        // Random noise compresses poorly, so this photo pushes both files against their byte caps.
        StoreCaptureImageArtifact.Evidence noisy = StoreCaptureImageArtifact.save(context, Uri.fromFile(jpeg(3000, 2000, true)));
        assertTrue(noisy.mainFile.length() <= StoreCaptureImageArtifact.MAIN_MAX_BYTES);
        assertTrue(noisy.cardFile.length() <= StoreCaptureImageArtifact.CARD_MAX_BYTES);
        StoreCaptureImageArtifact.Evidence small = StoreCaptureImageArtifact.save(context, Uri.fromFile(jpeg(200, 100, false)));
        // The 200-pixel-wide main image keeps its width, while the card is still made 320 wide.
        assertEquals(200, bounds(small.mainFile).outWidth);
        assertEquals(320, bounds(small.cardFile).outWidth);
    }

    @Test
    public void anUnreadablePhotoIsRefusedAndAnOversizedCardIsNotLoaded() throws Exception {
        File text = new File(context.getCacheDir(), "no-es-foto.jpg");
        Files.write(text.toPath(), "no es una imagen".getBytes(StandardCharsets.UTF_8));
        // A text file named .jpg cannot be decoded, and save throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> StoreCaptureImageArtifact.save(context, Uri.fromFile(text)));
        StoreCaptureImageArtifact.Evidence evidence = StoreCaptureImageArtifact.save(context, Uri.fromFile(jpeg(400, 300, false)));
        // A card one byte over CARD_MAX_BYTES makes load return null.
        byte[] large = new byte[StoreCaptureImageArtifact.CARD_MAX_BYTES + 1];
        Arrays.fill(large, (byte) 1);
        Files.write(evidence.cardFile.toPath(), large);
        assertNull(StoreCaptureImageArtifact.load(context));
        // clear deletes both files.
        StoreCaptureImageArtifact.clear(context);
        assertTrue(!evidence.mainFile.exists() && !evidence.cardFile.exists());
    }

    private File jpeg(int width, int height, boolean noise) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        // The fixed seed 7 makes the noise the same on every run.
        Random random = new Random(7);
        for (int index = 0; index < pixels.length; index++) {
            // Noise uses random colors below 0xffffff. Otherwise the green channel rises from 0 at
            // the left edge: for width 200 at column 100, 100*255/200 = 127. The shift applies
            // after the division, and alpha is always opaque.
            pixels[index] = noise ? 0xff000000 | random.nextInt(0xffffff) : 0xff000000 | (index % width) * 255 / width << 8;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // The name depends only on the size, so two photos of the same size share one file.
        File file = new File(context.getCacheDir(), "photo-" + width + "x" + height + ".jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
        }
        return file;
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the dimensions and fills outWidth and
        // outHeight without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }
}

package com.cyberel.socialapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image resizing builder: scales the source image so that its longest side equals the target
 * length, keeping the aspect ratio and the camera orientation (EXIF), and writes the result as a
 * new file in the context's cache dir. The source file is left unchanged.
 */
public class Resizer {
    private final Context context;
    private int targetLength = 1080;
    private int quality = 80;
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
    private File sourceImage;

    public Resizer(Context context) {
        this.context = context;
    }

    /**
     * Length in pixels of the longest side of the result.
     */
    public Resizer setTargetLength(int targetLength) {
        this.targetLength = targetLength;
        return this;
    }

    /**
     * Compression quality 0-100 (ignored by PNG).
     */
    public Resizer setQuality(int quality) {
        this.quality = Math.max(0, Math.min(100, quality));
        return this;
    }

    public Resizer setOutputFormat(Bitmap.CompressFormat outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    public Resizer setSourceImage(File sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    /**
     * Resizes and writes the image. Throws IOException when the source is missing or is not a
     * readable image, or when the result cannot be written.
     */
    public File getResizedFile() throws IOException {
        if (sourceImage == null || !sourceImage.isFile()) {
            throw new FileNotFoundException("Source image not found: " + sourceImage);
        }
        String path = sourceImage.getAbsolutePath();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + path);
        }

        // Decode at the smallest power-of-two reduction that still keeps the longest side at or
        // above the target, to save memory on large photos.
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        if (targetLength > 0) {
            while (longest / (sampleSize * 2) >= targetLength) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            throw new IOException("Cannot decode image: " + path);
        }

        int width = decoded.getWidth();
        int height = decoded.getHeight();
        float scale = targetLength > 0 ? targetLength / (float) Math.max(width, height) : 1f;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        int rotation = readRotation(path);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        Bitmap result = decoded;
        if (scale != 1f || rotation != 0) {
            result = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
        }

        File dir = context.getCacheDir();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File output = File.createTempFile("resized_", extension(), dir);
        boolean written = false;
        FileOutputStream out = new FileOutputStream(output);
        try {
            if (!result.compress(outputFormat, quality, out)) {
                throw new IOException("Cannot encode image as " + outputFormat);
            }
            out.flush();
            written = true;
        } finally {
            out.close();
            if (!written) {
                output.delete();
            }
            if (result != decoded) {
                result.recycle();
            }
            decoded.recycle();
        }
        return output;
    }

    private String extension() {
        String name = outputFormat.name();
        if (name.startsWith("WEBP")) {
            return ".webp";
        } else if (name.equals("PNG")) {
            return ".png";
        }
        return ".jpg";
    }

    /**
     * Degrees the stored pixels must be turned to appear upright, from the EXIF orientation.
     */
    private static int readRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}

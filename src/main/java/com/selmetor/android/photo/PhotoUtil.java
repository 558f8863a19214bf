/*
 * Holds the package's shared photo helpers: request codes and the file-name pattern used by the
 * click listeners, factory methods that build those listeners, and file operations on the storage
 * directory from SelmetorApplication.getDir(). scaleBitmap decodes an image file off the UI thread
 * at a reduced sample size and sets it on an ImageView. copyImageDataToDestination takes a gallery
 * pick result, resolves a readable stream for it and hands the stream to copyStreamTo, which
 * writes into the storage directory. The name helpers build that destination name, and the
 * existence checks decide whether a named photo still has to be fetched.
 */
package com.selmetor.android.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selmetor.management.library.SelmetorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoUtil
{
    /**
     * MessageFormat pattern in which {0} becomes the base name, so formatting "abc" gives
     * "abc.jpg".
     */
    public static final String EXT_JPG = "{0}.jpg";

    /**
     * Request code sent with the camera intent; the fragment's onActivityResult tells camera
     * results from gallery ones (RESULT_LOAD_IMAGE) by these two values.
     */
    public final static int TAKE_PICTURE = 2000;

    public final static int RESULT_LOAD_IMAGE = 2001;


    /**
     * Upper bound per transferFrom call in copyStreamTo: 1024 * 1024 * 4 = 4194304 bytes, so a 9
     * MiB stream is copied in chunks of 4, 4 and 1 MiB.
     */
    private static final long BYTE_BUFFER_SIZE = 1024 * 1024 * 4;
    private static final String PERIOD = ".";
    private static final String EMPTY = "";

    public static void scaleBitmap(final File imageFile, final ImageView imageView, final boolean scaleMin,
                                   final Boolean deleteCorruptFile)
    {
        // Size is read on the calling thread before the task starts; a view not yet laid out
        // reports 0 here, and then nothing is decoded.
        int h = imageView.getHeight();
        int w = imageView.getWidth();

        new AsyncTask<ImageView, Integer, Bitmap>() {

            @Override
            protected Bitmap doInBackground(ImageView... params)
            {
                Uri pictureUri = Uri.fromFile(imageFile);
                Bitmap bitmap = null;

                if (0 != w && 0 != h) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // The first pass decodes only the header to fill outWidth and outHeight,
                    // without allocating pixels.
                    bitmapOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(pictureUri.getPath(), bitmapOptions);
                    int outW = bitmapOptions.outWidth;
                    int outH = bitmapOptions.outHeight;

                    // Determine scale factor
                    int scale = scaleMin ? Math.min(outW / w, outH / h) : Math.max(outW / w, outH / h);

                    bitmapOptions.inJustDecodeBounds = false;
                    bitmapOptions.inSampleSize = scale;
                    bitmapOptions.inPurgeable = true;

                    bitmap = BitmapFactory.decodeFile(pictureUri.getPath(), bitmapOptions);
                    // A null result from the full decode is taken as an unreadable file, which is
                    // deleted only when the caller asked for it.
                    if (bitmap == null && deleteCorruptFile) {
                        imageFile.delete();
                    }
                }
                else {
                    Log.w("PhotoUtil", "Check dimensions of View -- w: " + w + ", h: " + h);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap result)
            {
                // Nothing is set when decoding failed or was skipped, so the view keeps what it
                // showed.
                if (result != null) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            imageView.setImageBitmap(result);
                        }
                    });
                }
            }

        }.execute(imageView);
    }


    public static View.OnClickListener setUpOnGalleryRequestListener(Fragment fragment)
    {
        View.OnClickListener listener = new GalleryRequestListener(fragment);

        return listener;
    }


    /**
     * @param fileToSave If you pass a file in, we will write to that file. Otherwise we will make up a file name and
     *                   put it in the application storage directory.
     */

    public static View.OnClickListener setUpCameraRequestListenerOrig(File fileToSave, android.app.Fragment fragment)
    {
        // Typed as a plain click listener, so a caller needs a cast to reach getFile or
        // handleOnRequestPermissionResult.
        return new CameraRequestListenerOriginal(fragment, fileToSave);
    }

    public static CameraRequestListener setUpCameraRequestListener(File fileToSave, Fragment fragment)
    {
        // The concrete return type lets the host forward permission results and read getFile after
        // the capture.
        CameraRequestListener listener = new CameraRequestListener(fragment, fileToSave);

        return listener;
    }


    /**
     * @param intentWithImageData - data from intent with image.  In onActivityResult.
     *
     * @return absolute path -- an empty String if no image data could be read
     */
    @SuppressLint("DefaultLocale")
    public static String copyImageDataToDestination(String targetImage, Intent intentWithImageData, Activity activity)
    {
        String ret = EMPTY;


        // A target without any period gets .jpg appended, so "photo7" becomes "photo7.jpg"; a
        // period anywhere in the string counts.
        if (!targetImage.contains(PERIOD)) {
            targetImage = MessageFormat.format(PhotoUtil.EXT_JPG, targetImage);
        }

        // Returns the empty string when the activity result carried no data.
        if (null == intentWithImageData) {
            return ret;
        }

        String newNameWithExtension = targetImage;
        String unmodifiedFileName;
        Uri selectedImage = intentWithImageData.getData();
        // Asks for the file-system path column and the display-name column of the picked item; a
        // null path value is handled below by reading through the content resolver.
        String[] filePath = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};
        Cursor cursor = activity.getContentResolver().query(selectedImage, filePath, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePath[0]);
        String filePathAttempt = cursor.getString(columnIndex);
        InputStream inputStream = null;

        try {
            if (filePathAttempt != null) {
                unmodifiedFileName = filePathAttempt;
                // We now need to get file ext.
                File originalFile = new File(unmodifiedFileName);

                // The picked file's own extension replaces the target's, so target "abc.jpg" and
                // picked "/x/IMG_1.png" give "abc.png".
                newNameWithExtension = PhotoUtil.getNewNameWithExtension(targetImage, originalFile);

                inputStream = new FileInputStream(originalFile);
            } else {
                // Without a path the name stays the target name; the DISPLAY_NAME column only has
                // to exist, and its value is never read.
                columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                if (-1 == columnIndex) {
                    return ret;  // Return empty String.
                }
                ContentResolver cR = activity.getContentResolver();

                inputStream = cR.openInputStream(selectedImage);

            }

            if (cursor != null) {
                cursor.close();
            }

            // The destination name is lower-cased, so "ABC.PNG" is stored as "abc.png" in the
            // storage directory.
            File destfile = new File(SelmetorApplication.getDir(), newNameWithExtension.toLowerCase());

            ret = PhotoUtil.copyStreamTo(inputStream, destfile);

        } catch (Exception e) {
            // Any exception before copyStreamTo returns leaves the empty result in place.
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }


        return ret;

    }


    /**
     * Returns copyStreamTo's path, or the empty string when inFile cannot be opened.
     */
    public static String copyFileTo(File inFile, File outFile)
    {
        String ret = EMPTY;

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(inFile);
            ret = copyStreamTo(inputStream, outFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }


        return ret;
    }

    public static String copyStreamTo(InputStream inputStream, File destfile)
    {
        FileOutputStream fout = null;
        try {
            ReadableByteChannel inputChannel = Channels.newChannel(inputStream);

            // Creates missing parent directories so the output stream can open the file.
            destfile.getParentFile().mkdirs();

            fout = new FileOutputStream(destfile);

            FileChannel outputChannel = fout.getChannel();

            long totalSize = 0;
            // transferFrom writes at position totalSize and returns the bytes moved; the loop ends
            // at the first call that moves nothing, which is the end of the input stream.
            for (long bbSize = 0; (bbSize = outputChannel.transferFrom(inputChannel, totalSize, BYTE_BUFFER_SIZE)) > 0; ) {
                totalSize = totalSize + bbSize;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
            }
        }

        // The absolute path is returned whether or not the copy succeeded, because I/O errors are
        // caught above.
        return destfile.getAbsolutePath();

    }


    /**
     * Keeps the target's base name and takes the extension, including its period, from the
     * original file's name.
     */
    public static String getNewNameWithExtension(String targetImage, File originalFile)
    {
        String newNameWithExtension;
        String ext;
        String newNameNoExtension = getFilenameWithoutExt(targetImage);

        String originalFileName = originalFile.getName();

        ext = getExtension(originalFileName);

        newNameWithExtension = newNameNoExtension + ext;

        return newNameWithExtension;
    }

    public static String getExtension(String fileLocation)
    {
        String ret = EMPTY;

        File pictureFile = new File(fileLocation);
        String fileName = pictureFile.getName();
        int extensionPosition = fileName.lastIndexOf(PERIOD);

        // "photo.jpeg" gives ".jpeg", "archive.tar.gz" gives ".gz", and a name without a period
        // gives the empty string.
        if (extensionPosition < fileName.length() && -1 != extensionPosition) {
            ret = fileName.substring(extensionPosition);
        }

        return ret;
    }

    /**
     * Cuts at the last period of the whole string, not only of its name part, so "abc.jpg" gives
     * "abc" and "noext" comes back unchanged.
     */
    public static String getFilenameWithoutExt(String fileLocation)
    {
        String ret;

        String fileName = fileLocation;
        int extensionPosition = fileName.lastIndexOf(PERIOD);

        if (extensionPosition < fileName.length() && -1 != extensionPosition) {
            ret = fileName.substring(0, extensionPosition);
        } else {
            ret = fileName;
        }
        return ret;
    }


    public static boolean doesImageExistInStorage(String photoFileName)
    {
        boolean ret;

        // Null or empty names count as absent without touching storage.
        if (null != photoFileName && 0 != photoFileName.length()) {
            ret = fileExists(photoFileName);
        } else {
            ret = false;
        }

        return ret;
    }


    public static boolean shouldWeDownload(String photoFileName)
    {
        // True only for a non-empty name whose file is not yet in the storage directory.
        boolean ret = photoFileName != null && photoFileName.length() != 0 && !PhotoUtil.fileExists(photoFileName);

        return ret;
    }

    public static boolean fileExists(String photoFileName)
    {
        File photoFile;
        Boolean photoExists;

        final File storageDir = SelmetorApplication.getDir();

        // The name is resolved relative to the storage directory; the callers above rule out null
        // and empty names first.
        photoFile = new File(storageDir, photoFileName);
        photoExists = photoFile.exists();

        return photoExists;
    }


    /**
     * Returns true unless the name is non-empty and fully matches the given regex.
     */
    public static boolean needsNewPhotoFileName(String needsName, String regex)
    {
        boolean ret = true;

        if (null != needsName && 0 != needsName.length()) {
            // The pattern is compiled on every call, and matches() needs the whole name to match,
            // so "[0-9]+[.]jpg" accepts "12.jpg" but not "a12.jpg".
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(needsName);
            if (matcher.matches()) {
                ret = false;
            }
        }

        return ret;
    }
}

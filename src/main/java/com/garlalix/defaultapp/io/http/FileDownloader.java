package com.garlalix.defaultapp.io.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.FileDownloadParams;
import com.garlalix.defaultapp.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Call with url[0] as the source and an optional url[1] as the file name without extension. Files
 * go to <external files dir>/Downloads/pdf and are reused if present.
 */
public class FileDownloader extends AsyncTask<String, String, String> {

    private ProgressDialog mProgressDialog;
    private Boolean mDialogCancelled = false;
    private Activity mActivity;
    private String mMime;

    public FileDownloader(Activity activity, FileDownloadParams fileDownloadParams) {
        mActivity = activity;
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(fileDownloadParams.message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Matches the 0..100 percentages published from doInBackground.
        mProgressDialog.setMax(100); //making max to 100 since we are using %
        mProgressDialog.setIndeterminate(false);
        // Null formats hide the "x/y" and "%" labels, leaving only the bar.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDialogCancelled = true;
            }
        });
        String downloadMime = fileDownloadParams.mime;

        // Without an explicit MIME type it is guessed from the link's extension, e.g. ".pdf" gives
        // "application/pdf".
        if (downloadMime == null) {
            mMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileDownloadParams.pdfLink));
        } else {
            mMime = downloadMime;
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... url) {

        String downloadName;
        int count;
        File file = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            // The name falls back to the URL's base name. The extension always comes from url[0],
            // so url[1] must not carry one.
            if (url.length > 1 && url[1] != null) {
                downloadName = url[1];
            } else {
                downloadName = FilenameUtils.getBaseName(url[0]);
            }
            file = new File(mActivity.getExternalFilesDir(null) + File.separator + "Downloads" + File.separator + "pdf" + File.separator + downloadName + "." + MimeTypeMap.getFileExtensionFromUrl(url[0]));
            // An existing file is opened straight away with no dialog and no network access.
            if (!file.exists()) {
                prepareForDownload(file);
                URL fileDownloadUrl = new URL(url[0]);
                URLConnection conexion = fileDownloadUrl.openConnection();
                conexion.connect();
                // this will be useful to display download percentage
                int lengthOfFile = conexion.getContentLength();
                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(fileDownloadUrl.openStream(), 8192);
                // Output stream to write file
                output = new FileOutputStream(file.getAbsolutePath());
                byte data[] = new byte[1024];
                long total = 0;

                // total is a long, so total * 100 stays exact for large files. With 512 of 2048
                // bytes read, the progress is 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Opens the file unless the dialog was cancelled (the dialog is shown from the UI
                // thread, so it may not be showing yet when a small file is already in).
                if(!mDialogCancelled) {
                    ((GarlalixCruzActivity) mActivity).openPDFIntent(file.getAbsolutePath(), url[0], mMime);
                }
            } else {
                ((GarlalixCruzActivity) mActivity).openPDFIntent(file.getAbsolutePath(), url[0], mMime);
            }
        } catch (Exception e) {

            e.printStackTrace();
            // A download cut short is closed and its partial file deleted, so the next request
            // downloads it again instead of opening it.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
            if (output != null) {
                file.delete();
            }
        }
        return null;
    }

    /**
     * Runs on the background thread, so showing the dialog has to be posted to the UI thread.
     */
    private void prepareForDownload(File file) throws IOException {
        mProgressDialog.setCanceledOnTouchOutside(false);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
        //make directories for file if not exist.
        file.getParentFile().mkdirs();
    }

    protected void onProgressUpdate(final String... progress) {
        //Simply updating progress on progress bar
        Log.d("PDFIntent", "Downloading Pdf. Progress " + progress[0]);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setProgress(Integer.parseInt(progress[0]));
            }
        });
    }

    @Override
    protected void onPostExecute(final String file_url) {

        // dismiss the dialog after the file was downloaded
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }
}

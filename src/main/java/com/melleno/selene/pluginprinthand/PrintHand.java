/*
 * Builds one PDF from a list of page images and hands it to an external print app through an
 * intent, reporting progress through the status updates inherited from AbstractPrinter. printFiles
 * reads the copy count and orientation from the config and clears old files. It then decodes each
 * page through a content URI and adds it to an iText document as a JPEG, one image per PDF page.
 * The finished file is shared through the app's FileProvider, and startPrintActivity launches the
 * viewer, retrying with a second package name when no activity in the first handles it. The single
 * shared instance holds the cached storage directory.
 */
package com.melleno.selene.pluginprinthand;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.melleno.selene.plugin.AbstractPrinter;
import com.melleno.selene.plugin.PLogger;
import com.melleno.selene.plugin.PluginBase;
import com.melleno.selene.plugin.PluginException;
import com.melleno.selene.plugin.PrintStatus;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintHand extends AbstractPrinter {

	/**
	 * Created eagerly; with the private constructor, instance() is the only way to reach it, so
	 * storagePath is shared by every caller.
	 */
	private static PrintHand instance = new PrintHand();

	/**
	 * Page size in pixels, reported through getHeight and getWidth, which the plugin's getConfig
	 * passes on as printHeight and printWidth.
	 */
	private static final int HEIGHT = 3400;
	private static final int WIDTH = 2480;

    /**
     * Set on the first printFiles call from the external files directory plus "/PDF" and reused
     * afterwards; ClearOld depends on it already being set.
     */
    private String storagePath;

	/**
	 * Age in milliseconds past which ClearOld deletes a file: 5 * 60 * 1000 = 300000.
	 */
	private static final int FILETIMEOUT = 300000; //5 minutes

    /**
     * Portrait margins in PDF points, passed to the Document constructor in left, right, top,
     * bottom order.
     */
    private static final float LEFTMARGIN = 0;
    private static final float RIGHTMARGIN = 0;
    private static final float TOPMARGIN = 30;
    private static final float BOTTOMMARGIN = 15;

    private static final float LAND_LEFTMARGIN = 30;
    private static final float LAND_RIGHTMARGIN = 30;
    private static final float LAND_TOPMARGIN = 15;
    private static final float LAND_BOTTOMMARGIN = 15;

	public static PrintHand instance() {
		return instance;
	}

	private PrintHand() {
		//Do nothing.
	}

	public int getHeight() { 
		return HEIGHT;
	}
	
	public int getWidth() {
		return WIDTH;
	}

	/**
	 * Records a cancel status for the job through updateStatus and returns false in every case.
	 */
	public boolean cancelPrint(long jobid) {
		
		updateStatus(jobid,PrintStatus.PRINT_STATUS_CANCEL);
		return false;
	}

	/**
	 * Returns null when no activity handles the setup action, otherwise a PendingIntent wrapping
	 * the same intent.
	 */
	PendingIntent launchSettings(Context context) {
		
		Intent printhand = new Intent();
		printhand.setAction("com.dynamixsoftware.printhand.action.printersetup");
		printhand.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(printhand);
		} catch (ActivityNotFoundException e) {
			PLogger.logStackTrace(e);
			return null;
		}
		return PendingIntent.getActivity(context, PendingIntent.FLAG_ONE_SHOT, printhand, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	JSONArray printerDests() {
		JSONArray ret = new JSONArray();
		ret.put("PrintHandDevice");
		return ret;
	}

	/**
	 * Returns null after setting ERROR status on any failure; each entry in data is an object
	 * whose "data" field is a path resolved through PluginBase.getFileProvider.
	 */
	PendingIntent printFiles(Context context, long jobid,JSONArray data, JSONObject config) {

        //Path to the PDF files
		if( storagePath == null ){
			storagePath = context.getExternalFilesDir(null).getPath() + "/PDF";
		}

		//Initialise required options
		int printQty;
		Boolean printOrient = false;

		//Retrieve required option values (mandatory)
		try {
			// printQty is mandatory: without it the job ends in ERROR before any file is touched.
			printQty = config.getInt("printQty");
			
		} catch (JSONException e) {
			//printQty is required
			updateStatus(jobid,PrintStatus.PRINT_STATUS_ERROR,"failed to get required keys from config");
			return null;
		}
		
		//Optional options, these values not required
		try {
			// printOrient stays false, meaning portrait, when the key is missing or not a boolean.
			printOrient = config.getBoolean("printOrient");
		} catch (JSONException e) {
			// ignore
			PLogger.Log(600, 100047,"printFile:: failed to get optional keys from config");
		}

		FileOutputStream fos = null;
		try {
			// Runs before the new file is created, so the PDF for this job is not among the files
			// it deletes.
			ClearOld();

			File directory = new File(storagePath);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			final File filename = new File(directory, UUID.randomUUID().toString()+".pdf");
			fos = new FileOutputStream(filename);
	
			Document document;
			
			if (printOrient) {
				document = new Document(PageSize.A4.rotate(), LAND_LEFTMARGIN, LAND_RIGHTMARGIN, LAND_TOPMARGIN, LAND_BOTTOMMARGIN);
			} else {
				document = new Document(PageSize.A4, LEFTMARGIN, RIGHTMARGIN, TOPMARGIN, BOTTOMMARGIN);
			}
	
			PdfWriter.getInstance(document, fos);
	
			document.open();

			updateStatus(jobid, PrintStatus.PRINT_STATUS_START);

			int pagesInDoc = data.length();

			Bitmap bitmap = null;

			// Copies repeat every page, so printQty 2 with 3 pages adds 6 images in the order
			// 1,2,3,1,2,3, each preceded by an UPDATE status.
			for (int copyNum = 1; copyNum <= printQty; copyNum++) {

				for (int pageNum = 1; pageNum <= pagesInDoc; pageNum++) {

					JSONObject statusData = new JSONObject();

					try {
						statusData.put("copy", copyNum);
						statusData.put("qty", printQty);
						statusData.put("page", pageNum);
						statusData.put("pages", pagesInDoc);
					} catch (JSONException e) {
						//Should never happen - discard exception
					}

					updateStatus(jobid,PrintStatus.PRINT_STATUS_UPDATE, statusData);
					
					try {
						// pageNum is 1-based for the status report, hence the -1 index; an error
						// on one page is logged by the catches below and the loop moves on, so the
						// PDF can hold fewer pages than requested.
						JSONObject page = data.getJSONObject(pageNum - 1);
						String pagePath = page.getString("data");
						
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						Uri pageUri = PluginBase.getFileProvider(pagePath);

						//reuse space but keep same size
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = 1;
						if (bitmap != null) { opts.inBitmap = bitmap; }
						
						try (InputStream input = context.getContentResolver().openInputStream(pageUri)) {
							bitmap = BitmapFactory.decodeStream(input, null, opts);
						}
						if (bitmap == null) {
							throw new IOException("printFile:: cannot decode page " + pageNum);
						}
						// Re-encoded as JPEG at quality 100 because Image.getInstance takes
						// encoded bytes, not a Bitmap.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						Image image = Image.getInstance(stream.toByteArray());
						// At 23 percent a 2480 by 3400 pixel page becomes about 570 by 782 points,
						// which fits portrait A4 (595 by 842) inside the top and bottom margins:
						// 842 - 45 = 797.
						image.scalePercent(23.0f);
						image.setAlignment(Element.ALIGN_CENTER);
						image.setAlignment(Element.ALIGN_CENTER|Image.TEXTWRAP);
	
						document.add(image);
						document.newPage();
					}
					catch(BadElementException e) {
						PLogger.Log(100, 100047, e.getMessage());
					}
					catch(MalformedURLException e) {
						PLogger.Log(100, 100047, e.getMessage());
					}
					catch(IOException e) {
						PLogger.Log(100, 100047, e.getMessage());
					}
					catch(IllegalArgumentException e) {
						// Thrown instead of null when the previous page's bitmap was offered for reuse.
						PLogger.Log(100, 100047, e.getMessage());
					}
					catch(PluginException e) {
						PLogger.Log(100, 100047, e.getMessage());
					}
					catch(JSONException e) {
						PLogger.Log(100, 100047, e.getMessage());
					}
				}
			}

			PLogger.Log(700, 100047,"filename:" + filename);
			// The document is closed before the stream so iText can finish writing the PDF before
			// another app reads it.
			document.close();
			fos.close();

			//Create printhand intent
			Intent printhand = new Intent(Intent.ACTION_VIEW);
			printhand.setPackage("com.dynamixsoftware.printhand");
			
			// The URI authority is the package name plus ".fileprovider", which must match the
			// provider the host app declares.
			printhand.setDataAndType(
				FileProvider.getUriForFile(
						context,
						context.getApplicationInfo().packageName + ".fileprovider",
						filename),
					"application/pdf"
			);

			printhand.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Grants the receiving app read access to the content URI; without it the file could
			// not be opened.
			printhand.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			return startPrintActivity(context, jobid, printhand);

		} catch (Exception e) {
            PLogger.Log(100,100047,e.getMessage());
			PLogger.logStackTrace(e);
			// Releases the file handle; the partial PDF stays on disk until a later ClearOld call
			// removes it.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException closeError) {
					PLogger.logStackTrace(closeError);
				}
			}
			updateStatus(jobid,PrintStatus.PRINT_STATUS_ERROR,"failed to print file");
			return null;
		}
	}

	/**
	 * Deletes every file in storagePath, not only PDFs, whose last-modified time is older than
	 * FILETIMEOUT; a missing directory gives null and nothing happens.
	 */
	private void ClearOld() {
		File[] fileIndex = new File(storagePath).listFiles();

		if (fileIndex != null) {
			for (int i = 0; i < fileIndex.length; i++) {
				Date lastModDate = new Date();
				lastModDate.setTime(fileIndex[i].lastModified());
				Date currentTime = new Date();
				long difference = currentTime.getTime() - lastModDate.getTime();
				// A file modified 6 minutes ago gives 360000, which exceeds 300000, so it is
				// deleted.
				if (difference > FILETIMEOUT) {
					fileIndex[i].delete();
				}
			}
		}
	}

	/**
	 * FINISH is reported once the activity starts, not when printing ends; an exception from the
	 * fallback start is not caught here and reaches printFiles, which sets ERROR.
	 */
	private PendingIntent startPrintActivity(Context context, long jobid, Intent printhand) {
		try {
			context.startActivity(printhand);
			updateStatus(jobid,PrintStatus.PRINT_STATUS_FINISH);
			return PendingIntent.getActivity(context, PendingIntent.FLAG_ONE_SHOT, printhand, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (ActivityNotFoundException e) {
			PLogger.logStackTrace(e);
			// Try the premium version if regular fails
			printhand.setPackage("com.dynamixsoftware.printhand.premium");
			context.startActivity(printhand);
			updateStatus(jobid,PrintStatus.PRINT_STATUS_FINISH);
			return PendingIntent.getActivity(context, PendingIntent.FLAG_ONE_SHOT, printhand, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (Exception e) {
			PLogger.logStackTrace(e);
			updateStatus(jobid,PrintStatus.PRINT_STATUS_ERROR,"failed to print file");
			return null;
		}
	}
}

/*
 * Static helpers shared across the app, with no state kept between calls: file copying, deletion
 * and path splitting on plain strings, text reading and writing from files, raw resources and
 * URLs, a blocking HTTP download that reports progress to a dialog through a Handler, bitmap alpha
 * masking, screen and view geometry, little-endian byte packing, array resizing, device naming and
 * an email intent. copyFile, downloadFile and writeTextFile create the target's parent directories
 * before opening the output, and copyFile and downloadFile find that directory through parentPath.
 * The text readers log and return null on failure, while the writers and the copier throw
 * IOException.
 */
package com.tordaro.pianofull;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils
{
	/**
	 * Free space on the volume holding external storage is the available block count times the
	 * block size. Both are cast to long before multiplying, because 1,000,000 blocks of 4096 bytes
	 * is about 4.1e9, beyond int range.
	 */
	public static long availableStorageBytes()
	{
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long bytes = (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
		return bytes;
	}

	/**
	 * Copies a file to the given destination file path, creating the destination's
	 * parent directories. The source is assumed to be a file, not a directory.
	 */
	public static void copyFileByPath(String sourcePath, String destinationPath) throws IOException
	{
		File source = new File(sourcePath);
		File destination = new File(destinationPath);
		copyFile(source, destination);
	}

	/**
	 * Copies a file to the given destination file, creating the destination's
	 * parent directories. The source is assumed to be a file, not a directory.
	 */
	public static void copyFile(File source, File destination) throws IOException
	{
		// The directory is taken from the destination's absolute path, so a relative destination
		// still gets its parents created; mkdirs returns false without throwing when they already
		// exist.
		String directory = parentPath(destination.getAbsolutePath());
		new File(directory).mkdir();
		new File(directory).mkdirs();
		// The input is opened before the try, so if opening the output fails the finally still
		// closes the input; out is still null then and is skipped.
		InputStream in = new FileInputStream(source);
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(destination);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, and each pass writes only the filled part of the
			// 1024-byte buffer.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		} finally
		{
			in.close();
			if (out != null) out.close();
		}
	}

	/**
	 * Blends two images: image supplies the RGB data; mask is a black/white mask
	 * whose red channel becomes the alpha information. The image will be scaled to
	 * match the mask's size.
	 */
	public static Bitmap applyAlphaMask(Bitmap image, Bitmap mask)
	{
		// The output takes the mask's dimensions, and image is first rescaled with filtering to
		// that size, so both pixel arrays line up index for index in row-major order with stride
		// width.
		int width = mask.getWidth();
		int height = mask.getHeight();
		image = Bitmap.createScaledBitmap(image, width, height, true);
		int[] imagePixels = new int[width * height];
		image.getPixels(imagePixels, 0, width, 0, 0, width, height);
		int[] maskPixels = new int[width * height];
		mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < width * height; i++)
		{
			imagePixels[i] &= 0xffffff; // ignore prior alpha/color information
			// A mask pixel 0xFFRRGGBB shifted left 8 becomes 0xRRGGBB00, and the 0xff000000 mask
			// keeps only the red byte, now in the alpha position: red 0x80 gives alpha 0x80, white
			// gives opaque, black gives fully transparent.
			imagePixels[i] |= (maskPixels[i] << 8) & 0xff000000;
		}
		// ARGB_8888 keeps the 8-bit alpha computed above.
		Bitmap fullImage = Bitmap.createBitmap(imagePixels, width, height,
			Bitmap.Config.ARGB_8888);
		return fullImage;
	}

	@SuppressWarnings("deprecation")
	public static Point getScreenSize(Context context)
	{
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		Point screenSize = new Point();
		try
		{
			// MainActivity.useRealScreenSize chooses getRealSize, which includes system decoration
			// areas, over getSize; on platform versions lacking the chosen method the
			// NoSuchMethodError branch falls back to the deprecated width and height getters.
			if (MainActivity.useRealScreenSize) display.getRealSize(screenSize);
			else
			display.getSize(screenSize);
		} catch (NoSuchMethodError e)
		{
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}
		// always report landscape orientation
		if (screenSize.x < screenSize.y) screenSize = new Point(screenSize.y, screenSize.x);
		// A 720 by 1280 portrait reading comes back as 1280 by 720; a square display is left as
		// is.
		return screenSize;
	}

	public static void deleteDirectory(String path)
	{
		// Deletes the direct entries of path, then path itself; listFiles gives null when path is
		// not a readable directory, and only the final delete is then tried. File.delete on a
		// directory that still has contents returns false rather than throwing.
		File f = new File(path);
		File[] files = f.listFiles();
		if (files != null)
		{
			for (File curFile : files)
			{
				curFile.delete();
			}
		}
		f.delete();
	}

	public static boolean isPointInView(View view, int px, int py)
	{
		// The view bounds are in screen coordinates, so px and py must be screen coordinates too;
		// both edges count as inside, so a view at x 100 with width 50 accepts px from 100 through
		// 150.
		int[] viewLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		int x = viewLocation[0];
		int y = viewLocation[1];
		int w = view.getWidth();
		int h = view.getHeight();
		return (px >= x && px <= (x + w) && py >= y && py <= (y + h));
	}

	public static String md5Hex(String message)
	{
		try
		{
			// getBytes uses the platform default charset, so the digest of non-ASCII text depends
			// on that charset.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(message.getBytes());
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				hex.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1, 3));
			return hex.toString();
		} catch (NoSuchAlgorithmException nsae)
		{
			// When MD5 is unavailable the caller gets this fixed text instead of a digest.
			return "could_not_get_md5";
		}
	}

	public static boolean fileExists(String path)
	{
		File check = new File(path);
		return check.exists();
	}

	/* strips the directory part of a path */
	public static String fileNameFromPath(String in)
	{
		// Only '/' is searched: "sounds/a/c4.wav" gives "c4.wav", and a path with no slash comes
		// back whole.
		int start = in.lastIndexOf("/");
		if (start == -1) return in;
		return in.substring(start + 1);
	}

	/* does not remove the directory itself, just its contents */
	public static void deleteFilesIn(String path)
	{
		// The same one-level deletion as deleteDirectory, but the directory itself is kept; a
		// missing path leaves listFiles null and nothing happens.
		File dir = new File(path);
		File[] filesToDelete = dir.listFiles();
		if (filesToDelete != null)
		{
			for (File f : filesToDelete)
			{
				f.delete();
			}
		}
	}

	/* does not append a preceding dot to the extension */
	public static String fileExtension(String in)
	{
		if (in == null) return null;
		// "piano.mid" gives "mid"; a name with no dot gives the empty string, and null passes
		// through as null.
		int dot = in.lastIndexOf(".");
		return dot == -1 ? "" : in.substring(dot + 1);
	}

	/*
	 * returns the path of the enclosing directory; no trailing slash
	 */
	public static String parentPath(String in)
	{
		if (in == null) return null;
		// Splits on the platform separator rather than '/': "/sdcard/app/x.wav" gives
		// "/sdcard/app", and a bare "x.wav" gives the empty string.
		int ind = in.lastIndexOf(File.separatorChar);
		return ind == -1 ? "" : in.substring(0, ind);
	}

	public static int dpToPx(Context context, int dp)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dp at
		// density 1.5 is 4.5, plus 0.5 gives 5 px.
		return (int) (dp * scale + 0.5);
	}

	public static byte[] intToBytes(int integer)
	{
		byte[] bytes = new byte[4];

		// Little-endian, low byte first: 0x12345678 becomes 78 56 34 12.
		bytes[0] = (byte) (integer & 0xFF);
		bytes[1] = (byte) ((integer >> 8) & 0xFF);
		bytes[2] = (byte) ((integer >> 16) & 0xFF);
		bytes[3] = (byte) ((integer >> 24) & 0xFF);

		return bytes;
	}

	/**
	 * Returns the bytes of a short, low byte first
	 */
	public static byte[] shortToBytes(short value)
	{
		byte[] dest;
		dest = new byte[2];
		dest[0] = (byte) (value & 0xff);
		// value is promoted to a sign-extended int, and the 0xff mask keeps only the original high
		// byte: -2 (0xFFFE) gives FE then FF.
		dest[1] = (byte) ((value >>> 8) & 0xff);
		return dest;
	}

	/** Truncates or expands array to length provided, copying old values */
	public static byte[] resizeByteArray(byte[] in, int newLen)
	{
		// An equal length returns the same array object, not a copy, so writes through the result
		// reach the caller's array. Otherwise the smaller of the two lengths is copied and extra
		// slots stay 0: length 3 to 5 copies three values and adds two zeros.
		if (in.length == newLen) return in;
		byte[] out = new byte[newLen];
		System.arraycopy(in, 0, out, 0, in.length < newLen ? in.length : newLen);
		return out;
	}

	public static int[] resizeIntArray(int[] in, int newLen)
	{
		// Same rules as resizeByteArray: an equal length returns the input itself, and new slots
		// are 0.
		if (in.length == newLen) return in;
		int[] out = new int[newLen];
		System.arraycopy(in, 0, out, 0, in.length < newLen ? in.length : newLen);
		return out;
	}

	public static Instrument[] resizeInstrumentArray(Instrument[] in, int newLen)
	{
		if (in.length == newLen) return in;
		// An equal length returns the input; extra slots are null, and kept entries refer to the
		// same Instrument objects.
		Instrument[] out = new Instrument[newLen];
		System.arraycopy(in, 0, out, 0, in.length < newLen ? in.length : newLen);
		return out;
	}

	public static String[] resizeStringArray(String[] in, int newLen)
	{
		if (in.length == newLen) return in;
		// An equal length returns the input; extra slots are null.
		String[] out = new String[newLen];
		System.arraycopy(in, 0, out, 0, in.length < newLen ? in.length : newLen);
		return out;
	}

	public static String readRawResource(Context context, int id)
	{
		String text = null;
		try
		{
			Resources res = context.getResources();
			InputStream in = res.openRawResource(id);
			try
			{
				// The buffer is sized by available() and filled by a single read call, and the
				// text is decoded with the platform default charset. Any failure, including a
				// missing resource, is logged and gives null.
				byte[] bytes = new byte[in.available()];
				in.read(bytes);
				text = new String(bytes);
			} finally
			{
				in.close();
			}
		} catch (Exception e)
		{
			Log.e("piano", "Could not load string from resource " + id + ": " + e);
			return null;
		}
		return text;
	}
	
	public static String readTextFile(String path)
	{
		String text = "";
        String buf;
        BufferedReader in;
        try
        {
        	in = new BufferedReader(new FileReader(path));
        	// Every line, the last included, ends with "\n" in the result, so a file without a
        	// final newline gains one and an empty file gives the empty string. Errors such as a
        	// missing file are logged and give null.
        	try
        	{
        		while ((buf = in.readLine()) != null) text += buf + "\n";
        	} finally
        	{
        		in.close();
        	}
        	return text;
        }
        catch (Exception ex)
        {
        	Log.e("piano","Error reading string from file : "+ex);
            return null;
        }
	}

	// progress updates are posted to the dialog through the handler
	public static void downloadFile(String url, String filePath, final Handler handler, final ProgressDialog dialog, int startPercentage, int endPercentage) throws IOException
	{
		// Blocks until the whole body is read. connect runs before the target directory and file
		// are created, so a failure to connect leaves no file behind.
		URL address = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) address.openConnection();
		connection.setRequestMethod("GET");
		// A GET has no body; with output enabled, Android's connection turns it into a POST.
		connection.setDoOutput(false);
		connection.connect();

		String directory = parentPath(filePath);
		new File(directory).mkdir();
		new File(directory).mkdirs();

		File file = new File(filePath);

		// Opening the output creates or truncates the file; from here on an IOException while
		// reading or writing deletes it in the catch below.
		FileOutputStream fileOutput = new FileOutputStream(file);

		try
		{
			InputStream inputStream = connection.getInputStream();

			// getContentLength gives -1 when the server sends no length, which the progress
			// formula below handles.
			int totalSize = connection.getContentLength();
			int downloadedSize = 0;

			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buf)) > 0)
			{
				fileOutput.write(buf, 0, len);
				downloadedSize += len;
				// Final so the posted Runnable can capture it. Start 20, end 60 and half
				// downloaded gives 40; the product is a long, and with no length known (-1) the
				// bar stays at the start.
				final int progress = totalSize > 0 ? startPercentage + (int) ((long) (endPercentage-startPercentage)*downloadedSize/totalSize) : startPercentage;
				// Progress is posted only when a dialog is given, one Runnable per read; handler
				// must then be non-null.
				if (dialog != null) handler.post(new Runnable(){
					@Override
					public void run() { dialog.setProgress(progress); }} );
			}
		} catch (IOException e)
		{
			// A partial file would count as downloaded, and a later download would skip it.
			file.delete();
			throw e;
		} finally
		{
			// Runs on success and failure alike, so the file stream and the connection are
			// released after every outcome.
			fileOutput.close();
			connection.disconnect();
		}
	}
	
	public static void writeTextFile(String text, String directory, String filename) throws IOException
	{
		new File(directory).mkdir();
		new File(directory).mkdirs();
		// Joined with '/', and an existing file of that name is replaced; the text is encoded as
		// UTF-8 whatever the platform default.
		String filePath = directory+"/"+filename;
		FileOutputStream fileOutput = new FileOutputStream(filePath);
		fileOutput.write(text.getBytes("UTF-8"));
		fileOutput.flush();
		fileOutput.close();
	}
	
	public static String fetchUrlText(String urlString)
	{
		String text = "";
        URL url;
        InputStream input;
        String buf;
        BufferedReader in;
        try
        {
        	// Reads the response line by line with the platform default charset, ending each line
        	// with "\n" as readTextFile does; any failure, including a malformed URL, is logged
        	// and yields null.
        	url = new URL(urlString);
	        input = url.openStream(); // sends request
	        in = new BufferedReader(new InputStreamReader(input));
	        try
	        {
	        	while ((buf = in.readLine()) != null) text += buf+"\n";
	        } finally
	        {
	        	in.close();
	        }
	        return text;
        }
        catch (Exception ex)
        {
        	Log.e("piano","Error reading string from server : "+ex);
        	return null;
        }
	}

	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix test is case-sensitive: manufacturer "acme" with model "A1" gives "Acme A1",
		// and model "acme A1" gives "Acme A1" from the model alone.
		if (model.startsWith(manufacturer)) return capitalize(model);
		else
		return capitalize(manufacturer) + " " + model;
	}

	private static String capitalize(String string)
	{
		// Null or empty gives the empty string; only the first character changes, and only when it
		// is not already upper case.
		if (string == null || string.length() == 0) return "";
		char first = string.charAt(0);
		if (Character.isUpperCase(first)) return string;
		else
		return Character.toUpperCase(first) + string.substring(1);
	}

	public static void setTopMargin(View view, int margin)
	{
		// The cast requires FrameLayout layout params, and a view with none gets a new 100 by 100
		// set. Gravity is forced to left and top so the margin counts from the parent's top edge.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (params == null) params = new FrameLayout.LayoutParams(100, 100);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.topMargin = margin;
		view.setLayoutParams(params);
	}

	public static void setLayoutSize(View view, int width, int height)
	{
		// Same cast as setTopMargin; existing params keep their margins, and only width, height
		// and gravity change.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (params == null) params = new FrameLayout.LayoutParams(width, height);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	public static boolean isSonyDevice()
	{
		String deviceName = getDeviceName();
		Log.i("piano", "Running on " + deviceName);
		// Logs the device name on each call, then matches the lowercase substring anywhere in the
		// lower-cased name, whether it came from the manufacturer or the model.
		return deviceName.toLowerCase().contains("sony");
	}
	
	public static void sendEmail(Context context, String to_email, String subject)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		// Each extra is added only when its argument is non-null; EXTRA_EMAIL takes an array of
		// addresses, hence the one-element array.
		if (to_email != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to_email});
		if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		context.startActivity(intent);
	}
}

package com.renmelix.wordguess.Utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renmelix.db.Dao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * The form of the server's createTime values.
	 */
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Returns the bytes found at url, or null when they can't be read.
	 */
	public static byte[] loadImageFromUrl(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Adds coins to the count stored on the device, storing a first row when there is none.
	 */
	public static void addCoins(int coins, Context context) {
		Dao db = new Dao(context);
		db.open();
		if (db.getCoinRowCount() == 0) {
			db.insertCoinscount(coins);
		} else {
			db.updateCoinscount(db.getCoinsCount() + coins);
		}
		db.close();
	}

	/**
	 * Returns a bitmap of the view as it is drawn now.
	 */
	public static Bitmap deviceScreenShot(Activity activity, View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Turns a server createTime into a Date, or null when it does not parse.
	 */
	public static Date getDateObject(String time) {
		try {
			return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}
}

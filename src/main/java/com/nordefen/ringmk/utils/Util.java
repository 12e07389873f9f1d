package com.nordefen.ringmk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Shared helpers: storage state, tag text decoding, and the launch-counted rating and feed
 * dialogs of the home screen.
 */
public class Util
{
	/** Dialog ids that HomeActivity.onCreateDialog builds. */
	public static final int DLG_FEED = 10000;
	public static final int DLG_RATING = 10001;

	private static final String PREFS = "prefs_util";
	private static final String KEY_LAUNCHES = "launch_count";

	private static Context sContext;
	private static String[] sFeed;

	public static boolean isSdCardMounted(Context context)
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Tags written as GBK bytes come back from the media library as ISO-8859-1 text. A string whose
	 * every character from 0x80 up stands in a pair of 0xA1 to 0xFE (the GB2312 range) is decoded
	 * again as GBK; any other string is returned as it is.
	 */
	public static String convertGBK(String text)
	{
		if (text == null)
			return null;
		boolean high = false;
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) < 0x80)
				continue;
			if (!isGbkByte(text.charAt(i)) || i + 1 == text.length() || !isGbkByte(text.charAt(++i)))
				return text;
			high = true;
		}
		if (!high)
			return text;
		try {
			return Charset.forName("GBK").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException ex) {
			return text;
		}
	}

	private static boolean isGbkByte(char c)
	{
		return c >= 0xA1 && c <= 0xFE;
	}

	private static SharedPreferences prefs(Context context)
	{
		sContext = context.getApplicationContext();
		return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void setBoolKey(String key)
	{
		if (sContext != null)
			prefs(sContext).edit().putBoolean(key, true).commit();
	}

	/**
	 * Counts this launch and, on every n-th one, shows the rating dialog until the user has chosen
	 * to rate. Returns whether the dialog was shown.
	 */
	public static boolean runRating(int n, Activity activity)
	{
		SharedPreferences p = prefs(activity);
		int launches = p.getInt(KEY_LAUNCHES, 0) + 1;
		p.edit().putInt(KEY_LAUNCHES, launches).commit();
		if (p.getBoolean("USER_RATING_DONE", false) || launches % n != 0)
			return false;
		activity.showDialog(DLG_RATING);
		return true;
	}

	/**
	 * On every n-th launch reads the feed resource (title, message and market address, a line each)
	 * and shows the download dialog for it. Returns whether the dialog was shown.
	 */
	public static boolean runFeed(int n, Activity activity, int raw)
	{
		if (prefs(activity).getInt(KEY_LAUNCHES, 0) % n != 0)
			return false;
		String[] feed = new String[3];
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				activity.getResources().openRawResource(raw), StandardCharsets.UTF_8))) {
			for (int i = 0; i < feed.length; i++)
				feed[i] = in.readLine();
		} catch (IOException ex) {
			return false;
		}
		if (feed[2] == null)
			return false;
		sFeed = feed;
		activity.showDialog(DLG_FEED);
		return true;
	}

	/** The dialog for the feed that runFeed read; its download button opens the address. */
	public static Dialog createDownloadDialog(final Activity activity)
	{
		if (sFeed == null)
			return null;
		final String[] feed = sFeed;
		return new AlertDialog.Builder(activity)
		.setTitle(feed[0])
		.setMessage(feed[1])
		.setPositiveButton("Download", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feed[2])));
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		})
		.setNegativeButton("Later", null)
		.setCancelable(true).create();
	}
}

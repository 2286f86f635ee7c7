/*
 * Renders a full-screen ad from the impression's JSON parameters. It shows a close button, an
 * icon, a creative image, a title, an optional star rating, a message in a WebView that takes no
 * touch input and a call-to-action button. Before reading any content, render sizes the image
 * container and chooses the message font size and alignment from the screen orientation.
 * createStarView maps a rating to one of five star views looked up by id.
 */
package com.batch.android.ad.layout;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.cache.AdViewRenderer;
import com.batch.android.cache.ViewableImpression;
import com.batch.android.view.AutoResizeTextView;
import com.batch.android.view.FixedRatioRelativeLayout;
import com.batch.android.view.FixedRatioRelativeLayout.FixedType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdViewRenderer for Layout 2
 *
 */
public class RatingLayout extends AdViewRenderer
{
	@Override
	public void render(AdActivity activity, ViewableImpression impression, String placementId)
	{
		// CLOSE BUTTON
		Button closeButton = (Button) activity.findViewById(R.id.layout2closeButton);
		// The close button is wired before any JSON is read, so it keeps its listener even if a
		// required field is missing and render throws.
		setDelayedClickListener(closeButton, createClickListener(activity, impression, placementId), impression);

		// IMAGE RATIO
		FixedRatioRelativeLayout imageLayout = (FixedRatioRelativeLayout) activity.findViewById(R.id.layout2container);
		String textAlign;
		int fontSize;

		// Adjust image ratio and text size/align depending on orientation
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// Portrait reads the font size from a dimension resource in pixels, so it follows the
			// screen density; that pixel value is written as px into the body style.
			fontSize = activity.getResources().getDimensionPixelSize(R.dimen.ba_layout2webviewtextsize_port);
			textAlign = "justify";
			imageLayout.setRatio(0.75);
			imageLayout.setRatioType(FixedType.HEIGHT);
		}
		else
		{
			// Every orientation other than portrait takes this branch, including square or
			// undefined configurations, and uses a fixed 15px font.
			fontSize = 15;
			textAlign = "left";
			imageLayout.setRatio(0.5);
			imageLayout.setRatioType(FixedType.WIDTH);
		}

		// TEXT CONTENT
		JSONObject jsonContent = impression.getParameters();
		try
		{
			//// ICON
			ImageView icon = (ImageView) activity.findViewById(R.id.layout2icon);
			// icon, creative1, title, message and callToAction are required: getString throws
			// JSONException when one is absent, and render aborts through the catch below.
			loadAdImage(icon, impression, activity, jsonContent.getString("icon"));

			//// CREATIVE
			ImageView creative = (ImageView) activity.findViewById(R.id.layout2creativeimageview);
			loadAdImage(creative, impression, activity, jsonContent.getString("creative1"));

			//// APPLICATION TITLE TEXT
			AutoResizeTextView titleTextView = (AutoResizeTextView) activity.findViewById(R.id.layout2apptitletext);
			titleTextView.setMaxLines(2); // Force two line layout
			titleTextView.setText(jsonContent.getString("title"));

			//// RATING
			if (jsonContent.has("rating") && !jsonContent.isNull("rating"))
			{
				// The rating is optional: showRating is called only when the key exists and is not
				// JSON null, so a missing or null rating skips the stars entirely.
				showRating(activity, jsonContent.getDouble("rating"));
			}

			FrameLayout layout = (FrameLayout) activity.findViewById(R.id.layout2webviewcontainer);
			WebView webView = createWebView(activity);

			// Returning true consumes every event, so the WebView never scrolls or reacts to taps;
			// with the disabled, non-focusable state below it acts as display-only text.
			webView.setOnTouchListener(new View.OnTouchListener()
			{
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// consume every touch on the webview
					return true;
				}
			});

			webView.setFocusable(false);
			webView.setEnabled(false);
			layout.addView(webView);

			// The message is inserted into the body as raw HTML, styled with the alignment and
			// pixel font size chosen above, for example text-align:left and font-size:15px in
			// landscape.
			String webviewHtml = "<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <meta charset=\"utf-8\"></head>" +
			                     "<body style=\"text-align:" + textAlign + ";color:black;background:transparent;font-size:" + fontSize +
								 "px;margin:0;padding:0;-webkit-touch-callout:none;-webkit-user-select:none;\">" + jsonContent.getString("message") +
			                     "</body></html>";

			// The message is inserted as HTML and loaded as-is, not as URL-encoded data, so '%' and '#'
			// stay text; the charset matches the meta tags so UTF-8 text decodes correctly.
			webView.loadDataWithBaseURL("", webviewHtml, "text/html", "utf-8", null);
			webView.setBackgroundColor(Color.TRANSPARENT);	// set transparent
			webView.setHorizontalScrollBarEnabled(false);

			// When the whole ad is clickable, the link listener goes on the image container and
			// the WebView is also handed to disableWebView.
			if (isEntirelyClickable(impression))
			{
				setDelayedClickListener(imageLayout, createLinkClickListener(activity, impression, placementId), impression);
				disableWebView(webView);
			}

			// Call to action button
			Button callToActionButton = (Button) activity.findViewById(R.id.layout2calltoactionbutton);
			// Locale.US keeps the uppercasing independent of the device locale, so the label does
			// not change under locales with special casing rules.
			callToActionButton.setText(jsonContent.getString("callToAction").toUpperCase(Locale.US));
			setDelayedClickListener(callToActionButton, createLinkClickListener(activity, impression, placementId), impression);

		}
		catch (JSONException e)
		{
			// Any JSON error becomes an unchecked exception, so render either fills every required
			// field or fails.
			throw new RuntimeException("Error while reading content json", e);
		}
	}

	@Override
	protected ImageView createStarView(AdActivity activity, double rate)
	{
		ImageView iconStar = null;

		// The rate is truncated toward zero and mapped to the star with the matching id: 3.7
		// becomes 3 and returns the third star. Anything outside 1 to 5, such as 0, 6 or -0.5,
		// matches no case and returns null.
		switch ((int)rate)
		{
			case 1:
				iconStar = (ImageView) activity.findViewById(R.id.layout2star1);

				break;
			case 2:
				iconStar = (ImageView) activity.findViewById(R.id.layout2star2);

				break;
			case 3:
				iconStar = (ImageView) activity.findViewById(R.id.layout2star3);

				break;
			case 4:
				iconStar = (ImageView) activity.findViewById(R.id.layout2star4);

				break;
			case 5:
				iconStar = (ImageView) activity.findViewById(R.id.layout2star5);

				break;
		}

		return iconStar;
	}
}

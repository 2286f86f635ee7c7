/*
 * Renders a full-screen ad from the impression's JSON parameters. It shows a close button, an
 * icon, an uppercased subtitle, a title, a message in a WebView that takes no touch input, a
 * call-to-action button and a horizontal pager of up to five screenshots. render reads all content
 * inside one try block, then builds the pager from the screenshot views collected there and dims
 * every page except the selected one. The pager field is set by render and read by reset, which
 * detaches the page listener.
 */
package com.batch.android.ad.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.cache.AdViewRenderer;
import com.batch.android.cache.ViewableImpression;
import com.batch.android.view.PagerContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdViewRenderer for Layout 1
 *
 */
public class ScreenshotPagerLayout extends AdViewRenderer
{
    /**
     * Pager container found during render. It stays null until render reaches the pager setup,
     * which is why reset checks it before detaching the listener.
     */
    private PagerContainer pager;

	@Override
	public void render(AdActivity activity, ViewableImpression impression, String placementId)
	{
		// CLOSE BUTTON
		Button closeButton = (Button) activity.findViewById(R.id.layout1closeButton);

        // The close button gets its listener before any JSON is read, so it is wired even if a
        // required field below is missing and render throws.
        setDelayedClickListener(closeButton, createClickListener(activity, impression, placementId), impression);

        // Here we will put our Screenshots
        final List<ImageView> screenshotViews = new ArrayList<>();

		// TEXT CONTENT
		JSONObject jsonContent = impression.getParameters();

		try
		{
            // Create the views we will store in our PagerAdapter here

            // And iterate over the possible screenshots field
            for (int i = 1; i <= 5; i++)
            {
                // Keys screenshot1 through screenshot5 are checked in order and absent ones are
                // skipped, so the list stays dense: with only screenshot2 and screenshot5 present,
                // they become pages 0 and 1.
                String key = "screenshot" + i;

                if (jsonContent.has(key))
                {
                    String url = jsonContent.getString(key);
                    // Each view is created and its image load started here, before the pager is
                    // looked up; the views are attached to the pager only after the try block.
                    ImageView screenshotView = createScreenshotView(impression, activity, url);
                    screenshotViews.add(screenshotView);
                }
            }

			//// ICON
			ImageView icon = (ImageView) activity.findViewById(R.id.layout1icon);

			// icon, subtitle, title, message and callToAction are read with getString, which
			// throws JSONException when a key is absent; that aborts render through the catch
			// below.
			loadAdImage(icon, impression, activity, jsonContent.getString("icon"));

			//// APPLICATION CATEGORY TEXT
			TextView appCategoryTextView = (TextView) activity.findViewById(R.id.layout1appcategorytext);

			// Unlike the title, the subtitle is uppercased, with Locale.US so the result does not
			// depend on the device locale.
			appCategoryTextView.setText(jsonContent.getString("subtitle").toUpperCase(Locale.US));

			//// APPLICATION TITLE TEXT
			TextView titleTextView = (TextView) activity.findViewById(R.id.layout1apptitletext);

			titleTextView.setText(jsonContent.getString("title"));

			//// MESSAGE
			String message = jsonContent.getString("message");

			// font-size based on message length
			int fontSize = (message.length() <= 50) ? 18 : 16;

			FrameLayout layout = (FrameLayout) activity.findViewById(R.id.layout1webviewcontainer);
			WebView webView = createWebView(activity);

			// Returning true consumes every event, so the WebView never scrolls or reacts to taps;
			// together with the disabled, non-focusable state set below it acts as display-only
			// text.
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

			// The font size is written into the body style in px: a 50-character message gets
			// 18px, a 51-character one 16px. The message is concatenated into the body as raw
			// HTML, so any markup in it is rendered.
			String webviewHtml = "<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <meta charset=\"utf-8\"></head>" +
								 "<body style=\"text-align:justify;color:white;background:transparent;font-size:" + fontSize + "px;margin:0;padding:0;-webkit-touch-callout:none;-webkit-user-select:none;\">" +
								 message + "</body></html>";

			// Loaded as-is, not as URL-encoded data, so '%' and '#' in the message stay text; the
			// charset matches the meta tags, so non-ASCII text decodes as UTF-8.
			webView.loadDataWithBaseURL("", webviewHtml, "text/html", "utf-8", null);
			webView.setBackgroundColor(Color.TRANSPARENT);	// set transparent

			// When the whole ad is clickable, the link listener goes on the outer container and
			// the WebView is also handed to disableWebView.
			if (isEntirelyClickable(impression))
			{
				View container = activity.findViewById(R.id.layout1container);
				setDelayedClickListener(container, createLinkClickListener(activity, impression, placementId), impression);
				disableWebView(webView);
			}

			// Call to action button
			Button callToActionButton = (Button) activity.findViewById(R.id.layout1calltoactionbutton);
			// Locale.US keeps the uppercasing independent of the device locale; under a Turkish
			// locale, for example, a lowercase i would otherwise become a dotted capital I.
			callToActionButton.setText(jsonContent.getString("callToAction").toUpperCase(Locale.US));
			setDelayedClickListener(callToActionButton, createLinkClickListener(activity, impression, placementId), impression);

		}
		catch (JSONException e)
		{
			// JSON errors become an unchecked exception, so render either fills every required
			// field or fails; in that case the pager setup below never runs and the pager field
			// stays null.
			throw new RuntimeException("Error while reading content json", e);
		}
        // Setup our viewPager here
        pager = (PagerContainer)activity.findViewById(R.id.layout1ScreenshotPager);
        ViewPager sViewPager = pager.getViewPager();
        // The offscreen limit equals the page count, so the pager keeps every screenshot page
        // instead of dropping distant ones; with five screenshots the limit is 5.
        sViewPager.setOffscreenPageLimit(screenshotViews.size());
        sViewPager.setPageMargin(activity.getResources().getDimensionPixelSize(R.dimen.ba_view_pager_margin));
        // The adapter hands out the prebuilt views: the object for a position is the ImageView
        // itself, which is why isViewFromObject compares by identity.
        PagerAdapter sAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return screenshotViews.size();
            }

            @Override
            public boolean isViewFromObject(View v, Object o) {
                return v == o;
            }

            // Nothing is removed here. The views are added to the ViewPager directly in the loop
            // further down rather than in instantiateItem, so they remain children of the pager.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return screenshotViews.get(position);
            }
        };
        sViewPager.setAdapter(sAdapter);
        // Alpha facility
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Marks the selected page fully opaque and every other page 60% opaque. From Honeycomb
            // on, View.setAlpha takes a float from 0 to 1; before that, ImageView.setAlpha takes 0
            // to 255, and 153 is 0.6 times 255.
            @SuppressLint("NewApi")
            @Override
            public void onPageSelected(int index) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    for (int i = 0; i < screenshotViews.size(); i++)
                    {
                        ImageView view = screenshotViews.get(i);
                        if (index == i) {
                            view.setAlpha(1f);
                        } else {
                            view.setAlpha(0.6f);
                        }
                    }
                } else {
                    for (int i = 0; i < screenshotViews.size(); i++)
                    {
                        ImageView view = screenshotViews.get(i);
                        if (index == i) {
                            view.setAlpha(255);
                        } else {
                            view.setAlpha(153);
                        }
                    }
                }
            }
        };

        // Use it
        pager.setOnPageChangeListener(listener);

        // Add the views to the pager
        for (ImageView screenshotView : screenshotViews)
        {
            // Views are added in list order, matching the positions the adapter returns from
            // instantiateItem.
            sViewPager.addView(screenshotView);
        }
        // If we have 3 or more items, we display the second one
        int selectedPosition = 0;
        // With three or more screenshots the pager starts on the second page, jumping there
        // without smooth scrolling; with one or two it stays on the first page.
        if (screenshotViews.size() >= 3) {
            selectedPosition = 1;
            sViewPager.setCurrentItem(selectedPosition, false);
        }
        // The listener is invoked directly so the starting alpha is applied even when the pager
        // stays on page 0 and no page change occurs. With no screenshots both loops do nothing.
        listener.onPageSelected(selectedPosition);
	}

    /**
     * Load the screenshot and return its view
     */
    private ImageView createScreenshotView(ViewableImpression impression, Activity context, String screenshotUrl)
    {
        ImageView screenshot = new ImageView(context);
        loadAdImage(screenshot, impression, context, screenshotUrl);
        return screenshot;
    }
	
	/**
	 * Returns null for every rate; render never shows a rating in this layout.
	 */
	@Override
	protected ImageView createStarView(AdActivity activity, double rate)
	{
		return null;
	}

    /**
     * Runs the base reset first, then detaches the page listener. The null check covers a render
     * that never ran or that threw before the pager was found.
     */
    @Override
    public void reset(AdActivity activity, ViewableImpression impression, String placementId) {
        super.reset(activity, impression, placementId);
        if (pager != null) {
            pager.setOnPageChangeListener(null);
        }
    }
}

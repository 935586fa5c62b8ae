/*
 * Shows a cached photo file full screen, with its caption below when one is given. The close
 * button finishes the screen. The share button builds an ACTION_SEND intent, adding the caption as
 * text when there is one, and hands it to MyUtils.shareImage together with the photo file.
 */
package ru.talvador.gsmclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import ru.talvador.gsmclient.communication.MyUtils;

/** Shows a cached photo (extra "image_file") with its message text (extra "text"); close and share. */
public class FullScreenImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets MyUtils' static settings and application context, so they are filled even when this
		// is the first screen the process creates.
		MyUtils.restoreSettingsContext(this);
		setContentView(R.layout.fullscreen_image);

		final String imageFile = getIntent().getStringExtra("image_file");
		final String text = getIntent().getStringExtra("text");
		// A null caption and an empty one are treated alike: the text view is hidden and no
		// EXTRA_TEXT is shared.
		final boolean hasText = text != null && text.length() > 0;

		ImageView image = (ImageView) findViewById(R.id.imgDisplay);
		// A file that can't be decoded gives a null bitmap, which leaves the view empty.
		if (imageFile != null)
			image.setImageBitmap(BitmapFactory.decodeFile(imageFile));

		TextView textView = (TextView) findViewById(R.id.fullImageTextView);
		if (hasText)
			textView.setText(text);
		else
			textView.setVisibility(View.GONE);

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					if (hasText)
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					// With no image_file extra, new File(null) throws NullPointerException, and
					// the catch below only prints it, so the tap does nothing.
					MyUtils.shareImage(FullScreenImage.this, shareIntent, new File(imageFile));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}

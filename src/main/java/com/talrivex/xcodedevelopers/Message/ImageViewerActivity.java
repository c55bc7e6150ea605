package com.talrivex.xcodedevelopers.Message;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.R;
import com.squareup.picasso.Picasso;

/**
 * Full-screen view of a chat image with its caption. Extras: "image_url", "title" (the sender's
 * uid, shown as the sender's first name once the profile is known) and "caption" (may be empty).
 * Tapping the image closes the viewer.
 */
public class ImageViewerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        ImageView photoView = findViewById(R.id.photo_view);
        TextView textViewTitle = findViewById(R.id.title);
        TextView textViewCaption = findViewById(R.id.caption);

        String imageUrl = getIntent().getStringExtra("image_url");
        String senderUid = getIntent().getStringExtra("title");
        String caption = getIntent().getStringExtra("caption");

        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).into(photoView);
        }
        photoView.setOnClickListener(v -> finish());

        // An empty caption hides the caption line instead of leaving a blank bar.
        if (caption != null && !caption.trim().isEmpty()) {
            textViewCaption.setText(caption);
            textViewCaption.setVisibility(View.VISIBLE);
        } else {
            textViewCaption.setVisibility(View.GONE);
        }

        textViewTitle.setText("");
        ParseUtilities.getProfile(senderUid, (profile, e) -> {
            if (e != null || profile == null || isFinishing()) return;
            String name = profile.getString("user_name");
            // First word only, as in the chat toolbar.
            if (name != null) runOnUiThread(() -> textViewTitle.setText(name.split(" ")[0]));
        });
    }
}

/*
 * A compound view that inflates its layout resource into itself and caches the image and text
 * children. Callers set the title, channel and hour text, apply one typeface to all three labels,
 * and get the two image views to load pictures into.
 */
package pl.zenteno.android.programtv;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class HitView extends FrameLayout {
	
	private ImageView imageView;
	private ImageView logoView;
	private TextView titleView;
	private TextView channelView;
	private TextView hourView;

	public HitView(Context context) {
		super(context);
		initViews(context, null);
	}

	public HitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	public HitView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initViews(context, attrs);
	}
	/**
	 * Every constructor runs this, so the child fields are set before any setter is called. The
	 * layout must contain all five ids; otherwise findViewById returns null and the matching
	 * setter fails with NullPointerException.
	 */
	private void initViews(final Context context, final AttributeSet attrs)
    {
        LayoutInflater.from(context).inflate(R.layout.hit_view_layout, this);
        imageView = (ImageView) findViewById(R.id.hvl_iv_program_image);
        logoView = (ImageView) findViewById(R.id.hvl_iv_logo_image);
        
        titleView = (TextView) findViewById(R.id.hvl_tv_program_title);
        channelView = (TextView) findViewById(R.id.hvl_tv_program_station);
        hourView = (TextView) findViewById(R.id.hvl_tv_program_hour);
    }
	public void setFontRegular(Typeface typeface) {
		
		titleView.setTypeface(typeface);	
		channelView.setTypeface(typeface);	
		hourView.setTypeface(typeface);
	}

	public ImageView getIvLogo() {
		return logoView;
	}

	public ImageView getIvImage() {
		return imageView;
	}

	public void setTitle(String title) {
		titleView.setText(title);
		
	}

	public void setChannel(String channel_name) {
		channelView.setText(channel_name);		
	}

	public void setHour(String broadcast_time) {
		hourView.setText(broadcast_time);		
	}


}

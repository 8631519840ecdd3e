/*
 * Fills a grid of gifts from a list of maps, where each map must hold a "price" and an "img"
 * entry. getView reuses cells through the ItemViewTag holder kept in the row view's tag and writes
 * the price label. It then starts an OkHttpManager download of the image URL, decodes the response
 * to a bitmap, and sets that bitmap on the UI thread only if the cell still shows the same
 * position.
 */
package com.ralvero.livePlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvero.R;
import com.ralvero.okhttp.LoadCallback;
import com.ralvero.okhttp.OkHttpManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.dync.giftlibrary.util.ThreadUtil;

public class GiftGridAdapter extends BaseAdapter {
	LinearLayout.LayoutParams params;
	private List<? extends Map<String, ?>> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<Drawable> mDrawableList = new ArrayList<Drawable>();
	
	public GiftGridAdapter(Context context, List<? extends Map<String, ?>> data) {
		mContext = context;
		// The list is kept by reference, so getCount and getView always read the caller's current
		// contents.
		mData = data;
		mInflater = LayoutInflater.from(context);
		
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item ID, so IDs follow positions rather than items when the
		// data changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		    ItemViewTag viewTag;
	        if (convertView == null) {
	            // 获取组件布局
	            convertView = mInflater.inflate(R.layout.layout_gift_item, null);
	            //初始化组件
	            viewTag = new ItemViewTag(convertView.findViewById(R.id.img),
	                    convertView.findViewById(R.id.text));
	            //设置缓存
	            convertView.setTag(viewTag);
	        }
	        else{
	            //从缓存中获取
	            viewTag = (ItemViewTag) convertView.getTag();
	        }

	        // 设置资源
			viewTag.mName.setText(mData.get(position).get("price").toString() + "钻石");

		// The icon remembers the position it was last bound to, so a download for an older
		// position that finishes last leaves a recycled cell alone.
		viewTag.mIcon.setTag(position);

		// A new download starts on every bind.
		OkHttpManager.getInstance().asynDownloadFile(mData.get(position).get("img").toString(), null, new LoadCallback<String>(mContext) {
			@Override
			protected void onSuccess(Call call, Response response, String result) {

			}

			@Override
			protected void onResponse(Response response) {

				// Decoding runs on the thread that delivers the response. If decodeStream cannot
				// read the data it returns null, and that null is still passed to setImageBitmap,
				// which clears the icon.
				InputStream inputStream = response.body().byteStream();
				final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The tag is an Object, so it is compared with equals against a boxed
						// Integer; a mismatch means the cell was rebound to another position in
						// the meantime.
						if (Integer.valueOf(position).equals(viewTag.mIcon.getTag())) {
							viewTag.mIcon.setImageBitmap(bitmap);
						}
					}
				});

			}
		});

		return convertView;
	}
	  /**
	   * Holds the icon and the price label so that a recycled cell skips findViewById.
	   */
	  class ItemViewTag {

		protected ImageView mIcon;
		protected TextView mName;
		

		public ItemViewTag(ImageView icon, TextView name) {
			this.mName = name;
			this.mIcon = icon;
		}

	 }


}

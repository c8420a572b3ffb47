/*
 * Renders CommentInfo rows with the author's name, comment text, time, a reply button and a round
 * avatar. The avatar comes from the first source that works. A comment without head_sign uses a
 * local file or the default image. Otherwise the soft-reference imageCache, keyed by head_sign, is
 * tried, and on a miss ImageDownloadUtil downloads the image; its callback falls back to a stored
 * file, then to the default image, and fills the cache. Reply clicks pass the row's CommentInfo to
 * the CommentListener, and releaseBitmapCache recycles the cached bitmaps.
 */
package com.mx.elvovel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.CommentInfo;
import com.mx.elvovel.listener.ImageCallBack;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.util.FileUtils;
import com.mx.elvovel.util.ImageDownloadUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.RoundImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class CommentAdapter extends BaseAdapter {

	private Context context;
	private List<CommentInfo> list;
	private CommentListener listener;

	/**
	 * Soft references let the system reclaim avatars when memory runs low; a cleared reference
	 * counts as a miss and leads to a new download.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public CommentAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<CommentInfo> list) {
		this.list = list;
	}

	public List<CommentInfo> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return null == list ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end, or a list that was never set, gives null instead of throwing.
		return null == list || position >= list.size() ? null
				: list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.comment_item, null);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.text3 = (TextView) convertView.findViewById(R.id.text3);
			holder.text4 = (TextView) convertView.findViewById(R.id.text4);
			holder.img = (RoundImageView) convertView.findViewById(R.id.img);

			// Attached once per inflated row, this handler reads the CommentInfo stored on text4
			// at each bind; setListener must be called before any reply click.
			holder.text4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (null != v.getTag()) {
						listener.toReply((CommentInfo) v.getTag());
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CommentInfo info = list.get(position);
		holder.text4.setTag(info);
		// A comment whose user id matches ConfigApp.getUid shows the wo string and hides the reply
		// button; INVISIBLE keeps the button's space.
		if (!StringUtil.isStringEmpty(info.getUserId())
				&& info.getUserId().equals(ConfigApp.getUid())) {
			holder.text1.setText(R.string.wo);
			holder.text4.setVisibility(View.INVISIBLE);
		} else {
			String nickName = info.getNickName();
			holder.text1.setText(nickName);
			holder.text4.setVisibility(View.VISIBLE);
		}
		holder.text2.setText(info.getComment());
		holder.text3.setText(info.getShowTime());

		// Becomes true once the avatar is set without a download; a cache entry whose bitmap was
		// reclaimed leaves it false.
		boolean isLoad = false;
		final String fileName = info.getHead_sign();
		// With no head_sign nothing is downloaded: your own avatar comes from the local
		// "elvovel_temp.mx" file, and other users get the default image.
		if (StringUtil.isStringEmpty(fileName)) {
			if (ConfigApp.getUid().equals(info.getUserId())) {
				/** 获取手机为本地图片 */
				Bitmap b = FileUtils.getBitmapFromSdcard(
						context, "elvovel_temp.mx");
				if (null == b) {
					holder.img.setImageResource(R.drawable.per_head_default);
				} else {
					holder.img.setImageBitmap(b);
				}
			} else {
				holder.img.setImageResource(R.drawable.per_head_default);
			}
			isLoad = true;
		} else {
			if (imageCache.containsKey(info.getHead_sign())) {
				SoftReference<Bitmap> reference = imageCache.get(info
						.getHead_sign());
				Bitmap bitmap = reference.get();
				if (bitmap != null) {
					holder.img.setImageBitmap(bitmap);
					isLoad = true;
				}
			}
		}

		if (!isLoad) {
			// 非本地
			final String path = "http://api.vendor.example:8081/APIServer/v1/user/"
					+ info.getUserId() + "/head";
			// The file name head_sign plus ".mx" and the "/dm/head/" directory are passed along
			// with holder.img, which is the view the callback sets.
			ImageDownloadUtil.downLoad(path, fileName + ".mx",
					new ImageCallBack() {

						@Override
						public void imageLoad(RoundImageView imageView,
								String path, Bitmap bitmap) {
							// 获取本地图片
							if (null == bitmap) {
								// A null bitmap from the download is retried from the file under
								// "/dm/head/" before the default image is used; only a non-null
								// result goes into the cache, under the head_sign of the captured
								// info.
								bitmap = FileUtils.getBitmapFromSdcard(
										context, path, "/dm/head/");
							}

							if (null == bitmap) {
								imageView
										.setImageResource(R.drawable.per_head_default);
								return;
							} else {
								imageView.setImageBitmap(bitmap);
								imageCache.put(info.getHead_sign(),
										new SoftReference<Bitmap>(bitmap));
							}
						}

						@Override
						public void imageLoad(ImageView imageView,
								String imagePath, Bitmap bitmap) {
						}
					}, holder.img, context, "/dm/head/");
		}
		return convertView;
	}

	public void setListener(CommentListener listener) {
		this.listener = listener;
	}

	public interface CommentListener {
		void toReply(CommentInfo info);
	}

	/**
	 * Recycles each cached bitmap its soft reference still holds and skips cleared references; the
	 * map entries themselves are kept.
	 */
	public void releaseBitmapCache() {
		if (null != imageCache) {
			Set<Map.Entry<String, SoftReference<Bitmap>>> set = imageCache
					.entrySet();
			for (Map.Entry<String, SoftReference<Bitmap>> entry : set) {
				Bitmap b = entry.getValue().get();
				if (null != b) {
					b.recycle();
				}
			}
		}
	}

	static class ViewHolder {
		private TextView text1;
		private TextView text2;
		private TextView text3;
		private TextView text4;
		private RoundImageView img;
	}
}

/*
 * Shares the open document as a link. It loads the share icon and builds a bridge-page URL that
 * points back to this document. It then passes a title, text and icon to the share helper for
 * either the timeline or a single friend, and logs the share type.
 */
package app.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.jsbridge.BoxUtil;
import app.jsbridge.ShareTracker;
import com.ixlano.www.utils.WxManagerUtils;

import com.ixlano.www.fragment.BoxPdfViewer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ShareRunnable implements Runnable {

	public final BoxPdfViewer viewer;
	public final boolean timeline;

	@Override
	public final void run() {
		try {
			BoxUtil boxUtil = BoxUtil.INSTANCE;
			Context appContext = viewer.getMContext().getApplicationContext();
			byte[] iconBytes = boxUtil.getShareIconBytes(appContext);
			// A missing icon or undecodable bytes throw NullPointerException, which the catch
			// below does not handle, so nothing is shared or logged.
			if (iconBytes == null) {
				throw new NullPointerException();
			}

			Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
			if (bitmap == null) {
				throw new NullPointerException();
			}

			// The whole inner path is encoded as one value so its ? and & do not split the outer
			// query; for example, doc?id=7&furl=a/b.pdf becomes doc%3Fid%3D7%26furl%3Da%2Fb.pdf.
			String encodedTarget = URLEncoder.encode(viewer.getPdfInfor().getChannel() + "?id=" + viewer.getPdfInfor().getDataid() + "&furl=" + viewer.getPdfInfor().getRelativepath(), "UTF-8");
			String targetUrl = boxUtil.getHomeDomainUrl(appContext) + "app_bridge.html?sender=" + viewer.getPdfInfor().getUserid() + "&from=wx&target=" + encodedTarget;
			Context activityContext;
			String content;
			// Both targets take the title from the share preference; the timeline text comes from
			// the wxtimeline preference and the friend text from the viewer's remark.
			if (timeline) {
				activityContext = viewer.getActivity().getApplicationContext();
				content = boxUtil.getSharedPrefValue(activityContext, "wxtimeline");
				String title = boxUtil.getSharedPrefValue(activityContext, "share");
				WxManagerUtils.Companion.WxUrlShare(targetUrl, title, content, bitmap, timeline ? WxManagerUtils.Companion.getWECHAT_TIMELINE() : WxManagerUtils.Companion.getWECHAT_FRIEND(), viewer.getMContext());
			} else {
				content = viewer.remark;
				activityContext = viewer.getActivity().getApplicationContext();
				String title = boxUtil.getSharedPrefValue(activityContext, "share");
				WxManagerUtils.Companion.WxUrlShare(targetUrl, title, content, bitmap, timeline ? WxManagerUtils.Companion.getWECHAT_TIMELINE() : WxManagerUtils.Companion.getWECHAT_FRIEND(), viewer.getMContext());
			}

			String shareType;
			// The recorded label differs by share target and is written only after WxUrlShare
			// returns.
			if (timeline) {
				shareType = "微信朋友圈分享";
			} else {
				shareType = "微信好友分享";
			}

			ShareTracker.INSTANCE.sendPdfLog(appContext, viewer.getPdfInfor(), shareType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	public ShareRunnable(BoxPdfViewer viewer, boolean timeline) {
		this.viewer = viewer;
		this.timeline = timeline;
	}
}

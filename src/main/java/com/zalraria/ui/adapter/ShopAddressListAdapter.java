/*
 * Shows a merchant's shop receiving addresses as list rows and turns taps into actions: setting
 * the default address, deleting after a confirmation dialog, or opening ShopAddAddressActivity in
 * edit mode. Deleting and setting the default each post a form to the shop URL on a new background
 * thread and parse a JSON reply holding success and message. They then switch to the owning
 * ShopAddressListActivity's UI thread, which reloads the list through getAddressList on success or
 * toasts the message otherwise. Editing passes the chosen address through the static
 * ShopAddressListActivity.selectAddress field and starts the editor for a result with request code
 * 1.
 */
package com.zalraria.ui.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.ShopReceivingAddress;
import com.zalraria.ui.ShopAddAddressActivity;
import com.zalraria.ui.ShopAddressListActivity;
import com.zalraria.ui.ShopBuyerInfoActivity;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;

public class ShopAddressListAdapter extends AbstractListAdapter<ShopReceivingAddress> {

	/**
	 * Kept as the concrete screen type so worker threads can call runOnUiThread and getAddressList
	 * on it, and editAddress can start an activity for a result.
	 */
	ShopAddressListActivity activity;
	ImageOptions imageOptions;

	public ShopAddressListAdapter(ShopAddressListActivity activity, ArrayList<ShopReceivingAddress> list) {
		super(activity, list);
		this.activity = activity;

		imageOptions = new ImageOptions.Builder()
				.setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))//设置ImageView大小

				.setRadius(DensityUtil.dip2px(5)).setCrop(true).setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(R.drawable.shop_pic_default)
				.build();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view != null)
			holder = (ViewHolder) view.getTag();
		else {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_shop_address, parent, false);
			holder.textLinkman = (TextView) view.findViewById(R.id.text_linkman);
			holder.textTel = (TextView) view.findViewById(R.id.text_tel);
			holder.textAddress = (TextView) view.findViewById(R.id.text_address);
			holder.layoutIsDefault = (LinearLayout) view.findViewById(R.id.layout_is_default);
			holder.imgIsDefault = (IconFontView) view.findViewById(R.id.img_is_default);
			holder.textIsDefault = (TextView) view.findViewById(R.id.text_is_default);
			holder.layoutDelete = (LinearLayout) view.findViewById(R.id.layout_delete);
			holder.layoutEdit = (LinearLayout) view.findViewById(R.id.layout_edit);
			view.setTag(holder);
		}
		try {
			final ShopReceivingAddress model = mList.get(position);
			holder.textLinkman.setText(model.getLinkman());
			holder.textTel.setText(model.getTel());
			holder.textAddress.setText(model.getAddress());
			// A null or "0" isDefault means the address is not the default, so the row offers a
			// set-default button. Any other value shows it as the current default with no click
			// action.
			if (model.getIsDefault() == null || model.getIsDefault().equals("0")) {
				holder.textIsDefault.setText("设置默认地址");
				holder.imgIsDefault.setIcon(0xE6B1);
				holder.imgIsDefault.setTextColor(Color.parseColor("#114488"));
				holder.layoutIsDefault.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setAddressDefault(model);
					}
				});
			} else {
				holder.textIsDefault.setText("默认地址");
				// Cleared because a recycled row may still carry the set-default listener of the
				// address it showed before.
				holder.layoutIsDefault.setOnClickListener(null);
				holder.imgIsDefault.setIcon(0xE6B0);
				holder.imgIsDefault.setTextColor(mContext.getResources().getColor(R.color.app_main_color));
			}

			// Each listener captures the final model for this position, so a tap acts on the
			// address the row shows now, not one from before recycling.
			holder.layoutDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.confirmDialog("是否删除", "是否删除该地址", (BaseActivity) mContext, new DialogUtils.DialogListener() {
						@Override
						public void onClick(int confirm) {
							// Only a confirm value of 1 deletes. Any other dialog result leaves
							// the address in place.
							if (confirm == 1) {
								deleteAddress(model);
							}
						}
					});
				}
			});
			holder.layoutEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editAddress(model);
				}
			});
		} catch (Exception e) {
		}
		return view;
	}

	/**
	 * Posts cmd=deleteAddress with the address id. A null or empty reply does nothing and shows no
	 * toast. A reply that is not JSON or lacks success or message throws into the catch and shows
	 * the network-failure toast.
	 */
	public void deleteAddress(final ShopReceivingAddress model) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("cmd", "deleteAddress");
				params.put("id", model.getId());
				try {
					String convert = HttpUtils.httpPost(App.instance.getRequestUrl().shopUrl(), params);
					if (convert != null && !convert.equals("")) {
						JSONObject jsonObj = new JSONObject(convert);
						final boolean isSuccess = jsonObj.getBoolean("success");
						final String message = jsonObj.getString("message");
						if (isSuccess) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									//删除的地址为当前收货地址时，将其置为null
									try{
										// If the deleted id matches the buyer screen's static
										// receivingAddress, that selection is set to null so it no
										// longer points at a removed address. When
										// receivingAddress is already null this throws and is only
										// logged, and the list still reloads.
										if (model.getId().equals(ShopBuyerInfoActivity.receivingAddress.getId())) {
											ShopBuyerInfoActivity.receivingAddress = null;
										}
									}catch(Exception e){
										e.printStackTrace();
									}
									activity.getAddressList();//获取地址列表
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "删除失败，请检查网络", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The address travels through the static selectAddress field rather than the intent. Only the
	 * isEdit flag is put in the extras, and the list screen receives the result under request code
	 * 1.
	 */
	public void editAddress(ShopReceivingAddress model) {
		ShopAddressListActivity.selectAddress = model;
		Intent intent = new Intent(activity, ShopAddAddressActivity.class);
		intent.putExtra("isEdit", true);
		activity.startActivityForResult(intent, 1);
	}

	/**
	 * Posts cmd=setAddressDefault with the logged-in merchant number and the address id. The reply
	 * is handled as in deleteAddress: on success the list is reloaded so every row redraws its
	 * default label, and otherwise the server message or a network-failure toast is shown.
	 */
	public void setAddressDefault(final ShopReceivingAddress model) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("cmd", "setAddressDefault");
				params.put("merchantId", activity.getApp().getUserInfo().getMerchantNo());
				params.put("id", model.getId());

				try {
					String convert = HttpUtils.httpPost(App.instance.getRequestUrl().shopUrl(), params);
					if (convert != null && !convert.equals("")) {
						JSONObject jsonObj = new JSONObject(convert);
						final boolean isSuccess = jsonObj.getBoolean("success");
						final String message = jsonObj.getString("message");
						if (isSuccess) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.getAddressList();//获取地址列表
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "设置失败，请检查网络", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}


	public static class ViewHolder {
		TextView textLinkman;
		TextView textTel;
		TextView textAddress;
		LinearLayout layoutIsDefault;
		IconFontView imgIsDefault;
		TextView textIsDefault;
		LinearLayout layoutDelete;
		LinearLayout layoutEdit;
	}

}

/*
 * Lists AuthCreditCard entries in item_quick_pay_credit rows with the bank name, a masked card
 * number, the verification status and a bank logo. Views are inflated and looked up once for each
 * new row, then reused through the ViewHolder in the view tag. The logo is fetched through the
 * xUtils image loader from a URL built on the app's bank image endpoint. Any exception while
 * binding is swallowed silently, and the row is returned.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.AuthCreditCard;
import com.zalraria.utils.BankResUtils;
import com.zalraria.utils.PayUtils;

import java.util.List;

import org.xutils.x;

public class QuickPayCreditListAdapter extends AbstractListAdapter<AuthCreditCard> {
	/**
	 * Takes any List, unlike the other adapters here, which require an ArrayList.
	 */
	public QuickPayCreditListAdapter(Context context, List<AuthCreditCard> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_quick_pay_credit, parent, false);
			holder.textBankName = (TextView) convertView.findViewById(R.id.text_bank_name);
			holder.textCardNo = (TextView) convertView.findViewById(R.id.text_card_no);
			holder.imgBank = (ImageView) convertView.findViewById(R.id.image_bank);
			holder.textStatus = (TextView) convertView.findViewById(R.id.text_status);
			convertView.setTag(holder);
		}
		try {
			AuthCreditCard item = mList.get(position);
			holder.textBankName.setText(item.getBankName());
			holder.textCardNo.setText(PayUtils.formatMaskCardNo(item.getAcctNo()));
			// Status codes are null-checked. "0" is shown in blue and "1" to "3" in red. A null or
			// any other code clears the text.
			String status = item.getStatus();
			if(status != null && status.equals("0")){
				holder.textStatus.setText("已认证");
				holder.textStatus.setTextColor(Color.BLUE);
			}else if(status != null && status.equals("1")){
				holder.textStatus.setText("未认证");
				holder.textStatus.setTextColor(Color.RED);
			} else if(status != null && status.equals("2")){
				holder.textStatus.setText("审核中");
				holder.textStatus.setTextColor(Color.RED);
			} else if(status != null && status.equals("3")){
				holder.textStatus.setText("审核失败");
				holder.textStatus.setTextColor(Color.RED);
			} else {
				holder.textStatus.setText("");
			}
			// The logo URL is the bankImageUrl() result plus "?img=" plus the image name that
			// BankResUtils.getBankImgName derives from the bank name. x.image().bind then hands
			// that URL to xUtils, which loads the image into imgBank.
			String url = App.instance.getRequestUrl().bankImageUrl() + "?img=" + BankResUtils.getBankImgName(item.getBankName());
			x.image().bind(holder.imgBank, url);
			
		} catch (Exception e) {
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView textBankName;
		TextView textCardNo;
		TextView textStatus;
		ImageView imgBank;
	}
}

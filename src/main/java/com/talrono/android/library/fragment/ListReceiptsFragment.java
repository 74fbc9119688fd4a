/*
 * Loads receipts once, when the view is created, and lists each one with its net amount in pounds,
 * merchant name, creation date and card last four. When the adapter has no rows, the list shows
 * its empty-view item instead. Tapping a receipt stores its receiptId in the session and opens the
 * receipt screen subclasses provide.
 */
package com.talrono.android.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.ConsumerAction;
import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.ListReceiptsResponse;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.library.R;

import java.util.List;

public abstract class ListReceiptsFragment extends BaseListFragment {
	
	ListView receiptList;
	
	@Override
	protected int getLayoutID() {
		return R.layout.list_receipts;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(getLayoutID(), container, false);
		receiptList = (ListView)v.findViewById(R.id.receiptList);
		receiptList.setEmptyView(v.findViewById(R.id.emptyListItem));
		
		// The list loads only here, not in onResume, so returning to this screen shows the earlier
		// results.
		loadListThread();
		return v;
	}
	
	@Override
	protected void loadList() throws Exception {
		ConsumerAction ca = ConsumerAction.getInstance();
		ca.listReceipts(getContext(), null, 50, 0, null, new Callback<ListReceiptsResponse>(getActivity()) {
			@Override
			protected void onSuccess(ListReceiptsResponse result) {
				// The list from the response is held by the adapter created below.
				final List<Receipt> receipts = result.getReceipts();
				receiptList.setAdapter(new BaseAdapter() {
					
					@Override
					public int getCount() {
						return receipts.size();
					}
					
					@Override
					public Receipt getItem(int position) {
						return receipts.get(position);
					}
					
					@Override
					public long getItemId(int position) {
						// Every row reports id 0, so nothing here relies on item ids.
						return 0;
					}
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// convertView is ignored, so each cell is inflated fresh.
						View v = LayoutInflater.from(getContext()).inflate(R.layout.list_receipts_cell, parent, false);
						TextView amount = (TextView)v.findViewById(R.id.amount);
						TextView merchantName = (TextView)v.findViewById(R.id.merchantName);
						TextView date = (TextView)v.findViewById(R.id.date);
						TextView lastFour = (TextView)v.findViewById(R.id.lastFour);
						final Receipt r = getItem(position);
						// The net amount is formatted by BaseData.formatPricePounds before
						// display.
						String amt = BaseData.formatPricePounds(r.getNetAmount());
						amount.setText(amt);
						merchantName.setText(r.getMerchantName());
						date.setText(r.getCreatedAt());
						// Each receipt must carry card details, or building its row throws.
						lastFour.setText("***" + r.getCardDetails().getCardLastFour());
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// receiptId is stored in the session first, so the session bundle
								// passed to the receipt screen carries it.
								setSessionVar("receiptId", r.getReceiptId());
								startActivityWithSessionBundle(getShowReceiptActivityIntent());
							}
						});
						return v;
					}
				});
			}
			@Override
			protected void onError(Exception e) {
				showError(e);
			}
			@Override
			public void onFinish() {
				showProgress(false);
			}
		});
	}
	
	public abstract Intent getShowReceiptActivityIntent();
}
